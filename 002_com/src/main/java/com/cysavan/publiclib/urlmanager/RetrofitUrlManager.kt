package com.cysavan.publiclib.urlmanager

/**
 * The backend's base URL (ending in "/"), set by the Application from its settings; relative
 * paths the server sends are appended to it.
 */
class RetrofitUrlManager private constructor() {

    @Volatile
    private var globalDomain: String = ""

    fun getGlobalDomain(): String = globalDomain

    fun setGlobalDomain(domain: String) {
        globalDomain = domain
    }

    companion object {
        private val instance = RetrofitUrlManager()

        @JvmStatic
        fun getInstance(): RetrofitUrlManager = instance
    }
}
