/*
 * Stores and reads the app's settings in one private SharedPreferences file: ad unit ids, a
 * remotely supplied settings box, user flags, and the currently chosen server. Remote config
 * objects go in through getAdmobeConfig and getMyBoxConfig, which unpack them into setAdmobeConfig
 * and setMyBox. Server JSON arrives either as a whole response in getOpenVPN, which takes the
 * first server, or as the string saved by setAppDetails, which selectOpenVPN later indexes by id.
 * In both paths the server's File field is decrypted with secretKey, passed through EncryptData
 * before being saved, and then read back through the getOpenVpn getters. All writes share one
 * editor, so any pending puts are committed by whichever apply runs next.
 */
package com.draratra.proxy.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.draratra.proxy.web_service.AdmobConfig
import com.draratra.proxy.web_service.MyBoxConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no cached values of its own; every getter reads the preferences file at call time, so a
 * value written by one instance through apply is visible to another instance straight away.
 */
class AppConfig(private var context: Context) {
    /**
     * The only key passed to MCrypt.decrypt in getOpenVPN and selectOpenVPN; getSecretKey returns
     * it unchanged.
     */
    private val secretKey: String = "YOUR_SECRET_KEY"

    /**
     * The preferences file is named after the app's package name and opened in MODE_PRIVATE, so
     * every AppConfig instance in the app reads and writes the same file.
     */
    var mPreferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    /**
     * One editor is reused by every setter, so puts from different methods collect in it until the
     * next apply. apply updates the in-memory values at once and writes to disk in the background.
     */
    var editor: SharedPreferences.Editor = mPreferences.edit()


    fun getSecretKey(): String {
        return secretKey
    }
    //_____________________________________________________ Admob Config

    private val KEY_AD_APP_ID = "KEY_AD_APP_ID"
    private val KEY_AD_BANNER_MAIN = "KEY_AD_BANNER_MAIN"
    private val KEY_AD_BANNER_PING = "KEY_AD_BANNER_PING"
    private val KEY_AD_INTERSTITIAL_SPLASH = "KEY_AD_INTERSTITIAL_SPLASH"
    private val KEY_AD_INTERSTITIAL_CONNECT = "KEY_AD_INTERSTITIAL_CONNECT"
    private val KEY_AD_INTERSTITIAL_DISCONNECT = "KEY_AD_INTERSTITIAL_DISCONNECT"
    private val KEY_AD_NATIVE_MAIN = "KEY_AD_NATIVE_MAIN"
    private val KEY_AD_NATIVE_CLOSE = "KEY_AD_NATIVE_CLOSE"
    private val KEY_AD_REWARDED = "KEY_AD_REWARDED"
    private val KEY_AD_OPEN = "KEY_AD_OPEN"
    private val KEY_AD_OPEN_TIME = "KEY_AD_OPEN_TIME"


    /**
     * Writes all eleven ad values as one batch. A null argument is passed to putString, which
     * removes that key, so its getter then returns the empty default.
     */
    fun setAdmobeConfig(
        app_id: String?,
        banner_main: String?,
        banner_ping: String?,
        interstitial_splash: String?,
        interstitial_connect: String?,
        interstitial_disconnect: String?,
        native_main: String?,
        native_close_dialog: String?,
        rewarded: String?,
        open_ad: String?,
        open_time: String?
    ) {
        // The !! throws a NullPointerException when app_id is null. This happens before any put,
        // so that call stores nothing; getAdmobeConfig catches the exception.
        Log.i("app_id in config", app_id!!)
        editor.putString(KEY_AD_APP_ID, app_id)
        editor.putString(KEY_AD_BANNER_MAIN, banner_main)
        editor.putString(KEY_AD_BANNER_PING, banner_ping)
        editor.putString(KEY_AD_INTERSTITIAL_SPLASH, interstitial_splash)
        editor.putString(KEY_AD_INTERSTITIAL_CONNECT, interstitial_connect)
        editor.putString(KEY_AD_INTERSTITIAL_DISCONNECT, interstitial_disconnect)
        editor.putString(KEY_AD_NATIVE_MAIN, native_main)
        editor.putString(KEY_AD_NATIVE_CLOSE, native_close_dialog)
        editor.putString(KEY_AD_REWARDED, rewarded)
        editor.putString(KEY_AD_OPEN, open_ad)
        editor.putString(KEY_AD_OPEN_TIME, open_time)
        // A single apply commits all eleven puts together.
        editor.apply()
        Log.i("webTag", "setAdConfig: is finished")
    }

