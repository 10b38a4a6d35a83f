/*
 * Exposes four OtaManager operations to JavaScript as promise methods. Each passes the React
 * context, plus JavaScript's argument for installUpdate and markUpdateReady, straight to
 * OtaManager, then routes the returned map or the thrown exception through settle.
 */
package app.ota

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

/**
 * Hands OtaManager's calls to JavaScript. Each call resolves OtaManager's map, or rejects with the
 * message of the exception it threw.
 */
class OtaModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * JavaScript looks the module up by this name.
   */
  override fun getName(): String = "OtaModule"

  @ReactMethod
  fun getUpdateInfo(promise: Promise) = settle(promise) { OtaManager.getUpdateInfo(reactContext) }

  @ReactMethod
  fun installUpdate(update: ReadableMap, promise: Promise) = settle(promise) {
    OtaManager.installUpdate(reactContext, update)
  }

  @ReactMethod
  fun markUpdateReady(updateId: String, promise: Promise) = settle(promise) {
    OtaManager.markUpdateReady(reactContext, updateId)
  }

  @ReactMethod
  fun clearUpdates(promise: Promise) = settle(promise) { OtaManager.clearUpdates(reactContext) }

  /**
   * Any Exception from OtaManager, including the IllegalArgumentException from OtaArgs, becomes a
   * rejection instead of escaping the bridge call.
   */
  private fun settle(promise: Promise, call: () -> Map<String, Any>) {
    try {
      promise.resolve(call().toWritableMap())
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  // OtaManager's maps hold only booleans and strings.
  private fun Map<String, Any>.toWritableMap(): WritableMap {
    return Arguments.createMap().apply {
      for ((key, value) in this@toWritableMap) {
        // Anything that is not a Boolean is sent as its toString, so a number would reach
        // JavaScript as a string, e.g. 34 as "34".
        if (value is Boolean) putBoolean(key, value) else putString(key, value.toString())
      }
    }
  }
}
