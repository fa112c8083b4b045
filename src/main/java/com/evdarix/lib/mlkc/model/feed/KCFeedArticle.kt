/*
 * Realm row for one article keyed by a non-null mid and linked to its KCFeed; KSFeedFragment
 * selects articles by that link's mid.
 */
package com.evdarix.lib.mlkc.model.feed

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class KCFeedArticle : RealmObject() {

    @PrimaryKey
    var mid: String = ""
    var feed: KCFeed? = null
    var title: String? = null
    var link: String? = null
    var abs: String? = null
    var content: String? = null
    var rawImageUrl: String? = null
    var rawImageLegend: String? = null
    var isFree: Boolean = false
    var rawUserInfo: String? = null
}