    //_____________________________________________________ Admob Config
    //_____________________________________________________ Ads Config

    private val KEY_BOX_DEFAULT_SERVER = "KEY_BOX_DEFAULT_SERVER"
    private val KEY_BOX_APP_VERSION = "KEY_BOX_APP_VERSION"
    private val KEY_BOX_AD_ACTIVE = "KEY_BOX_AD_ACTIVE"
    private val KEY_BOX_AD_TITLE = "KEY_BOX_AD_TITLE"
    private val KEY_BOX_AD_DEC = "KEY_BOX_AD_DEC"
    private val KEY_BOX_AD_BUTTON_LINK = "KEY_BOX_AD_BUTTON_LINK"
    private val KEY_BOX_AD_BUTTON_TITLE = "KEY_BOX_AD_BUTTON_TITLE"
    private val KEY_BOX_AD_IMG = "KEY_BOX_AD_IMG"
    private val KEY_BOX_APP_TARGET_VERSION = "KEY_BOX_APP_TARGET_VERSION"


    /**
     * Same batch pattern as setAdmobeConfig, for the nine settings-box values; default_server is
     * the only parameter declared non-null.
     */
    fun setMyBox(
        default_server: String,
        app_version: String?,
        ad_active: String?,
        ad_title: String?,
        ad_dec: String?,
        ad_button_link: String?,
        ad_button_title: String?,
        ad_img: String?,
        target_version: String?
    ) {
        // A null app_version throws here, before any put, so none of the nine values is written.
        Log.i("app_version in config", app_version!!)
        editor.putString(KEY_BOX_DEFAULT_SERVER, default_server)
        editor.putString(KEY_BOX_APP_VERSION, app_version)
        editor.putString(KEY_BOX_AD_ACTIVE, ad_active)
        editor.putString(KEY_BOX_AD_TITLE, ad_title)
        editor.putString(KEY_BOX_AD_DEC, ad_dec)
        editor.putString(KEY_BOX_AD_BUTTON_LINK, ad_button_link)
        editor.putString(KEY_BOX_AD_BUTTON_TITLE, ad_button_title)
        editor.putString(KEY_BOX_AD_IMG, ad_img)
        editor.putString(KEY_BOX_APP_TARGET_VERSION, target_version)
        // Commits the nine puts at once.
        editor.apply()
        Log.i("webTag", "setMyBox: is finished")
    }


    /**
     * Every settings-box getter falls back to the empty string when its key is missing or was
     * removed by a null put.
     */
    fun getDefaultServer(): String? {
        return mPreferences.getString(KEY_BOX_DEFAULT_SERVER, DEFAULT_AD_TYPE)
    }

    fun getAdImg(): String? {
        return mPreferences.getString(KEY_BOX_AD_IMG, DEFAULT_AD_TYPE)
    }

    fun getAppTargetVersion(): String? {
        return mPreferences.getString(KEY_BOX_APP_TARGET_VERSION, DEFAULT_AD_TYPE)
    }

    fun getAdDec(): String? {
        return mPreferences.getString(KEY_BOX_AD_DEC, DEFAULT_AD_TYPE)
    }

    fun getAdButtonLink(): String? {
        return mPreferences.getString(KEY_BOX_AD_BUTTON_LINK, DEFAULT_AD_TYPE)
    }

    fun getAdButtonTitle(): String? {
        return mPreferences.getString(KEY_BOX_AD_BUTTON_TITLE, DEFAULT_AD_TYPE)
    }


    fun getAppVersion(): String? {
        return mPreferences.getString(KEY_BOX_APP_VERSION, DEFAULT_AD_TYPE)
    }

    /**
     * Returns the stored text as is; callers must interpret whatever form the remote config used.
     */
    fun getAdActive(): String? {
        return mPreferences.getString(KEY_BOX_AD_ACTIVE, DEFAULT_AD_TYPE)
    }

