// Stand-in for the MiPush SDK client, which no registry here serves. It holds only the static
// members that MiaodianPushModule calls by reflection, and is on the test classpath only: a real
// build links the vendor's SDK instead. Registration completes later on the main looper, as the push
// service would answer later, and getRegId returns the assigned id from then on; the id of an app
// that registered before is kept.
package com.xiaomi.mipush.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

object MiPushClient {
  enum class Region { China, Global, Europe, Russia, India }

  @Volatile
  private var regId: String? = null

  @Volatile
  private var region = Region.China

  @JvmStatic
  fun setRegion(region: Region) {
    this.region = region
  }

  @JvmStatic
  fun registerPush(context: Context, appId: String, appKey: String) {
    if (appId.isBlank() || appKey.isBlank()) {
      return
    }
    val registeredRegion = region
    Handler(Looper.getMainLooper()).post {
      regId = regId ?: "${registeredRegion.name.lowercase()}:${context.packageName}:${UUID.randomUUID()}"
    }
  }

  @JvmStatic
  fun getRegId(context: Context): String? = regId
}
