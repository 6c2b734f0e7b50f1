/*
 * Builds the list of premium server names for the current connection method and shows it in a
 * RecyclerView with touch-gesture support, and explains premium servers in a one-time dialog.
 * onCreate fills serverNames from the ViewModel's server keys, using cached or stored configs. The
 * adapter is created lazily in onCreateView and receives that same list reference, so it sees the
 * names gathered earlier. The first-premium flag in AppConfig decides whether the dialog appears,
 * and pressing its OK button clears the flag.
 */
package com.draratra.proxy

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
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
import de.blinkt.openvpn.core.App
import java.util.ArrayList
import java.util.Locale

class PreimumServerFragment : Fragment() {

    /**
     * Scoped to this fragment; supplies serverList, serversCache and isRunning to the code below.
     */
    val mainViewModel by lazy {
        ViewModelProviders.of(this).get(MainViewModel::class.java)
    }
    /**
     * Typed as List but backed by an ArrayList that onCreate fills through a cast; the adapter
     * holds this same instance.
     */
    var serverNames: List<String> = ArrayList()
    /**
     * Built on first use in onCreateView, after onCreate has filled serverNames; throws if the
     * host activity is absent or not a ServeListActivity.
     */
    private val serverNameAdapter by lazy {
        ServerNameRecyclerAdapter((activity as ServeListActivity?)!!, serverNames, "preimum")
    }
    private val serverNameOpenVpnAdapter by lazy {
        ServerNameRecyclerAdapter((activity as ServeListActivity?)!!, serverNames, "preimum")
    }
    private var mItemTouchHelper: ItemTouchHelper? = null

    /**
     * Read in onCreate for the first-premium flag and the connection method, and written when the
     * dialog's OK button is pressed.
     */
    val appConfig by lazy {
        AppConfig((activity as ServeListActivity?)!!)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        var methodType = "shadow"
        // The !! throws if the stored flag comes back null; while the flag stays true, the dialog
        // appears on each creation.
        if (appConfig.getFirstPremium()!!) {
            showPremiumDialog()
        }
        // Any method other than shadow or proxy lists the OpenVPN servers
        if(appConfig.getConnectionMethod()=="shadow" || appConfig.getConnectionMethod()=="proxy"){
            methodType = "shadow"
        }else{
            methodType = "open"
        }
        // Registers the observer and starts broadcast listening before the server list is read.
        setupViewModelObserver()

        val size = mainViewModel.serverList.size
        Log.i("webTag", "onCreate: serlist size is $size")
        // The bound is read once; the getOrNull break stops the loop cleanly if the list is
        // shorter than that by the time an index is reached.
        for (x in 0 until size) {

            // Example: with method "proxy", methodType is "shadow", so an entry with preimum "1"
            // and type "shadow" is added, while one with type "open" or preimum "0" is skipped.
            val k = mainViewModel.serverList.getOrNull(x) ?: break
            // The in-memory cache is checked first; stored config is decoded only for keys not
            // cached. A key with neither is skipped.
            val it = mainViewModel.serversCache[k] ?: MmkvManager.decodeServerConfig(k) ?: continue
            // Keeps only entries with preimum "1" whose type matches the method, and skips remarks
            // already added, so duplicate names appear once.
            if (!serverNames.contains(it.remarks) && it.preimum=="1" && it.type==methodType) {
                (serverNames as MutableList<String>).add(it.remarks)
            }
        }
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_preimum_server, container, false)
        // The adapter's content changes do not resize the RecyclerView itself.
        root.findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)
        root.findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(App.appContext)
        root.findViewById<RecyclerView>(R.id.recycler_view).adapter = serverNameAdapter
        // The callback wraps the same adapter the RecyclerView shows, so drag and swipe gestures
        // act on the listed names.
        val callback = SimpleItemTouchHelperCallback(serverNameAdapter)
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper?.attachToRecyclerView(root.findViewById(R.id.recycler_view))

        return root
    }


    private fun setupViewModelObserver() {
        // The observer is empty and tied to the fragment's lifecycle.
        mainViewModel.isRunning.observe(this) { }

        mainViewModel.startListenBroadcast()
    }

    /**
     * The dialog cannot be cancelled by back or outside taps, so only the OK button closes it.
     */
    private fun showPremiumDialog() {
        val dialog =
            Dialog(activity as ServeListActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_premium)
        dialog.setCancelable(false)
        val lp: WindowManager.LayoutParams = WindowManager.LayoutParams()
        // Starts from the window's current attributes and changes only the size; lp is applied
        // after show() at the end.
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        val defLocale = Locale.getDefault()
        // Persian texts are used only when the default locale's display-language name equals this
        // exact string; any other locale gets the English texts.
        if (defLocale.displayLanguage == "فارسی") {

            dialog.findViewById<AppCompatButton>(R.id.bt_ok).text = "متوجه شدم"
            dialog.findViewById<TextView>(R.id.title_txt).text =
                "نحوه استفاده از سرورهای پریمیوم"
            dialog.findViewById<TextView>(R.id.sesitolic_txt).text =
                "برای استفاده از سرویس های پریمیوم، باید حتما یک آگهی تبلیغاتی را تا انتها مشاهده کنید. سرور را انتخاب کنید و به آن متصل شوید بعد از اتصال آگهی برای شما نمایش داده میشود. اگر در بارگذاری آگهی مشکلی پیش آمد ابتدا به یک سرور رایگان متصل شوید و بعد دوباره امتحان کنید"
        } else {

            dialog.findViewById<AppCompatButton>(R.id.bt_ok).text = "I understood"
            dialog.findViewById<TextView>(R.id.title_txt).text =
                "How to use premium servers"
            dialog.findViewById<TextView>(R.id.sesitolic_txt).text =
                "To use premium services, you must see an ad to the end. Select the server and connect to it. After connecting, an ad will be displayed for you. If there is a problem loading the ad, first connect to a com server and then try again"
        }
        dialog.findViewById<View>(R.id.bt_ok).setOnClickListener {
            // Cleared before dismissing, so later creations of this fragment skip the dialog.
            appConfig.setFirstPremium(false)
            dialog.dismiss()
        }

        dialog.show()
        dialog.window!!.attributes = lp
    }



}