    fun getAdTitle(): String? {
        return mPreferences.getString(KEY_BOX_AD_TITLE, DEFAULT_AD_TYPE)
    }

    //_____________________________________________________ Ads Config
    //_____________________________________________________ Get Admobe From Pref
    fun getAppID(): String? {
        // Reads the app id once for the log and again for the return value; both reads give the
        // same result.
        Log.i("webTag1", "getAdBannerServerID: " + mPreferences.getString(KEY_AD_APP_ID, DEFAULT_AD_TYPE))
        return mPreferences.getString(KEY_AD_APP_ID, DEFAULT_AD_TYPE)
    }

    fun getBannerMain(): String? {
        return mPreferences.getString(KEY_AD_BANNER_MAIN, DEFAULT_AD_TYPE)
    }

    fun getBannerPing(): String? {
        return mPreferences.getString(KEY_AD_BANNER_PING, DEFAULT_AD_TYPE)
    }

    /**
     * Declared below the getters that use it. This works because those getters only run after
     * construction, when every property initializer has finished.
     */
    private val DEFAULT_AD_TYPE = ""
    fun getInterstitialSplash(): String? {
        return mPreferences.getString(KEY_AD_INTERSTITIAL_SPLASH, DEFAULT_AD_TYPE)
    }

    fun getInterstitialConnect(): String? {
        return mPreferences.getString(KEY_AD_INTERSTITIAL_CONNECT, DEFAULT_AD_TYPE)
    }

    fun getInterstitialDisconnect(): String? {
        return mPreferences.getString(KEY_AD_INTERSTITIAL_DISCONNECT, DEFAULT_AD_TYPE)
    }

    fun getNativeMain(): String? {
        return mPreferences.getString(KEY_AD_NATIVE_MAIN, DEFAULT_AD_TYPE)
    }

    fun getNativeClose(): String? {
        return mPreferences.getString(KEY_AD_NATIVE_CLOSE, DEFAULT_AD_TYPE)
    }

    fun getRewarded(): String? {
        return mPreferences.getString(KEY_AD_REWARDED, DEFAULT_AD_TYPE)
    }

    fun getOpenAD(): String? {
        return mPreferences.getString(KEY_AD_OPEN, DEFAULT_AD_TYPE)
    }

    fun getOpenTime(): String? {
        return mPreferences.getString(KEY_AD_OPEN_TIME, DEFAULT_AD_TYPE)
    }

    //_____________________________________________________ Get Admobe From Pref



    //_____________________________________________________ language
        private val KEY_LANGUAGE = "KEY_LANGUAGE"

        /**
         * Commits right away through the shared editor, which also flushes any puts still pending
         * in it.
         */
        fun setLanguage(language: String) {
            editor.putString(KEY_LANGUAGE, language).apply()
        }

        fun getLanguage(): String? {
            // Falls back to "en" until setLanguage has been called.
            return mPreferences.getString(KEY_LANGUAGE, "en")
        }
    //_____________________________________________________ language

    //_____________________________________________________ Pervious Activity

    private val KEY_PERVIOUS_ACTIVITY = "PERVIOUS_ACTIVITY"

    fun setPerviousActivity(activity: String) {
        editor.putString(KEY_PERVIOUS_ACTIVITY, activity).apply()
    }

    fun getPerviousActivity(): String? {
        // Returns the empty string when no activity name has been saved.
        return mPreferences.getString(KEY_PERVIOUS_ACTIVITY, "")
    }
    //_____________________________________________________ Pervious Activity

    //_____________________________________________________ AutoConnect

    private val KEY_AUTO_CONNECT = "auto_connect"
    /**
     * Stores the flag and commits it immediately.
     */
    fun setAutoConnect(isAuto: Boolean) {
        editor.putBoolean(KEY_AUTO_CONNECT, isAuto).apply()
    }

    fun getAutoConnect(): Boolean? {
        // getBoolean never returns null here, so the nullable return type always holds a value; it
        // is false until set.
        return mPreferences.getBoolean(KEY_AUTO_CONNECT, false)
    }
    //_____________________________________________________ AutoConnect

