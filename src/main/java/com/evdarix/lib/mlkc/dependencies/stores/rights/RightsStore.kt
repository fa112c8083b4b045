/*
 * Stores the user's KCRight records in Realm and two timestamps in SharedPreferences, and wraps
 * the Realm work in RxJava Completable, Single and Observable types. Each save or reset of rights
 * runs in its own Realm transaction, then recomputes the hasRight flag on KCIssue rows and records
 * the update time, in that order. Refresh and sync deadlines are each computed as a stored
 * timestamp plus a fixed delta. Issue flags are recomputed in two steps: flags set from stored
 * rights are cleared, then set again from the current rights.
 */
package com.evdarix.lib.mlkc.dependencies.stores.rights

import android.content.SharedPreferences
import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.logger.Log
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.rx.CollectionChange
import java.util.Date

internal class RightsStore(
    val sharedPreferences: SharedPreferences,
    val dateManager: IDateManager
) : IRightsStore {


    // region CONSTANTS

    val TAG = RightsStore::class.java.simpleName

    val KEY_RIGHTS_LAST_UPDATED_AT: String = "user:rights:last_update_at"
    val KEY_RIGHTS_LAST_SYNC_AT: String = "user:rights:last_sync_at"

    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes after the last update.
     */
    val REFRESH_DELTA_IN_MILLIS = 5 * 60 * 1000L
    /**
     * 60 * 60 * 1000 = 3600000 ms, one hour after the last sync.
     */
    val SYNC_DELTA_IN_MILLIS = 60 * 60 * 1000L

    // endregion


    // region LAST SYNC AT

    override fun updateLastSyncAtToNow() {
        val now = dateManager.getCurrentDate()
        val nowTimestamp = now.time
        // apply() writes the value in the background, so the call does not wait for the disk
        // write.
        sharedPreferences.edit().putLong(KEY_RIGHTS_LAST_SYNC_AT, nowTimestamp).apply()
    }

    override fun getSyncAt(): Date {
        // A missing key, whether never written or removed by deleteLastSyncAt, reads as 0L, so the
        // result is timestamp 0 plus one hour.
        val syncTimestamp = sharedPreferences.getLong(KEY_RIGHTS_LAST_SYNC_AT, 0L)
        val lastSyncAt = dateManager.getDateFromTimestamp(syncTimestamp)
        return dateManager.addDelta(lastSyncAt, SYNC_DELTA_IN_MILLIS)
    }

    override fun deleteLastSyncAt() {
        sharedPreferences.edit().remove(KEY_RIGHTS_LAST_SYNC_AT).apply()
    }

    // endregion


    // region LAST UPDATE AT

    override fun updateLastUpdateAtToNow() {
        val now = dateManager.getCurrentDate()
        val nowTimestamp = now.time
        sharedPreferences.edit().putLong(KEY_RIGHTS_LAST_UPDATED_AT, nowTimestamp).apply()
    }

    override fun getRefreshAt(): Date {
        // The same rule holds here: a missing key reads as 0L, giving timestamp 0 plus five
        // minutes.
        val refreshTimestamp = sharedPreferences.getLong(KEY_RIGHTS_LAST_UPDATED_AT, 0L)
        val lastUpdateAt = dateManager.getDateFromTimestamp(refreshTimestamp)
        return dateManager.addDelta(lastUpdateAt, REFRESH_DELTA_IN_MILLIS)
    }

    override fun deleteLastUpdateAt() {
        sharedPreferences.edit().remove(KEY_RIGHTS_LAST_UPDATED_AT).apply()
    }

    // endregion


    // region RIGHTS

    override fun saveRights(rightsToSave: List<KCRight>): Completable {
        return Completable.create { emitter ->
            val realm = Utils.getRealmInstance()
            realm.use {
                it.executeTransaction { transactionRealm ->

                    val currentRights = transactionRealm.where(KCRight::class.java).findAll()
                    // Only rights whose mid is in the incoming list are deleted. Example: stored
                    // mids A and B, incoming A and C: B stays, A is replaced and C is added.
                    val newMids = rightsToSave.map { insertRight -> insertRight.mid }

                    currentRights
                        .filter { currentRight -> currentRight.mid in newMids }
                        .forEach { rightToDelete -> rightToDelete.deleteFromRealm() }

                    transactionRealm.copyToRealmOrUpdate(rightsToSave)
                }
            }
            // This runs after the first transaction has closed, in a transaction of its own. The
            // timestamp is written only after the recompute succeeds. An exception thrown inside
            // create reaches subscribers as onError.
            updateRightsForIssues()
            updateLastUpdateAtToNow()
            emitter.onComplete()
        }
    }

    /**
     * Unlike saveRights, this deletes every stored right before inserting, so afterwards exactly
     * the given list is stored.
     */
    override fun resetRights(rightsToSave: List<KCRight>): Completable {
        return Completable.create { emitter ->
            val realm = Utils.getRealmInstance()
            realm.use {
                it.executeTransaction { transactionRealm ->

                    transactionRealm.where(KCRight::class.java).findAll().deleteAllFromRealm()
                    transactionRealm.copyToRealmOrUpdate(rightsToSave)
                }
            }
            updateRightsForIssues()
            updateLastUpdateAtToNow()
            emitter.onComplete()
        }
    }

    override fun getRights(): Single<List<KCRight>> {
        return Single.create { emitter ->
            val realm = Utils.getRealmInstance()
            var rights = listOf<KCRight>()
            realm.use {
                it.executeTransaction { transactionRealm ->
                    val managedRights = getRightsQuery(transactionRealm).findAll()
                    // copyFromRealm detaches the objects, so the list can still be used after
                    // use{} closes the Realm.
                    rights = transactionRealm.copyFromRealm(managedRights).toList()
                }
            }
            emitter.onSuccess(rights)
        }
    }

    override fun deleteRights(): Completable {
        return Completable.create { emitter ->
            val realm = Utils.getRealmInstance()
            realm.use {
                it.executeTransaction { transactionRealm ->
                    val realmQuery = getRightsQuery(transactionRealm)
                    realmQuery.findAll().deleteAllFromRealm()
                }
            }
            emitter.onComplete()
        }
    }

    /**
     * The Realm opened here is not closed, because the live results must stay attached to deliver
     * change notifications.
     */
    override fun observeOnRightsChanges(): Observable<List<KCRight>> {
        val realm: Realm = Utils.getRealmInstance()
        val rightsRealmQuery: RealmQuery<KCRight> = getRightsQuery(realm)
        val rightsResults: RealmResults<KCRight> = rightsRealmQuery.findAll()
        val realmObservable: Observable<CollectionChange<RealmResults<KCRight>>> = rightsResults.asChangesetObservable()
        // Each changeset emits the full current collection, not just the rows that changed.
        return realmObservable.map { it.collection }
    }

    fun getRightsQuery(realm: Realm): RealmQuery<KCRight> {
        return realm.where(KCRight::class.java)
    }

    // endregion


    // region RIGHTS FOR ISSUES

    fun updateRightsForIssues() {
        // Clearing and compiling share one transaction, so no reader ever sees flags that are
        // cleared but not yet set again.
        Utils.getRealmInstance().use { realm ->
            realm.executeTransaction {
                clearRightsForIssues(realm)
                compileRightsForIssues(realm)
            }
        }
    }

    /***
     * Clear [KCIssue.hasRight] field when [KCIssue.hasRightFromCatalog] is false.
     *
     * @param realm - Set by default to [Utils.getRealmInstance].
     */
    fun clearRightsForIssues(realm: Realm = Utils.getRealmInstance()) {
        // Only rights that did not come from the catalog are cleared, so catalog-granted rights
        // survive the recompute.
        realm
            .where(KCIssue::class.java)
            .equalTo("hasRight", true)
            .equalTo("hasRightFromCatalog", false)
            .findAll()
            .forEach { issue ->
                issue.hasRight = false
                // The status is recomputed because hasRight has just changed.
                KCIssue.computeStatus(issue)
            }
    }

    /***
     * Update [KCIssue.hasRight] flag.
     *
     * @param realm - By default, set to [Utils.getRealmInstance], but if attempting to compile
     * issue rights while running a realm transaction, use the realm instance provided as param.
     */
    fun compileRightsForIssues(realm: Realm = Utils.getRealmInstance()) {
        // retrieve the stored rights
        val userRightsRealmResults: RealmResults<KCRight>? = realm.where(KCRight::class.java)
            .findAll()
            .takeIf { userRights -> userRights.isNotEmpty() }

        // With no stored rights, queryResults stays null and no issue is touched.
        val queryResults: RealmResults<KCIssue>? = userRightsRealmResults?.let { userRights ->
            val issueQuery: RealmQuery<KCIssue> = realm.where(KCIssue::class.java)
                .equalTo("inCatalog", true)
                .beginGroup()

            // This builds inCatalog AND ((r1) OR (r2) OR (r3)) for three rights. or() is skipped
            // after the last group so the outer group does not end on a dangling or.
            userRights.forEachIndexed { index, actualRight ->
                issueQuery
                    .apply { KCRight.applyFiltersOnIssueQuery(actualRight, this.beginGroup()).endGroup() }
                    .run { if (index != userRights.lastIndex) or() else this }
            }

            issueQuery.endGroup().findAll()
        }

        queryResults?.forEach { queryIssue ->
            queryIssue.hasRight = true
            KCIssue.computeStatus(queryIssue)
            // The add-ins of each matched issue also get their status recomputed.
            KCIssue.getAddIns(queryIssue).forEach { addIn -> KCIssue.computeStatus(addIn) }
        }

        queryResults?.let { Log.d(TAG, "compileRightsForIssues: number of issue: ${it.size}") }

        // Null means no rights are stored. A query that matches nothing still logs a count of 0.
        if (queryResults == null) {
            Log.d(TAG, "compileRightsForIssues: no issue rights to update")
        }
    }

    // endregion

}
