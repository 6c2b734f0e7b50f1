package com.draratra.proxy.web_service

/**
 * Pairs an ID string with a File string; both are mutable.
 */
data class FileOpenVpn(
    var ID: String,
    var File: String,
)