    //_____________________________________________________ FirstConnect

    private val KEY_FIRST_CONNECT = "first_connect"
    fun setFirstConnect(isFirst: Boolean) {
        editor.putBoolean(KEY_FIRST_CONNECT, isFirst).apply()
    }

    fun getfirstConnect(): Boolean? {
        // Defaults to true, so a fresh install reads as a first connection until
        // setFirstConnect(false) is stored.
        return mPreferences.getBoolean(KEY_FIRST_CONNECT, true)
    }
    //_____________________________________________________ FirstConnect

    //_____________________________________________________ Set Admobe Config

    fun getAdmobeConfig(admobe: AdmobConfig) {
        // The name notwithstanding, this stores the AdmobConfig's fields through setAdmobeConfig.
        // Any exception, such as the one for a null app_id, is caught and logged, so the caller
        // carries on with the previous values.
        Log.i("webTag", "getAdmobeConfig: is run")
        try {
            setAdmobeConfig(
                admobe.app_id,
                admobe.banner_main,
                admobe.banner_ping,
                admobe.interstitial_splash,
                admobe.interstitial_connect,
                admobe.interstitial_disconnect,
                admobe.native_main,
                admobe.native_close_dialog,
                admobe.rewarded,
                admobe.open_ad,
                admobe.open_time
            )
        } catch (e: Exception) {
            Log.i("webTag", "getConfig: is run" + e)
        }
    }

    //_____________________________________________________ Set Admobe Config


    //_____________________________________________________ Set Ads Config

    fun getMyBoxConfig(myBox: MyBoxConfig) {
        // Stores a MyBoxConfig through setMyBox under the same catch-and-log rule; the log text is
        // the same as in getAdmobeConfig.
        Log.i("webTag", "getAdmobeConfig: is run")
        try {
            setMyBox(
                myBox.default_server,
                myBox.app_version,
                myBox.ad_active,
                myBox.ad_title,
                myBox.ad_dec,
                myBox.ad_button_link,
                myBox.ad_button_title,
                myBox.ad_img,
                myBox.target_version
            )
        } catch (e: Exception) {
            Log.i("webTag", "getConfig: is run" + e)
        }
    }

    //_____________________________________________________ Set Ads Config

    //_____________________________________________________ draratra

    private val OPEN_VPN_ID = "OPEN_VPN_ID"
    private val OPEN_VPN_FILE_ID = "OPEN_VPN_FILE_ID"
    private val OPEN_VPN_CITY = "OPEN_VPN_CITY"
    private val OPEN_VPN_COUNTRY = "OPEN_VPN_COUNTRY"
    private val OPEN_VPN_IMAGE = "OPEN_VPN_IMAGE"
    private val OPEN_VPN_IP = "OPEN_VPN_IP"
    private val OPEN_VPN_ACTIVE = "OPEN_VPN_ACTIVE"
    private val OPEN_VPN_SIGNAL = "OPEN_VPN_SIGNAL"
    private val OPEN_VPN_FILE = "OPEN_VPN_FILE"

    /**
     * Expects a JSON object holding a "server" array and saves only element 0 as the current
     * server. A null, empty or malformed string makes the JSONObject constructor throw, and the
     * catch leaves the stored values as they were.
     */
    fun getOpenVPN(open: String?) {
        Log.i("webTag", "getConfig: is run")
        val encryptData = EncryptData()
        try {
            val jsonObject = JSONObject(open)
            val jsonArray: JSONArray = jsonObject.getJSONArray("server")
            // An empty array throws a JSONException here, so nothing is stored.
            val server: JSONObject = jsonArray.getJSONObject(0)
            val id: String = server.getString("id")
            val file_id: String = server.getString("id")
            val city: String = server.getString("City")
            val country: String = server.getString("Country")
            val image: String = server.getString("Country")
            val ip: String = server.getString("IP")
            val active: String = server.getString("Vip")
            val signal: String = server.getString("Signal")
            val id_file_details: String = server.getString("id")
            // The File field goes through MCrypt.decrypt with secretKey, and its data is then
            // passed through EncryptData.encrypt at the call below. OPEN_VPN_FILE therefore holds
            // EncryptData's output, not the field's original text.
            val file_encrypt: String = MCrypt.decrypt(secretKey, server.getString("File")).data
            // Reached only if every field lookup above succeeded. If a key such as "Signal" or
            // "File" is missing, a JSONException skips this call and no server field is written.
            setOpenVpn(
                id,
                file_id,
                city,
                country,
                image,
                ip,
                active,
                signal,
                id_file_details,
                encryptData.encrypt(file_encrypt)
            )
            // Computes the value again for the log line only. It runs after setOpenVpn, so if it
            // throws, the values already stored stay in place.
            val d: String = MCrypt.decrypt(secretKey, server.getString("File")).data
            Log.e("webTag", "@@@@@@@@@@@@@@@@@@@@@@@@   File is " + encryptData.encrypt(d))
        } catch (e: Exception) {
            Log.i("webTag", "getConfig: is run$e")
        }
    }

