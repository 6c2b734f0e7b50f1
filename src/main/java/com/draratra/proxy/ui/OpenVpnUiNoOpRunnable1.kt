package com.draratra.proxy.ui

/**
 * Runs no code. Posting it only occupies a queue slot.
 */
private object OpenVpnUiNoOpRunnable1 : Runnable {
    override fun run() {
        // Intentionally empty.
    }
}
