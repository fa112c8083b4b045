package com.evdarix.mlks

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.mlks.core.KSAppConfiguration
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.module.feed.KSFeedPagerFragment
import com.evdarix.mlks.module.feed.article.ArticleFragment
import io.reactivex.subjects.PublishSubject

class RootActivity : AppCompatActivity() {

    lateinit var appConfiguration: KSAppConfiguration
    val ksEvents: PublishSubject<KSEvent> = PublishSubject.create()

    private val trackingManager get() = (application as KSApplication).dependencies.trackingManager

    override fun onCreate(savedInstanceState: Bundle?) {
        // Restored fragments read the configuration in their onCreate, which runs inside super.onCreate.
        appConfiguration = KSAppConfiguration(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.root_activity)
        // Hands the manager the activity's event stream; per its tests, events reach the services
        // only between onStart and onStop.
        trackingManager.onCreate(this, ksEvents.cast(Any::class.java))
        // Also once here: a recreated activity restores its back stack without a change to listen to.
        supportFragmentManager.addOnBackStackChangedListener { showUpButton() }
        showUpButton()
        // Only on a fresh start: after recreation the fragment manager restores the pager itself,
        // and adding it again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, KSFeedPagerFragment()).commit()
        }
    }

    private fun showUpButton() {
        supportActionBar?.setDisplayHomeAsUpEnabled(supportFragmentManager.backStackEntryCount > 0)
    }

    fun openArticle(article: KCFeedArticle) {
        // Kept on the back stack so that up or back returns to the pager, and the up button shows.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, ArticleFragment.newInstance(article))
            .addToBackStack(null)
            .commit()
    }

    /** Reached by android.R.id.home when the fragments leave that item to the activity. */
    override fun onSupportNavigateUp(): Boolean {
        supportFragmentManager.popBackStack()
        return true
    }

    // Subscribes the services before the fragments start, so the pager's first RSS_FEED event reaches them.
    override fun onStart() {
        trackingManager.onStart(this)
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        trackingManager.onResume(this)
    }

    /**
     * Services hear pause, stop and destroy before the framework does, mirroring the order in
     * onStart.
     */
    override fun onPause() {
        trackingManager.onPause(this)
        super.onPause()
    }

    override fun onStop() {
        trackingManager.onStop(this)
        super.onStop()
    }

    override fun onDestroy() {
        trackingManager.onDestroy(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        trackingManager.onNewIntent(this, intent)
    }
}
