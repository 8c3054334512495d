/*
 * Lists the selectable values for one report field, backed by selection state in
 * ReportSelectionDataManager that is looked up first by selectable type key and then by
 * reportFieldId. Position 0 is a header row that acts as the "nothing selected" choice, and real
 * items start at position 1, so every lookup into itemList subtracts one. Each click changes that
 * selection state and then rebinds the whole list with notifyDataSetChanged, which is how the
 * checked states of the other rows update. In multi-select mode a click toggles its item;
 * otherwise a click leaves only the clicked item selected.
 */
package com.norvivan.androidapp.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import com.norvivan.androidapp.R
import com.norvivan.androidapp.helper.Logger
import com.norvivan.androidapp.helper.ReportSelectionDataManager

class ReportSelectionAdapter(
    val reportFieldId: String,
    val itemList: List<Any>,
    val isMultiSelect: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val SELECTABLE_TYPE_KEY_HEADER = 0
        private const val DEBUG_TAG = "ReportSelectionAdapter"
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return SELECTABLE_TYPE_KEY_HEADER
        } else {
            val correctedPosition = position - 1
            return ReportSelectionDataManager.getSelectableTypeKey(itemList[correctedPosition])
        }
    }

    override fun getItemCount(): Int {
        // One extra row for the header, so 4 items give a count of 5.
        return itemList.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // wenn erstes item dann wird der header geladen ansonsten das selectable item
        if (holder.itemViewType == SELECTABLE_TYPE_KEY_HEADER) {
            // At the header position this reads itemList[0], so the header uses the first item's
            // type key.
            val selectableTypeKey = ReportSelectionDataManager.getSelectableTypeKey(itemList[position])

            val itemViewHolder = holder as ItemViewHolder
            val materialSelect = itemViewHolder.materialSelect

            // margins des items anpassen
            val layoutParams = materialSelect.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(0, 50, 0, 50)
            materialSelect.layoutParams = layoutParams

            Logger.log(DEBUG_TAG, Log.DEBUG, "itemList ${itemList.size}")
            // The header is checked only while this field has no selected items of that type.
            materialSelect.isChecked = ReportSelectionDataManager.getSelectedItemSize(selectableTypeKey, reportFieldId) <= 0
            materialSelect.setOnClickListener {
                ReportSelectionDataManager.getItemsMap(selectableTypeKey)
                    .remove(reportFieldId)
                notifyDataSetChanged()
            }
        } else if (holder.itemViewType == ReportSelectionDataManager.getSelectableTypeKey(
                itemList[position - 1]
            )
        ) {
            // Shifts past the header, so position 3 shows itemList[2].
            val correctedPosition = position - 1
            val item = itemList[correctedPosition]
            val selectableTypeKey = ReportSelectionDataManager.getSelectableTypeKey(item)
            val itemViewHolder = holder as ItemViewHolder
            val materialSelect = itemViewHolder.materialSelect
            materialSelect.text = ReportSelectionDataManager.getTitle(itemViewHolder.itemView.context, item)

            materialSelect.isChecked = ReportSelectionDataManager.isSelectedItem(reportFieldId, selectableTypeKey, item)

            if (isMultiSelect) {
                materialSelect.setOnClickListener {
                    if (ReportSelectionDataManager.isSelectedItem(reportFieldId, selectableTypeKey, item)) {
                        ReportSelectionDataManager.getItemsMap(selectableTypeKey)[reportFieldId]?.remove(item)
                    } else {
                        ReportSelectionDataManager.getItemsMap(selectableTypeKey).getOrPut(reportFieldId) { mutableSetOf<Any?>() }
                            .add(item)
                    }
                    notifyDataSetChanged()
                }
            } else {
                materialSelect.setOnClickListener {
                    val selectedItems = ReportSelectionDataManager.getItemsMap(selectableTypeKey)[reportFieldId]
                    // Keeps only entries that are an Int equal to the clicked item, so any other
                    // selection for this field is dropped before the clicked item is added.
                    selectedItems?.retainAll { it is Int && it == item }

                    if (!ReportSelectionDataManager.isSelectedItem(reportFieldId, selectableTypeKey, item)) {
                        ReportSelectionDataManager.getItemsMap(selectableTypeKey).getOrPut(reportFieldId) { mutableSetOf<Any?>() }
                            .add(item)
                    }
                    notifyDataSetChanged()
                }
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The header and the items use the same layout, chosen only by the select mode, so
        // viewType does not change which view is inflated.
        val layoutRes = if (isMultiSelect) R.layout.item_multi_select else R.layout.item_single_select
        val itemView = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        return ItemViewHolder(itemView)
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val materialSelect: CompoundButton = itemView.findViewById<CompoundButton>(R.id.materialSelect)!!
    }
}
