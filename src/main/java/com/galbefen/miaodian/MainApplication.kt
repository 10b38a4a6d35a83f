/*
 * Configures React Native with Hermes and the new architecture, and adds the app's own native
 * modules beside the core ones. It also lets OtaManager pick whether JavaScript loads from an
 * installed update or from the embedded bundle.
 */
package com.galbefen.miaodian

import android.app.Application
import app.ota.OtaManager
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), MiaodianPackage())

      override fun getJSMainModuleName(): String = "index"

      // With developer support off, the bundle is never fetched from a development server. It
      // comes from getJSBundleFile or, when that is null, from the APK's assets.
      override fun getUseDeveloperSupport(): Boolean = false

      // An installed OTA bundle for this runtime, or null for the embedded one.
      override fun getJSBundleFile(): String? = OtaManager.getLaunchBundleFile(this@MainApplication)?.absolutePath

      override val isNewArchEnabled: Boolean = true
      override val isHermesEnabled: Boolean = true
    }

  // Built once: every build asks getJSBundleFile, and each ask counts a launch of a pending update.
  override val reactHost: ReactHost by lazy { getDefaultReactHost(applicationContext, reactNativeHost) }

  override fun onCreate() {
    super.onCreate()
    // SoLoader must be ready before the entry point loads the new architecture's native libraries.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
  }
}
