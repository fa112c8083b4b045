/*
 * Holds the article screen's root view and its WebView, found by id once so callers need no
 * further lookups.
 */
package com.evdarix.mlks.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.evdarix.mlks.R

/** The view binding of layout screen_article_fragment, written as view binding would generate it. */
class ScreenArticleFragmentBinding private constructor(val root: View, val screenArticleFragmentWebview: WebView) {

    companion object {

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ScreenArticleFragmentBinding {
            // The view is inflated without being attached, so bind sees the bare root.
            // attachToParent then adds it by hand, and with a null parent nothing is attached.
            val root = inflater.inflate(R.layout.screen_article_fragment, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View) = ScreenArticleFragmentBinding(root, root.findViewById(R.id.screen_article_fragment_webview))
    }
}
