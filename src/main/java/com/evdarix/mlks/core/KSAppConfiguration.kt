/*
 * Serves the colors, strings and HTML fragments that build the article page, along with sharing
 * and a subscription check. updateIdfa fetches the advertising id on a background thread, and
 * rssLigatusHead reads it later. A head built before that fetch finishes, or on a device where it
 * fails, carries an empty idfa parameter.
 */
package com.evdarix.mlks.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.R
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * The app's look and the article page's parts, its values from resources.
 */
class KSAppConfiguration(private val context: Context) {

    private val TAG = KSAppConfiguration::class.java.simpleName

    /**
     * Written by the updateIdfa thread and read on the caller's thread; volatile makes the write
     * visible without a lock.
     */
    @Volatile
    var advertisingId: String? = null

    fun navigationTintColorComplement() = ContextCompat.getColor(context, R.color.navigation_tint_complement)

    fun rssCustomStyleTemplate(): String = context.getString(R.string.rss_custom_style)

    /**
     * A null title gives an empty h1 instead of the text "null".
     */
    fun rssHtmlHeader(activity: Activity, article: KCFeedArticle) =
        "<h1 style=\"font-family:'RssTitleFont';\">${article.title ?: ""}</h1>"

    /**
     * With no user info this returns an empty string, so the template adds nothing.
     */
    fun rssRawUserInfoTemplate(rawUserInfo: String?) =
        rawUserInfo?.let { "<div style=\"font-family:'RssItalicFont'; font-size: 80%;\">$it</div>" } ?: ""

    /**
     * Blocks until the stored rights are read; holding any right at all counts as subscribed, and
     * holding none counts as not subscribed.
     */
    fun rssIsUserSubscribed() =
        (context.applicationContext as KSApplication).dependencies.rightsStore.getRights().blockingGet().isNotEmpty()

    fun rssGetSubscribeUrl(): String = context.getString(R.string.rss_subscribe_url)

    fun rssShareArticle(activity: Activity, article: KCFeedArticle) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, article.title)
            .putExtra(Intent.EXTRA_TEXT, article.link)
        activity.startActivity(Intent.createChooser(intent, article.title))
    }

    /** Asks Google's advertising-id client off the main thread; where Play services are missing, keeps none. */
    fun updateIdfa(activity: Activity) {
        // The thread keeps the application context, not the activity, so it holds no reference to
        // the activity while it waits.
        val appContext = activity.applicationContext
        Thread {
            advertisingId = try {
                AdvertisingIdClient.getAdvertisingIdInfo(appContext).id
            } catch (e: Exception) {
                Log.d(TAG, "updateIdfa: no advertising id: $e")
                null
            }
        }.start()
    }

    /** Defines activateLigatus(), which loads the ad network's script into the #ligatus block. */
    fun rssLigatusHead(activity: Activity, article: KCFeedArticle): String {
        // Both query values are URL-encoded, and a missing one becomes empty; for example, a null
        // advertising id gives "idfa=" with nothing after it.
        val url = activity.getString(R.string.ligatus_script_url) +
                "?url=" + Uri.encode(article.link ?: "") + "&idfa=" + Uri.encode(advertisingId ?: "")
        return "<script>function activateLigatus() { var s = document.createElement('script'); s.src = '$url'; " +
                "document.getElementById('ligatus').appendChild(s); }</script>"
    }

    fun rssLigatusBody(activity: Activity, article: KCFeedArticle) = "<div class=\"ligatus-slot\"></div>"
}
