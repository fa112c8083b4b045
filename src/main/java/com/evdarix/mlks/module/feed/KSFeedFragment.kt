/*
 * Reads, once per view creation, the articles whose linked feed has the mid from the arguments,
 * and shows their titles in a plain list. Tapping a row opens that article through RootActivity.
 * newInstance is how the mid gets into the arguments.
 */
package com.evdarix.mlks.module.feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.module.base.KSFragment

/** Lists the articles of the feed whose mid is in the arguments. */
class KSFeedFragment : KSFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val listView = inflater.inflate(R.layout.feed_fragment, container, false) as ListView
        // Copied into a plain list, so the rows and the click positions share one fixed order
        // until the view is rebuilt.
        val articles = Utils.getRealmInstance().where(KCFeedArticle::class.java)
            .equalTo("feed.mid", arguments?.getString(EXTRA_FEED_MID))
            .findAll()
            .toList()
        listView.adapter = ArrayAdapter(rootActivity, android.R.layout.simple_list_item_1, articles.map { it.title })
        // The click position indexes the same list the adapter shows, so row n opens articles[n].
        listView.setOnItemClickListener { _, _, position, _ -> rootActivity.openArticle(articles[position]) }
        return listView
    }

    companion object {

        const val EXTRA_FEED_MID = "EXTRA_FEED_MID"

        fun newInstance(feedMid: String?): KSFeedFragment {
            val fragment = KSFeedFragment()
            val bundle = Bundle()
            bundle.putString(EXTRA_FEED_MID, feedMid)
            fragment.arguments = bundle
            return fragment
        }
    }
}
