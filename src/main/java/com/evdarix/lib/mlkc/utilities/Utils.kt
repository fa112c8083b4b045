/*
 * Gives the library's queries Realm's default instance.
 */
package com.evdarix.lib.mlkc.utilities

import io.realm.Realm

object Utils {

    fun getRealmInstance(): Realm = Realm.getDefaultInstance()
}
