/*
 * ItemTouchHelper calls back here, and each gesture is passed to the adapter, which edits its own
 * name list and notifies the RecyclerView; onMove returns true, so every drag step is accepted.
 */
package com.draratra.proxy.helper

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.draratra.proxy.ui.ServerNameRecyclerAdapter

/**
 * Dragging a row up or down moves it; swiping it sideways removes it from the list.
 */
class SimpleItemTouchHelperCallback(private val adapter: ServerNameRecyclerAdapter) : ItemTouchHelper.Callback() {
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.START or ItemTouchHelper.END)
    }

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        adapter.onItemMove(source.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // A swiped row leaves only the displayed list; the stored server stays.
        adapter.onItemDismiss(viewHolder.adapterPosition)
    }
}
