/*
 * Bridges push notifications between Android and a React Native app. JavaScript calls the
 * @ReactMethod entry points to get a device token or a registration map. Each of these first makes
 * sure the notification channel exists and, on Android 13 and later, that POST_NOTIFICATIONS is
 * granted before fetching. Registration prefers MiPushClient, which is reached by reflection and
 * polled until it reports an id, and otherwise falls through to FCM via a reflective bridge class.
 * Notification taps enter through handleNotificationIntent, are normalized into a string map, and
 * are either emitted as a JavaScript event or queued in shared companion state until a module
 * instance drains them.
 */
package com.galbefen.miaodian

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * One instance per React context. The two pending fields pair a promise waiting on the permission
 * dialog with the work to run once the user answers.
 */
class MiaodianPushModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), PermissionListener {
  /**
   * Set together with pendingPermissionAction, and both are cleared before either is used, so each
   * permission result is consumed at most once.
   */
  private var pendingPermissionPromise: Promise? = null
  private var pendingPermissionAction: ((Promise) -> Unit)? = null

  /**
   * The context is registered before draining, so dispatchNotification calls made after this point
   * emit directly instead of queuing.
   */
  init {
    activeReactContext = reactContext
    ensureNotificationChannel(reactContext)
    deliverPendingNotifications()
  }

  override fun getName(): String = MODULE_NAME

  @ReactMethod
  fun requestDeviceToken(promise: Promise) {
    ensureNotificationChannel(reactContext)
    if (!isGoogleServicesEnabled()) {
      promise.resolve(null)
      return
    }
    runAfterNotificationPermission(promise) { pendingPromise ->
      fetchMessagingToken(pendingPromise)
    }
  }

  @ReactMethod
  fun requestDeviceRegistration(promise: Promise) {
    ensureNotificationChannel(reactContext)
    runAfterNotificationPermission(promise) { pendingPromise ->
      fetchPreferredAndroidRegistration(pendingPromise)
    }
  }

  @ReactMethod
  fun setApplicationIconBadgeNumber(number: Int, promise: Promise) {
    promise.resolve(null)
  }

