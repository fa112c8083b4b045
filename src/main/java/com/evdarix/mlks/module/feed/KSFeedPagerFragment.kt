/*
 * Shows the enabled feeds from a Realm query as tabs over a ViewPager, and reports the feed on
 * screen by posting an RSS_FEED event on the activity's event subject. onCreateView builds the
 * adapter and fills it from a snapshot of the query. onViewCreated then posts the first feed,
 * watches the query for changes, and selects either the feed named in the arguments or the last
 * remembered page. Tab selections post further events, and page changes update a position kept in
 * the companion, so a later instance opens on the same page. onDestroyView releases subscriptions
 * and listeners, and onDestroy closes the Realm.
 */
package com.evdarix.mlks.module.feed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.evdarix.lib.mlkc.dependencies.managers.IFeedsManager
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.utils.GDPRUtils
import com.evdarix.mlks.utils.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

class KSFeedPagerFragment : KSFragment(), ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {

    private lateinit var pagerAdapter: FeedPagerAdapter
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager

    /**
     * Obtained when the fragment object is constructed, so the query below runs in the
     * constructor; it stays open until onDestroy.
     */
    var realm: Realm = Utils.getRealmInstance()
    lateinit var progressBar: ProgressBar

    /**
     * Live results of enabled feeds in ascending position order; Realm keeps them current, and
     * observeFeeds subscribes to their changes.
     */
    private val feeds: RealmResults<KCFeed> = realm.where(KCFeed::class.java)
        .equalTo("disabled", false)
        .sort("position", Sort.ASCENDING)
        .findAll()

    private lateinit var disposables: CompositeDisposable
    private lateinit var feedsManager: IFeedsManager

    /**
     * Instance state that outlives onDestroyView, so a recreated view does not post the first
     * feed's event a second time.
     */
    private var initialFeedSelected = false

    companion object {

        /**
         * The id is carried in the arguments, so it survives fragment recreation and is read in
         * onViewCreated.
         */
        fun newInstance(selectedFeedMid: String): KSFeedPagerFragment {
            val fragment = KSFeedPagerFragment()
            val bundle = Bundle()
            bundle.putString(EXTRA_SELECTED_FEED_MID, selectedFeedMid)
            fragment.arguments = bundle
            return fragment
        }

        val REFRESH_TIMER_MAX: Long = 300000
        var REFRESH_TIMER_CURRENT: Long = 0

        val TAG = KSFeedPagerFragment::class.java.simpleName
        const val EXTRA_SELECTED_FEED_MID = "EXTRA_SELECTED_FEED_MID"

        /**
         * Shared by every instance. onPageSelected and selectTab write it, and onViewCreated reads
         * it when no feed id was passed.
         */
        var CURRENT_FEED_POSITION = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootActivity.appConfiguration.updateIdfa(rootActivity)
    }

    override fun getTitle(ctx: Context): String? {
        return ctx.getString(R.string.ks_news_title)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Without a host activity no view is built, and the lateinit view fields stay unset.
        if (mRootActivity == null) return null

        disposables = CompositeDisposable()

        feedsManager = (rootActivity.application as KSApplication).dependencies.feedsManager

        val view = inflater.inflate(R.layout.feed_pager_fragment, container, false)
        viewPager = view.findViewById(R.id.viewpager)
        progressBar = view.findViewById(R.id.progressLoading)
        tabLayout = view.findViewById(R.id.tablayout)

        ViewUtils.setIndterminateProgressColor(progressBar, ContextCompat.getColor(mRootActivity!!, R.color.theme_primary))

        pagerAdapter = FeedPagerAdapter(this, mRootActivity!!, mRootActivity!!.applicationContext)
        viewPager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(viewPager)
        viewPager.addOnPageChangeListener(this)

        // A plain list copy, so the adapter and tab visibility work from fixed contents rather
        // than the live results.
        feeds.toList().let { feeds ->
            updateTabVisibility(feeds)

            pagerAdapter.setFeeds(feeds)
        }

        // Added once the tabs are filled, so the first tab that they select is not posted here; the
        // first feed is posted in onViewCreated.
        tabLayout.addOnTabSelectedListener(this)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (view.parent is ViewGroup) {
            GDPRUtils.addGDPRUtils(rootActivity, view.parent as ViewGroup)
        }

        // This snapshot is used for the initial state and is passed to the observer, which
        // compares its emissions against it.
        val feeds = feeds.toList()

        updateProgress(feeds)

        observeFeeds(feeds)

        // With feeds [A, B], A's event is posted once; later tab changes post their own events
        // through onTabSelected.
        if (!initialFeedSelected && feeds.isNotEmpty()) {
            initialFeedSelected = true
            postRssFeedEvent(feeds[0])
        }

        // An id argument triggers an asynchronous lookup. Otherwise the stored position is
        // restored only if it is in range: position 3 with two feeds leaves the pager where it is.
        arguments?.getString(EXTRA_SELECTED_FEED_MID)?.let { mid ->
            selectFeedById(mid)
        } ?: run {
            if (CURRENT_FEED_POSITION < feeds.size) {
                selectTab(CURRENT_FEED_POSITION)
            }
        }
    }

