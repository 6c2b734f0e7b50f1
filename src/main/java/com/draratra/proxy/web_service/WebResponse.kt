package com.draratra.proxy.web_service

import com.google.gson.JsonObject

/**
 * The app's config: ad ids, the box texts, the OpenVPN server list and the apps kept out of the
 * tunnel.
 */
data class WebResponse(
    var admob: AdmobConfig,
    var mybox: MyBoxConfig,
    var openvpn: JsonObject,
    var app_details: JsonObject,
)
