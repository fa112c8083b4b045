/*
 * In-memory stand-in for the Realm database, which has no build that runs off a device: one store for
 * the process, whose objects are the managed ones; fields are read by reflection; a change becomes
 * visible to queries and listeners when executeTransaction commits. Results are observed only on
 * the thread that made them. No rollback, nothing kept across processes.
 */
package io.realm

import java.io.Closeable
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap

class Realm private constructor() : Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(clazz)

    fun executeTransaction(transaction: Transaction) {
        synchronized(lock) {
            transaction.execute(this)
            commit()
        }
    }

    /**
     * No duplicate-key or transaction check here; Realm throws for both.
     */
    fun <E : RealmObject> createObject(clazz: Class<E>, primaryKeyValue: Any?): E = synchronized(lock) {
        clazz.getDeclaredConstructor().newInstance().also {
            primaryKeyOf(clazz)?.set(it, primaryKeyValue)
            store(it)
        }
    }

    /** Updates the stored object with the same primary key field by field, or stores a new one. */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E = synchronized(lock) {
        if (obj.managed) return obj
        // Without a primary key this stores a new copy every time here; Realm throws instead.
        val key = primaryKeyOf(obj.javaClass)
        @Suppress("UNCHECKED_CAST")
        val target = objects.firstOrNull { it.javaClass == obj.javaClass && key != null && key.get(it) == key.get(obj) } as E?
            ?: obj.javaClass.getDeclaredConstructor().newInstance().also { store(it) }
        copyFields(obj, target) { copyToRealmOrUpdate(it) }
    }

    fun <E : RealmObject> copyToRealmOrUpdate(objects: Iterable<E>): List<E> = objects.map { copyToRealmOrUpdate(it) }

    fun <E : RealmObject> copyFromRealm(obj: E): E =
        copyFields(obj, obj.javaClass.getDeclaredConstructor().newInstance()) { copyFromRealm(it) }

    fun <E : RealmObject> copyFromRealm(objects: Iterable<E>): List<E> = objects.map { copyFromRealm(it) }

    /**
     * Does nothing here; Realm counts instances and frees them on close.
     */
    override fun close() {}

    private fun <E : RealmObject> copyFields(from: E, to: E, link: (RealmObject) -> RealmObject): E {
        fieldsOf(from.javaClass).forEach { field ->
            val value = field.get(from)
            field.set(to, if (value is RealmObject) link(value) else value)
        }
        return to
    }

    companion object {
        internal val lock = Any()
        internal val objects = mutableListOf<RealmObject>()
        /** Results with listeners, kept by identity: a RealmResults equals any list with the same items. */
        internal val observed: MutableSet<RealmResults<*>> = Collections.newSetFromMap(IdentityHashMap())
        internal var version = 0L

        @JvmStatic
        fun getDefaultInstance(): Realm = Realm()

        internal fun store(obj: RealmObject) {
            obj.managed = true
            objects.add(obj)
        }

        internal fun delete(obj: RealmObject) = synchronized(lock) {
            obj.managed = false
            objects.remove(obj)
        }

        internal fun fieldsOf(clazz: Class<*>): List<Field> =
            generateSequence(clazz) { it.superclass }.takeWhile { it != RealmObject::class.java }
                .flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) }
                .onEach { it.isAccessible = true }
                .toList()

        internal fun valueAt(obj: Any?, path: String): Any? = path.split('.').fold(obj) { current, name ->
            current?.let { value -> fieldsOf(value.javaClass).first { it.name == name }.get(value) }
        }

        private fun primaryKeyOf(clazz: Class<*>): Field? = fieldsOf(clazz).firstOrNull { it.isAnnotationPresent(io.realm.annotations.PrimaryKey::class.java) }

        /** Tells each object listener which of its fields changed, and each observed result that changed. */
        private fun commit() {
            version++
            val changed = HashSet<RealmObject>()
            objects.forEach { obj ->
                val values = fieldsOf(obj.javaClass).associate { it.name to it.get(obj) }
                val names = values.keys.filter { values[it] != obj.committed?.get(it) }
                if (obj.committed == null || names.isNotEmpty()) changed.add(obj)
                if (obj.committed != null && names.isNotEmpty()) obj.listeners.forEach { it(names) }
                obj.committed = values
            }
            observed.toList().forEach { it.onCommit(changed) }
        }
    }
}
