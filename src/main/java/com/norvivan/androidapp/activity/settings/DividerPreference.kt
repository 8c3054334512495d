/*
 * Shows a divider using the divider_preference layout and hides it from accessibility services, so
 * screen readers skip it.
 */
package com.norvivan.androidapp.activity.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.norvivan.androidapp.R

class DividerPreference(context: Context, attrs: AttributeSet) : Preference(
    context, attrs
) {
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // This is set on every bind, so each view bound to this preference is marked.
        holder.itemView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    init {
        layoutResource = R.layout.divider_preference
    }
}