    //_____________________________________________________ Select draratra

    fun selectOpenVPN(id: String?) {
        Log.i("webTag", "selectOpenVPN: is run")
        Log.i("webTag", "selectOpenVPN: is run and id is $id")
        val encryptData = EncryptData()
        try {
            // Parses the string saved by setAppDetails. If that was never called, the empty
            // default fails to parse, and the catch leaves the current server unchanged.
            val obj = JSONObject(getAppDetails())
            val jsonArray: JSONArray = obj.getJSONArray("server")
            // server ids are 1-based, array positions 0-based
            val server: JSONObject = jsonArray.getJSONObject(Integer.valueOf(id) - 1)
            // These log lines already read File, City and Country, so a server missing one of them
            // fails here, before any value is extracted.
            Log.i("webTag", "selectOpenVPN: is run and file is " + server.getString("File"))
            Log.i("webTag", "selectOpenVPN: is run and city is " + server.getString("City"))
            Log.i(
                "webTag",
                "selectOpenVPN: is run and Country is " + server.getString("Country")
            )
            val serverId: String = server.getString("id")
            val file_id: String = server.getString("id")
            val city: String = server.getString("City")
            val country: String = server.getString("Country")
            val image: String = server.getString("Country")
            val ip: String = server.getString("IP")
            val active: String = server.getString("Vip")
            val signal: String = server.getString("Signal")
            val id_file_details: String = server.getString("id")
            // Same decrypt-then-EncryptData step as in getOpenVPN, so both paths store the file in
            // the same form.
            val file_encrypt: String = MCrypt.decrypt(
                secretKey,
                server.getString("File")
            ).data
            setOpenVpn(
                serverId,
                file_id,
                city,
                country,
                image,
                ip,
                active,
                signal,
                id_file_details,
                encryptData.encrypt(file_encrypt)
            )
        } catch (e: Exception) {
            Log.i("webTag", "getConfig: is run$e")
        }
    }

    //_____________________________________________________ Select draratra

    //_____________________________________________________ Set draratra

    private fun setOpenVpn(
        id: String, file_id: String,
        city: String,
        country: String,
        image: String,
        ip: String,
        active: String,
        signal: String,
        id_file_details: String,
        file: String
    ) {
        // Each put has its own apply, so every key is committed separately in this order. The
        // first apply also commits anything other setters left pending in the shared editor.
        editor.putString(OPEN_VPN_ID, id).apply()
        editor.putString(OPEN_VPN_FILE_ID, file_id).apply()
        editor.putString(OPEN_VPN_CITY, city).apply()
        editor.putString(OPEN_VPN_COUNTRY, country).apply()
        editor.putString(OPEN_VPN_IMAGE, image).apply()
        editor.putString(OPEN_VPN_IP, ip).apply()
        editor.putString(OPEN_VPN_ACTIVE, active).apply()
        editor.putString(OPEN_VPN_SIGNAL, signal).apply()
        editor.putString(OPEN_VPN_FILE, file).apply()
        Log.i("webTag", "################################# set open draratra is finished")
        Log.i("webTag", "################################# file is:  " + file)
    }

    //_____________________________________________________ Set draratra

    //_____________________________________________________ Get draratra

    fun getOpenVpnId(): String? {
        // All current-server getters return the empty string until getOpenVPN or selectOpenVPN has
        // stored a server.
        return mPreferences.getString(OPEN_VPN_ID, "")
    }

