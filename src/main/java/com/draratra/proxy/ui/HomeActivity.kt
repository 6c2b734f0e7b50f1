/*
 * Runs the main screen of a client that connects either through the V2Ray service (started by
 * V2RayServiceManager) or through OpenVPN, depending on appConfig.getConnectionMethod(). onCreate
 * wires the buttons, starts the ad loads and then does setup for the chosen method: it observes
 * mainViewModel.isRunning and, for "open", decrypts the config, binds OpenVPNService and starts
 * polling. A press of connection_layout goes through pressConnectionButton to the V2Ray side, and
 * a press of openConnect goes through connectionBTN and start_vpn to the OpenVPN side. The OpenVPN
 * state lives in the static App.isStart and App.connection_status flags and in
 * enableConnectButton; updateState sets them from VpnStatus callbacks, and the polling threads
 * read them to redraw the button and drive connectTime's timer. Each disconnect first asks for
 * confirmation, and interstitial and native ads are shown along the way.
 */
package com.draratra.proxy.ui

import android.app.Dialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.draratra.proxy.Data
import com.draratra.proxy.R
import com.draratra.proxy.service.V2RayServiceManager
import com.draratra.proxy.util.AppConfig
import com.draratra.proxy.util.EncryptData
import com.draratra.proxy.util.MmkvManager
import com.draratra.proxy.util.Utils
import com.draratra.proxy.viewmodel.MainViewModel
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.tencent.mmkv.MMKV
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.App
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.drakeet.support.toast.ToastCompat
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Registers itself with VpnStatus as a state listener and a byte-count listener in onResume and
 * unregisters in onStop, so updateState and updateByteCount reach it only between those two calls.
 */
class HomeActivity : AppCompatActivity(), VpnStatus.ByteCountListener, VpnStatus.StateListener {
    companion object {
        private const val REQUEST_CODE_VPN_PREPARE = 0
        /**
         * startV2Ray sets this to 1 just before it hands the start to V2RayServiceManager;
         * onCreate logs its value.
         */
        var GO_TO_PING = 0
        /**
         * When true, the next onResume skips changeServer and then resets it to false, so only one
         * resume is exempt from the server comparison.
         */
        var FROM_SPLASH = false
        /**
         * Both are shown as kilobyte texts when the proxy observer sees a running service; they
         * are read once at that moment and are not refreshed by anything in this class.
         */
        var uploadSpeed = "0"
        var downloadSpeed = "0"
    }

    private var isGettingServer: Boolean = false
    /**
     * Set to true inside showReward's earned-reward listener once the user has earned the rewarded
     * ad.
     */
    var isGetRewarded: Boolean = false
    /**
     * vp and pm are assigned by start_vpn and stop_vpn; reading either before one of those has
     * assigned it throws UninitializedPropertyAccessException.
     */
    lateinit var vp: VpnProfile
    lateinit var pm: ProfileManager
    /**
     * Only read in showCloseDialog, and there inside its own try, because reading a lateinit
     * property before assignment throws.
     */
    lateinit var connectionTimer: CountDownTimer
    var downloadByte: Long = 0
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Gates the OpenVPN screen: connectionBTN clears it right before start_vpn, updateState sets
     * it again on CONNECTED and NOPROCESS, the polling loop in setupOpenVpnUi only redraws labels
     * while it is true, and showCloseDialog only stops the tunnel while it is true.
     */
    var enableConnectButton: Boolean = false
    /**
     * Scoped to this activity through ViewModelProviders, so the same MainViewModel survives
     * configuration changes; its isRunning value decides whether a press connects or disconnects
     * and drives the proxy observer.
     */
    val mainViewModel: MainViewModel by lazy {
        ViewModelProviders.of(this).get(MainViewModel::class.java)
    }
    /**
     * The "SETTING" and "MAIN" MMKV stores, in multi-process mode, that the settings screen, the
     * server list and the V2Ray service also use.
     */
    private val settingsStorage by lazy { SettingsStorageFactory() }
    /**
     * Read for the SELECTED_SERVER key by onResume, changeServer, startV2Ray and the proxy
     * observer; an empty or missing value makes startV2Ray return without starting anything.
     */
    internal val mainStorage by lazy { MainStorageFactory() }
    /**
     * Source of the connection method, ad unit ids, house ad texts, the encrypted OpenVPN file and
     * app list, and the persisted connected and first-connect flags.
     */
    internal val appConfig by lazy { AppConfig(this) }
    lateinit var methodAnim: Animation
    /**
     * Read by showReward: a non-null ad is shown, and a null one sends the press down the start,
     * retry and check path.
     */
    var mRewardedAd: RewardedAd?= null
    /**
     * On a new instance this is false, so the rewarded load in onCreate runs once per activity
     * instance.
     */
    var rewardedAdLoaded = false

