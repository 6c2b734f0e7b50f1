/*
 * A shared Runnable whose run method likewise performs no work.
 */
package com.draratra.proxy.ui

internal object AfterStopRunnable2 : Runnable {
    override fun run() {
        // Intentionally empty.
    }
}
