/*
 * Holds the box settings from the config reply; every field, versions too, is text.
 */
package com.draratra.proxy.web_service

data class MyBoxConfig(
    var default_server: String,
    var app_version: String,
    var ad_active: String,
    var ad_title: String,
    var ad_dec: String,
    var ad_button_link: String,
    var ad_button_title: String,
    var ad_img: String,
    var target_version: String,
)
