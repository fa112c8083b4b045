/* Part of the in-memory Realm stand-in (see Realm.kt). */
package io.realm

/** Groups of "or" clauses, each clause a list of conditions that must all hold. */
class RealmQuery<E : RealmObject> internal constructor(private val clazz: Class<E>) {
    private val groups = ArrayDeque(listOf(mutableListOf(mutableListOf<(Any) -> Boolean>())))
    private var comparator: Comparator<E>? = null

    private fun add(condition: (Any) -> Boolean) = apply { groups.last().last().add(condition) }

    private fun matches(group: List<List<(Any) -> Boolean>>) = { obj: Any -> group.any { clause -> clause.all { it(obj) } } }

    fun equalTo(fieldName: String, value: Any?) = add { Realm.valueAt(it, fieldName) == value }

    fun beginGroup() = apply { groups.addLast(mutableListOf(mutableListOf())) }

    fun endGroup() = add(matches(groups.removeLast()))

    fun or() = apply { groups.last().add(mutableListOf()) }

    /**
     * sortOrder is ignored and results always come out ascending, unlike Realm, which sorts
     * descending when asked.
     */
    fun sort(fieldName: String, sortOrder: Sort) = apply {
        comparator = compareBy { Realm.valueAt(it, fieldName) as Comparable<*>? }
    }

    fun findAll() = RealmResults(this)

    fun findFirst(): E? = findAll().firstOrNull()

    internal fun evaluate(): List<E> = synchronized(Realm.lock) {
        val match = matches(groups.first())
        val found = Realm.objects.filter { it.javaClass == clazz && match(it) }.map { clazz.cast(it) }
        comparator?.let { found.sortedWith(it) } ?: found
    }
}

enum class Sort { ASCENDING }
