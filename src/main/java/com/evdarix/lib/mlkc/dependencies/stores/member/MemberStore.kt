/*
 * Persists the connected member in Realm and records in SharedPreferences when the profile was
 * last updated and synced. A connected member is one flagged both main and authenticated; saving a
 * member sets both flags on it and clears the main flag on every other member. Reads are exposed
 * as Rx types: a live observable, a one-shot Maybe, and Completables for save and delete. The
 * refresh and sync due dates are the stored timestamps plus fixed intervals.
 */
package com.evdarix.lib.mlkc.dependencies.stores.member

import android.content.Context
import android.content.SharedPreferences
import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.rx.CollectionChange
import java.util.Date

internal class MemberStore(
    private val sharedPreferences: SharedPreferences,
    private val dateManager: IDateManager
) : IMemberStore {

    /**
     * Emitted by the change observable when no connected member exists, since Rx streams cannot
     * carry null.
     */
    val NO_MEMBER: KCMember = KCMember()

    private val lastUpdateAtKey = "user:profile:last_update_at"
    private val lastSyncAtKey = "user:profile:last_sync_at"

    /**
     * These are 15 minutes (900000 ms) after the last update and 1 hour (3600000 ms) after the
     * last sync.
     */
    private val refreshIntervalMs = 1000L * 60L * 15L
    private val syncIntervalMs = 1000L * 60L * 60L

    override fun observeOnConnectedMemberChanges(): Observable<KCMember> {
        // The Realm instance stays open while the observable is in use, and is closed when it ends
        // or is disposed.
        val realm = Utils.getRealmInstance()
        return realm
            .getConnectedMembersQuery()
            .findAll()
            .asChangesetObservable()
            .map { it.toConnectedMember() }
            .doFinally { realm.close() }
    }

    override fun getConnectedMember(): Maybe<KCMember> {
        // The member is copied out with copyFromRealm so it stays readable after the Realm is
        // closed; if there is no connected member, the Maybe completes empty instead of failing.
        return Maybe.create { emitter ->
            var copy: KCMember? = null
            Utils.getRealmInstance().use {
                it.executeTransaction { realm ->
                    copy = realm.copyConnectedMember()
                }
            }
            copy?.let {
                emitter.onSuccess(it)
            } ?: emitter.onComplete()
        }
    }

    override fun saveConnectedMember(member: KCMember): Completable {
        return Completable.create { emitter ->
            Utils.getRealmInstance().use {
                it.executeTransaction { realm ->
                    realm.saveMember(member)
                }
            }
            // The timestamp is stored only after the transaction succeeds; if the transaction
            // throws, the Completable ends with an error before this line runs.
            updateLastUpdateAtToNow()
            emitter.onComplete()
        }
    }

    override fun saveConnectedMember(
        login: String,
        password: String,
        mid: String,
        memberInfo: Map<String, Any?>?,
        context: Context
    ): Completable {
        // Builds a fresh member from the credentials and info, then delegates to the overload
        // above.
        val member = KCMember()
        member.mid = mid
        member.login = login
        member.isAuthenticated = true
        member.isMainMember = true
        member.encryptPassword(context, password)
        KCMember.setInfo(member, memberInfo)
        return saveConnectedMember(member)
    }

    override fun deleteConnectedMember(): Completable {
        return Completable.create { emitter ->
            Utils.getRealmInstance().use {
                it.executeTransaction { realm ->
                    realm.deleteConnectedMembers()
                }
            }
            emitter.onComplete()
        }
    }

    override fun getRefreshAt(): Date {
        // With no stored value the timestamp defaults to 0. For example, a last update at T gives
        // a refresh date of T + 900000 ms.
        val timestamp = sharedPreferences.getLong(lastUpdateAtKey, 0)
        return dateManager.addDelta(dateManager.getDateFromTimestamp(timestamp), refreshIntervalMs)
    }

    override fun getSyncAt(): Date {
        val timestamp = sharedPreferences.getLong(lastSyncAtKey, 0)
        return dateManager.addDelta(dateManager.getDateFromTimestamp(timestamp), syncIntervalMs)
    }

    override fun updateLastSyncAtToNow() {
        sharedPreferences.edit().putLong(lastSyncAtKey, dateManager.currentDate.time).apply()
    }

    override fun updateLastUpdateAtToNow() {
        sharedPreferences.edit().putLong(lastUpdateAtKey, dateManager.currentDate.time).apply()
    }

    override fun deleteLastUpdateAt() {
        sharedPreferences.edit().remove(lastUpdateAtKey).apply()
    }

    override fun deleteLastSyncAt() {
        sharedPreferences.edit().remove(lastSyncAtKey).apply()
    }

    private fun Realm.getConnectedMembersQuery(): RealmQuery<KCMember> {
        return where(KCMember::class.java)
            .equalTo("isMainMember", true)
            .equalTo("isAuthenticated", true)
    }

    fun getRightsRelatedToMember(realm: Realm, mid: String): RealmQuery<KCRight> {
        return realm.where(KCRight::class.java).equalTo("accountMid", mid)
    }

    private fun Realm.copyConnectedMember(): KCMember? {
        return this.getConnectedMembersQuery().findFirst()?.let {
            this.copyFromRealm(it)
        }
    }

    private fun Realm.deleteConnectedMembers() {
        // The rights are removed first because their lookup needs the mid of the member that is
        // about to be deleted.
        getConnectedMembersQuery().findFirst()?.mid?.let {
            getRightsRelatedToMember(this, it).findAll().deleteAllFromRealm()
        }
        getConnectedMembersQuery().findAll().deleteAllFromRealm()
    }

    private fun Realm.saveMember(member: KCMember) {
        // Reuses the stored member with the same mid or creates a new one, then copies only mid,
        // login, password and info onto it.
        val result =
            where(KCMember::class.java).equalTo("mid", member.mid).findFirst()
                ?: KCRealm.createWithObjectId(this, KCMember::class.java)

        result.mid = member.mid
        result.login = member.login
        result.rawPassword = member.rawPassword
        result.rawInfo = member.rawInfo

        copyToRealmOrUpdate(result)

        // Example: if A is the main member, saving B makes B main and authenticated and A not
        // main, so the connected query then finds B; A keeps its isAuthenticated flag.
        val members = where(KCMember::class.java).findAll()
        for (m in members) {
            if (m.mid == member.mid) {
                m.isMainMember = true
                m.isAuthenticated = true
            }
            else {
                m.isMainMember = false
            }
        }
        copyToRealmOrUpdate(members)
    }

    private fun CollectionChange<RealmResults<KCMember>>.toConnectedMember(): KCMember {
        // Only the first matching row is used; an empty result maps to NO_MEMBER.
        return this.collection.firstOrNull() ?: NO_MEMBER
    }
}
