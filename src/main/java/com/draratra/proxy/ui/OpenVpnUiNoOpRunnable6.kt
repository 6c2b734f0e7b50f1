package com.draratra.proxy.ui

/**
 * Runs no code. Posting it only occupies a queue slot.
 */
private object OpenVpnUiNoOpRunnable6 : Runnable {
    override fun run() {
        // Intentionally empty.
    }
}
