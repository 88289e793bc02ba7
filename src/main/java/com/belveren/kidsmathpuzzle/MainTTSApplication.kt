package com.belveren.kidsmathpuzzle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import app.ui.AdManager

/**
 * The app-wide state: ad switches and counter, sound, preferences and the parts of the more-apps
 * key. It also starts the ad managers and asks for the app-open ad whenever an activity starts.
 */
class MainTTSApplication : Application(), Application.ActivityLifecycleCallbacks {

    interface OnShowAdCompleteListener {
        fun onAdComplete()
    }

    var isAdsEnabled = true
    var adCounter = 0
    var adManager: AdManager? = null
    var ttsSoundEnabled = true
    private lateinit var appOpenAdManager: InterstitialAdManager

    // The key that MoreApplicationsDialogue joins from these parts is not part of this source.
    val configPartA = ""
    val configPartB = ""
    val configPartE = ""
    val configPartE2 = ""
    val configPartF = ""
    val configPartH = ""
    val configPartI = ""
    val configPartJ = ""
    val configPartK = ""
    val configPartL = ""
    val configPartM = ""
    val configPartN = ""
    val configPartO = ""
    val configPartQ = ""
    val configPartR = ""
    val configPartS = ""

    val isNetworkAvailable: Boolean
        get() {
            val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return manager.activeNetworkInfo?.isConnected == true
        }

    override fun onCreate() {
        super.onCreate()
        adManager = AdManager(this)
        appOpenAdManager = InterstitialAdManager(this)
        registerActivityLifecycleCallbacks(this)
    }

    fun isTtsSoundEnabled(): Boolean = ttsSoundEnabled

    fun getSharedPreferencesEditor(): SharedPreferences.Editor =
        getSharedPreferences(packageName, Context.MODE_PRIVATE).edit()

    override fun onActivityStarted(activity: Activity) {
        appOpenAdManager.showAdIfAvailable(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
