/*
 * Finds a stored feed by mid in the default Realm each time the Maybe is subscribed; a null
 * findFirst result completes it empty.
 */
package com.evdarix.lib.mlkc.dependencies.managers

import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.utilities.Utils
import io.reactivex.Maybe

internal class KCFeedsManager : IFeedsManager {

    override fun getFeedFromId(mid: String): Maybe<KCFeed> = Maybe.fromCallable {
        Utils.getRealmInstance().where(KCFeed::class.java).equalTo("mid", mid).findFirst()
    }
}
