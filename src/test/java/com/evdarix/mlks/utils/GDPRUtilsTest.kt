/*
 * Tests the consent banner. It shows on first launch, and refusing removes it and sends
 * ANALYTICS=false, then ADVERTISING=false, to tracking. A second launch must not show it again.
 */
package com.evdarix.mlks.utils

import com.evdarix.mlks.KSTestBase
import com.evdarix.mlks.R
import com.evdarix.mlks.Recorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class GDPRUtilsTest : KSTestBase() {

    @Test
    fun bannerShowsUntilAnsweredAndTheAnswerReachesTracking() {
        val service = Recorder()
        dependencies.trackingManager.addService(service)
        val activity = launch().get()
        assertNotNull(activity.findViewById(R.id.gdpr_banner))
        activity.findViewById<android.view.View>(R.id.gdpr_refuse).performClick()
        assertNull(activity.findViewById(R.id.gdpr_banner))
        assertEquals(listOf("ANALYTICS=false", "ADVERTISING=false"), service.calls.filter { it.contains("=") })
        assertNull(launch().get().findViewById(R.id.gdpr_banner))
    }
}
