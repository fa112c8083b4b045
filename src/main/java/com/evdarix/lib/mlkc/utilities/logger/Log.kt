/*
 * Forwards to android.util.Log; e accepts a null message and logs it as the text "null".
 */
package com.evdarix.lib.mlkc.utilities.logger

object Log {

    fun d(tag: String, message: String) {
        android.util.Log.d(tag, message)
    }

    fun e(tag: String, message: String?) {
        android.util.Log.e(tag, message.toString())
    }
}
