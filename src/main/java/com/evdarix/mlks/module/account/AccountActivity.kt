/*
 * Runs the sign-in form. An empty field, or a null result from AccountServer.signIn, shows a
 * message and stops. On success, the logged-in flag is set and the screen closes only after the
 * member save and the rights reset both complete.
 */
package com.evdarix.mlks.module.account

import accountserver.AccountServer
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication

/** Signs the member in through the account server and keeps the member and its rights. */
class AccountActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_activity)
        findViewById<Button>(R.id.account_connect).setOnClickListener { connect() }
    }

    private fun connect() {
        val login = findViewById<EditText>(R.id.account_login).text.toString()
        val password = findViewById<EditText>(R.id.account_password).text.toString()
        val error = findViewById<TextView>(R.id.account_error)
        // Checked before the server call, so an empty login or password never reaches it.
        if (login.isEmpty() || password.isEmpty()) {
            error.setText(R.string.account_empty_field)
            return
        }
        val account = AccountServer.signIn(login, password)
        if (account == null) {
            error.setText(R.string.account_refused)
            return
        }
        val dependencies = (application as KSApplication).dependencies
        // andThen starts resetRights only after the member save completes; the account's rights
        // then replace the stored ones.
        dependencies.memberStore.saveConnectedMember(login, password, account.mid, account.info, this)
            .andThen(dependencies.rightsStore.resetRights(account.rights))
            .subscribe {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("RSS_IS_LOGGED", true).apply()
                finish()
            }
    }
}
