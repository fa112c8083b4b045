/*
 * Tests the feed pager that RootActivity opens on: which stored feeds become tabs and in what
 * order, when the spinner and tab bar show, which tab a new pager starts on, how a page lists and
 * opens articles, and which feeds reach tracking. Data is saved both before and after launch, so
 * the tests cover the first query as well as live updates from Realm commits. Each save is
 * followed by idle() so that posted listeners run.
 */
package com.evdarix.mlks.module.feed

import android.view.View
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import com.evdarix.mlks.KSTestBase
import com.evdarix.mlks.R
import com.evdarix.mlks.Recorder
import com.evdarix.mlks.RootActivity
import com.evdarix.mlks.module.feed.article.ArticleFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KSFeedPagerFragmentTest : KSTestBase() {

    private fun tabs(activity: RootActivity) = activity.findViewById<TabLayout>(R.id.tablayout)

    private fun titles(activity: RootActivity) = tabs(activity).let { tabs -> (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() } }

    private fun spinner(activity: RootActivity) = activity.findViewById<View>(R.id.progressLoading).visibility

    private fun currentItem(activity: RootActivity) = activity.findViewById<ViewPager>(R.id.viewpager).currentItem

    private fun show(activity: RootActivity, fragment: KSFeedPagerFragment) {
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitNow()
        idle()
    }

    @Test
    fun enabledFeedsAreTabsInPositionOrder() {
        // Saved out of order, with x disabled: the tabs must follow position (a at 1, b at 2) and
        // leave out x even though its position 0 is the lowest.
        save(feed("b", 2), feed("a", 1), feed("x", 0, disabled = true))
        val activity = launch().get()
        assertEquals(listOf("Feed a", "Feed b"), titles(activity))
        assertEquals(View.VISIBLE, tabs(activity).visibility)
        assertEquals(View.GONE, spinner(activity))
        assertEquals("Actualités", activity.title)
    }

    @Test
    fun spinnerWithoutFeedsThenStoredFeedsAppear() {
        // With no feeds only the spinner shows. One feed hides the spinner but still no tab bar; a
        // second feed makes the tabs appear.
        val activity = launch().get()
        assertEquals(View.VISIBLE, spinner(activity))
        save(feed("a", 0))
        idle()
        assertEquals(View.GONE, spinner(activity))
        assertEquals(View.GONE, tabs(activity).visibility)
        save(feed("b", 1))
        idle()
        assertEquals(View.VISIBLE, tabs(activity).visibility)
        assertEquals(listOf("Feed a", "Feed b"), titles(activity))
    }

    @Test
    fun feedChosenByIdOrLastPositionRestored() {
        save(feed("a", 0), feed("b", 1), feed("c", 2))
        val activity = launch().get()
        // newInstance("b") opens at index 1. A pager built without an id then reopens at that
        // remembered index, and an unknown id falls back to 0.
        show(activity, KSFeedPagerFragment.newInstance("b"))
        assertEquals(1, currentItem(activity))
        show(activity, KSFeedPagerFragment())
        assertEquals(1, currentItem(activity))
        show(activity, KSFeedPagerFragment.newInstance("unknown"))
        assertEquals(0, currentItem(activity))
    }

    @Test
    fun pageListsItsArticlesAndOpensOneAndHomeComesBack() {
        val a = feed("a", 0)
        val b = feed("b", 1)
        save(article("1", a), article("2", b), article("3", b))
        val activity = launch().get()
        val page = (shown(activity) as KSFeedPagerFragment).childFragmentManager.fragments
            .first { it.requireArguments().getString(KSFeedFragment.EXTRA_FEED_MID) == "b" }
        val list = page.requireView() as ListView
        // Feed b's list must hold only articles 2 and 3. Clicking position 1 opens article 3 with
        // the title set to its feed.
        assertEquals(listOf("Title 2", "Title 3"), (0 until list.count).map { list.getItemAtPosition(it) })
        list.performItemClick(null, 1, 0)
        idle()
        assertTrue(shown(activity) is ArticleFragment)
        assertTrue(html(activity).contains("Title 3"))
        assertEquals("Feed b", activity.title)
        assertNull(activity.findViewById(R.id.gdpr_banner))
        home(activity)
        assertTrue(shown(activity) is KSFeedPagerFragment)
        assertEquals("Actualités", activity.title)
    }

    @Test
    fun rssFeedEventsForTheFirstFeedAndLaterTabsWhileStarted() {
        save(feed("a", 0), feed("b", 1), feed("c", 2))
        val service = Recorder()
        dependencies.trackingManager.addService(service)
        val controller = launch()
        tabs(controller.get()).getTabAt(2)!!.select()
        tabs(controller.get()).getTabAt(0)!!.select()
        // After pause and stop, selecting tab 1 must send nothing. The expected list is a at
        // start, c for tab 2, then a again for tab 0.
        controller.pause().stop()
        tabs(controller.get()).getTabAt(1)!!.select()
        assertEquals(listOf("event a", "event c", "event a"), service.calls.filter { it.startsWith("event") })
    }
}
