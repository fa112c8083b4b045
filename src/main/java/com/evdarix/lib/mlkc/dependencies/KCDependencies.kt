/*
 * Builds the library's managers and stores from one Context and exposes them as read-only
 * properties. The member store and the rights store share one private preferences file and one
 * date manager, so their saved times come from the same clock and live in the same file. The
 * tracking manager is given the application context rather than the caller's.
 */
package com.evdarix.lib.mlkc.dependencies

import android.content.Context
import com.evdarix.lib.mlkc.dependencies.managers.IFeedsManager
import com.evdarix.lib.mlkc.dependencies.managers.KCFeedsManager
import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.lib.mlkc.dependencies.managers.device.KCDateManager
import com.evdarix.lib.mlkc.dependencies.managers.tracking.ITrackingManager
import com.evdarix.lib.mlkc.dependencies.managers.tracking.KCTrackingManager
import com.evdarix.lib.mlkc.dependencies.stores.member.IMemberStore
import com.evdarix.lib.mlkc.dependencies.stores.member.MemberStore
import com.evdarix.lib.mlkc.dependencies.stores.rights.IRightsStore
import com.evdarix.lib.mlkc.dependencies.stores.rights.RightsStore

/**
 * The library's managers and stores, created once for the app.
 */
internal class KCDependencies(context: Context) {

    /**
     * Declared before the stores because property initializers run top to bottom, and both stores
     * take it.
     */
    private val sharedPreferences = context.getSharedPreferences("kc_dependencies", Context.MODE_PRIVATE)

    val dateManager: IDateManager = KCDateManager()
    val memberStore: IMemberStore = MemberStore(sharedPreferences, dateManager)
    val rightsStore: IRightsStore = RightsStore(sharedPreferences, dateManager)
    val trackingManager: ITrackingManager = KCTrackingManager(context.applicationContext)
    val feedsManager: IFeedsManager = KCFeedsManager()
}
