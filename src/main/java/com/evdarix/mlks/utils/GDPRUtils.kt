/*
 * Adds the consent banner to a parent view and records the user's choice. Either button stores the
 * answer under GDPR_CONSENT, passes it to the tracking manager for every ConsentsType, and removes
 * the banner. Once an answer is stored, addGDPRUtils adds nothing.
 */
package com.evdarix.mlks.utils

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceManager
import com.evdarix.lib.mlkc.model.consents.ConsentsType
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication

/** The consent banner, shown over the parent while no answer is kept. */
object GDPRUtils {

    private const val KEY_GDPR_CONSENT = "GDPR_CONSENT"

    fun addGDPRUtils(activity: Activity, parent: ViewGroup) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // Also skipped when a banner is already in the parent, so repeated calls do not stack
        // banners. Both this check and removeView find the banner by R.id.gdpr_banner.
        if (preferences.contains(KEY_GDPR_CONSENT) || parent.findViewById<View>(R.id.gdpr_banner) != null) return

        val banner = LayoutInflater.from(activity).inflate(R.layout.gdpr_banner, parent, false)
        val answer = { accepted: Boolean ->
            preferences.edit().putBoolean(KEY_GDPR_CONSENT, accepted).apply()
            val trackingManager = (activity.application as KSApplication).dependencies.trackingManager
            ConsentsType.values().forEach { trackingManager.onConsentsChanged(it, accepted) }
            removeView(parent)
        }
        banner.findViewById<View>(R.id.gdpr_accept).setOnClickListener { answer(true) }
        banner.findViewById<View>(R.id.gdpr_refuse).setOnClickListener { answer(false) }
        parent.addView(banner)
    }

    fun removeView(parent: ViewGroup) {
        parent.findViewById<View>(R.id.gdpr_banner)?.let { parent.removeView(it) }
    }
}
