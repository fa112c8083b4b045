/*
 * Defines a tracking manager that keeps a list of services and passes each of them application
 * init, activity lifecycle, new intents and consent changes. It also receives push tokens and
 * messages. Its onCreate additionally takes an event stream, while the nested Service contract
 * gets the same lifecycle callbacks without it.
 */
package com.evdarix.lib.mlkc.dependencies.managers.tracking

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.evdarix.lib.mlkc.model.consents.ConsentsType
import io.reactivex.Observable

internal interface ITrackingManager {

    fun getServices(): List<Service>
    fun addService(service: Service)
    fun removeService(service: Service)

    fun init(application: Application)

    fun onCreate(activity: Activity, eventObservable: Observable<Any>)
    fun onStart(activity: Activity)
    fun onResume(activity: Activity)
    fun onPause(activity: Activity)
    fun onStop(activity: Activity)
    fun onDestroy(activity: Activity)

    fun onNewIntent(activity: Activity, intent: Intent)
    fun onNewToken(token: String)
    fun onMessageReceived(message: Any): Boolean

    fun onConsentsChanged(consentType: ConsentsType, newState: Boolean)

    /**
     * Implemented by each registered service; push handling and event tracking are added through
     * sub-interfaces.
     */
    interface Service {

        fun init(application: Application)

        fun onCreate(activity: Activity)
        fun onStart(activity: Activity)
        fun onResume(activity: Activity)
        fun onPause(activity: Activity)
        fun onStop(activity: Activity)
        fun onDestroy(activity: Activity)

        fun onNewIntent(activity: Activity, intent: Intent)

        fun onConsentsChanged(consentType: ConsentsType, newState: Boolean)

    }

}
