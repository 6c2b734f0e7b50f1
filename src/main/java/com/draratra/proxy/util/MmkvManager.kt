package com.draratra.proxy.util

import com.draratra.proxy.web_service.ServerConfig
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import java.util.UUID

/**
 * The server list in MMKV: the guids in the "MAIN" store, each server's JSON under its guid in
 * "SERVER_CONFIG". A guid comes from the server's content, so a fetched list keeps the guids of
 * the servers it still holds.
 */
object MmkvManager {
    private const val KEY_SERVERS = "ANG_CONFIGS"

    private fun mainStorage() = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
    private fun serverStorage() = MMKV.mmkvWithID("SERVER_CONFIG", MMKV.MULTI_PROCESS_MODE)

    fun decodeServerList(): MutableList<String> {
        val json = mainStorage().decodeString(KEY_SERVERS) ?: return mutableListOf()
        return Gson().fromJson(json, Array<String>::class.java).toMutableList()
    }

    fun decodeServerConfig(guid: String): ServerConfig? {
        val json = serverStorage().decodeString(guid) ?: return null
        return Gson().fromJson(json, ServerConfig::class.java)
    }

    /**
     * Replaces the stored servers with the given ones.
     */
    fun encodeServers(servers: List<ServerConfig>) {
        val storage = serverStorage()
        decodeServerList().forEach { storage.removeValueForKey(it) }
        val guids = servers.map { Gson().toJson(it) }.distinct().map { json ->
            UUID.nameUUIDFromBytes(json.toByteArray()).toString().replace("-", "")
                .also { storage.encode(it, json) }
        }
        mainStorage().encode(KEY_SERVERS, Gson().toJson(guids))
    }
}
