package com.evdarix.lib.mlkc.model

import com.evdarix.lib.mlkc.utilities.Utils
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class KCIssue : RealmObject() {

    @PrimaryKey
    var mid: String? = null
    var titleMid: String? = null
    /** Set on an add-in: the mid of the issue that it belongs to. */
    var parentMid: String? = null
    var inCatalog: Boolean = false
    var hasRight: Boolean = false
    var hasRightFromCatalog: Boolean = false
    var status: String = STATUS_LOCKED

    companion object {
        const val STATUS_READABLE = "readable"
        const val STATUS_LOCKED = "locked"

        /** Readable with a right of its own or from the catalog; an add-in follows its parent's right. */
        fun computeStatus(issue: KCIssue) {
            // An add-in takes its parent's rights; if the parent is not stored, the issue's own
            // flags decide.
            val owner = issue.parentMid?.let {
                Utils.getRealmInstance().where(KCIssue::class.java).equalTo("mid", it).findFirst()
            } ?: issue
            issue.status = if (owner.hasRight || owner.hasRightFromCatalog) STATUS_READABLE else STATUS_LOCKED
        }

        /**
         * Add-ins are the issues whose parentMid equals this issue's mid; the result is a live
         * Realm list.
         */
        fun getAddIns(issue: KCIssue): List<KCIssue> =
            Utils.getRealmInstance().where(KCIssue::class.java).equalTo("parentMid", issue.mid).findAll()
    }
}
