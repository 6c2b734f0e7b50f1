/*
 * Holds a server list under the JSON key servers.
 */
package com.draratra.proxy.web_service

data class MasterServerResponse(
    var servers: List<ServerConfig>,
)
