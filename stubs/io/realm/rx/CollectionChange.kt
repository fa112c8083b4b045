/* Part of the in-memory Realm stand-in (see Realm.kt). */
package io.realm.rx

/**
 * Has no changeset here, unlike Realm's.
 */
class CollectionChange<E>(val collection: E)
