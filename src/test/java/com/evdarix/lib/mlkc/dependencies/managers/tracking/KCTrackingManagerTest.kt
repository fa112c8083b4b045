/*
 * Checks how the tracking manager passes calls on to its services, by comparing the calls the
 * recorders log as strings. The tests expect lifecycle calls in activity order, and feed events
 * only while the activity is started. They also expect push calls to reach push services only, and
 * each removeService call to remove a single entry.
 */
package com.evdarix.lib.mlkc.dependencies.managers.tracking

import android.content.Intent
import com.evdarix.lib.mlkc.model.consents.ConsentsType
import com.evdarix.mlks.KSTestBase
import com.evdarix.mlks.PushRecorder
import com.evdarix.mlks.Recorder
import com.evdarix.mlks.RootActivity
import com.evdarix.mlks.core.events.KSEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class KCTrackingManagerTest : KSTestBase() {

    private val manager get() = dependencies.trackingManager

    @Test
    fun servicesGetTheLifecycleCallsInOrder() {
        val service = Recorder()
        manager.addService(service)
        manager.init(app)
        // setup() runs create, start and resume, and the later steps follow it. The expected list
        // is therefore the activity's own order, with onNewIntent coming after onResume.
        Robolectric.buildActivity(RootActivity::class.java).setup().newIntent(Intent()).pause().stop().destroy()
        manager.onConsentsChanged(ConsentsType.ANALYTICS, false)
        assertEquals(
            listOf("init", "onCreate", "onStart", "onResume", "onNewIntent", "onPause", "onStop", "onDestroy", "ANALYTICS=false"),
            service.calls
        )
    }

    @Test
    fun eventsReachTrackingServicesOnlyBetweenStartAndStop() {
        val service = Recorder()
        manager.addService(service)
        val controller = Robolectric.buildActivity(RootActivity::class.java).create()
        // Wraps a feed with the given mid in an RSS_FEED event and posts it on the activity's
        // ksEvents subject.
        val post = { mid: String -> controller.get().ksEvents.onNext(KSEvent(KSEvent.Event.RSS_FEED, mapOf("KCFeed" to feed(mid, 0)))) }
        post("created")
        controller.start()
        post("started")
        controller.stop()
        post("stopped")
        // Of three posts, made before start, between start and stop, and after stop, only the
        // middle one is recorded.
        assertEquals(listOf("event started"), service.calls.filter { it.startsWith("event") })
    }

    @Test
    fun pushReachesPushServicesOnly() {
        val tracking = Recorder()
        val push = PushRecorder(handles = false)
        manager.addService(tracking)
        manager.addService(push)
        manager.onNewToken("t1")
        // A lone push service that does not handle the message makes onMessageReceived false;
        // adding one that does handle it turns the result for m2 true.
        assertFalse(manager.onMessageReceived("m1"))
        manager.addService(PushRecorder(handles = true))
        assertTrue(manager.onMessageReceived("m2"))
        assertEquals(listOf("token t1", "message m1", "message m2"), push.calls)
        assertEquals(emptyList<String>(), tracking.calls)
    }

    @Test
    fun removeServiceRemovesOneEntry() {
        val service = Recorder()
        manager.addService(service)
        manager.addService(service)
        manager.removeService(service)
        // The same service added twice is still listed once after a single removal.
        assertEquals(1, manager.getServices().count { it === service })
    }
}
