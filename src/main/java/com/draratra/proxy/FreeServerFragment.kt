/*
 * Fills serverNames in onCreate from the view model's guids, then onCreateView hands that same
 * list to a ServerNameRecyclerAdapter and attaches drag and swipe handling. The adapter edits the
 * list it was given, so a drag or swipe changes serverNames itself, and nothing is written back to
 * storage.
 */
package com.draratra.proxy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draratra.proxy.helper.SimpleItemTouchHelperCallback
import com.draratra.proxy.ui.ServeListActivity
import com.draratra.proxy.ui.ServerNameRecyclerAdapter
import com.draratra.proxy.util.AppConfig
import com.draratra.proxy.util.MmkvManager
import com.draratra.proxy.viewmodel.MainViewModel

/**
 * Lists the free servers whose type matches the current connection method, one entry per
 * distinct remarks name.
 */
class FreeServerFragment : Fragment() {
    /**
     * Scoped to this fragment, so each fragment instance gets its own MainViewModel.
     */
    val mainViewModel by lazy { ViewModelProviders.of(this).get(MainViewModel::class.java) }
    var serverNames: MutableList<String> = ArrayList()
    /**
     * Lazy so that requireActivity is called only once the fragment is attached; the host must be
     * a ServeListActivity or the cast throws.
     */
    private val serverNameAdapter by lazy {
        ServerNameRecyclerAdapter(requireActivity() as ServeListActivity, serverNames, "free")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val method = AppConfig(requireActivity()).getConnectionMethod()
        // Both "shadow" and "proxy" map to server type "shadow"; any other method maps to "open".
        val methodType = if (method == "shadow" || method == "proxy") "shadow" else "open"
        for (k in mainViewModel.serverList) {
            val it = mainViewModel.serversCache[k] ?: MmkvManager.decodeServerConfig(k) ?: continue
            // Only the first server of each name is kept: two free "shadow" servers both named
            // Japan give one row.
            if (!serverNames.contains(it.remarks) && it.free == "1" && it.type == methodType) {
                serverNames.add(it.remarks)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_preimum_server, container, false)
        val recyclerView = root.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = serverNameAdapter
        ItemTouchHelper(SimpleItemTouchHelperCallback(serverNameAdapter)).attachToRecyclerView(recyclerView)
        return root
    }
}
