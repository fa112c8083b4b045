/*
 * Tests the article screen from end to end. This covers the HTML it puts in the WebView, when the
 * subscription paywall shows, rendering again after a stored change, going back when the article
 * is gone, sharing, where links are sent, the subscribe page, recreation from saved state, and the
 * ad block together with the advertising-id lookup. open() sets the logged-in preference, saves
 * one article in feed a and launches a new activity, so each call starts a fresh screen over the
 * same stored rows.
 */
package com.evdarix.mlks.module.feed.article

import android.content.Intent
import android.net.Uri
import android.view.Window
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.mlks.KSTestBase
import com.evdarix.mlks.R
import com.evdarix.mlks.RootActivity
import com.evdarix.mlks.WebActivity
import com.evdarix.mlks.module.feed.KSFeedPagerFragment
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

class ArticleFragmentTest : KSTestBase() {

    /**
     * open() and launch() replace this, and activity always reads the newest controller.
     */
    private lateinit var controller: ActivityController<RootActivity>
    private val activity get() = controller.get()

    private fun open(isFree: Boolean = false, logged: Boolean = false): ArticleFragment {
        // commit() writes the preference synchronously, so it is in place before the activity
        // launches and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("RSS_IS_LOGGED", logged).commit()
        save(article("1", feed("a", 0), isFree))
        controller = launch()
        return openArticle(activity)
    }

    @Test
    fun rendersTheArticle() {
        open()
        val html = html(activity)
        // Each expected piece is also the assertion message, so a failure names what is missing.
        // The page wraps the abstract in <p>, while the content already has its own.
        listOf("Title 1", "src=\"https://img.example.com/1.jpg\"", "Legend 1", "<p>Abstract 1</p>", "<p>Content 1</p>", "Info 1", "url('fonts/rss_bold.ttf')")
            .forEach { assertTrue(it, html.contains(it)) }
        assertEquals("Feed a", activity.title)
    }

    @Test
    fun paywallOnlyForPaidArticlesWhileNotLoggedIn() {
        // Three screens in one test: a paid article with nobody logged in shows the paywall, and
        // either logging in or a free article removes it.
        open()
        assertTrue(html(activity).contains("ABONNEZ-VOUS"))
        open(logged = true)
        assertFalse(html(activity).contains("ABONNEZ-VOUS"))
        open(isFree = true)
        assertFalse(html(activity).contains("ABONNEZ-VOUS"))
    }

    @Test
    fun changedContentIsRenderedAgain() {
        open()
        // A committed change to the stored article must reach its change listener, and after idle
        // the page must show the new content.
        Realm.getDefaultInstance().executeTransaction {
            it.where(KCFeedArticle::class.java).equalTo("mid", "1").findFirst()!!.content = "<p>New content</p>"
        }
        idle()
        assertTrue(html(activity).contains("<p>New content</p>"))
    }

    @Test
    fun anArticleNoLongerStoredGoesBack() {
        save(feed("a", 0))
        controller = launch()
        // The article is built but never saved, so the screen finds nothing stored and must go
        // back to the pager.
        activity.openArticle(article("gone", feed("a", 0)))
        idle()
        assertTrue(shown(activity) is KSFeedPagerFragment)
    }

    @Test
    fun shareStartsAChooserWithTitleAndLink() {
        open()
        val menu = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
        // The first toolbar item is expected to be share. The chooser must wrap an ACTION_SEND
        // whose subject is the article title and whose text is its link.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Title 1", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("https://news.example.com/1", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun linksOpenWebActivityAndPaidOutbrainTheBrowser() {
        open()
        val webView = webView(activity)
        // An ordinary link must start WebActivity, titled with the feed name and loading that
        // link. A link on the paid ad host must go to an outside ACTION_VIEW instead.
        webView.webViewClient.shouldOverrideUrlLoading(webView, "https://news.example.com/other")
        val web = Robolectric.buildActivity(WebActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("Feed a", web.title)
        val page = web.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://news.example.com/other", shadowOf(page).lastLoadedUrl)

        webView.webViewClient.shouldOverrideUrlLoading(webView, "https://paid.outbrain.com/ad")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://paid.outbrain.com/ad"), view.data)
    }

    @Test
    fun subscribeLoadsItsUrlAndHomeBringsTheArticleBack() {
        open()
        val webView = shadowOf(webView(activity))
        // The article's data object is kept so the test can check that going home loads the
        // article again instead of staying on the subscribe page.
        val article = webView.lastLoadDataWithBaseURL
        (webView.getJavascriptInterface("app") as ArticleFragment.JSInterface).clickSubscribe()
        idle()
        assertEquals(activity.getString(R.string.rss_subscribe_url), webView.lastLoadedUrl)
        home(activity)
        assertTrue(shown(activity) is ArticleFragment)
        assertNotSame(article, webView.lastLoadDataWithBaseURL)
        assertTrue(webView.lastLoadDataWithBaseURL.data.contains("Title 1"))
    }

    @Test
    fun recreatedFromSavedStateShowsTheSameArticle() {
        open()
        // recreate() rebuilds the activity from saved state. The same article must come back, and
        // home must still lead to the pager.
        controller.recreate()
        idle()
        assertTrue(shown(activity) is ArticleFragment)
        assertTrue(html(activity).contains("Title 1"))
        home(activity)
        assertTrue(shown(activity) is KSFeedPagerFragment)
    }

    @Test
    fun adBlockAndAdvertisingId() {
        val fragment = open()
        assertTrue(html(activity).contains("<div id=\"ligatus\""))
        assertTrue(html(activity).contains("function activateLigatus()"))
        // The ad script URL carries the article link, encoded with Uri.encode, as its url
        // parameter.
        assertTrue(html(activity).contains(activity.getString(R.string.ligatus_script_url) + "?url=" + Uri.encode("https://news.example.com/1")))
        fragment.triggerLigatus()
        assertEquals("javascript:activateLigatus()", shadowOf(webView(activity)).lastLoadedUrl)
        // The advertising-id lookup finishes later, so the test checks the log every 50 ms for up
        // to 10 seconds (10_000_000_000 ns). Here no id is found and advertisingId stays null.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (ShadowLog.getLogsForTag("KSAppConfiguration").none { it.msg.startsWith("updateIdfa") } && System.nanoTime() < deadline) {
            Thread.sleep(50)
        }
        assertTrue(ShadowLog.getLogsForTag("KSAppConfiguration").any { it.msg.startsWith("updateIdfa: no advertising id") })
        assertNull(activity.appConfiguration.advertisingId)
    }
}
