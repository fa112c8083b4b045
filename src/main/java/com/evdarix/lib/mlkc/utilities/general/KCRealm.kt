package com.evdarix.lib.mlkc.utilities.general

import io.realm.Realm
import io.realm.RealmObject
import java.util.UUID

/**
 * The key is a random UUID string, so two calls do not collide on the primary key.
 */
object KCRealm {

    /** Creates a stored object whose primary key is a new unique id. */
    fun <E : RealmObject> createWithObjectId(realm: Realm, clazz: Class<E>): E =
        realm.createObject(clazz, UUID.randomUUID().toString())
}
