/*
 * Realm row for a member. encryptPassword fills rawPassword using a random key kept in its own
 * preferences file, and setInfo stores the info map as JSON text.
 */
package com.evdarix.lib.mlkc.model

import android.content.Context
import android.util.Base64
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.json.JSONObject
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

open class KCMember : RealmObject() {

    @PrimaryKey
    var id: String? = null
    var mid: String? = null
    var login: String? = null
    var rawPassword: String? = null
    var rawInfo: String? = null
    var isAuthenticated: Boolean = false
    var isMainMember: Boolean = false

    /**
     * Keeps the password AES-encrypted in rawPassword, with a random key kept in the app's private
     * SharedPreferences.
     */
    fun encryptPassword(context: Context, password: String) {
        val preferences = context.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE)
        // A key that is already stored is reused for every later password; only when none is kept
        // are 16 random bytes, an AES-128 key, made and saved.
        val key = preferences.getString(KEY_NAME, null)?.let { Base64.decode(it, Base64.NO_WRAP) }
            ?: ByteArray(16).also {
                SecureRandom().nextBytes(it)
                preferences.edit().putString(KEY_NAME, Base64.encodeToString(it, Base64.NO_WRAP)).apply()
            }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        // The cipher draws a fresh IV at init, and that IV is put before the ciphertext and tag.
        // For example, a 6-byte password gives 12 + 6 + 16 = 34 bytes before Base64.
        rawPassword = Base64.encodeToString(cipher.iv + cipher.doFinal(password.toByteArray()), Base64.NO_WRAP)
    }

    companion object {
        private const val KEY_FILE = "kc_member_key"
        private const val KEY_NAME = "password_key"

        /**
         * A null map sets rawInfo to null instead of storing an empty JSON object.
         */
        fun setInfo(member: KCMember, info: Map<String, Any?>?) {
            member.rawInfo = info?.let { JSONObject(it).toString() }
        }
    }
}