    /**
     * Non-null only while OpenVPNService is bound, which onCreate starts for the "open" method;
     * stop_vpn skips the stopVPN call and the profile removal while it is null.
     */
    var mService: IOpenVPNServiceInternal? = null
    private val openVpnConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            mService = null
        }
    }
    /**
     * Holds whichever polling thread was assigned last; setupViewModelObserver and setupOpenVpnUi
     * both write to it and both start the thread they create.
     */
    lateinit var threadOpen: Thread
    lateinit var threadShadow: Thread
    /**
     * Filled asynchronously by pingTest as "<time> ms"; it stays empty until the first probe
     * finishes.
     */
    var ping = ""
    var isButtonClickable = true

    var firstConnect: Boolean = true
    /**
     * Taken from the selected server's flags in onResume; the value "preimum" makes a press while
     * isRunning is false go through showReward instead of connecting directly.
     */
    var serverType = "free"
    val TAG = "webTag"
    /**
     * Key in the HOME_PREF store under which the proxy observer records the server that was
     * connected; changeServer compares the current selection against it.
     */
    val CONNECTED_SERVER_KEY = "CONNECTED_SERVER"
    /**
     * Assigned only in onCreate's load callback and cleared when the ad is shown or fails to load,
     * so at most one disconnect interstitial appears per activity instance.
     */
    private var disconnectInterstitial: InterstitialAd? = null
    /**
     * Shown by loadConnectInterstitialAd when set, and cleared once it has been shown.
     */
    var connectInterstitial: InterstitialAd? = null
    /**
     * Day text in dd-MMM-yyyy form set in onCreate with the default locale's month names;
     * start_vpn prefixes its per-day counter key with it, so each new day starts a fresh counter.
     */
    var today: String? = null
    /**
     * These start as the text "NULL"; the "open" branch of onCreate replaces file, image and city
     * from appConfig, and file keeps "NULL" when decryption returns null.
     */
    var fileId: String = "NULL"
    var file: String = "NULL"
    var city: String = "NULL"
    var image: String = "NULL"

    /**
     * cp, inputStream and bufferedReader are reset and refilled by start_vpn on each OpenVPN
     * start.
     */
    var cp: ConfigParser? = null
    var inputStream: InputStream? = null
    var bufferedReader: BufferedReader? = null

    /**
     * Order matters: the ad SDK is initialised and ads are requested first, the views are wired
     * next, and the method-specific setup at the end both registers observers and starts the
     * polling thread of setupViewModelObserver, which keeps running until the activity is
     * destroyed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Private store used here for CONNECTED_SERVER_KEY, which the proxy observer writes and
        // changeServer reads.
        sharedPreferences = getSharedPreferences("HOME_PREF", Context.MODE_PRIVATE)

        MobileAds.initialize(this)
        // The main native ad is requested only when appConfig returns an ad unit id; a null id
        // leaves the template as the layout defines it.
        val nativeAdID = appConfig.getNativeMain()
        if (nativeAdID != null) {
            loadNativeAdMain(nativeAdID)
        }

        // Switches this activity's resources to English and a left-to-right layout direction
        // before the view texts below are set.
        setLanguage("en")
        // Only an explicit true counts as a first connect; a false or null value from appConfig
        // gives false.
        firstConnect = appConfig.getfirstConnect() == true

        Log.i(TAG, "onCreate: go to ping is $GO_TO_PING")
        val calendar = Calendar.getInstance()
        val date = calendar.time
        // No locale is passed, so the month abbreviation follows the device's default locale.
        today = SimpleDateFormat("dd-MMM-yyyy").format(date)
        // A failed or throwing load leaves disconnectInterstitial null, and
        // loadDisconnectInterstitialAd then shows nothing.
        try {
            var adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                this,
                appConfig.getInterstitialDisconnect(),
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        disconnectInterstitial = interstitialAd
                        Log.i("webTag22", "onAdLoaded")
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        Log.i("webTag22", loadAdError.message)
                        disconnectInterstitial = null
                    }
                })
        } catch (ex: Exception) {
            Log.i("webTag22", " mInterstitial1 has a error " + ex)
        }

        // Preloads the rewarded ad that showReward needs for premium servers, so a later press can
        // show it at once.
        if (!rewardedAdLoaded) {
            Log.i(TAG, "run: rewarded ad reload is run")
            rewardedAdLoaded = true
            loadAdmobReward()
        }


        val pingConstrain: ConstraintLayout = findViewById(R.id.ping_constrain)
        // Hides the ping panel; nothing in this class shows it again.
        findViewById<LinearLayout>(R.id.close_layout).setOnClickListener {
            pingConstrain.visibility = View.GONE
        }
        // Toggles the navigation drawer: opens it when not visible and closes it otherwise.
        findViewById<LinearLayout>(R.id.menu_layout).setOnClickListener {
            if (!findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerVisible(GravityCompat.START)) {
                findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)

            } else {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
            }
        }
        findViewById<LinearLayout>(R.id.share_nav).setOnClickListener {

            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
            // Shares a plain-text message with the store link for this app's package through the
            // system chooser.
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            val shareBody =
                "Best VPN app download now. https://play.google.com/store/apps/details?id=" + applicationContext.packageName
            intent.putExtra(Intent.EXTRA_SUBJECT, "Share App")
            intent.putExtra(Intent.EXTRA_TEXT, shareBody)
            startActivity(Intent.createChooser(intent, "Share via"))
        }
        // Opens the store page for this package in whatever app handles the view intent.
        findViewById<LinearLayout>(R.id.rate_nav).setOnClickListener {

            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
            val marketUri = "https://play.google.com/store/apps/details?id=" + packageName
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)))
        }
        findViewById<LinearLayout>(R.id.setting_nav).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
            startActivity(Intent(this, SettingsActivity::class.java))

        }
        // Opens the privacy policy page in a browser after closing the drawer.
        findViewById<LinearLayout>(R.id.privacy_nav).setOnClickListener {

            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
            val url = "https://policy-site.example/policy.html"
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }
        findViewById<LinearLayout>(R.id.about_nav).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
            showAboutDialog()
        }
        // share_layout opens the same method picker as method_layout below.
        findViewById<LinearLayout>(R.id.share_layout).setOnClickListener {
            showSelectMethod()
        }
        // Opens the FAQ screen with a slide transition, then closes the drawer behind it.
        findViewById<LinearLayout>(R.id.faq_nav).setOnClickListener {
            val intent2 = Intent(this, FaqActivity::class.java)
            startActivity(intent2)
            overridePendingTransition(
                R.anim.anim_slide_in_right,
                R.anim.anim_slide_out_left
            )
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        }
        // These bt_ok and bt_no are the buttons of the close_dialog_layout panel in the activity
        // layout, which pressConnectionButton reveals; showCloseDialog has its own buttons with
        // the same ids inside its dialog.
        findViewById<AppCompatButton>(R.id.bt_ok).apply {
            this.setOnClickListener {
                // Confirming stops the V2Ray service; the isRunning observer then redraws the
                // button once the service reports it stopped.
                Utils.stopVService(this@HomeActivity)
                val closeDialog: LinearLayout = this@HomeActivity.findViewById(R.id.close_dialog_layout)
                closeDialog.visibility = View.GONE
                isButtonClickable = true
            }
        }

        findViewById<AppCompatButton>(R.id.bt_no).apply {
            this.setOnClickListener {
                val closeDialog: LinearLayout = this@HomeActivity.findViewById(R.id.close_dialog_layout)
                closeDialog.visibility = View.GONE
                // Declining writes "STOP", so if isRunning later turns false the proxy observer
                // leaves the label, connected flag and ad alone and only stops the timer.
                this@HomeActivity.findViewById<TextView>(R.id.connection_txt).text = "STOP"
                isButtonClickable = true
            }
        }
        findViewById<LinearLayout>(R.id.method_layout).setOnClickListener {
            showSelectMethod()
        }
        // A press on a "preimum" server while isRunning is false goes to showReward; any other
        // press, including a disconnect or a null isRunning, goes to pressConnectionButton.
        // connection_btn below repeats this rule.
        findViewById<ConstraintLayout>(R.id.connection_layout).setOnClickListener {
            Log.i(TAG, "onCreate: v2ray is connecting")
            Log.i(TAG, "onCreate: v2ray server type is $serverType")
            if (serverType=="preimum" && mainViewModel.isRunning.value == false) {

                showReward()

            } else {
                pressConnectionButton()
            }
        }
        findViewById<LinearLayout>(R.id.connection_btn).setOnClickListener {
            Log.i(TAG, "onCreate: v2ray is connecting")
            Log.i(TAG, "onCreate: v2ray server type is $serverType")
            if (serverType=="preimum" && mainViewModel.isRunning.value == false) {
                showReward()
            } else {
                pressConnectionButton()
            }
        }
        // openConnect is the entry to the OpenVPN path, which checks the network first and then
        // starts or confirms stopping the tunnel.
        findViewById<Button>(R.id.openConnect).setOnClickListener {
            connectionBTN()
        }
        // Opens the server list; on return onResume reads the new SELECTED_SERVER and may stop a
        // service bound to another server.
        findViewById<LinearLayout>(R.id.server_layout).apply {
            this.setOnClickListener {
                startActivity(Intent(this@HomeActivity, ServeListActivity::class.java))
            }
        }

        // The house ad texts and image come from appConfig; Glide loads the image into ad_img
        // asynchronously.
        findViewById<TextView>(R.id.ad_title_txt).text= appConfig.getAdTitle()
        findViewById<TextView>(R.id.ad_dec_txt).text= appConfig.getAdDec()
        findViewById<Button>(R.id.ad_btn).text= appConfig.getAdButtonTitle()

        Glide.with(applicationContext).load(appConfig.getAdImg()).into(findViewById(R.id.ad_img))

        Log.i(TAG, "PREF_SPEED_ENABLED: " + settingsStorage?.decodeBool("pref_speed_enabled"))
        methodAnim = AnimationUtils.loadAnimation(this, R.anim.connect_anim_fast)
        // Attaches the fast animation to the method icon.
        findViewById<ImageView>(R.id.method_img).animation = methodAnim
        // Every branch calls setupViewModelObserver; "open" also loads its config and binds
        // OpenVPNService so stop_vpn can reach it, and "shadow" adds one more isRunning observer.
        // Any other method value gets no observer and keeps the layout's method label.
        if (appConfig.getConnectionMethod() == "open") {
            setupViewModelObserver()
            // The stored OpenVPN config is encrypted; the decrypted text is what start_vpn later
            // parses.
            file = EncryptData().decrypt(appConfig.getOpenVpnFile().toString()) ?: file
            image = appConfig.getOpenVpnImage().toString()
            city = appConfig.getOpenVpnCity().toString()
            // BIND_AUTO_CREATE creates the service if needed; openVpnConnection then fills
            // mService when the binding completes.
            bindService(Intent(this, OpenVPNService::class.java), openVpnConnection, Context.BIND_AUTO_CREATE)
            OpenVpnUiThread(this).start()
            findViewById<ImageView>(R.id.method_img).setImageResource(R.drawable.openvpn)
            findViewById<TextView>(R.id.method_name_txt).text = "OPEN VPN"


        } else if (appConfig.getConnectionMethod() == "shadow") {
            setupViewModelObserver()
            mainViewModel.isRunning.observe(this, ConnectionStateObserver(this))
            findViewById<ImageView>(R.id.method_img).setImageResource(R.drawable.shadow)
            findViewById<TextView>(R.id.method_name_txt).text = "shadow"
        } else if (appConfig.getConnectionMethod() == "proxy") {
            setupViewModelObserver()
            findViewById<ImageView>(R.id.method_img).setImageResource(R.drawable.proxy)
            findViewById<TextView>(R.id.method_name_txt).text = "PROXY"
        }
        var displayLanguage = Locale.getDefault().displayLanguage
        Log.i(TAG, "onCreate: language name is $displayLanguage")

    }

    /**
     * Runs on every return to this screen, for example after ServeListActivity: the selected
     * server's name and flag are shown, serverType is taken from its flags, and changeServer may
     * stop a service that is still connected to a different server.
     */
    override fun onResume() {
        super.onResume()
        // Registration pairs with the removal in onStop.
        VpnStatus.addStateListener(this)
        VpnStatus.addByteCountListener(this)
        val selectedServer = mainStorage?.decodeString("SELECTED_SERVER")
        if (selectedServer != null) {
            // The view model's cache is tried first, then the MMKV store; a server found in
            // neither leaves the screen unchanged.
            val config =
                mainViewModel.serversCache[selectedServer] ?: MmkvManager.decodeServerConfig(
                    selectedServer
                )
            if (config != null) {
                findViewById<TextView>(R.id.txt_server).text=config.remarks
                // Example: remarks "Germany" look up the drawable ic_flag_germany; getImageId
                // returns 0 when no drawable has that name.
                var serverName = config.remarks.lowercase(Locale.getDefault())
                // free is checked first, so a server with both flags set counts as free; a server
                // with neither flag keeps the previous serverType.
                if (config.free == "1") {
                    serverType = "free"
                } else if (config.preimum == "1") {
                    serverType = "preimum"
                }
                findViewById<ImageView>(R.id.iv_server_flag)
                    .setImageResource(getImageId(this, "ic_flag_$serverName"))
                if (!FROM_SPLASH) {

                    changeServer()

                }
                FROM_SPLASH = false
            }
        }

    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Back closes an open drawer; otherwise the task moves to the background instead of finishing,
     * so this activity and its polling thread stay alive.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout)
                .isDrawerOpen(GravityCompat.START)
        ) {
            findViewById<DrawerLayout>(R.id.drawer_layout)
                .closeDrawer(GravityCompat.START)
        } else {
            moveTaskToBack(true)
        }
    }

    /**
     * Returns without doing anything when no server is selected; otherwise shows the start toast,
     * sets GO_TO_PING and hands the start to V2RayServiceManager. The outcome comes back later
     * through isRunning.
     */
    internal fun startV2Ray() {

        if (mainStorage?.decodeString("SELECTED_SERVER").isNullOrEmpty()) {
            return
        }
        val toast = ToastCompat.makeText(this, R.string.toast_services_start, Toast.LENGTH_SHORT)
        toast.show()
        GO_TO_PING = 1
        V2RayServiceManager.startV2Ray(this)
    }

    /**
     * Example: CONNECTED_SERVER holds server A and the user has picked B, so after 500 ms a
     * running service is stopped and the user has to connect again. Before any proxy connection
     * the saved value is "", so any selection differs.
     */
    private fun changeServer() {
        val selectedServer = mainStorage?.decodeString("SELECTED_SERVER")
        if (selectedServer != null) {
            var connectedServer = sharedPreferences.getString(CONNECTED_SERVER_KEY, "")
            Log.i(TAG, "selectedServer: $selectedServer")
            Log.i(TAG, "connectedServer: $connectedServer")
            if (selectedServer != connectedServer) {
                Handler(Looper.getMainLooper()).postDelayed({
                    // isRunning is read when the delay ends, not when it is scheduled, so a
                    // service that stopped in between is left alone.
                    if (mainViewModel.isRunning.value!!) {
                        Utils.stopVService(this)
                        Log.i(TAG, "isRunning: ${mainViewModel.isRunning.value}")

                    }
                }, 500)
            }

        }

    }

    /**
     * Registers the isRunning observer, starts MainViewModel's broadcast listening and starts a
     * polling thread. The observer acts only for the "proxy" method and the thread only for
     * "open", so each part does nothing under the other methods.
     */
    private fun setupViewModelObserver() {
        mainViewModel.isRunning.observe(this, Observer { isRunning ->
            if (appConfig.getConnectionMethod() == "proxy") {
                // Running branch: mark the app connected, remember the server, show the connected
                // look and start the elapsed-time timer.
                if (isRunning) {
                    appConfig.setConnected(true)
                    // Records the server that is now connected, which changeServer later compares
                    // with the selection.
                    sharedPreferences.edit()
                        .putString(CONNECTED_SERVER_KEY, mainStorage?.decodeString("SELECTED_SERVER"))
                        .apply()


                    findViewById<TextView>(R.id.txt_server).apply {
                        this.setTextColor(Color.parseColor("#00ffff"))
                    }
                    findViewById<ImageView>(R.id.center_off_img).setImageResource(R.drawable.connected)
                    findViewById<TextView>(R.id.connection_txt).text = "DISCONNECT"
                    findViewById<LinearLayout>(R.id.usage_layout).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.upload_speed_txt).text = "upload: ${uploadSpeed}kb"
                    findViewById<TextView>(R.id.download_speed_txt).text =
                        "download: ${downloadSpeed}kb"
                    // Repeated true calls do not restart the timer, because connectTime only
                    // creates one when none is running.
                    connectTime(true)
                    firstConnect = false
                    appConfig.setFirstConnect(firstConnect)
                } else {

                    findViewById<TextView>(R.id.txt_server).apply {
                        this.setTextColor(Color.parseColor("#ffffff"))
                    }
                    // connection_txt reads "STOP" after bt_no or while connectionBTN's
                    // confirmation is pending; in that case the connected flag, the ad and the
                    // CONNECT label are skipped, while the timer below is stopped either way.
                    if (findViewById<TextView>(R.id.connection_txt)?.text != "STOP") {
                        appConfig.setConnected(false)
                        // The connect interstitial is requested 1500 ms after the stop and appears
                        // only if connectInterstitial is set by then.
                        Handler(Looper.getMainLooper()).postDelayed({
                            loadConnectInterstitialAd()
                        }, 1500)
                        findViewById<ImageView>(R.id.center_off_img).setImageResource(R.drawable.disconnect)
                        findViewById<TextView>(R.id.connection_txt).text = "CONNECT"
                        findViewById<LinearLayout>(R.id.usage_layout).visibility = View.INVISIBLE
                    }
                    connectTime(false)
                }
            }
        })
        // Starts MainViewModel listening for broadcasts; isRunning changes reach the observer
        // above.
        mainViewModel.startListenBroadcast()

        // This loop ends once the activity is destroyed. It polls App.isStart every 10 ms and posts
        // UI work each time. Exceptions are swallowed so the loop keeps going.
        threadOpen = object : Thread() {
            override fun run() {
                while (!this@HomeActivity.isDestroyed) {
                    try {
                        if (appConfig.getConnectionMethod() == "open") {
                            // App.isStart is set by updateState on CONNECTED and cleared by
                            // updateState on NOPROCESS, by start_vpn and by showCloseDialog.
                            if (App.isStart) {
                                runOnUiThread {
                                    // Called again on every poll while connected; connectTime
                                    // ignores the repeats because a timer is already running.
                                    connectTime(true)
                                    findViewById<ImageView>(R.id.center_off_img).setImageResource(R.drawable.connected)
                                    findViewById<TextView>(R.id.txt_server).apply {
                                        this.setTextColor(Color.parseColor("#00ffff"))
                                    }
                                    // firstConnect is written as false on every poll while
                                    // connected, not just the first.
                                    firstConnect = false
                                    appConfig.setFirstConnect(firstConnect)
                                    appConfig.setConnected(true)
                                }
                            } else {
                                // The first poll after a connection ended schedules the
                                // disconnect ad 2000 ms later. loadDisconnectInterstitialAd shows
                                // an ad only while disconnectInterstitial is still set.
                                runOnUiThread {
                                    if (appConfig.isConnected() == true) {
                                        Handler(mainLooper).postDelayed({
                                            loadDisconnectInterstitialAd()
                                        }, 2000)
                                    }
                                    appConfig.setConnected(false)
                                    findViewById<ImageView>(R.id.center_off_img).setImageResource(R.drawable.disconnect)
                                    connectTime(false)
                                    findViewById<LinearLayout>(R.id.usage_layout).visibility =
                                        View.INVISIBLE
                                }
                            }
                        }
                        Thread.sleep(10)
                    } catch (e: Exception) {
                    }
                }
            }
        }
        threadOpen.start()

    }

    /**
     * This is the polling form used for OpenVPN. It reads the last connected profile and VpnStatus
     * every 10 ms and updates the UI only while enableConnectButton is true.
     */
    private fun setupOpenVpnUi() {
        // Unlike the loop in setupViewModelObserver, this one has no exit condition and keeps
        // posting to the UI thread for as long as the process runs.
        threadOpen = object : Thread() {
            override fun run() {
                while (true) {
                    try {
                        if (appConfig.getConnectionMethod() == "open") {
                            runOnUiThread {
                                // No last connected profile means no OpenVPN start has happened,
                                // so the disconnected look is drawn without checking
                                // enableConnectButton.
                                if (ProfileManager.getLastConnectedVpn() !== null) {
                                    if (VpnStatus.isVPNActive()) {
                                        // Labels change only while enableConnectButton is true, so
                                        // the WAIT state drawn by connectionBTN stays until
                                        // updateState or this loop enables the button again.
                                        if (enableConnectButton) {
                                            findViewById<TextView>(R.id.connection_txt).text =
                                                "DISCONNECT"
                                            findViewById<TextView>(R.id.txt_server).apply {
                                                this.setTextColor(Color.parseColor("#00ffff"))
                                            }
                                            findViewById<ImageView>(R.id.center_off_img)
                                                .setImageResource(R.drawable.connected)

                                        }
                                        connectTime(true)
                                        // 2 is the same value updateState writes on CONNECTED.
                                        App.connection_status = 2
                                    } else {
                                        if (enableConnectButton) {
                                            findViewById<TextView>(R.id.connection_txt).text =
                                                "CONNECT"
                                            findViewById<TextView>(R.id.txt_server).apply {
                                                isClickable = true
                                                this.setTextColor(Color.WHITE)
                                            }

                                            findViewById<ImageView>(R.id.center_off_img)
                                                .setImageResource(R.drawable.disconnect)

                                        }
                                        // A last log message containing "DEFNET !" keeps the
                                        // button disabled; any other message, or none at all,
                                        // enables it so the next poll redraws the labels.
                                        if (VpnStatus.getLastCleanLogMessage(this@HomeActivity) != null && VpnStatus.getLastCleanLogMessage(
                                                this@HomeActivity
                                            ).contains("DEFNET !")
                                        ) {
                                            enableConnectButton = false
                                        } else {
                                            enableConnectButton = true
                                        }

                                        // Written on every inactive poll, so firstConnect is false
                                        // once this loop has seen an inactive tunnel.
                                        firstConnect = false
                                        appConfig.setFirstConnect(firstConnect)

                                        connectTime(false)
                                    }
                                } else {
                                    findViewById<TextView>(R.id.connection_txt).text = "CONNECT"
                                    findViewById<TextView>(R.id.txt_server).apply {
                                        isClickable = true
                                        this.setTextColor(Color.WHITE)
                                    }

                                    findViewById<ImageView>(R.id.center_off_img)
                                        .setImageResource(R.drawable.disconnect)
                                }
                            }
                        }
                        Thread.sleep(10)
                    } catch (e: Exception) {
                    }
                }
            }
        }
        threadOpen.start()
    }

    /**
     * Shows a full-screen about dialog with this package's version name, falling back to a fixed
     * text when the package lookup fails.
     */
    private fun showAboutDialog() {

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_about)
        dialog.setCancelable(true)
        val lp: WindowManager.LayoutParams? = WindowManager.LayoutParams()
        // The dialog's current window attributes are copied so that only width and height differ;
        // they are applied after show(), and the other dialogs here follow the same order.
        lp?.copyFrom(dialog.window!!.attributes)
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        lp?.height = WindowManager.LayoutParams.MATCH_PARENT

        val versionName: String = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "1.0.2"
        }

        dialog.findViewById<TextView>(R.id.dialog_version).text = "Version $versionName"

        dialog.show()
        dialog.window!!.attributes = lp


    }

    // ----------------------------------- Admob method start-----------------------------------------------------------------
    private fun loadNativeAdMain(nativeAdID: String) {
        Log.i(TAG, "loadNativeAdMain: $nativeAdID")
        val adLoader = AdLoader.Builder(this, nativeAdID)
            .forNativeAd { ad ->
                // Show the ad.
                val colorDrawable = ColorDrawable(Color.parseColor("#0D0D0D"))
                val styles =
                    NativeTemplateStyle.Builder().withMainBackgroundColor(colorDrawable).build()
                val template = findViewById<TemplateView>(R.id.my_template)
                template.setStyles(styles)


                template.setNativeAd(ad)

            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.i(TAG, "loadNativeAdMain:adError $adError")
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    findViewById<TemplateView>(R.id.my_template).visibility = View.VISIBLE
                    Log.i(TAG, "loadNativeAdMain: adloaded")
                }
            })
            .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Same pattern as loadNativeAdMain, aimed at closeAdmobNative with a white background;
     * pressConnectionButton and connectionBTN call it on the way to a disconnect confirmation.
     */
    private fun loadNativeAdClose(nativeAdID: String) {
        Log.i("webTag33", "loadNativeAdClose: $nativeAdID")
        val adLoader = AdLoader.Builder(this, nativeAdID)
            .forNativeAd { ad ->
                // Show the ad.
                val colorDrawable = ColorDrawable(Color.parseColor("#FFFFFF"))
                val styles =
                    NativeTemplateStyle.Builder().withMainBackgroundColor(colorDrawable).build()
                val template = findViewById<TemplateView>(R.id.closeAdmobNative)
                template.setStyles(styles)
                template.setNativeAd(ad)

            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.i("webTag33", "onAdFailedToLoad: $adError")
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    Log.i("webTag33", "onAdLoaded:")
                    findViewById<TemplateView>(R.id.closeAdmobNative).visibility = View.VISIBLE
                }
            })
            .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Shows the disconnect interstitial preloaded in onCreate if it is still set. Clearing it in
     * onAdShowedFullScreenContent makes later calls show nothing, since it is loaded only in
     * onCreate; a failed show leaves it set for the next call.
     */
    private fun loadDisconnectInterstitialAd() {

        if (disconnectInterstitial != null) {
            disconnectInterstitial!!.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        Log.d("webTag", "The ad was dismissed.")
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        Log.d("webTag", "The ad failed to show.")
                    }

                    override fun onAdShowedFullScreenContent() {
                        disconnectInterstitial = null
                        Log.d("webTag", "The ad was shown.")
                    }
                }
        }
        if (disconnectInterstitial != null) {
            disconnectInterstitial!!.show(this)
        }

    }

    // ----------------------------------- Admob method end-----------------------------------------------------------------
    private fun getImageId(context: Context, imageName: String): Int {
        return context.resources.getIdentifier("drawable/$imageName", null, context.packageName)
    }

    /**
     * Measures the TCP connect time on an IO coroutine and stores it in ping. Nothing waits for
     * the result, and the scope is not tied to this activity, so the write can land after the
     * caller has moved on.
     */
    fun pingTest(serverAddress: String, serverPort: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            val pingTime = Utils.tcping(serverAddress, serverPort)
            Log.i(TAG, "pingTest $serverAddress: is $pingTime")
            ping = "$pingTime ms"
        }
    }

    /**
     * Runs the system ping binary with three probes and returns the minimum round trip in whole
     * milliseconds. Blank output, a first field of 10 or more characters, or any exception give
     * "-1ms". It blocks until ping exits, so it belongs off the main thread.
     */
    fun ping(url: String): String {
        try {
            // The address is passed as a single argument so it cannot add options to the command
            val process = Runtime.getRuntime().exec(arrayOf("/system/bin/ping", "-c", "3", url))
            val output = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8)).use {
                it.readText()
            }
            if (!output.isBlank()) {

                // Adding 19 skips the 16-character label plus " = ", so the text starts at the
                // first number. Example: "min/avg/max/mdev = 12.345/15.678/20.1/2.3 ms" splits
                // into 12.345, 15.678, 20.1 and "2.3 ms", and only the first field, the minimum,
                // is used.
                val strs = output.substring(output.indexOf("min/avg/max/mdev") + 19)
                    .split("/".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                return if (strs.isNotEmpty() && strs[0].length < 10) {
                    // toFloat then toInt truncates, so 12.345 gives "12ms" and 12.9 also gives
                    // "12ms".
                    strs[0].toFloat().toInt().toString() + "ms"
                } else {
                    "-1ms"
                }
            }
            return "-1ms"
        } catch (e: Exception) {
            e.printStackTrace()
            return "-1ms"
        }
    }


    /**
     * Changes the locale of this activity's Resources in place. On API 17 and later the layout
     * direction follows the given locale for ar, fa, ru and tr and English for any other code;
     * onCreate passes "en".
     */
    fun setLanguage(language: String) {
        val locale = Locale(language)
        var resources: Resources = this.resources
        val dm = resources.displayMetrics
        val conf = resources.configuration
        conf.locale = locale
        resources.updateConfiguration(conf, dm)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            resources = getResources()
            val configuration = resources.configuration
            when (language) {
                "ar", "fa", "ru", "tr" -> configuration.setLayoutDirection(
                    Locale(
                        language
                    )
                )
                else -> configuration.setLayoutDirection(Locale.ENGLISH)
            }
            getResources().updateConfiguration(
                configuration,
                getResources().getDisplayMetrics()
            )
        }
    }

    /**
     * Attaches the scale animation to the connect area; both connect paths and both disconnect
     * paths call it.
     */
    private fun vibrateAndAnimation() {
        var animConnect: Animation = AnimationUtils.loadAnimation(this, R.anim.scale)
        val connection= findViewById<ConstraintLayout>(R.id.connection_layout)
        connection.animation = animConnect
    }

    /**
     * Same show-once pattern as loadDisconnectInterstitialAd, for connectInterstitial; when it is
     * null nothing happens.
     */
    fun loadConnectInterstitialAd() {

        if (connectInterstitial != null) {
            connectInterstitial!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.d("webTag", "The ad was dismissed.")
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d("webTag", "The ad failed to show.")
                }

                override fun onAdShowedFullScreenContent() {
                    connectInterstitial = null
                    Log.d("webTag", "The ad was shown.")
                }
            }
        }
        if (connectInterstitial != null) {
            connectInterstitial!!.show(this)
        }

    }

    /**
     * isButtonClickable blocks repeated presses while the close panel is pending. It is set back to
     * true by the bt_ok and bt_no handlers in onCreate and in showCloseDialog.
     */
    private fun pressConnectionButton() {
        if (isButtonClickable) {
            // Running: disconnect path, which shows ads and then the in-layout confirmation panel
            // whose buttons are wired in onCreate.
            if (mainViewModel.isRunning.value == true) {

                vibrateAndAnimation()
                isButtonClickable = false
                loadDisconnectInterstitialAd()

                var closeNativeId = appConfig.getNativeClose()
                if (closeNativeId != null) {
                    loadNativeAdClose(closeNativeId)
                }
                // The panel appears 1000 ms after the press, after the disconnect interstitial was
                // requested.
                Handler(mainLooper).postDelayed({
                    findViewById<LinearLayout>(R.id.close_dialog_layout).visibility = View.VISIBLE

                }, 1000)

            } else {
                // pref_mode comes from the settings store and defaults to "VPN"; only VPN mode
                // asks for VpnService consent, and any other mode starts directly.
                var mode: String =
                    settingsStorage?.decodeString("pref_mode") ?: "VPN"
                if (mode == "VPN") {
                    vibrateAndAnimation()
                    val intent = VpnService.prepare(this)
                    // A null intent means consent was already given, so the service starts now and
                    // the button shows WAIT until isRunning changes.
                    if (intent == null) {
                        startV2Ray()
                        findViewById<TextView>(R.id.connection_txt).text = "WAIT"
                        findViewById<TextView>(R.id.txt_server).apply {
                            this.setTextColor(Color.parseColor("#908ea8"))
                        }
                        findViewById<ImageView>(R.id.center_off_img)
                            .setImageResource(R.drawable.connecting)
                        findViewById<LinearLayout>(R.id.usage_layout).visibility = View.INVISIBLE

                    } else {
                        // Asks the user for VPN consent; onActivityResult calls this method again
                        // once it is granted.
                        startActivityForResult(intent, REQUEST_CODE_VPN_PREPARE)
                    }
                } else {
                    vibrateAndAnimation()
                    startV2Ray()
                    findViewById<TextView>(R.id.connection_txt).text = "WAIT"
                    findViewById<TextView>(R.id.txt_server).apply {
                        this.setTextColor(Color.parseColor("#908ea8"))
                    }
                    findViewById<ImageView>(R.id.center_off_img)
                        .setImageResource(R.drawable.connecting)
                    findViewById<LinearLayout>(R.id.usage_layout).visibility = View.INVISIBLE

                }

            }
        }

    }

    /**
     * The VPN consent was given: the press goes on, now with a prepared VPN. A refusal starts
     * nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_VPN_PREPARE && resultCode == RESULT_OK) {
            pressConnectionButton()
        }
    }

    /**
     * True only when an active network exists and reports connected; any exception yields false.
     */
    fun isInternetAvailable(): Boolean {
        return try {
            val connectivityManager =
                (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager)
            val activeNetwork = connectivityManager.activeNetworkInfo
            activeNetwork != null && activeNetwork.isConnected
        } catch (e: Exception) {
            Log.e("isInternetAvailable:", e.toString())
            false
        }
    }

    /**
     * Offers mobile and Wi-Fi settings plus a retry that starts a new HomeActivity without
     * animation; this instance is not finished, so it stays in the back stack.
     */
    private fun showNetworkDisabled() {
        val dialog = Dialog(this, R.style.CustomAlertDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_network_disabled)
        dialog.setCancelable(true)
        val lp: WindowManager.LayoutParams? = WindowManager.LayoutParams()
        lp?.copyFrom(dialog.window!!.attributes)
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.findViewById<AppCompatButton>(R.id.bt_mobile).setOnClickListener {
            val intentMobile = Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS)
            // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the application
            // context rather than this activity.
            intentMobile.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            applicationContext.startActivity(intentMobile)
        }
        dialog.findViewById<AppCompatButton>(R.id.bt_wifi).setOnClickListener {
            val intentWifi = Intent(Settings.ACTION_WIFI_SETTINGS)
            intentWifi.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            applicationContext.startActivity(intentWifi)
        }
        dialog.findViewById<AppCompatButton>(R.id.bt_retry).setOnClickListener {
            val i = Intent(this, HomeActivity::class.java)
            this.startActivity(i)
            overridePendingTransition(0, 0)
            dialog.dismiss()
        }
        dialog.show()
        dialog.window!!.attributes = lp
    }

    /**
     * Shows a picker whose marker shows the current method. Each choice saves the method, opens
     * the next screen and only then stops both the OpenVPN tunnel and the V2Ray service, so the
     * isRunning extra carries the state from before the switch.
     */
    private fun showSelectMethod() {

        val dialog = Dialog(this, R.style.SelectMethodAlertDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_select_method)
        dialog.setCancelable(true)
        val lp: WindowManager.LayoutParams? = WindowManager.LayoutParams()
        lp?.copyFrom(dialog.window!!.attributes)
        lp?.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        if (appConfig.getConnectionMethod() == "shadow") {
            dialog.findViewById<View>(R.id.img_shadow)?.apply { this.visibility = View.VISIBLE }
        } else if (appConfig.getConnectionMethod() == "open") {
            dialog.findViewById<View>(R.id.img_openvpn)?.apply { this.visibility = View.VISIBLE }
        } else if (appConfig.getConnectionMethod() == "proxy") {
            dialog.findViewById<View>(R.id.img_proxy)?.apply { this.visibility = View.VISIBLE }
        }
        dialog.findViewById<AppCompatButton>(R.id.bt_shadow).setOnClickListener {

            // Shadow and proxy open SettingsActivity, with a tag naming the screen it came from
            // stored in appConfig.
            appConfig.setConnectionMethod("shadow")
            val i = Intent(this, SettingsActivity::class.java).putExtra("isRunning", mainViewModel.isRunning.value == true)
            startActivity(i)
            overridePendingTransition(0, 0)
            appConfig.setPerviousActivity("HomeActivityV2ray")

            dialog.dismiss()
            stop_vpn()
            Utils.stopVService(this)
        }
        dialog.findViewById<AppCompatButton>(R.id.bt_openvpn).setOnClickListener {

            // Choosing OpenVPN starts a fresh HomeActivity, whose onCreate takes the "open" branch
            // because the method is already saved.
            appConfig.setConnectionMethod("open")
            val i = Intent(this, HomeActivity::class.java)
            startActivity(i)
            overridePendingTransition(0, 0)

            dialog.dismiss()
            stop_vpn()
            Utils.stopVService(this)
        }
        dialog.findViewById<AppCompatButton>(R.id.bt_proxy).setOnClickListener {

            appConfig.setConnectionMethod("proxy")
            val i = Intent(this, SettingsActivity::class.java).putExtra("isRunning", mainViewModel.isRunning.value == true)
            startActivity(i)
            overridePendingTransition(0, 0)
            appConfig.setPerviousActivity("HomeActivityProxy")

            dialog.dismiss()
            stop_vpn()
            Utils.stopVService(this)
        }
        dialog.show()
        dialog.window!!.attributes = lp
    }

    /**
     * Scans every network for a connected one whose type name is WIFI or MOBILE; other types count
     * as no connection. An exception keeps whatever flags were set before it.
     */
    internal fun hasInternetConnection(): Boolean {
        var isWIFI = false
        var isMobile = false
        try {
            val connectivity =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = connectivity.allNetworkInfo
            for (netInfo in info)
                if (netInfo.typeName.equals("WIFI", ignoreCase = true))
                    if (netInfo.isConnected)
                        isWIFI = true
            for (netInfo in info)
                if (netInfo.typeName.equals("MOBILE", ignoreCase = true))
                    if (netInfo.isConnected)
                        isMobile = true
        } catch (e: Exception) {
            val bundle = Bundle()
            bundle.putString("device_id", App.device_id)
            bundle.putString("exception", "MA10$e")

        }
        return isWIFI || isMobile
    }

    /**
     * OpenVPN disconnect confirmation opened by connectionBTN. OK stops the tunnel only while
     * enableConnectButton is true; both buttons release isButtonClickable and close the dialog.
     */
    internal fun showCloseDialog() {
        val dialog =
            Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_close)
        dialog.setCancelable(true)
        val lp: WindowManager.LayoutParams? = WindowManager.LayoutParams()
        lp?.copyFrom(dialog.window!!.attributes)
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT

        dialog.findViewById<AppCompatButton>(R.id.bt_ok).setOnClickListener {
            if (enableConnectButton) {
                try {

                    // Stops the tunnel first, so the rest of this block runs after the stop was
                    // requested.
                    stop_vpn()
                    try {
                        // Wrapped separately because reading the lateinit connectionTimer before
                        // assignment throws.
                        connectionTimer.cancel()
                    } catch (e: Exception) {
                    }

                    Handler().postDelayed({
                    }, 500)
                    Handler().postDelayed({
                    }, 1000)

                    val settingsData = getSharedPreferences("settings_data", Context.MODE_PRIVATE)
                    // connection_time is stored as text; at 20 or more, for example "25", it is
                    // reset to "0". A non-numeric value throws, which skips the rest of this block
                    // including ShowDailyUsage.
                    val connectionTime = settingsData.getString("connection_time", "0")!!.toLong()
                    if (connectionTime >= 20) {

                        val editor = settingsData.edit()
                        editor.putString("connection_time", "0")
                        editor.apply()

                        val isFirstTime = settingsData.getString("rate", "false")
                        if (isFirstTime == "false") {
                            Handler().postDelayed({
                            }, 500)

                        }
                    }
                    App.ShowDailyUsage = true
                } catch (e: Exception) {
                    val bundle = Bundle()
                    bundle.putString("device_id", App.device_id)
                    bundle.putString("exception", "MA6$e")

                }
                // This runs after the try block whether or not it failed, but only when
                // enableConnectButton was true.
                App.isStart = false

            }
            isButtonClickable = true
            dialog.dismiss()
        }
        dialog.findViewById<AppCompatButton>(R.id.bt_no).setOnClickListener {
            isButtonClickable = true
            dialog.dismiss()
        }

        dialog.show()
        dialog.window!!.attributes = lp
    }

    /**
     * Builds an OpenVPN profile from the config text and launches it through LaunchVPN. The
     * per-day and total counters are raised before parsing, so they count attempts, not successful
     * connections.
     */
    internal fun start_vpn(vpnFile: String?) {
        Log.i(TAG, "start_vpn: vpnfile is :$vpnFile")

        val daily_usage_preferences = getSharedPreferences("daily_usage", Context.MODE_PRIVATE)
        val daily_connections_key = "${today}_connections"
        // Example: 3 connections today and 10 in total are stored back as 4 and 11.
        val daily_connections = daily_usage_preferences.getLong(daily_connections_key, 0)
        val total_connections = daily_usage_preferences.getLong("total_connections", 0)
        val editor = daily_usage_preferences.edit()
        editor.putLong(daily_connections_key, daily_connections + 1)

        editor.putLong("total_connections", total_connections + 1)
        editor.apply()
        val bundle = Bundle()
        bundle.putString("device_id", App.device_id)
        bundle.putString("city", city)
        // 1 marks a start in progress; connectionBTN wrote 4 just before this call.
        App.connection_status = 1
        try {
            this.inputStream = null
            this.bufferedReader = null
            // Each step has its own try block, so a failure leaves that field null and the next
            // step still runs, up to the parse: a config that can't be read launches nothing.
            try {
                val bytes: ByteArray = vpnFile!!.toByteArray(Charset.forName("UTF-8"))
                inputStream = ByteArrayInputStream(
                    bytes
                )
            } catch (e: Exception) {
                val bundle = Bundle()
                bundle.putString("device_id", App.device_id)
                bundle.putString("exception", "MA11$e")
            }
            try {
                this.bufferedReader = BufferedReader(InputStreamReader(inputStream))
            } catch (e: Exception) {
                val bundle = Bundle()
                bundle.putString("device_id", App.device_id)
                bundle.putString("exception", "MA12$e")
            }
            this.cp = ConfigParser()
            try {
                this.cp!!.parseConfig(this.bufferedReader)
            } catch (e: Exception) {
                val bundle = Bundle()
                bundle.putString("device_id", App.device_id)
                bundle.putString("exception", "MA13$e")
                // Rethrown so the outer catch ends start_vpn before any profile is built.
                throw e
            }
            this.vp = this.cp!!.convertProfile()
            this.vp.mAllowedAppsVpnAreDisallowed = true
            // The decrypted app details hold the list of apps kept out of the tunnel
            val encryptData = EncryptData()
            // A null decryption result throws at !!, and the outer catch then ends the start
            // without launching.
            val decrypedAppDetails = encryptData.decrypt(appConfig.getAppDetails().toString())!!
            try {
                // Expects an object with a "blocked" array of objects that each hold an "app"
                // string. A JSON error stops at that entry, keeps the names added before it and
                // lets the start go on.
                val jsonRootObject = JSONObject(decrypedAppDetails)
                val jsonArray = jsonRootObject.getJSONArray("blocked")
                for (i: Int in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    this.vp.mAllowedAppsVpn.add(jsonObject.getString("app"))
                    Log.e("packages", jsonObject.getString("app"))
                }
            } catch (e: JSONException) {
                val bundle = Bundle()
                bundle.putString("device_id", App.device_id)
                bundle.putString("exception", "MA14$e")
            }
            try {
                // The profile is named after the device model; that name is how the saved profile
                // is found again below and in stop_vpn.
                this.vp.mName = Build.MODEL
            } catch (e: Exception) {
                val bundle = Bundle()
                bundle.putString("device_id", App.device_id)
                bundle.putString("exception", "MA15$e")
            }

            // The login credentials come from the static Data fields, not from the config file.
            this.vp.mUsername = Data.FileUsername
            this.vp.mPassword = Data.FilePassword

            try {
                // Adds and saves the profile, then reloads it by name so the launch uses the
                // stored profile's UUID.
                this.pm = ProfileManager.getInstance(this)
                this.pm.addProfile(this.vp)
                this.pm.saveProfileList(this)
                this.pm.saveProfile(this, this.vp)
                this.vp = this.pm.getProfileByName(Build.MODEL)
                // LaunchVPN receives the profile UUID in this extra and is started with the MAIN
                // action.
                val shortcut = Intent(applicationContext, LaunchVPN::class.java)
                shortcut.putExtra("de.blinkt.openvpn.shortcutProfileUUID", this.vp.uuid.toString())
                shortcut.action = "android.intent.action.MAIN"
                startActivity(shortcut)

                // isStart stays false here; updateState sets it once the state reaches CONNECTED.
                App.isStart = false

            } catch (e: Exception) {
                val bundle = Bundle()
                bundle.putString("device_id", App.device_id)
                bundle.putString("exception", "MA16$e")
            }
        } catch (e: Exception) {
            val bundle = Bundle()
            bundle.putString("device_id", App.device_id)
            bundle.putString("exception", "MA17$e")
        }

    }

    /**
     * Marks the OpenVPN state as stopped in the static flags and ProfileManager. The stopVPN call
     * and the removal of the device-model profile happen only while OpenVPNService is bound, which
     * onCreate does for the "open" method.
     */
    fun stop_vpn() {
        App.connection_status = 0
        OpenVPNService.abortConnectionVPN = true
        ProfileManager.setConntectedVpnProfileDisconnected(this)
        // Without a bound service only the three steps above run, and the profile saved by
        // start_vpn is kept.
        if (this.mService != null) {
            try {
                this.mService!!.stopVPN(false)
            } catch (e: RemoteException) {
                val bundle = Bundle()
                bundle.putString("device_id", App.device_id)
                bundle.putString("exception", "MA18$e")
            }

            try {
                this.pm = ProfileManager.getInstance(this)
                this.vp = this.pm.getProfileByName(Build.MODEL)
                this.pm.removeProfile(this, this.vp)
            } catch (e: Exception) {
                val bundle = Bundle()
                bundle.putString("device_id", App.device_id)
                bundle.putString("exception", "MA17$e")
            }
        }

    }

    /**
     * Without an active network, only the network dialog is shown. ConnectionRunnable runs
     * synchronously on the calling thread, so it is not deferred.
     */
    fun connectionBTN() {
        if (!isInternetAvailable()) {
            showNetworkDisabled()
        } else {
            val r = Runnable {
                // App.isStart picks the action: true leads to the disconnect confirmation, and
                // false starts OpenVPN with the current file contents.
                if (App.isStart) {
                    // Disconnect side: the same ads as pressConnectionButton, then "STOP" and the
                    // confirmation dialog; isButtonClickable stays false until a dialog button is
                    // pressed.
                    if (isButtonClickable) {
                        vibrateAndAnimation()
                        isButtonClickable = false
                        loadDisconnectInterstitialAd()
                        var closeNativeId = appConfig.getNativeClose()
                        if (closeNativeId != null) {
                            loadNativeAdClose(closeNativeId)
                        }
                        findViewById<TextView>(R.id.connection_txt).text = "STOP"
                        showCloseDialog()
                    }
                } else if (isButtonClickable) {
                    // Connect side: draws the WAIT look before the start, because start_vpn
                    // returns before any connection state arrives.
                    vibrateAndAnimation()
                    findViewById<TextView>(R.id.txt_server).apply {
                        this.setTextColor(Color.parseColor("#908ea8"))
                    }
                    findViewById<TextView>(R.id.connection_txt).text = "WAIT"
                    findViewById<LinearLayout>(R.id.usage_layout).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.center_off_img)
                        .setImageResource(R.drawable.connecting)
                    // 4 is written while the start is pending; start_vpn immediately replaces it
                    // with 1.
                    App.connection_status = 4
                    // Cleared so the setupOpenVpnUi loop does not redraw the labels until
                    // updateState enables the button again.
                    enableConnectButton = false
                    start_vpn(file)
                }
            }
            ConnectionRunnable(this).run()
        }
    }

    /**
     * The changes are posted with runOnUiThread, so they take effect on the UI thread whichever
     * thread VpnStatus calls from. Only CONNECTED and NOPROCESS change state; every other state is
     * only logged.
     */
    override fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?) {
        Log.i(TAG, "open draratra state is $state")
        runOnUiThread {
            if (state == "CONNECTED") {

                App.isStart = true
                App.connection_status = 2
                enableConnectButton = true

            } else if (state == "NOPROCESS") {

                App.connection_status = 0
                enableConnectButton = true
                App.isStart = false

            }
        }
    }

    /**
     * Only logs; the connected profile is not tracked here.
     */
    override fun setConnectedVPN(uuid: String?) {
        Log.i(TAG, "setConnectedVPN: is run")
    }

    /**
     * diffIns is the byte count received since the last report; integer division by 1,024,000
     * keeps whole units, so 2,048,000 gives 2 and anything under 1,024,000 gives 0.
     */
    override fun updateByteCount(ins: Long, outs: Long, diffIns: Long, diffOut: Long) {
        runOnUiThread {
            downloadByte = diffIns / 1024000
        }

    }





    /**
     * Removing the listeners when the activity stops ends VpnStatus callbacks into a hidden
     * activity; onResume adds them back.
     */
    override fun onStop() {
        VpnStatus.removeStateListener(this)
        VpnStatus.removeByteCountListener(this)
        Log.i(TAG, "onStop: is run")
        super.onStop()
    }


    //---------------------------------------------reward ad start----------------------------------------------------


   fun loadAdmobReward(){
        // Requests a rewarded ad for the appConfig unit id and passes the result to
        // AdmobRewardLoadCallback.
        var adRequest = AdRequest.Builder().build()

         RewardedAd.load(this, appConfig.getRewarded(), adRequest, AdmobRewardLoadCallback(this))
    }

    /**
     * With an ad ready it shows the ad and sets isGetRewarded once the user earns the reward.
     * Without one it starts V2Ray at once, shows a progress dialog, retries the load at 2000 ms
     * and checks again at 8500 ms: a ready ad is then shown, otherwise the service is stopped and
     * a toast is shown.
     */
    fun showReward() {
        if (mRewardedAd != null) {
            mRewardedAd?.show(this, OnUserEarnedRewardListener { rewardItem ->
                Log.d(TAG, "The user earned the reward.")
                var rewardAmount = rewardItem.amount
                var rewardType = rewardItem.type
                isGetRewarded=true
                Log.d(TAG, "rewardAmount" + rewardAmount)
                Log.d(TAG, "rewardType" + rewardType)
            })
        } else {
            Log.d(TAG, "mRewardedAd is null")
            startV2Ray()
            var mProgressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
            Handler(Looper.getMainLooper()).postDelayed({

                loadAdmobReward()
            }, 2000);
            Handler(Looper.getMainLooper()).postDelayed({

            // When the ad is ready by now, the recursive call takes the first branch and shows it.
            if (mRewardedAd!=null){
                showReward()
                mProgressDialog.dismiss()
            }
            else{
                mProgressDialog.dismiss()

                Utils.stopVService(this)
                var displayLanguage=Locale.getDefault().displayLanguage
                // Compares the device's display language name with a fixed text to choose one of
                // two toast messages.
                if (displayLanguage=="\u0641\u0627\u0631\u0633\u06cc"){
                    ToastCompat.makeText(this, "\u062f\u0631\u0646\u0645\u0627\u06cc\u0634 \u062a\u0628\u0644\u06cc\u063a\u0627\u062a \u0645\u0634\u06a9\u0644\u06cc \u067e\u06cc\u0634 \u0622\u0645\u062f\u0647. \u0627\u0628\u062a\u062f\u0627 \u0628\u0647 \u06cc\u06a9 \u0633\u0631\u0648\u0631 \u0631\u0627\u06cc\u06af\u0627\u0646 \u0648\u0635\u0644 \u0634\u0648\u06cc\u062f \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show()

                }else{
                    ToastCompat.makeText(this, "we have problem to show ad. please use com server", Toast.LENGTH_SHORT).show()

                }
            }
            }, 8500);

        }
    }

    //---------------------------------------------reward ad end----------------------------------------------------

    private var elapsedTimer : CountDownTimer? = null

    /**
     * Writes the connection's elapsed time to Data.StringCountDown once a second, and both polling
     * loops and both observers start or stop it.
     */
    fun connectTime(connected: Boolean) {
        Log.i(TAG, "connectTime: web")
        var adConTime: Long = 0

        try {
            // Passing true starts a one-second timer that runs for at most 86,400,000 ms (24
            // hours), unless this activity's timer already runs. adConTime counts up from zero
            // inside that timer only, so a timer started after a stop starts again at zero.
            if (connected && elapsedTimer == null) elapsedTimer = object : CountDownTimer(86400000, 1000) {
                //86400 seconds = 24 hours
                override fun onTick(millisUntilFinished: Long) {
                    // Example: after 3,725 ticks adConTime is 3,725,000 ms, which gives hour 1,
                    // minute 2 and second 5 before each is formatted with string_of_two_number.
                    adConTime += 1000
                    val hour =
                        String.format(getString(R.string.string_of_two_number), adConTime / (1000 * 60 * 60) % 24)

                    val minute = String.format(
                        getString(R.string.string_of_two_number),
                        TimeUnit.MILLISECONDS.toMinutes(adConTime) % 60
                    )

                    val second = String.format(
                        getString(R.string.string_of_two_number), TimeUnit.MILLISECONDS.toSeconds(adConTime) -

                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(adConTime))
                    )
                    Data.StringCountDown = "$hour:$minute:$second"
                }

                // After 24 hours the timer ends and this does nothing, so the shown text stays at
                // its last value until a false call clears it.
                override fun onFinish() {
                }
            }.start()
        } catch (e: Exception) {
        }
        // Passing false cancels the running timer and clears the shared countdown text.
        if (!connected) {
            try {
                elapsedTimer?.cancel()
                elapsedTimer = null
                Data.StringCountDown = ""
            } catch (e: Exception) {
                val bundle = Bundle()
                bundle.putString("device_id", App.device_id)
                bundle.putString("exception", "OVPS2$e")

            }
        }
    }

}
