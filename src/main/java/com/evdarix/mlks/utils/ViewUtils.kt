/*
 * Small view helpers: one tints an indeterminate progress bar with a single color for all states,
 * and the other sets a view's visibility.
 */
package com.evdarix.mlks.utils

import android.content.res.ColorStateList
import android.view.View
import android.widget.ProgressBar

object ViewUtils {

    fun setIndterminateProgressColor(progressBar: ProgressBar, color: Int) {
        progressBar.indeterminateTintList = ColorStateList.valueOf(color)
    }

    fun switchVisibility(view: View, visibility: Int) {
        view.visibility = visibility
    }
}
