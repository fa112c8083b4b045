/*
 * Contract for the stored rights and their own last update and sync times. saveRights merges by
 * mid and resetRights replaces the whole set, both as Completables. getRights reads once, and
 * observeOnRightsChanges streams the list.
 */
package com.evdarix.lib.mlkc.dependencies.stores.rights

import com.evdarix.lib.mlkc.model.KCRight
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import java.util.Date

internal interface IRightsStore {

    fun updateLastSyncAtToNow()
    fun getSyncAt(): Date
    fun deleteLastSyncAt()
    fun updateLastUpdateAtToNow()
    fun getRefreshAt(): Date
    fun deleteLastUpdateAt()

    fun saveRights(rightsToSave: List<KCRight>): Completable
    fun resetRights(rightsToSave: List<KCRight>): Completable
    fun getRights(): Single<List<KCRight>>
    fun deleteRights(): Completable
    fun observeOnRightsChanges(): Observable<List<KCRight>>
}
