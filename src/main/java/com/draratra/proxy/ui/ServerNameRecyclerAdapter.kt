/*
 * names is the caller's list, not a copy: onItemMove and onItemDismiss cast it to MutableList and
 * edit it in place, so the caller must pass a mutable list. A tap stores the chosen guid as
 * SELECTED_SERVER and opens PingActivity.
 */
package com.draratra.proxy.ui

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draratra.proxy.R
import com.draratra.proxy.util.MmkvManager
import java.util.Collections
import java.util.Locale

/**
 * One row per server name with its flag. A tap selects the server of that name, of the list's
 * kind ("preimum" or free) and of the method's type, and opens the ping screen.
 */
class ServerNameRecyclerAdapter(
    private val activity: ServeListActivity,
    private val names: List<String>,
    private val type: String
) : RecyclerView.Adapter<ServerNameRecyclerAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val flag: ImageView = view.findViewById(R.id.iv_server_flag)
        val name: TextView = view.findViewById(R.id.txt_server)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_server_name, parent, false))
    }

    override fun getItemCount(): Int = names.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val name = names[position]
        holder.name.text = name
        // The flag resource comes from the lower-cased name: "Japan" looks up drawable
        // ic_flag_japan, and getIdentifier gives 0 when no such drawable exists.
        holder.flag.setImageResource(
            activity.resources.getIdentifier("drawable/ic_flag_${name.lowercase(Locale.getDefault())}", null, activity.packageName)
        )
        holder.itemView.setOnClickListener { selectServer(name) }
    }

    private fun selectServer(name: String) {
        val method = activity.appConfig.getConnectionMethod()
        val methodType = if (method == "shadow" || method == "proxy") "shadow" else "open"
        // The first guid in list order that matches the name, the method type and the list kind
        // wins; with no match the tap does nothing.
        val guid = activity.mainViewModel.serverList.firstOrNull { guid ->
            val config = activity.mainViewModel.serversCache[guid] ?: MmkvManager.decodeServerConfig(guid)
            // Any list kind other than "preimum" checks the free flag instead.
            config != null && config.remarks == name && config.type == methodType &&
                    (if (type == "preimum") config.preimum == "1" else config.free == "1")
        } ?: return
        MainStorageFactory().encode("SELECTED_SERVER", guid)
        activity.startActivity(Intent(activity, PingActivity::class.java))
    }

    fun onItemMove(fromPosition: Int, toPosition: Int) {
        // ItemTouchHelper reports a drag step by step as the row passes a neighbour, so swapping
        // the two positions moves the row one place per call.
        Collections.swap(names as MutableList<String>, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
    }

    fun onItemDismiss(position: Int) {
        (names as MutableList<String>).removeAt(position)
        notifyItemRemoved(position)
    }
}
