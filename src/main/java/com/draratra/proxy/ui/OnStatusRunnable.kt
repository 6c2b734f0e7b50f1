/*
 * A shared Runnable whose run method does nothing when invoked.
 */
package com.draratra.proxy.ui

internal object OnStatusRunnable : Runnable {
    override fun run() {
        // Intentionally empty.
    }
}
