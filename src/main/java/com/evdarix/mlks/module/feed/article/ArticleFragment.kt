/*
 * Shows one feed article, read from Realm by its mid, as generated HTML inside a WebView. onCreate
 * finds the article and re-renders the page whenever its content field changes. onViewCreated sets
 * up the WebView and loads the page built by buildHtml. That page wraps the article fields in
 * asset fonts, configuration styles, header, footer and, for paid articles, a subscribe box. Link
 * taps go through WebClient to openUrl, and page buttons call back into JSInterface, exposed as
 * "app". contentShown records whether the subscribe page has replaced the article, so Up can
 * restore the article first.
 */
package com.evdarix.mlks.module.feed.article

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.WebActivity
import com.evdarix.mlks.databinding.ScreenArticleFragmentBinding
import com.evdarix.mlks.module.base.KSFragment

import io.realm.ObjectChangeSet

class ArticleFragment : KSFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; requireBinding throws outside that
     * window.
     */
    private var binding: ScreenArticleFragmentBinding? = null
    /**
     * Comes from the arguments on first creation and from saved state after recreation, and is
     * written back in onSaveInstanceState.
     */
    private var articleMid: String? = null
    /**
     * Assigned only when the Realm lookup in onCreate finds a row, which is why onViewCreated and
     * onDestroy test isInitialized.
     */
    private lateinit var article: KCFeedArticle
    private var menu: Menu? = null
    private var shareMenuItem: MenuItem? = null
    /**
     * False while clickSubscribe's page fills the WebView; Up then reloads the article instead of
     * leaving the screen.
     */
    private var contentShown = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootActivity.appConfiguration.updateIdfa(rootActivity)
        setHasOptionsMenu(true)
        // Saved state takes precedence over arguments, so a recreated fragment reopens the same
        // article.
        articleMid = if (savedInstanceState == null) arguments?.getString(BUNDLE_ARTICLE_MID) else savedInstanceState.getString(BUNDLE_ARTICLE_MID)

        // Returns the first stored article whose "mid" equals articleMid, or null when none
        // matches.
        val article = Utils.getRealmInstance().where(KCFeedArticle::class.java).equalTo("mid", articleMid).findFirst()

        // The fragment manager is running this fragment's transaction, so going back is queued.
        if (article == null) {
            parentFragmentManager.popBackStack()
            return
        }
        this.article = article

        // Realm fires this for any change to the object, but only a change to "content" rebuilds
        // the page; loadArticleHtml uses safe calls, so it does nothing once the view is gone.
        article.addChangeListener { _: KCFeedArticle?, changeSet: ObjectChangeSet? ->
            if (changeSet?.isFieldChanged("content") == true) {
                loadArticleHtml()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
        // The item gets an empty title and is recognised later only by comparing itemId in
        // onOptionsItemSelected.
        shareMenuItem = menu.add("")
        shareMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        context?.let { context ->
            val drawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_share)
            mRootActivity?.let {
                if (drawable != null) {
                    // SRC_IN keeps the icon's shape and paints it in the complement colour; if
                    // mRootActivity is null the icon stays untinted.
                    drawable.colorFilter =
                            PorterDuffColorFilter(it.appConfiguration.navigationTintColorComplement(), PorterDuff.Mode.SRC_IN)
                }
            }
            shareMenuItem?.icon = drawable
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ScreenArticleFragmentBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onDestroy() {
        // After the early return in onCreate no listener was ever added, so the call is skipped.
        if (::article.isInitialized) article.removeAllChangeListeners()
        releaseMenu()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Later Realm callbacks and triggerLigatus check the binding with safe calls, so they skip
        // their work after this.
        binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == shareMenuItem?.itemId) {
            rootActivity.appConfiguration.rssShareArticle(rootActivity, article)
            false
        }
        else if (item.itemId == android.R.id.home) {
            // Clearing history before reloading stops WebView back navigation from returning to
            // the subscribe page; the event is consumed only in this case.
            if (!contentShown) {
                contentShown = true
                requireBinding().screenArticleFragmentWebview.clearHistory()
                requireBinding().screenArticleFragmentWebview.loadDataWithBaseURL(
                    "file:///android_asset/", buildHtml(), "text/html", "UTF-8", null
                )
                true
            } else {
                super.onOptionsItemSelected(item)
            }
        }
        else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the key is saved; onCreate repeats the Realm lookup after recreation.
        outState.putString(BUNDLE_ARTICLE_MID, articleMid)
        super.onSaveInstanceState(outState)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no article, onCreate has already queued popBackStack, so the WebView is left
        // unconfigured.
        if (!::article.isInitialized) return
        rootActivity.title = article.feed?.title ?: "Article"
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(requireBinding().screenArticleFragmentWebview, true)
        requireBinding().screenArticleFragmentWebview.webViewClient = WebClient()
        requireBinding().screenArticleFragmentWebview.settings.javaScriptEnabled = true
        requireBinding().screenArticleFragmentWebview.settings.setDefaultFontSize(18)
        requireBinding().screenArticleFragmentWebview.settings.domStorageEnabled = true
        requireBinding().screenArticleFragmentWebview.settings.setAppCacheEnabled(true)
        // Cached resources are used regardless of age, and the network only when nothing is
        // cached.
        requireBinding().screenArticleFragmentWebview.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        // The name "app" matches the onclick handlers app.clickSubscribe() and
        // app.clickConnection() written by buildHtml.
        requireBinding().screenArticleFragmentWebview.addJavascriptInterface(JSInterface(), "app")
        loadArticleHtml()
    }

    fun openUrl(url: String) {
        // URLs with these two prefixes, over http or https, go to whatever app handles
        // ACTION_VIEW; every other URL opens in WebActivity with the feed title, or "Article" when
        // there is none.
        if (url.startsWith("https://paid.outbrain") || url.startsWith("http://paid.outbrain")) {
            rootActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        else {
            val intent = Intent(rootActivity, WebActivity::class.java)
            intent.putExtra("URL", url)
            intent.putExtra("TITLE", article.feed?.title ?: "Article")
            rootActivity.startActivity(intent)
        }
    }

    /**
     * Called from onDestroy and after the subscribe page opens, so the share action disappears
     * while that page is shown.
     */
    fun releaseMenu() {
        shareMenuItem = null
        menu?.clear()
        menu = null
    }

    fun triggerLigatus() {
        // When no WebView exists yet, the call is retried once after 1000 ms on the main looper;
        // if the binding is still null by then, nothing happens.
        if (binding?.screenArticleFragmentWebview == null) {
            Handler(Looper.getMainLooper()).postDelayed({
                binding?.screenArticleFragmentWebview?.loadUrl("javascript:activateLigatus()")
            }, 1000)
        }
        else binding?.screenArticleFragmentWebview?.loadUrl("javascript:activateLigatus()")
    }

    /**
     * Throws NullPointerException before onCreateView or after onDestroyView.
     */
    fun requireBinding() = binding!!

    fun buildHtml(): String {
        val html = StringBuilder()
        html.append("<html>")
        html.append("<head>")
        html.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />")
        html.append("<style>")
        html.append(".mlcontent , .mlcontent  img div { width: 100% !important; height: auto !important; }")
        html.append("   @font-face {\n            font-family: 'RssItalicFont';\n            src: url('fonts/rss_italic.ttf');\n        }")
        html.append("   @font-face {\n            font-family: 'RssRegularFont';\n            src: url('fonts/rss_regular.ttf');\n        }\n")
        html.append("   @font-face {\n            font-family: 'RssSourceFont';\n            src: url('fonts/rss_source.ttf');\n        }\n")
        html.append("   @font-face {\n            font-family: 'RssBoldFont';\n            src: url('fonts/rss_bold.ttf');\n        }\n")
        html.append("   @font-face {\n            font-family: 'RssTitleFont';\n            src: url('fonts/rss_title.ttf');\n        }\n")
        html.append("   @font-face {\n            font-family: 'RssLightFont';\n            src: url('fonts/rss_light.ttf');\n        }\n")

        // The configuration's CSS sits after the font faces and before the fixed .mlcontent rules,
        // so those later rules win at equal specificity.
        html.append(rootActivity.appConfiguration.rssCustomStyleTemplate())

        html.append(".mlcontent img { margin-top:20px; }")
        html.append(".mlcontent li { margin-top:14px; line-height:150%; }")
        html.append(".mlcontent p { line-height:130%; }")

        html.append("</style>")

        html.append(rootActivity.appConfiguration.rssLigatusHead(rootActivity, article))
        html.append("</head>")

        html.append("<body link=\"#000000\" style=\"margin-left:10px;margin-right:10px\">")

            html.append("<div class=\"responsive\">")

                html.append(rootActivity.appConfiguration.rssHtmlHeader(rootActivity, article))

                // The image is written only when its URL is set, onerror hides it if loading
                // fails, and the legend appears only under an image.
                if (article.rawImageUrl != null) {
                    html.append("<img style=\"margin:0px;margin-top:14px\"src=\"" + article.rawImageUrl + "\" onerror=\"this.style.display='none'\">")
                    if (article.rawImageLegend != null) {
                        html.append("<div style=\" font-size: 70%;  \">" + (article.rawImageLegend ?: "") + "</div>")
                    }
                }

                html.append("<div class=\"mlcontent\" style=\" font-family:'RssLightFont'; \">")

                    html.append("<div style=\" font-size: 110%; font-family:'RssTitleFont'; \">")
                        html.append("<p>" + (article.abs ?: "") + "</p>")
                    html.append("</div>")

                    // Content is appended as raw HTML, without escaping.
                    html.append(article.content ?: "")

                html.append("</div>")

                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(rootActivity.applicationContext)
                val isLogged = sharedPreferences.getBoolean("RSS_IS_LOGGED", false)

                // Both branches need isLogged to be false, so the box appears exactly when the
                // article is not free and the stored RSS_IS_LOGGED flag is false or absent.
                if (!article.isFree && (!isLogged || (!isLogged && rootActivity.appConfiguration.rssIsUserSubscribed()))) {

                    html.append(
                        "<div style=\"padding: 10px ; padding-top: 20px; padding-bottom: 20px ; margin-left:10px ; margin-right:10px ; " +
                                "margin: auto ; max-width:500px ; margin-top:20px ; margin-bottom:20px ;" +
                                "height:auto ; background:#ffeb00\">"
                    )

                        html.append("<div style=\"font-family:'RssBoldFont'; \"><font font-family:'RssBoldFont'; color=\"#000000\" size=\"4\">ARTICLE R\u00c9SERV\u00c9 AUX ABONN\u00c9S</font></div><div style=\" margin-bottom: 5px ; font-family:'RssRegularFont';\"><font color=\"#000000\">Pour lire la totalit\u00e9 de cet article, abonnez-vous \u00e0 Journal Exemple.</font></div>")
                        // The onclick handlers reach JSInterface through the "app" object
                        // registered in onViewCreated.
                        html.append("<div onclick=\"app.clickSubscribe()\"  style=\" font-family:'RssBoldFont'; font-size: 90%; display: inline-block ; padding: 8px ; padding-top: 12px ; margin-right: 10px ; margin-top:10px;background:#000000\">")
                            html.append("<font color=\"#FFFFFF\">ABONNEZ-VOUS</font>")
                        html.append("</div>")
                        html.append("<div onclick=\"app.clickConnection()\"  style=\" font-family:'RssRegularFont'; font-size: 90%; display: inline-block ; padding: 8px ; padding-top: 12px ;margin-top:10px; background:#000000\">")
                            html.append("<font  color=\"#FFFFFF\">CONNECTEZ-VOUS</font>")
                        html.append("</div>")

                    html.append("</div>")

                }

                html.append(rootActivity.appConfiguration.rssRawUserInfoTemplate(article.rawUserInfo))

                html.append("<div style=\"height:30px ;\"></div>")

                // The fixed id lets scripts in the page find this block of configuration markup.
                html.append("<div id=\"ligatus\" style=\"all: inherit;\">")
                    html.append(rootActivity.appConfiguration.rssLigatusBody(rootActivity, article))
                html.append("</div>")

            html.append("</div>")

        html.append("</body>")
        html.append("</html>")

        return html.toString()
    }

    /**
     * Uses safe calls, so it does nothing while no view exists; the asset base URL is needed for
     * the fonts.
     */
    fun loadArticleHtml() {
        binding?.screenArticleFragmentWebview?.loadDataWithBaseURL(
            "file:///android_asset/", buildHtml(), "text/html", "UTF-8", null
        )
    }

    inner class WebClient : WebViewClient() {

        fun cleanUrl(url: String): String {
            return url.replace("about:/", "").replace("%22", "")
        }

        /**
         * Returning true means the WebView never navigates itself; every tapped link goes through
         * openUrl.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            openUrl(cleanUrl(url))
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val stringUrl = cleanUrl(request.url.toString())
            // URLs containing "player.vimeo" are neither opened nor loaded, because true is
            // returned in both cases.
            if (!stringUrl.contains("player.vimeo")) openUrl(stringUrl)
            return true
        }
    }

    inner class JSInterface {

        @JavascriptInterface
        fun clickConnection() {
            // Methods called from JavaScript run on a WebView background thread, so the UI work is
            // posted to the main thread.
            rootActivity.runOnUiThread {
                com.evdarix.mlks.utils.Utils.displayAccountModule(rootActivity, false)
            }
        }

        @JavascriptInterface
        fun clickSubscribe() {
            rootActivity.runOnUiThread {
                // Setting the flag first makes Up restore the article, and releasing the menu
                // hides the share action while the subscribe page is shown.
                contentShown = false
                requireBinding().screenArticleFragmentWebview.loadUrl(rootActivity.appConfiguration.rssGetSubscribeUrl())
                releaseMenu()
            }
        }
    }

    companion object {

        private const val BUNDLE_ARTICLE_MID = "ARTICLE_MID"

        /**
         * Delegates with the article's mid, so only the key goes into the arguments.
         */
        fun newInstance(article: KCFeedArticle) = newInstance(article.mid)

        /**
         * The article itself is not stored; onCreate reads it again from Realm using this key.
         */
        fun newInstance(articleId: String): ArticleFragment {
            val fragment = ArticleFragment()
            val bundle = Bundle()
            bundle.putString(BUNDLE_ARTICLE_MID, articleId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
