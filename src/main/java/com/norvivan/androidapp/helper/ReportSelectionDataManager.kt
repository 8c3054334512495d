package com.norvivan.androidapp.helper

import android.content.Context
import com.norvivan.androidapp.Bestandsdaten
import com.norvivan.androidapp.models.Cluster
import com.norvivan.androidapp.models.Consumer

object ReportSelectionDataManager {
    // Nested map structure:
    // Outer key: section position
    // Inner key: title key of the section
    // Value: Set of selected items (either Consumer or Vehicle objects)
    val selectedItemsMap = mutableMapOf<Int, Any>() // Store the actual map (or sub-maps)

    fun getItemsMap(category: Int): MutableMap<String, MutableSet<Any?>> {
        return selectedItemsMap.getOrPut(category) { mutableMapOf<String, MutableSet<Any?>>() } as MutableMap<String, MutableSet<Any?>>
    }

    // Helper to determine type key (1 for Consumer, 2 for Vehicle)
    fun getSelectableTypeKey(item: Any?): Int {
        return when (item) { // Use 'is' checks for flexibility
            is Consumer -> 1
            is Cluster.Vehicle -> 2
            else -> throw IllegalArgumentException("Unknown item type: $item")
        }
    }

    // Generic function to get title
    fun getTitle(context: Context, item: Any?): String {
        return when (item) {
            is Consumer -> {
                var title: String
                val bestandsdaten = Bestandsdaten.getInstance(context, false)
                if (bestandsdaten != null && bestandsdaten.getCentralCluster(bestandsdaten.activeUCR) != null) {
                    val cluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR)
                    title = if (cluster!!.settings.userOrder != 1) {
                        item.stdformatName
                    } else {
                        item.consumerFullName
                    }
                } else {
                    title = item.consumerFullName
                }
                title
            }
            is Cluster.Vehicle -> item.name
            else -> throw IllegalArgumentException("Unknown item type: $item")
        }
    }

    fun getSelectedItems(position: Int, titleKey: String): Set<Any?>? {
        return getItemsMap(position)[titleKey]
    }

    fun isSelectedItem(titleKey: String, sectionPosition: Int, item: Any?): Boolean {
        return getItemsMap(sectionPosition)[titleKey]?.contains(item) ?: false
    }

    fun getSelectedItemSize(sectionPosition: Int, titleKey: String): Int {
        return getItemsMap(sectionPosition)[titleKey]?.size ?: 0
    }
}
