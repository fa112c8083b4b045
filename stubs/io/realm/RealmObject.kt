/* Part of the in-memory Realm stand-in (see Realm.kt). */
package io.realm

import android.os.Handler
import android.os.Looper

abstract class RealmObject {
    internal var managed = false
    internal var committed: Map<String, Any?>? = null
    internal val listeners = mutableListOf<(List<String>) -> Unit>()

    /**
     * Works outside a transaction here; Realm throws IllegalStateException.
     */
    fun deleteFromRealm() {
        Realm.delete(this)
    }

    /** The listener runs on the Looper of the thread that adds it, at once where that thread has none. */
    fun <E : RealmObject> addChangeListener(listener: RealmObjectChangeListener<E>) {
        val handler = Looper.myLooper()?.let { Handler(it) }
        listeners.add { names ->
            @Suppress("UNCHECKED_CAST")
            val run = Runnable { listener.onChange(this as E, ObjectChangeSet(names)) }
            handler?.post(run) ?: run.run()
        }
    }

    fun removeAllChangeListeners() = listeners.clear()
}

fun interface RealmObjectChangeListener<T : RealmObject> {
    fun onChange(t: T?, changeSet: ObjectChangeSet?)
}

class ObjectChangeSet(private val changedFields: List<String>) {
    fun isFieldChanged(fieldName: String) = fieldName in changedFields
}
