package com.evdarix.mlks.module.account

import accountserver.AccountServer
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.mlks.KSTestBase
import com.evdarix.mlks.R
import com.evdarix.mlks.module.feed.article.ArticleFragment
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AccountActivityTest : KSTestBase() {

    /**
     * The looper is not idled after the click, so callers read the outcome straight away.
     */
    private fun signIn(login: String, password: String): AccountActivity {
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        account.findViewById<EditText>(R.id.account_login).setText(login)
        account.findViewById<EditText>(R.id.account_password).setText(password)
        account.findViewById<TextView>(R.id.account_connect).performClick()
        return account
    }

    private fun assertRefused(account: AccountActivity, message: Int) {
        assertEquals(account.getString(message), account.findViewById<TextView>(R.id.account_error).text.toString())
        assertFalse(account.isFinishing)
        // An empty result shows that the refused attempt stored no member.
        assertTrue(dependencies.memberStore.getConnectedMember().isEmpty.blockingGet())
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("RSS_IS_LOGGED", false))
    }

    @Test
    fun connectOnThePaywallOpensTheAccountScreen() {
        save(article("1", feed("a", 0)))
        val activity = launch().get()
        openArticle(activity)
        (shadowOf(webView(activity)).getJavascriptInterface("app") as ArticleFragment.JSInterface).clickConnection()
        idle()
        assertEquals(AccountActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun emptyFieldIsRefused() {
        assertRefused(signIn("ann", ""), R.string.account_empty_field)
    }

    @Test
    fun unknownCredentialsAreRefused() {
        assertRefused(signIn("nobody", "wrong"), R.string.account_refused)
    }

    @Test
    fun registeredAccountIsKeptAndLiftsThePaywall() {
        // The issue and the right share titleMid t1, so signing in is expected to set hasRight on
        // issue i1.
        save(article("1", feed("a", 0)), KCIssue().apply { mid = "i1"; titleMid = "t1"; inCatalog = true })
        val right = KCRight().apply { mid = "r1"; accountMid = "m1"; titleMid = "t1" }
        AccountServer.register("ann", "pw", AccountServer.Account("m1", mapOf("name" to "Ann"), listOf(right)))

        assertTrue(signIn("ann", "pw").isFinishing)
        assertEquals("ann", dependencies.memberStore.getConnectedMember().blockingGet().login)
        assertEquals(listOf("r1"), dependencies.rightsStore.getRights().blockingGet().map { it.mid })
        assertTrue(Realm.getDefaultInstance().where(KCIssue::class.java).equalTo("mid", "i1").findFirst()!!.hasRight)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("RSS_IS_LOGGED", false))

        val activity = launch().get()
        openArticle(activity)
        // ABONNEZ-VOUS marks the paywall. It must be gone here even though the article is not
        // free.
        assertFalse(html(activity).contains("ABONNEZ-VOUS"))
    }
}
