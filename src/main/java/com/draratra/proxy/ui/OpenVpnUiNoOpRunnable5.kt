package com.draratra.proxy.ui

/**
 * Runs no code. Posting it only occupies a queue slot.
 */
private object OpenVpnUiNoOpRunnable5 : Runnable {
    override fun run() {
        // Intentionally empty.
    }
}
