package com.evdarix.lib.mlkc.model

import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.annotations.PrimaryKey

open class KCRight : RealmObject() {

    @PrimaryKey
    var mid: String? = null
    var accountMid: String? = null
    var titleMid: String? = null
    var issueMid: String? = null

    companion object {
        /**
         * Narrows the issue query to the right's title and, where the right has one, its single issue.
         */
        fun applyFiltersOnIssueQuery(right: KCRight, query: RealmQuery<KCIssue>): RealmQuery<KCIssue> {
            // A right with no issueMid covers every issue of its title; with an issueMid, it
            // covers only that one issue.
            query.equalTo("titleMid", right.titleMid)
            right.issueMid?.let { query.equalTo("mid", it) }
            return query
        }
    }
}
