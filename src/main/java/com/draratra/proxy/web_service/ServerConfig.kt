package com.draratra.proxy.web_service

/**
 * One server of the list: its name, whether it is free or premium, its method type ("shadow" or
 * "open") and where its proxy listens.
 */
data class ServerConfig(
    var remarks: String,
    var free: String,
    var preimum: String,
    var type: String,
    var proxyOutbound: ProxyOutbound?,
) {
    data class ProxyOutbound(
        var serverAddress: String?,
        var serverPort: Int?,
    )
}
