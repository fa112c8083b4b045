/*
 * Contract for the connected member and its last update and sync times. Saves and deletes are
 * Completables, while reads are a Maybe and a change stream. getRefreshAt and getSyncAt give dates
 * derived from those times, which the update methods set and the delete methods clear.
 */
package com.evdarix.lib.mlkc.dependencies.stores.member

import android.content.Context
import com.evdarix.lib.mlkc.model.KCMember
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import java.util.Date

internal interface IMemberStore {

    fun observeOnConnectedMemberChanges(): Observable<KCMember>
    fun getConnectedMember(): Maybe<KCMember>
    fun saveConnectedMember(member: KCMember): Completable
    fun saveConnectedMember(login: String, password: String, mid: String, memberInfo: Map<String, Any?>?, context: Context): Completable
    fun deleteConnectedMember(): Completable

    fun getRefreshAt(): Date
    fun getSyncAt(): Date
    fun updateLastSyncAtToNow()
    fun updateLastUpdateAtToNow()
    fun deleteLastUpdateAt()
    fun deleteLastSyncAt()
}
