package com.draratra.proxy.web_service

/**
 * Eleven mutable String fields with snake_case names, one per named ad slot plus app_id and
 * open_time, all required by the constructor.
 */
data class AdmobConfig(
    var app_id: String,
    var banner_main: String,
    var banner_ping: String,
    var interstitial_splash: String,
    var interstitial_connect: String,
    var interstitial_disconnect: String,
    var native_main: String,
    var native_close_dialog: String,
    var rewarded: String,
    var open_ad: String,
    var open_time: String,
)
