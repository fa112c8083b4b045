/*
 * A tracking service that also receives the events that the manager takes from its event stream.
 */
package com.evdarix.lib.mlkc.dependencies.managers.tracking

internal interface ITrackingService : ITrackingManager.Service {
    fun onTrackEvent(event: Any)
}
