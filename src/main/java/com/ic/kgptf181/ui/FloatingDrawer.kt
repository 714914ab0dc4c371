/*
 * Lays out a horizontal bar on a drawable background. The Menu button always shows, and the Home
 * and Wallet buttons sit in a nested layout that starts hidden. Tapping Menu flips that layout
 * between GONE and VISIBLE and reports the new state; the other two buttons only forward their
 * clicks.
 */
package com.ic.kgptf181.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.ic.kgptf181.R

/**
 * The K flavour's floating menu on the game screen: a Menu handle that opens and closes a drawer of
 * Home and Wallet buttons. onToggle hears whether the drawer is now open.
 */
@SuppressLint("ViewConstructor")
class FloatingDrawer(
    context: Context,
    private val onHomeClick: () -> Unit,
    private val onWalletClick: () -> Unit,
    private val onToggle: (Boolean) -> Unit = {}
) : LinearLayout(context) {
    private val drawer = LinearLayout(context)

    init {
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundResource(R.drawable.floating_drawer_bg)
        addView(button("Menu") {
            // GONE rather than INVISIBLE, so a closed bar shrinks to just the Menu button.
            drawer.visibility = if (drawer.visibility == VISIBLE) GONE else VISIBLE
            onToggle(drawer.visibility == VISIBLE)
        })
        drawer.addView(button("Home") { onHomeClick() })
        drawer.addView(button("Wallet") { onWalletClick() })
        drawer.visibility = GONE
        addView(drawer)
    }

    private fun button(label: String, onClick: () -> Unit) = TextView(context).apply {
        text = label
        setTextColor(Color.WHITE)
        textSize = 12f
        // Converts 10 dp to pixels; for example, 30 px at density 3.0.
        val padding = (10 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        setOnClickListener { onClick() }
    }
}
