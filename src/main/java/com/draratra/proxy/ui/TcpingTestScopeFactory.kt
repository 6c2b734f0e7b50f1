/*
 * Creates a new coroutine scope backed by the IO dispatcher on every invocation.
 */
package com.draratra.proxy.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

private object TcpingTestScopeFactory : () -> CoroutineScope {
    override fun invoke(): CoroutineScope {
        return CoroutineScope(Dispatchers.IO)
    }
}
