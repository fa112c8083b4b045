/*
 * Exercises the rights store. It checks merging and replacing rights along with their change
 * stream, the per-issue rights and statuses computed from them, and the refresh and sync dates.
 */
package com.evdarix.lib.mlkc.dependencies.stores.rights

import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.mlks.KSTestBase
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class RightsStoreTest : KSTestBase() {

    private val store get() = dependencies.rightsStore

    private fun right(mid: String, titleMid: String, issueMid: String? = null) = KCRight().apply {
        this.mid = mid
        this.titleMid = titleMid
        this.issueMid = issueMid
    }

    private fun issue(mid: String, titleMid: String, parentMid: String? = null) = KCIssue().apply {
        this.mid = mid
        this.titleMid = titleMid
        this.parentMid = parentMid
        // Top-level issues are marked as in the catalog, and add-ins are not.
        inCatalog = parentMid == null
    }

    private fun readable() = Realm.getDefaultInstance().where(KCIssue::class.java)
        .equalTo("status", KCIssue.STATUS_READABLE).findAll().map { it.mid }.toSet()

    private fun withRight() = Realm.getDefaultInstance().where(KCIssue::class.java)
        .equalTo("hasRight", true).findAll().map { it.mid }.toSet()

    @Test
    fun saveMergesByMidAndResetReplaces() {
        val observed = store.observeOnRightsChanges().map { rights -> rights.map { it.mid } }.test()
        store.saveRights(listOf(right("r1", "t1"), right("r2", "t2"))).blockingAwait()
        store.saveRights(listOf(right("r2", "t3"))).blockingAwait()
        assertEquals(listOf("t1", "t3"), store.getRights().blockingGet().map { it.titleMid })
        store.resetRights(listOf(right("r3", "t1"))).blockingAwait()
        assertEquals(listOf("r3"), store.getRights().blockingGet().map { it.mid })
        // The stream starts with the empty list and emits once per save, even when the mids stay
        // the same. A reset emits once with only the new set, with no empty step in between.
        assertEquals(listOf(emptyList(), listOf("r1", "r2"), listOf("r1", "r2"), listOf("r3")), observed.values())
    }

    @Test
    fun compilingSetsIssueRightsAndClearsThoseNoLongerMatching() {
        // Titles t1 and t2, with a1 as an add-in of i1.
        save(issue("i1", "t1"), issue("i2", "t1"), issue("i3", "t2"), issue("a1", "t1", parentMid = "i1"))
        store.resetRights(listOf(right("r1", "t1", "i1"))).blockingAwait()
        // r1 names title t1 and issue i1, so only i1 gets the right. a1 is readable through its
        // parent, as KCIssue.computeStatus resolves it.
        assertEquals(setOf("i1"), withRight())
        assertEquals(setOf("i1", "a1"), readable())

        store.resetRights(listOf(right("r2", "t2"), right("r3", "t1", "i2"))).blockingAwait()
        // r2 has no issue, so it covers every issue of t2, here i3. r3 covers only i2. i1 loses
        // its right because no new right matches it.
        assertEquals(setOf("i2", "i3"), withRight())
        assertTrue(readable().containsAll(setOf("i2", "i3")))
        assertTrue("i1" !in readable())
    }

    @Test
    fun refreshAndSyncDatesMoveWithUpdatesAndGoBackOnDelete() {
        val now = Date().time
        store.updateLastUpdateAtToNow()
        store.updateLastSyncAtToNow()
        // Rights refresh 5 minutes after the last update, compared with the member store's 15;
        // sync is 60 minutes after the last sync.
        assertTrue(store.getRefreshAt().time - 5 * 60 * 1000L >= now)
        assertTrue(store.getSyncAt().time - 60 * 60 * 1000L >= now)
        store.deleteLastUpdateAt()
        store.deleteLastSyncAt()
        // Deleted timestamps count as 0, giving 300000 ms and 3600000 ms.
        assertEquals(5 * 60 * 1000L, store.getRefreshAt().time)
        assertEquals(60 * 60 * 1000L, store.getSyncAt().time)
    }
}
