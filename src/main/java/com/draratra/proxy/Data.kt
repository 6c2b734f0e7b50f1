package com.draratra.proxy

/**
 * Values shared between the screens: the connection timer text and the OpenVPN credentials.
 */
object Data {
    var StringCountDown = ""
    var FileUsername = ""
    var FilePassword = ""
}
