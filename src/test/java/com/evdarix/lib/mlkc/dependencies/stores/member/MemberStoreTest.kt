/*
 * Exercises the member store. It saves a member and reads it back, replaces a member by mid, and
 * deletes a member together with its rights. It also checks how the refresh and sync dates follow
 * their timestamps.
 */
package com.evdarix.lib.mlkc.dependencies.stores.member

import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.mlks.KSTestBase
import io.realm.Realm
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class MemberStoreTest : KSTestBase() {

    private val store get() = dependencies.memberStore

    private fun save(login: String, mid: String) =
        store.saveConnectedMember(login, "secret", mid, mapOf("name" to login), app).blockingAwait()

    @Test
    fun savedMemberIsReadAndObserved() {
        save("ann", "m1")
        val member = store.getConnectedMember().blockingGet()
        assertEquals("ann", member.login)
        assertEquals("ann", JSONObject(member.rawInfo!!).getString("name"))
        // The stored password is not the plain text, and it is not empty.
        assertNotEquals("secret", member.rawPassword)
        assertTrue(member.rawPassword!!.isNotEmpty())
        assertEquals("m1", store.observeOnConnectedMemberChanges().blockingFirst().mid)
    }

    @Test
    fun sameMidUpdatesItsRowAndStaysTheOnlyMainMember() {
        save("ann", "m1")
        save("bob", "m2")
        // Saving m1 again updates its row, so two rows remain. The member saved last is the only
        // main member and is the connected one.
        save("ann2", "m1")
        val members = Realm.getDefaultInstance().where(KCMember::class.java).findAll()
        assertEquals(listOf("m1", "m2"), members.map { it.mid })
        assertEquals(listOf("m1"), members.filter { it.isMainMember }.map { it.mid })
        assertEquals("ann2", store.getConnectedMember().blockingGet().login)
    }

    @Test
    fun deleteRemovesTheMemberAndItsRights() {
        save("ann", "m1")
        save(KCRight().apply { mid = "r1"; accountMid = "m1" }, KCRight().apply { mid = "r2"; accountMid = "m2" })
        val observed = store.observeOnConnectedMemberChanges().test()
        store.deleteConnectedMember().blockingAwait()
        assertTrue(store.getConnectedMember().isEmpty.blockingGet())
        // The change stream signals the deletion with a member whose mid is null.
        assertNull(observed.values().last().mid)
        // Only rights whose accountMid is the deleted member's mid are removed; r2 belongs to m2
        // and stays.
        assertEquals(listOf("r2"), dependencies.rightsStore.getRights().blockingGet().map { it.mid })
    }

    @Test
    fun refreshAndSyncDatesMoveWithUpdatesAndGoBackOnDelete() {
        val now = Date().time
        store.updateLastUpdateAtToNow()
        store.updateLastSyncAtToNow()
        // Refresh is 15 minutes after the last update and sync is 60 minutes after the last sync,
        // both checked against a time read before the updates.
        assertTrue(store.getRefreshAt().time - 15 * 60 * 1000L >= now)
        assertTrue(store.getSyncAt().time - 60 * 60 * 1000L >= now)
        store.deleteLastUpdateAt()
        store.deleteLastSyncAt()
        // Once the timestamps are deleted, the base counts as 0, so the dates become exactly
        // 900000 ms and 3600000 ms after the epoch.
        assertEquals(15 * 60 * 1000L, store.getRefreshAt().time)
        assertEquals(60 * 60 * 1000L, store.getSyncAt().time)
    }
}