    private fun observeFeeds(initialFeeds: List<KCFeed>) {

        // The Realm query is observed on the main thread, where it was opened, and results are
        // delivered there because they update views.
        val disposable = feeds.asChangesetObservable()
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ collection ->

                Log.d(TAG, "onFeedsChanged: onNext: initial:${initialFeeds.size} new:${collection.collection.size}")

                // The adapter, tabs and progress are rebuilt only when the emitted results differ
                // from the snapshot taken in onViewCreated.
                if (collection.collection != initialFeeds) {
                    updateTabVisibility(collection.collection)
                    pagerAdapter.setFeeds(collection.collection)
                    updateProgress(collection.collection)
                }
            }, { throwable ->

                Log.e(TAG, "onFeedsChanged: onError: $throwable")
                throwable.printStackTrace()
            })

        disposables.add(disposable)
    }

    private fun updateProgress(feeds: List<KCFeed>) {

        // The spinner stays visible while there are no feeds and hides once any feed exists.
        if (feeds.isNotEmpty()) {
            ViewUtils.switchVisibility(progressBar, View.GONE)
        } else {
            ViewUtils.switchVisibility(progressBar, View.VISIBLE)
        }
    }

    override fun onPageSelected(position: Int) {
        CURRENT_FEED_POSITION = position
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.let { t ->
            if (t.position >= 0 && t.position < pagerAdapter.getFeeds().size) {
                pagerAdapter.getFeeds()[t.position].let {
                    postRssFeedEvent(it)
                }
            }
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    override fun onTabReselected(tab: TabLayout.Tab?) {}

    private fun selectTab(index: Int) {
        // A negative index, such as -1 from indexOfFirst when no feed matches, is ignored. The
        // pager jumps without animation, and selecting the tab fires onTabSelected, which posts
        // that feed's event.
        if (index >= 0) {
            CURRENT_FEED_POSITION = index
            viewPager.setCurrentItem(index, false)
            tabLayout.getTabAt(index)?.select()
        }
    }

    private fun selectFeedById(feedId: String) {

        // Three outcomes: a found feed selects its tab, an error is logged, and completion without
        // a value is logged as not found.
        val disposable = feedsManager.getFeedFromId(feedId)
            .subscribe({ feed ->

                onFeedSelected(feed)

            }, { throwable ->

                onFeedError(throwable)

            }, {

                onFeedNotFound(feedId)
            })

        disposables.add(disposable)
    }

    private fun onFeedNotFound(feedId: String) {
        Log.d(TAG, "no feed found for the selected id: $feedId")
    }

    private fun onFeedError(throwable: Throwable) {
        Log.e(TAG, throwable.message)
    }

    private fun onFeedSelected(feed: KCFeed) {
        // The feed is matched by mid against the live results, not the adapter's list.
        selectTab(feeds.indexOfFirst { it.mid == feed.mid })
    }

    /**
     * Posts a KSEvent for the given RSS feed
     */
    private fun postRssFeedEvent(feed: KCFeed?) {
        feed?.let {
            // The feed travels in the event's map under the key "KCFeed".
            rootActivity.ksEvents.onNext(KSEvent(KSEvent.Event.RSS_FEED, hashMapOf("KCFeed" to it)))
        }
    }

    /**
     * In case there are fewer than 2 feeds, we hide the tab layout
     */
    private fun updateTabVisibility(feeds: List<KCFeed>) {
        // One feed or none hides the tabs; with two or more they are shown.
        if (feeds.size < 2) {
            tabLayout.visibility = View.GONE
        } else {
            tabLayout.visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {

        // GDPR views were added to the parent in onViewCreated and are removed here. The fragment
        // manager has already taken the view out of that parent, the activity's container.
        val parent = requireView().parent ?: rootActivity.findViewById(R.id.container)
        // A parent that is not a ViewGroup, or a null parent with no container found, skips the
        // removal.
        if (parent is ViewGroup) {
            GDPRUtils.removeView(parent)
        }

        // Clearing disposes both the observer and any pending feed lookup, so none of them can
        // touch views after they are gone.
        disposables.clear()
        tabLayout.removeOnTabSelectedListener(this)
        feeds.removeAllChangeListeners()
        viewPager.removeOnPageChangeListener(this)

        super.onDestroyView()
    }

    override fun onDestroy() {
        // Closed after the views are released; the feeds results cannot be used after this.
        realm.close()
        super.onDestroy()
    }
}
