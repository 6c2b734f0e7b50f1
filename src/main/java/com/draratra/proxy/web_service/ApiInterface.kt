/*
 * Declares GET endpoints whose responses Gson parses, and two factories that build clients for two
 * base URLs. Each relative path resolves against the base URL of the client that issues it.
 */
package com.draratra.proxy.web_service

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

interface ApiInterface {

    @GET("servers")
    fun getMasterServers(): Call<MasterServerResponse>

    @GET("config")
    fun getConfig(): Call<WebResponse>

    @GET("shadowServer.php")
    fun getServers(): Call<List<ServerConfig>>

    companion object {
        // These URLs are mutable and are read each time a factory runs. Changing one affects only
        // clients built afterward.
        var BASE_URL_MASTER =
            "https://service.example/sky/shadow/api/"
        var BASE_URL = "https://service.example/sky/"


        // Builds a new Retrofit instance on every call; nothing is cached.
        fun create(): ApiInterface {
            val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(BASE_URL)
                .build()
            return retrofit.create(ApiInterface::class.java)

        }

        fun createMaster(): ApiInterface {
            val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(BASE_URL_MASTER)
                .build()
            return retrofit.create(ApiInterface::class.java)

        }


    }
}