    fun getOpenVpnFileId(): String? {
        return mPreferences.getString(OPEN_VPN_FILE_ID, "")
    }

    fun getOpenVpnCity(): String? {
        return mPreferences.getString(OPEN_VPN_CITY, "")
    }

    fun getOpenVpnCountry(): String? {
        return mPreferences.getString(OPEN_VPN_COUNTRY, "")
    }

    fun getOpenVpnImage(): String? {
        // Returns whatever setOpenVpn stored under the image key; both callers fill it from the
        // server's Country field.
        return mPreferences.getString(OPEN_VPN_IMAGE, "")
    }

    fun getOpenVpnIp(): String? {
        return mPreferences.getString(OPEN_VPN_IP, "")
    }

    fun getOpenVpnSignal(): String? {
        return mPreferences.getString(OPEN_VPN_SIGNAL, "")
    }

    fun getOpenVpnFile(): String? {
        // Returns the stored file in the form EncryptData.encrypt produced, or the empty string if
        // none is stored.
        return mPreferences.getString(OPEN_VPN_FILE, "")
    }
    //_____________________________________________________ Get draratra

    //_____________________________________________________ Get App Details

    private val APP_DETAILS = "APP_DETAILS"
    private val FILE_DETAILS = "FileDetails"


    fun setAppDetails(appDetails: String) {
        // The stored string is what selectOpenVPN later parses. It needs a "server" array whose
        // objects have id, City, Country, IP, Vip, Signal and File entries.
        editor.putString(APP_DETAILS, appDetails).apply()
    }


    fun getAppDetails(): String? {
        return mPreferences.getString(APP_DETAILS, "")
    }

    //_____________________________________________________ Get App Details

    //_____________________________________________________ Get File Details

    fun setFileDetails(fileDetails: String) {
        // Stored verbatim under "FileDetails"; getFileDetails returns the empty string until this
        // has been called.
        editor.putString(FILE_DETAILS, fileDetails).apply()
    }

    fun getFileDetails(): String? {
        return mPreferences.getString(FILE_DETAILS, "")
    }

    //_____________________________________________________ Get File Details

    //_____________________________________________________ Terms

    private val KEY_TERMS = "terms"
    fun setTerms(isAccept: Boolean) {
        editor.putBoolean(KEY_TERMS, isAccept).apply()
    }

    fun getTerms(): Boolean? {
        // False until setTerms(true) is stored.
        return mPreferences.getBoolean(KEY_TERMS, false)
    }
    //_____________________________________________________ Terms

    //_____________________________________________________ ConnectionMethod

    private val KEY_CONNECTION_METHOD = "connection_method"

    fun setConnectionMethod(connectionMethod: String) {
        editor.putString(KEY_CONNECTION_METHOD, connectionMethod).apply()
    }

    fun getConnectionMethod(): String? {
        // Falls back to "shadow" when no method has been saved.
        return mPreferences.getString(KEY_CONNECTION_METHOD, "shadow")
    }
    //_____________________________________________________  ConnectionMethod
    //_____________________________________________________ first Premium

    private val KEY_FIRST_PREMIUM = "KEY_FIRST_PREMIUM"

    fun setFirstPremium(isAccept: Boolean) {
        editor.putBoolean(KEY_FIRST_PREMIUM, isAccept).apply()
    }

    fun getFirstPremium(): Boolean? {
        // Defaults to true, like getfirstConnect, until false is stored.
        return mPreferences.getBoolean(KEY_FIRST_PREMIUM, true)
    }
    //_____________________________________________________ first Premium
    //_____________________________________________________ Connected

    private val KEY_IS_CONNECTED = "is_connected"

    fun setConnected(isConnected: Boolean) {
        // Records the flag given by the caller; nothing here checks the actual connection.
        editor.putBoolean(KEY_IS_CONNECTED, isConnected).apply()
    }

    fun isConnected(): Boolean? {
        // Returns the last stored flag, or false if none was ever written.
        return mPreferences.getBoolean(KEY_IS_CONNECTED, false)
    }
    //_____________________________________________________ Connected
}
