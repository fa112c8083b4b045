/* Part of the in-memory Realm stand-in (see Realm.kt). */
package io.realm

import io.reactivex.Observable
import io.realm.rx.CollectionChange

/** A live list: evaluated when created and again after each commit. */
class RealmResults<E : RealmObject> internal constructor(private val query: RealmQuery<E>) : AbstractList<E>() {
    private var items = query.evaluate()
    private var version = Realm.version
    private val listeners = mutableListOf<() -> Unit>()
    private val thread = Thread.currentThread()

    private fun current(): List<E> = synchronized(Realm.lock) {
        if (version != Realm.version) {
            items = query.evaluate()
            version = Realm.version
        }
        items
    }

    override val size get() = current().size

    override fun get(index: Int) = current()[index]

    /**
     * This needs no write transaction, unlike Realm, which throws IllegalStateException when
     * managed objects are deleted outside one.
     */
    fun deleteAllFromRealm() {
        current().forEach { it.deleteFromRealm() }
    }

    /** Emits the results when subscribed and after each commit that changes them. */
    fun asChangesetObservable(): Observable<CollectionChange<RealmResults<E>>> = Observable.create { emitter ->
        check(Thread.currentThread() == thread) { "Realm access from incorrect thread." }
        val listener = { emitter.onNext(CollectionChange(this)) }
        synchronized(Realm.lock) {
            listeners.add(listener)
            Realm.observed.add(this)
        }
        emitter.setCancellable {
            synchronized(Realm.lock) {
                listeners.remove(listener)
                if (listeners.isEmpty()) Realm.observed.remove(this)
            }
        }
        listener()
    }

    fun removeAllChangeListeners() = synchronized(Realm.lock) {
        listeners.clear()
        Realm.observed.remove(this)
    }

    internal fun onCommit(changed: Set<RealmObject>) {
        val before = items
        val after = current()
        if (before != after || after.any { it in changed }) listeners.toList().forEach { it() }
    }
}
