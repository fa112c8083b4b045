/*
 * Extends the tracking service contract with callbacks for push tokens and incoming messages.
 */
package com.evdarix.lib.mlkc.dependencies.managers.tracking

internal interface IPushService : ITrackingManager.Service {

    fun onNewToken(token: String)
    fun onMessageReceived(message: Any): Boolean

}
