package com.evdarix.lib.mlkc.dependencies.managers

import com.evdarix.lib.mlkc.model.feed.KCFeed
import io.reactivex.Maybe

/**
 * Finds one feed by its mid; the implementation decides where feeds are read from.
 */
interface IFeedsManager {

    /** A success with the feed, or empty when no feed has that mid. */
    fun getFeedFromId(mid: String): Maybe<KCFeed>
}
