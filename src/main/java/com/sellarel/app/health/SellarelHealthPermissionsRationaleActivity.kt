/*
 * Builds a fixed, scrollable explanation screen entirely in code, with no layout resource. A
 * vertical LinearLayout inside a ScrollView holds a bold title, two paragraphs naming which Health
 * Connect data is read and how to remove access, and a Done button that closes the activity. Every
 * size is written in dp and turned into pixels by the dp helper, using the density read once at
 * the start of onCreate.
 */
package com.sellarel.app.health

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Health Connect permissions rationale screen.
 */
class SellarelHealthPermissionsRationaleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once and passed to every dp call so all sizes use the same scale factor.
        val density = resources.displayMetrics.density

        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.rgb(12, 13, 16))
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                dp(24, density), dp(32, density), dp(24, density), dp(24, density)
            )
            setBackgroundColor(Color.rgb(12, 13, 16))
            // Wrap-content height lets the ScrollView scroll when the text is taller than the
            // screen, and match-parent width keeps the paragraphs wrapping at screen width.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        container.addView(TextView(this).apply {
            text = "Health access"
            textSize = 28f
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
        })

        container.addView(TextView(this).apply {
            text = "Sellarel uses Health Connect steps, sleep, and active calories only after you choose to sync them. These totals update your private Health Day Card and can help qualify StepJar challenges."
            textSize = 17f
            setTextColor(Color.rgb(210, 214, 222))
            // Adds 3dp of extra space between lines with a multiplier of 1, so the spacing only
            // adds and does not scale.
            setLineSpacing(dp(3, density).toFloat(), 1f)
        }.also {
            it.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(18, density) }
        })

        container.addView(TextView(this).apply {
            text = "We read daily step totals, sleep sessions, and active calories from Health Connect. We do not read location, heart rate, or workout route data. You can remove access at any time in Android Settings > Health Connect."
            textSize = 16f
            setTextColor(Color.rgb(174, 181, 194))
            setLineSpacing(dp(3, density).toFloat(), 1f)
        }.also {
            it.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(14, density) }
        })

        container.addView(Button(this).apply {
            text = "Done"
            // Closes the screen without setting a result.
            setOnClickListener { finish() }
        }.also {
            it.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52, density)
            ).apply { topMargin = dp(28, density) }
        })

        // The container is the single child a ScrollView allows.
        scroll.addView(container)
        scroll.foregroundGravity = Gravity.TOP
        setContentView(scroll)
    }

    /**
     * Truncates toward zero: at density 2.625, dp(52) gives 136.5, which becomes 136 px.
     */
    private fun dp(value: Int, density: Float) = (value * density).toInt()
}
