/*
 * Starts the React Native screen and passes every intent that opens or reaches the activity to
 * MiaodianPushModule, so a notification tap is handled both on a cold start and while running.
 */
package com.galbefen.miaodian

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "miaodian"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    MiaodianPushModule.handleNotificationIntent(intent)
  }

  /**
   * Uses the new intent directly, since getIntent still returns the first one unless it is
   * replaced.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    MiaodianPushModule.handleNotificationIntent(intent)
  }
}
