/*
 * Base for fragments hosted by RootActivity. The activity is cast on attach and cleared on detach,
 * so rootActivity throws outside that window. On each resume, a non-null getTitle result becomes
 * the activity title.
 */
package com.evdarix.mlks.module.base

import android.content.Context
import androidx.fragment.app.Fragment
import com.evdarix.mlks.RootActivity

open class KSFragment : Fragment() {

    var mRootActivity: RootActivity? = null
    val rootActivity: RootActivity get() = mRootActivity!!

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mRootActivity = context as RootActivity
    }

    override fun onDetach() {
        mRootActivity = null
        super.onDetach()
    }

    open fun getTitle(ctx: Context): String? = null

    override fun onResume() {
        super.onResume()
        getTitle(rootActivity)?.let { rootActivity.title = it }
    }
}
