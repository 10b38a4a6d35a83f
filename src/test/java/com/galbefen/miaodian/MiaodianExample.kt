/*
 * Exercises the motion module with two accelerometer readings, then push registration and a
 * notification tap, then two OTA queries. It advances Robolectric's main looper wherever the
 * modules wait on time.
 */
package com.galbefen.miaodian

import android.Manifest
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import app.ota.OtaModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

/**
 * Starts the program on the JVM: React Native's part is played by ReactNativeStandIn, and each call is
 * made as JavaScript makes it. It prints what each call settles with and each event; it asserts
 * nothing. Run it with `mvn test -Dtest=MiaodianExample`.
 */
@RunWith(RobolectricTestRunner::class)
class MiaodianExample {
  @Test
  fun run() = ReactNativeStandIn(print = true).use { host ->
    val app = RuntimeEnvironment.getApplication()
    val mainLooper = shadowOf(Looper.getMainLooper())
    val sensorManager = app.getSystemService(SensorManager::class.java)
    // Adding these to the shadow SensorManager lets the module find all three; index 0 is the
    // accelerometer.
    val sensors = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR)
      .map { type -> ShadowSensor.newInstance(type).also { shadowOf(sensorManager).addSensor(it) } }

    val motion = host.module<MiaodianMotionModule>()
    motion.start(33.0, host.Settled("MiaodianMotion.start").promise)
    for (reading in listOf(floatArrayOf(0.1f, 9.8f, 0.2f), floatArrayOf(-0.3f, 9.6f, 1.1f))) {
      shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors[0], reading).build())
      // Each reading is followed by one 33 ms interval, the rate asked for in start.
      mainLooper.idleFor(Duration.ofMillis(33))
    }
    motion.stop(host.Settled("MiaodianMotion.stop").promise)

    // With the permission already granted, registration needs no activity or dialog.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    host.module<MiaodianPushModule>().requestDeviceRegistration(host.Settled("requestDeviceRegistration").promise)
    // Lets the first registration polls, 750 ms apart, run.
    mainLooper.idleFor(Duration.ofSeconds(2))
    MiaodianPushModule.handleNotificationIntent(
      Intent().putExtra("title", "New like").putExtra("body", "Someone liked your work").putExtra("workId", "42"),
    )

    val ota = host.module<OtaModule>()
    ota.getUpdateInfo(host.Settled("OtaModule.getUpdateInfo").promise)
    // With no update installed, this resolves markedReady false with reason "no_update".
    ota.markUpdateReady("not-installed", host.Settled("OtaModule.markUpdateReady").promise)
  }
}
