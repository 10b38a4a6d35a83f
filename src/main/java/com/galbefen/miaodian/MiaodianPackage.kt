/*
 * Supplies the app's three native modules (motion, push and OTA), each built on the same React
 * context, and no view managers. The tests build their modules through this package as well.
 */
package com.galbefen.miaodian

import app.ota.OtaModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MiaodianPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(MiaodianMotionModule(reactContext), MiaodianPushModule(reactContext), OtaModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
