/*
 * Checks MiaodianPushModule on Robolectric: registration through the notification permission and
 * MiPushClient polling, and the null results when registration can't proceed. It also covers how a
 * tapped notification's extras become a MiaodianPushNotification event, delivery of a tap made
 * while no module exists, and the notification channel. PermissionActivity keeps the permission
 * request so a test can answer it after registration starts, and tap sends intents through the
 * same static entry MainActivity uses.
 */
package com.galbefen.miaodian

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.os.bundleOf
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.xiaomi.mipush.sdk.MiPushClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MiaodianPushModuleTest {
  /** Stands for the system's permission dialog: it keeps the request for the test to answer. */
  class PermissionActivity : Activity(), PermissionAwareActivity {
    /**
     * Holds the request code and listener from the module's last permission request; null until
     * one is made.
     */
    var request: Pair<Int, PermissionListener?>? = null

    override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) {
      request = requestCode to listener
    }
  }

  private val app = RuntimeEnvironment.getApplication()
  private val mainLooper = shadowOf(Looper.getMainLooper())
  private val host = ReactNativeStandIn()

  @After
  fun close() = host.close()

  private fun push() = host.module<MiaodianPushModule>()

  private fun registration(): ReactNativeStandIn.Settled = host.Settled("register").also { push().requestDeviceRegistration(it.promise) }

  /** Starts a registration that asks for the permission, and answers the dialog with [result]. */
  private fun registrationAnswered(result: Int): ReactNativeStandIn.Settled {
    val activity = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
    // Resuming the host with this activity makes it the current activity through which the module
    // asks for the permission.
    host.context.onHostResume(activity)
    val settled = registration()
    val (requestCode, listener) = activity.request!!
    if (result == PackageManager.PERMISSION_GRANTED) {
      // The shadow grants the permission before the listener runs, so the module sees it as
      // granted if it checks again.
      shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }
    listener!!.onRequestPermissionsResult(requestCode, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(result))
    return settled
  }

  private fun tap(vararg extras: Pair<String, Any>) =
    MiaodianPushModule.handleNotificationIntent(Intent().putExtras(bundleOf(*extras)))

  private fun notifications() = host.events("MiaodianPushNotification")

  @Test
  fun requestDeviceRegistrationAsksForThePermissionThenRegistersWithMiPush() {
    val settled = registrationAnswered(PackageManager.PERMISSION_GRANTED)
    // Advances time so the module's polling of MiPushClient can run.
    mainLooper.idleFor(Duration.ofSeconds(1))
    val registration = mapOf(
      "appId" to "com.galbefen.miaodian", "platform" to "android", "provider" to "xiaomi",
      "deviceToken" to MiPushClient.getRegId(app), "environment" to "production",
    )
    assertEquals(registration, (settled.value as JavaOnlyMap).toHashMap())
  }

  @Test
  fun registrationResolvesNullWhenDeniedOrWithoutActivity() {
    // No activity is resumed and the permission is not granted, so there is nothing to ask
    // through.
    val withoutActivity = registration()
    assertEquals("resolve", withoutActivity.method)
    assertNull(withoutActivity.value)

    val denied = registrationAnswered(PackageManager.PERMISSION_DENIED)
    assertEquals("resolve", denied.method)
    assertNull(denied.value)
  }

  @Test
  fun registrationGivesUpAfterTheLastPoll() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // With MiPushClient's static methods mocked, getRegId returns null, so the polling runs out.
    Mockito.mockStatic(MiPushClient::class.java).use { client ->
      val settled = registration()
      // Fifteen polls 750 ms apart span 14 × 750 = 10,500 ms, so the promise is still open 1 ms
      // before the last poll and resolves null at it.
      mainLooper.idleFor(Duration.ofMillis(14 * 750 - 1))
      assertNull(settled.method)
      mainLooper.idleFor(Duration.ofMillis(1))
      assertEquals("resolve", settled.method)
      assertNull(settled.value)
      client.verify({ MiPushClient.getRegId(app) }, Mockito.times(15))
    }
  }

  @Test
  fun requestDeviceTokenResolvesNullWithoutGoogleServices() {
    val settled = host.Settled("token").also { push().requestDeviceToken(it.promise) }
    assertEquals("resolve", settled.method)
    assertNull(settled.value)
  }

  @Test
  fun notificationTapIsEmitted() {
    // Creating the module first gives the tap a live module to emit through.
    push()
    tap("title" to "New like", "body" to "Someone liked your work", "id" to "n1", "eventType" to "like")
    val event = notifications().single().toHashMap()
    // Apart from interaction, checked below, and createdAt, which is not compared, the event holds
    // exactly the extras given.
    assertEquals(mapOf("title" to "New like", "body" to "Someone liked your work", "id" to "n1", "eventType" to "like"),
      event - "interaction" - "createdAt")
    assertEquals("tap", event["interaction"])
  }

  @Test
  fun notificationPayloadRules() {
    push()
    // Covers the fallback title and body keys, an id taken from google.message_id over message_id,
    // and extras of other types.
    tap(
      "gcm.n.title" to "Hi", "gcm.n.body" to "Yo", "message_id" to "m", "google.message_id" to "g",
      "count" to 7, "seen" to true, "ids" to intArrayOf(1),
    )
    tap("title" to "Hi", "body" to "Yo", "type" to "like", "workId" to "42", "createdAt" to "2020-01-01T00:00:00.000Z")
    // A tap with a title but no body gives no event, so only two events arrive.
    tap("title" to "Hi")
    val (fallbacks, derived) = notifications().also { assertEquals(2, it.size) }
    assertEquals("Hi", fallbacks.getString("title"))
    assertEquals("Yo", fallbacks.getString("body"))
    assertEquals("g", fallbacks.getString("id"))
    // Int and Boolean extras arrive as strings, and the int array is dropped.
    assertEquals("7", fallbacks.getString("count"))
    assertEquals("true", fallbacks.getString("seen"))
    assertFalse(fallbacks.hasKey("ids"))
    // Without an id, one is built from type, workId, createdAt, title and body, and workId is also
    // sent as gameId.
    assertEquals("push:like:42:2020-01-01T00:00:00.000Z:Hi:Yo", derived.getString("id"))
    assertEquals("42", derived.getString("gameId"))
  }

  @Test
  fun tapBeforeTheModuleExistsIsDeliveredOnceItIsCreated() {
    push()
    // Closing marks the catalyst instance destroyed, so the tap cannot be emitted through this
    // host.
    host.close()
    tap("title" to "Hi", "body" to "Yo")
    assertTrue(notifications().isEmpty())
    ReactNativeStandIn().use { next ->
      next.module<MiaodianPushModule>()
      // The held tap reaches the first module created afterwards, and only that one.
      assertEquals(1, next.events("MiaodianPushNotification").size)
    }
    ReactNativeStandIn().use { later ->
      later.module<MiaodianPushModule>()
      assertTrue(later.events.isEmpty())
    }
  }

  @Test
  fun notificationChannelIsCreatedOnceFromTheStrings() {
    val notificationManager = app.getSystemService(NotificationManager::class.java)
    val channelId = app.getString(R.string.push_notification_channel_id)
    push()
    val channel = notificationManager.getNotificationChannel(channelId)
    assertEquals(app.getString(R.string.push_notification_channel_name), channel.name)

    // A channel with the same id already exists under another name; ensuring the channel again
    // keeps it as it is and adds no second one.
    notificationManager.createNotificationChannel(NotificationChannel(channelId, "Renamed", NotificationManager.IMPORTANCE_LOW))
    MiaodianPushModule.ensureNotificationChannel(app)
    assertEquals("Renamed", notificationManager.getNotificationChannel(channelId).name)
    assertEquals(1, notificationManager.notificationChannels.size)
  }

  @Test
  fun badgeNumberAndListenersAreAccepted() {
    // addListener and removeListeners are the calls JavaScript's NativeEventEmitter makes; here
    // they only need to succeed.
    push().addListener("MiaodianPushNotification")
    push().removeListeners(1)
    val settled = host.Settled("badge").also { push().setApplicationIconBadgeNumber(3, it.promise) }
    assertEquals("resolve", settled.method)
  }
}
