/*
 * Holds a list of tracking services and forwards each lifecycle, intent and consent callback to
 * all of them in insertion order. Push tokens and messages go only to IPushService entries, and
 * events from the stream given in onCreate go only to ITrackingService entries. The stream is
 * subscribed in onStart and the subscription is dropped in onStop, so events flow only between
 * those calls. onCreate must run before the first onStart.
 */
package com.evdarix.lib.mlkc.dependencies.managers.tracking

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import com.evdarix.lib.mlkc.model.consents.ConsentsType
import com.evdarix.lib.mlkc.utilities.logger.Log
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

internal open class KCTrackingManager(
    val applicationContext: Context
) : ITrackingManager {

    private val logTag = KCTrackingManager::class.java.simpleName

    /**
     * Set in onCreate; calling onStart before it throws, because the lateinit property is still
     * uninitialised.
     */
    private lateinit var mEventObservable: Observable<Any>
    private var disposables: CompositeDisposable = CompositeDisposable()
    private var services: MutableList<ITrackingManager.Service> = mutableListOf()

    /**
     * Returns the backing list itself, so callers see later additions and removals.
     */
    override fun getServices(): List<ITrackingManager.Service> = services

    override fun addService(service: ITrackingManager.Service) {
        services.add(service)
    }

    override fun removeService(service: ITrackingManager.Service) {
        // indexOf gives -1 for an unknown service, which fails the range check; if the service was
        // added twice, only the first occurrence is removed.
        val index = services.indexOf(service)
        if (index in services.indices) {
            services.removeAt(index)
        }
    }

    override fun init(application: Application) {
        services.forEach { it.init(application) }
    }

    override fun onCreate(activity: Activity, eventObservable: Observable<Any>) {
        this.mEventObservable = eventObservable
        services.forEach { it.onCreate(activity) }
    }

    override fun onStart(activity: Activity) {
        services.forEach { it.onStart(activity) }
        // Each onStart adds a new subscription; the clear in onStop keeps repeated start/stop
        // cycles from delivering each event more than once.
        mEventObservable.subscribe(
            { dispatchTrackEvent(it) },
            { logTrackingError(it) },
            { logTrackingCompleted() }
        ).apply {
            disposables.add(this)
        }
    }

    override fun onResume(activity: Activity) {
        services.forEach { it.onResume(activity) }
    }

    override fun onPause(activity: Activity) {
        services.forEach { it.onPause(activity) }
    }

    override fun onStop(activity: Activity) {
        services.forEach { it.onStop(activity) }
        // clear disposes the subscriptions but leaves the container usable for the next onStart.
        disposables.clear()
    }

    override fun onDestroy(activity: Activity) {
        services.forEach { it.onDestroy(activity) }
    }

    override fun onNewIntent(activity: Activity, intent: Intent) {
        services.forEach { it.onNewIntent(activity, intent) }
    }

    override fun onNewToken(token: String) {
        Log.d(logTag, "onNewToken: token: $token")
        services.filterIsInstance<IPushService>().forEach {
            it.onNewToken(token)
        }
    }

    // Every push service sees the message; true if at least one of them handled it
    override fun onMessageReceived(message: Any): Boolean {
        Log.d(logTag, "onMessageReceived: message: $message")
        // map runs over the whole list before firstOrNull, so no service is skipped; with no push
        // services the result is false.
        return services.filterIsInstance<IPushService>().map { it.onMessageReceived(message) }.firstOrNull { it } ?: false
    }

    override fun onConsentsChanged(consentType: ConsentsType, newState: Boolean) {
        Log.d(logTag, "onConsentsChanged: type: $consentType, state: $newState")
        services.forEach { it.onConsentsChanged(consentType, newState) }
    }

    private fun dispatchTrackEvent(event: Any) {
        services.filterIsInstance<ITrackingService>().forEach { it.onTrackEvent(event) }
    }

    private fun logTrackingError(t: Throwable) {
        Log.d(logTag, "tracking events: error: ${t.message}")
    }

    private fun logTrackingCompleted() {
        Log.d(logTag, "tracking events: completed")
    }

}
