/*
 * Builds and shows a popup menu that stands in for the views the OverflowLinearLayout has moved
 * into its overflow. The menu is rebuilt on each click, so it reflects each view's current text,
 * icon, checked and enabled state. Choosing an item clicks the hidden view itself.
 */
package com.norvivan.androidapp.adapter

import android.graphics.drawable.InsetDrawable
import android.view.View
import androidx.appcompat.widget.PopupMenu
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonGroup
import com.google.android.material.overflow.OverflowLinearLayout

internal class OverflowMenuClickListener(
    private val overflowLayout: OverflowLinearLayout,
    private val popupMenu: PopupMenu,
    private val iconInset: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The same PopupMenu is refilled on every click, so clearing it first stops items from
        // piling up.
        popupMenu.menu.clear()
        popupMenu.setForceShowIcon(true)

        // Add popup menu items for each view in the overflow.
        for (overflowView in overflowLayout.overflowViews) {
            val lp = overflowView.layoutParams as OverflowLinearLayout.LayoutParams
            val menuItem =
                popupMenu.menu.add(
                    MaterialButtonGroup.OverflowUtils.getMenuItemText(overflowView, lp.overflowText)
                )
            lp.overflowIcon?.let {
                val verticalInset = 0
                // Only horizontal padding is added around the icon; the top and bottom insets stay
                // zero.
                menuItem.icon = InsetDrawable(it, iconInset, verticalInset, iconInset, verticalInset)
            }
            if (overflowView is MaterialButton) {
                menuItem.isCheckable = overflowView.isCheckable
                menuItem.isChecked = overflowView.isChecked
            }
            menuItem.isEnabled = overflowView.isEnabled
            menuItem.setOnMenuItemClickListener {
                // Returning true marks the menu click as handled once it has been passed on to the
                // real view.
                overflowView.performClick()
                true
            }
        }

        popupMenu.show()
    }

}
