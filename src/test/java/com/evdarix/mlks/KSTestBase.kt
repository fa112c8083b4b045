/*
 * Gives each Robolectric test the same start: a Realm store emptied of members, rights, issues,
 * feeds and articles, and the pager's remembered position set back to 0. Tests then build feeds
 * and articles whose text comes from their mid, save them, launch RootActivity and drive it. The
 * stub Realm keeps one store for the whole process, so only this @Before cleanup keeps one test's
 * rows out of the next. Helpers that act on the UI finish by idling the main looper, so work
 * posted to it has run before a test asserts. Recorder and PushRecorder turn each call a tracking
 * or push service gets into a string, in the order received.
 */
package com.evdarix.mlks

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.Window
import android.webkit.WebView
import android.widget.ListView
import com.evdarix.lib.mlkc.dependencies.managers.tracking.IPushService
import com.evdarix.lib.mlkc.dependencies.managers.tracking.ITrackingService
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.lib.mlkc.model.consents.ConsentsType
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.module.feed.KSFeedPagerFragment
import com.evdarix.mlks.module.feed.article.ArticleFragment
import io.realm.Realm
import io.realm.RealmObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem

/** The app as Robolectric starts it, on an emptied database. */
@RunWith(RobolectricTestRunner::class)
abstract class KSTestBase {

    val app get() = RuntimeEnvironment.getApplication() as KSApplication
    internal val dependencies get() = app.dependencies

    @Before
    fun emptyDatabase() {
        // CURRENT_FEED_POSITION is static and lives as long as the process, so without this reset
        // a pager test could open on the tab an earlier test left selected.
        KSFeedPagerFragment.CURRENT_FEED_POSITION = 0
        Realm.getDefaultInstance().executeTransaction { realm ->
            realm.where(KCMember::class.java).findAll().deleteAllFromRealm()
            realm.where(KCRight::class.java).findAll().deleteAllFromRealm()
            realm.where(KCIssue::class.java).findAll().deleteAllFromRealm()
            realm.where(KCFeed::class.java).findAll().deleteAllFromRealm()
            realm.where(KCFeedArticle::class.java).findAll().deleteAllFromRealm()
        }
    }

    /**
     * Uses copyToRealmOrUpdate, so saving an object again replaces the stored one that has the
     * same primary key instead of adding a copy. An article's linked feed is saved along with it.
     */
    fun save(vararg objects: RealmObject) =
        Realm.getDefaultInstance().executeTransaction { realm -> objects.forEach { realm.copyToRealmOrUpdate(it) } }

    fun feed(mid: String, position: Int, disabled: Boolean = false) = KCFeed().apply {
        this.mid = mid
        title = "Feed $mid"
        this.position = position
        this.disabled = disabled
    }

    /**
     * Every text field comes from mid. For example, mid "1" gives title "Title 1" and an image URL
     * ending in "1.jpg", which is what ArticleFragmentTest looks for in the rendered HTML.
     */
    fun article(mid: String, feed: KCFeed, isFree: Boolean = false) = KCFeedArticle().apply {
        this.mid = mid
        this.feed = feed
        title = "Title $mid"
        link = "https://news.example.com/$mid"
        abs = "Abstract $mid"
        content = "<p>Content $mid</p>"
        rawImageUrl = "https://img.example.com/$mid.jpg"
        rawImageLegend = "Legend $mid"
        rawUserInfo = "Info $mid"
        this.isFree = isFree
    }

    /**
     * Runs everything queued on the main looper, including Realm change listeners, which the stub
     * posts to the Looper of the thread that added them.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The controller is returned rather than the activity, so tests can later pause, stop or
     * recreate it.
     */
    fun launch(): ActivityController<RootActivity> = Robolectric.buildActivity(RootActivity::class.java).setup().also { idle() }

    fun shown(activity: RootActivity) = activity.supportFragmentManager.findFragmentById(R.id.container)

    /** Taps the article at that position on the pager's only page. */
    fun openArticle(activity: RootActivity, position: Int = 0): ArticleFragment {
        // single() throws if the pager holds zero pages or more than one, so use this only after
        // saving exactly one feed.
        val page = (shown(activity) as KSFeedPagerFragment).childFragmentManager.fragments.single()
        (page.requireView() as ListView).performItemClick(null, position, 0)
        idle()
        return shown(activity) as ArticleFragment
    }

    fun home(activity: RootActivity) {
        // Imitates a tap on the toolbar's up button by reporting android.R.id.home as an
        // options-menu choice.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(android.R.id.home))
        idle()
    }

    fun webView(activity: Activity): WebView = activity.findViewById(R.id.screen_article_fragment_webview)

    /**
     * Gives only the HTML last passed to loadDataWithBaseURL. A later loadUrl call does not change
     * it.
     */
    fun html(activity: Activity): String = shadowOf(webView(activity)).lastLoadDataWithBaseURL.data
}

/** A tracking service that writes down what reaches it. */
internal open class Recorder : ITrackingService {
    val calls = mutableListOf<String>()
    override fun init(application: Application) { calls += "init" }
    override fun onCreate(activity: Activity) { calls += "onCreate" }
    override fun onStart(activity: Activity) { calls += "onStart" }
    override fun onResume(activity: Activity) { calls += "onResume" }
    override fun onPause(activity: Activity) { calls += "onPause" }
    override fun onStop(activity: Activity) { calls += "onStop" }
    override fun onDestroy(activity: Activity) { calls += "onDestroy" }
    override fun onNewIntent(activity: Activity, intent: Intent) { calls += "onNewIntent" }
    /**
     * A consent change is written as TYPE=state, for example "ANALYTICS=false".
     */
    override fun onConsentsChanged(consentType: ConsentsType, newState: Boolean) { calls += "$consentType=$newState" }
    /**
     * Expects each event to be a KSEvent carrying a KCFeed under "KCFeed" and records that feed's
     * mid. Any other event makes the cast throw.
     */
    override fun onTrackEvent(event: Any) { calls += "event " + ((event as KSEvent).data["KCFeed"] as KCFeed).mid }
}

/**
 * Every onMessageReceived returns handles, so a test chooses whether the push service claims the
 * message.
 */
internal class PushRecorder(private val handles: Boolean) : Recorder(), IPushService {
    override fun onNewToken(token: String) { calls += "token $token" }
    override fun onMessageReceived(message: Any): Boolean { calls += "message $message"; return handles }
}
