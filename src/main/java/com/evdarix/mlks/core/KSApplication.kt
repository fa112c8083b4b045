/*
 * Builds the dependencies once per process in onCreate, before any activity can read them, then
 * initialises tracking with the application.
 */
package com.evdarix.mlks.core

import android.app.Application
import com.evdarix.lib.mlkc.dependencies.KCDependencies

class KSApplication : Application() {

    internal lateinit var dependencies: KCDependencies

    override fun onCreate() {
        super.onCreate()
        dependencies = KCDependencies(this)
        dependencies.trackingManager.init(this)
    }
}
