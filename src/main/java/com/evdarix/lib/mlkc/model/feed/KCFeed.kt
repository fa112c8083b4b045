/*
 * Realm row for a feed keyed by mid, with a title, a position and a disabled flag.
 */
package com.evdarix.lib.mlkc.model.feed

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class KCFeed : RealmObject() {

    @PrimaryKey
    var mid: String? = null
    var title: String? = null
    var position: Int = 0
    var disabled: Boolean = false
}
