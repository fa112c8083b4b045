/*
 * Drives a pager of child fragments from the list given to setFeeds, resuming only the visible
 * page. Each page is built from its feed's mid. Because every item reports POSITION_NONE, each
 * setFeeds call rebuilds all pages.
 */
package com.evdarix.mlks.module.feed

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.mlks.RootActivity

/** One KSFeedFragment page per feed, titled by the feed. */
class FeedPagerAdapter(fragment: Fragment, activity: RootActivity, context: Context) :
    FragmentStatePagerAdapter(fragment.childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var feeds: List<KCFeed> = emptyList()

    fun setFeeds(feeds: List<KCFeed>) {
        // The list is copied, so later changes to the caller's list leave the pages alone until
        // setFeeds runs again.
        this.feeds = feeds.toList()
        notifyDataSetChanged()
    }

    fun getFeeds(): List<KCFeed> = feeds

    override fun getCount() = feeds.size

    override fun getItem(position: Int): Fragment = KSFeedFragment.newInstance(feeds[position].mid)

    override fun getPageTitle(position: Int) = feeds[position].title

    // Pages are rebuilt when the list changes.
    override fun getItemPosition(obj: Any) = POSITION_NONE
}
