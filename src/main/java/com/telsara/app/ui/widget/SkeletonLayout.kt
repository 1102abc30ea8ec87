/*
 * Shows a pulsing placeholder in place of content that is still loading. showGridSkeleton builds a
 * grid of blank cells in code, and showListSkeleton inflates a list layout. Each of them replaces
 * any earlier children, makes the view visible and restarts the shared alpha animator. hide
 * cancels that animator and puts the view back to its hidden, opaque state.
 */
package com.telsara.app.ui.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.telsara.app.R
import com.telsara.app.util.FormFactor

/**
 * Placeholder skeleton loader whose alpha pulses between 0.4 and 1.0
 * while content is loading.
 */
class SkeletonLayout(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs, 0) {

    /**
     * The one running pulse, shared by both show methods and hide.
     */
    var animator: ObjectAnimator? = null

    init {
        // Hidden until one of the show methods runs.
        visibility = View.GONE
    }

    /**
     * Lets the alpha pulse draw directly, without an offscreen layer on each frame.
     */
    override fun hasOverlappingRendering(): Boolean = false

    fun showGridSkeleton() {
        visibility = View.VISIBLE
        // Calling a show method again replaces the earlier skeleton rather than stacking another
        // on top.
        removeAllViews()
        
        val density = resources.displayMetrics.density
        val formFactor = FormFactor.of(context)
        
        val cols = when (formFactor) {
            FormFactor.TV -> 7
            FormFactor.TABLET -> 5
            FormFactor.PHONE -> 3
        }
        
        val spacing = (10 * density).toInt()
        val itemHeight = (150 * density).toInt()
        
        // Container
        val container = LinearLayout(context).apply {
            // In right-to-left locales the cells run right to left, and marginEnd falls on their
            // left side.
            layoutDirection = View.LAYOUT_DIRECTION_LOCALE
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setPadding(spacing, spacing, spacing, spacing)
        }
        
        val rowCount = 4
        for (r in 0 until rowCount) {
            val row = LinearLayout(context).apply {
                layoutDirection = View.LAYOUT_DIRECTION_LOCALE
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Spacing goes only between rows, since the container padding already covers
                    // the outer edges.
                    if (r < rowCount - 1) bottomMargin = spacing
                }
            }
            
            for (c in 0 until cols) {
                val cell = View(context).apply {
                    // Zero width with weight 1 splits the row evenly. For a phone at density 3 and
                    // 1080 px: 1080 - 60 padding - 2×30 gaps = 960, so each of the 3 cells is 320
                    // px.
                    layoutParams = LinearLayout.LayoutParams(0, itemHeight, 1f).apply {
                        if (c < cols - 1) {
                            marginEnd = spacing
                        }
                    }
                    setBackgroundResource(R.drawable.bg_skeleton_item)
                }
                row.addView(cell)
            }
            container.addView(row)
        }
        
        addView(container)
        runPulseAnimation()
    }

    fun showListSkeleton() {
        visibility = View.VISIBLE
        removeAllViews()
        
        val listService = android.view.LayoutInflater.from(context)
        listService.inflate(R.layout.layout_skeleton_list, this, true)
        
        runPulseAnimation()
    }

    /**
     * Starts an endlessly reversing alpha pulse, cancelling any running one.
     */
    fun runPulseAnimation() {
        // Cancelling first keeps a second show call from leaving two animators fighting over
        // alpha.
        animator?.cancel()
        
        animator = ObjectAnimator.ofFloat(this, "alpha", 0.4f, 1.0f).apply {
            duration = 1000L
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            start()
        }
    }

    fun hide() {
        animator?.cancel()
        animator = null
        // A cancelled pulse can stop part-way, so alpha is reset for the next show.
        alpha = 1f
        visibility = View.GONE
    }
}
