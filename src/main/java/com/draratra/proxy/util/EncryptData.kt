package com.draratra.proxy.util

/**
 * Keeps stored texts (the OpenVPN config, the app details) encrypted with the app's own key.
 */
class EncryptData {
    private val key = "com.draratra.proxy.EncryptData"

    fun encrypt(text: String): String {
        return MCrypt.encrypt(key, text)
    }

    /**
     * Returns null when the text is not something encrypt made.
     */
    fun decrypt(text: String): String? {
        return try {
            MCrypt.decrypt(key, text).data
        } catch (e: Exception) {
            null
        }
    }
}
