// Stand-in for the AppLovin SDK's entry point (com.applovin:applovin-sdk, not served; ad services are
// not rebuilt). initializeSdk marks the SDK initialized and calls the listener back on the main looper.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

class AppLovinSdkConfiguration internal constructor()

class AppLovinSdk private constructor() {
    interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration?)
    }

    @Volatile
    var isInitialized: Boolean = false
        private set

    fun initializeSdk(listener: SdkInitializationListener?) {
        Handler(Looper.getMainLooper()).post {
            isInitialized = true
            listener?.onSdkInitialized(AppLovinSdkConfiguration())
        }
    }

    companion object {
        private val instance = AppLovinSdk()

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk = instance
    }
}
