/*
 * Opens the account screen; when animated is false, the transition is set to none right after the
 * start.
 */
package com.evdarix.mlks.utils

import android.app.Activity
import android.content.Intent
import com.evdarix.mlks.module.account.AccountActivity

object Utils {

    fun displayAccountModule(activity: Activity, animated: Boolean) {
        activity.startActivity(Intent(activity, AccountActivity::class.java))
        if (!animated) activity.overridePendingTransition(0, 0)
    }
}