  /**
   * addListener and removeListeners are no-ops that exist so React Native's NativeEventEmitter can
   * call them on this module.
   */
  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Int) = Unit

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ): Boolean {
    // Results for other request codes belong to other listeners, so returning false leaves them
    // for those listeners.
    if (requestCode != NOTIFICATION_PERMISSION_REQUEST_CODE) {
      return false
    }

    // A result with no waiting promise, for example because a newer request already released it,
    // is still claimed as this module's.
    val promise = pendingPermissionPromise ?: return true
    val action = pendingPermissionAction
    // Both fields are cleared before the action runs, so an action that starts a new permission
    // request can register its own pair.
    pendingPermissionPromise = null
    pendingPermissionAction = null

    // An empty grantResults, as happens when the request is interrupted, counts as denied.
    val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
    if (granted) {
      if (action == null) {
        promise.resolve(null)
      } else {
        action(promise)
      }
    } else {
      promise.resolve(null)
    }

    return true
  }

  private fun isGoogleServicesEnabled(): Boolean {
    return false
  }

  /**
   * Runs action at once when the permission is held, which is always the case below API 33.
   * Otherwise it asks the current activity and stores the promise and action for
   * onRequestPermissionsResult.
   */
  private fun runAfterNotificationPermission(promise: Promise, action: (Promise) -> Unit) {
    if (!isNotificationPermissionMissing(reactContext)) {
      action(promise)
      return
    }

    val activity = currentActivity as? PermissionAwareActivity
    // Without a PermissionAwareActivity no dialog can be shown, so the caller gets null instead of
    // a promise that never settles.
    if (activity == null) {
      promise.resolve(null)
      return
    }

    // Only one permission request is tracked at a time; an older caller is released.
    pendingPermissionPromise?.resolve(null)
    pendingPermissionPromise = promise
    pendingPermissionAction = action

    activity.requestPermissions(
      arrayOf(Manifest.permission.POST_NOTIFICATIONS),
      NOTIFICATION_PERMISSION_REQUEST_CODE,
      this
    )
  }

  /**
   * Caches the trimmed token in lastFcmToken even when it is empty. An empty token resolves as
   * null.
   */
  private fun fetchMessagingToken(promise: Promise) {
    fetchFcmToken(
      onToken = { token ->
        val normalizedToken = token.trim()
        lastFcmToken = normalizedToken
        promise.resolve(normalizedToken.ifEmpty { null })
      },
      onFailure = {
        promise.resolve(null)
      }
    )
  }

  /**
   * Wraps the token in a registration map with provider fcm. For example, a token of "  abc "
   * resolves a map whose deviceToken is abc.
   */
  private fun fetchFcmRegistration(promise: Promise) {
    if (!isGoogleServicesEnabled()) {
      promise.resolve(null)
      return
    }

    fetchFcmToken(
      onToken = { token ->
        val normalizedToken = token.trim()
        lastFcmToken = normalizedToken
        if (normalizedToken.isEmpty()) {
          promise.resolve(null)
        } else {
          promise.resolve(buildAndroidRegistrationMap("fcm", normalizedToken))
        }
      },
      onFailure = {
        promise.resolve(null)
      }
    )
  }

  /**
   * Order of preference: MiPush when its id and key are both non-blank and its class loads, then
   * FCM, and null otherwise.
   */
  private fun fetchPreferredAndroidRegistration(promise: Promise) {
    if (isXiaomiPushConfigured() && isXiaomiPushSdkAvailable()) {
      fetchXiaomiRegistration(promise)
      return
    }

    if (isGoogleServicesEnabled()) {
      fetchFcmRegistration(promise)
      return
    }

    promise.resolve(null)
  }

  // The MiPush SDK is optional, so it is only reached through reflection.
  private fun fetchXiaomiRegistration(promise: Promise) {
    // Any reflection failure, including a missing class or method, falls back to FCM when enabled
    // rather than leaving the promise unresolved.
    try {
      configureXiaomiRegionIfNeeded()
      val miPushClientClass = Class.forName("com.xiaomi.mipush.sdk.MiPushClient")
      val registerPush = miPushClientClass.getMethod(
        "registerPush",
        Context::class.java,
        String::class.java,
        String::class.java
      )
      // registerPush is static, so the receiver is null. It receives the application context and
      // the trimmed id and key.
      registerPush.invoke(
        null,
        reactContext.applicationContext,
        XIAOMI_PUSH_APP_ID.trim(),
        XIAOMI_PUSH_APP_KEY.trim()
      )
      // An id is not read back from registerPush, so polling starts at attempt 0.
      pollXiaomiRegistration(promise, 0)
    } catch (e: Throwable) {
      if (isGoogleServicesEnabled()) {
        fetchFcmRegistration(promise)
      } else {
        promise.resolve(null)
      }
    }
  }

  private fun isXiaomiPushConfigured(): Boolean {
    // Values containing only whitespace count as unset, because both are trimmed before the
    // emptiness check.
    return XIAOMI_PUSH_APP_ID.trim().isNotEmpty() && XIAOMI_PUSH_APP_KEY.trim().isNotEmpty()
  }

  private fun isXiaomiPushSdkAvailable(): Boolean {
    return try {
      Class.forName("com.xiaomi.mipush.sdk.MiPushClient")
      true
    } catch (e: Throwable) {
      false
    }
  }

  /**
   * Does nothing when XIAOMI_PUSH_REGION is blank. Otherwise it passes setRegion the enum constant
   * whose name or toString matches the trimmed region, ignoring case; for example, " abc " matches
   * a constant named ABC.
   */
  private fun configureXiaomiRegionIfNeeded() {
    val region = XIAOMI_PUSH_REGION.trim()
    if (region.isEmpty()) {
      return
    }

    try {
      val miPushClientClass = Class.forName("com.xiaomi.mipush.sdk.MiPushClient")
      // setRegion is matched by shape (a single enum parameter) rather than by exact signature,
      // because the enum type is not known at compile time.
      val setRegionMethod = miPushClientClass.methods.firstOrNull { method ->
        method.name == "setRegion" &&
          method.parameterTypes.size == 1 &&
          method.parameterTypes[0].isEnum
      } ?: return

      val regionValue = setRegionMethod.parameterTypes[0].enumConstants
        ?.firstOrNull { constant ->
          val enumName = (constant as? Enum<*>)?.name.orEmpty()
          enumName.equals(region, ignoreCase = true) ||
            constant.toString().equals(region, ignoreCase = true)
        } ?: return

      setRegionMethod.invoke(null, regionValue)
    } catch (e: Throwable) {
      return
    }
  }

  // The registration id arrives asynchronously, so it is polled until it shows up or attempts run out.
  private fun pollXiaomiRegistration(promise: Promise, attempt: Int) {
    // Attempt 0 reads at once. With 14 as the limit and 750 ms spacing, there are 15 reads in all,
    // and the last comes about 14 × 750 = 10500 ms after the first.
    val registrationId = readXiaomiRegistrationId()
    if (registrationId.isNotEmpty()) {
      promise.resolve(buildAndroidRegistrationMap("xiaomi", registrationId))
      return
    }

    if (attempt >= XIAOMI_PUSH_REGISTRATION_MAX_ATTEMPTS) {
      if (isGoogleServicesEnabled()) {
        fetchFcmRegistration(promise)
      } else {
        promise.resolve(null)
      }
      return
    }

    // The same promise is carried through every retry and is resolved once, either on success or
    // when the limit is reached. The next read is posted to the main looper rather than waited
    // for.
    Handler(Looper.getMainLooper()).postDelayed(
      { pollXiaomiRegistration(promise, attempt + 1) },
      XIAOMI_PUSH_REGISTRATION_POLL_INTERVAL_MS
    )
  }

  /**
   * Any reflection failure or non-String result reads as empty, which the poller treats as not yet
   * registered.
   */
  private fun readXiaomiRegistrationId(): String {
    return try {
      val miPushClientClass = Class.forName("com.xiaomi.mipush.sdk.MiPushClient")
      val getRegId = miPushClientClass.getMethod("getRegId", Context::class.java)
      (getRegId.invoke(null, reactContext.applicationContext) as? String)?.trim().orEmpty()
    } catch (e: Throwable) {
      ""
    }
  }

  /**
   * Both callers pass a non-empty token. The environment is fixed to production.
   */
  private fun buildAndroidRegistrationMap(provider: String, deviceToken: String?): WritableMap {
    return Arguments.createMap().apply {
      putString("appId", ANDROID_PACKAGE_NAME)
      putString("platform", "android")
      putString("provider", provider)
      putString("deviceToken", deviceToken)
      putString("environment", "production")
    }
  }

  /**
   * FCM is kept out of this class. MiaodianFcmBridge.fetchToken is found by reflection with Kotlin
   * function types, so the lambdas go in as Function1 and Function0 objects. A missing bridge, or
   * an exception thrown during the reflective call, routes to onFailure.
   */
  private fun fetchFcmToken(onToken: (String) -> Unit, onFailure: () -> Unit) {
    if (!isGoogleServicesEnabled()) {
      onFailure()
      return
    }

    try {
      val fcmBridgeClass = Class.forName("com.galbefen.miaodian.MiaodianFcmBridge")
      val fetchToken = fcmBridgeClass.getMethod(
        "fetchToken",
        Context::class.java,
        Function1::class.java,
        Function0::class.java
      )
      fetchToken.invoke(null, reactContext, onToken, onFailure)
    } catch (e: Throwable) {
      onFailure()
    }
  }

  companion object {
    private const val MODULE_NAME = "MiaodianPushModule"
    private const val PUSH_NOTIFICATION_EVENT = "MiaodianPushNotification"
    /**
     * Identifies this module's request among the permission results the activity delivers.
     */
    private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 8217

    private const val ANDROID_PACKAGE_NAME = "com.galbefen.miaodian"
    private const val XIAOMI_PUSH_APP_ID = "YOUR_XIAOMI_APP_ID"
    private const val XIAOMI_PUSH_APP_KEY = "YOUR_XIAOMI_APP_KEY"
    private const val XIAOMI_PUSH_REGION = ""
    private const val XIAOMI_PUSH_REGISTRATION_MAX_ATTEMPTS = 14
    private const val XIAOMI_PUSH_REGISTRATION_POLL_INTERVAL_MS = 750L

    /**
     * Companion state is shared by all module instances. Each new module overwrites this with its
     * own context.
     */
    @Volatile
    private var activeReactContext: ReactApplicationContext? = null

    /**
     * Guarded by synchronizing on the list itself, in both dispatchNotification and
     * deliverPendingNotifications.
     */
    private val pendingNotifications = mutableListOf<Map<String, String?>>()

    @Volatile
    private var lastFcmToken: String? = null

    /**
     * Safe to call repeatedly. It returns early below API 26, where channels do not exist, and
     * when a channel with the configured id is already present.
     */
    fun ensureNotificationChannel(context: Context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return
      }

      val channelId = context.getString(R.string.push_notification_channel_id)
      val notificationManager = context.getSystemService(NotificationManager::class.java)
      if (notificationManager.getNotificationChannel(channelId) != null) {
        return
      }

      val channel = NotificationChannel(
        channelId,
        context.getString(R.string.push_notification_channel_name),
        NotificationManager.IMPORTANCE_DEFAULT
      )

      notificationManager.createNotificationChannel(channel)
    }

    /**
     * Intents with no extras, or whose payload lacks a title or a body, are dropped without any
     * event.
     */
    fun handleNotificationIntent(intent: Intent?) {
      val payload = extractNotificationFromIntent(intent) ?: return
      dispatchNotification(payload)
    }

    /**
     * Below API 33 this runtime permission does not exist, so it is treated as granted.
     */
    private fun isNotificationPermissionMissing(context: Context): Boolean {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        return false
      }

      return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    }

    /**
     * Only String, Number and Boolean extras are copied, all converted to strings. Extras of other
     * types are skipped.
     */
    private fun extractNotificationFromIntent(intent: Intent?): Map<String, String?>? {
      val extras = intent?.extras ?: return null
      val payload = mutableMapOf<String, String?>()

      for (key in extras.keySet()) {
        when (val value = extras.get(key)) {
          is String -> payload[key] = value
          is Number -> payload[key] = value.toString()
          is Boolean -> payload[key] = value.toString()
        }
      }

      // Fall back to the FCM notification keys when the app's own keys are missing.
      payload.putIfAbsentOrBlank("title", firstNonBlankValue(payload, "gcm.n.title", "google.c.a.c_l"))
      payload.putIfAbsentOrBlank("body", firstNonBlankValue(payload, "gcm.n.body"))
      // The FCM message id becomes the notification id when the app's own id is missing.
      payload.putIfAbsentOrBlank("id", firstNonBlankValue(payload, "google.message_id", "message_id"))
      // formatTimestamp treats 0 as now, so createdAt falls back to the current UTC time.
      payload.putIfAbsentOrBlank("createdAt", formatTimestamp(0))

      return buildNotificationPayload(payload, interaction = "tap")
    }

    /**
     * Returns null unless title and body are both non-blank, and the body may come from message
     * instead. All original keys are kept, and the normalized values overwrite them.
     */
    private fun buildNotificationPayload(
      payload: Map<String, String?>,
      interaction: String,
    ): Map<String, String?>? {
      val title = firstNonBlankValue(payload, "title").orEmpty()
      val body = firstNonBlankValue(payload, "body", "message").orEmpty()

      if (title.isBlank() || body.isBlank()) {
        return null
      }

      // eventType, type and kind are tried in that order, with system_notice as the default.
      val eventType = firstNonBlankValue(payload, "eventType", "type", "kind") ?: "system_notice"
      val workId = firstNonBlankValue(payload, "workId", "gameId")
      val createdAt = firstNonBlankValue(payload, "createdAt") ?: formatTimestamp(0)
      // When no id is supplied, one is built from the content. For example, eventType news, no
      // workId, createdAt C, title Hi and body Yo give push:news:system:C:Hi:Yo.
      val identifier = firstNonBlankValue(payload, "id", "notificationId") ?: buildNotificationId(
        eventType = eventType,
        workId = workId,
        createdAt = createdAt,
        title = title,
        body = body,
      )

      return payload.toMutableMap().apply {
        put("id", identifier)
        put("eventType", eventType)
        put("interaction", interaction)
        put("title", title)
        put("body", body)
        put("createdAt", createdAt)

        // workId is mirrored into gameId, so both keys carry the same value.
        if (!workId.isNullOrBlank()) {
          put("workId", workId)
          put("gameId", workId)
        }
      }
    }

    private fun buildNotificationId(
      eventType: String,
      workId: String?,
      createdAt: String,
      title: String,
      body: String,
    ): String {
      return listOf("push", eventType, workId ?: "system", createdAt, title, body).joinToString(":")
    }

    /**
     * Each value is trimmed and the first non-empty one is returned, so whitespace-only values
     * count as missing. Returns null when no key matches.
     */
    private fun firstNonBlankValue(payload: Map<String, String?>, vararg keys: String): String? {
      for (key in keys) {
        val value = payload[key]?.trim()
        if (!value.isNullOrEmpty()) {
          return value
        }
      }
      return null
    }

    // Notifications that arrive before React is ready are queued until the module is created.
    private fun dispatchNotification(payload: Map<String, String?>) {
      // Without an active catalyst instance, emitting would have no JavaScript side to receive it,
      // so the payload is queued. The check runs under the queue's lock, so a drain can't run
      // between it and the add.
      val context = synchronized(pendingNotifications) {
        val active = activeReactContext
        if (active == null || !active.hasActiveCatalystInstance()) {
          pendingNotifications.add(payload)
          return
        }
        active
      }

      // Emitting happens outside the lock, so a slow bridge call does not hold up other threads
      // that are queuing.
      emitNotification(context, payload)
    }

    private fun deliverPendingNotifications() {
      // With no context nothing is drained, and the queue keeps its entries. Otherwise the queue
      // is copied and cleared under the lock, and the entries are emitted afterwards without
      // holding it.
      val context = activeReactContext ?: return
      val entries: List<Map<String, String?>>
      synchronized(pendingNotifications) {
        entries = pendingNotifications.toList()
        pendingNotifications.clear()
      }

      for (entry in entries) {
        emitNotification(context, entry)
      }
    }

    /**
     * The payload is converted to a WritableMap before it is emitted through
     * RCTDeviceEventEmitter.
     */
    private fun emitNotification(context: ReactApplicationContext, payload: Map<String, String?>) {
      context
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(PUSH_NOTIFICATION_EVENT, payload.toWritableMap())
    }

    /**
     * A key is written only when its current value is null or blank and the new value is
     * non-blank, so keys the app already set take priority over FCM fallbacks.
     */
    private fun MutableMap<String, String?>.putIfAbsentOrBlank(key: String, value: String?) {
      if (this[key].isNullOrBlank() && !value.isNullOrBlank()) {
        this[key] = value
      }
    }

    /**
     * Any input of zero or below means the current time. The output is UTC with millisecond
     * precision and a literal Z, and a new SimpleDateFormat is built on every call instead of
     * being shared.
     */
    private fun formatTimestamp(epochMillis: Long): String {
      val millis = if (epochMillis > 0) epochMillis else System.currentTimeMillis()
      return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
      }.format(Date(millis))
    }

    /**
     * Null values are written with putString as JavaScript null.
     */
    private fun Map<String, String?>.toWritableMap(): WritableMap {
      return Arguments.createMap().apply {
        for ((key, value) in this@toWritableMap) {
          putString(key, value)
        }
      }
    }
  }
}
