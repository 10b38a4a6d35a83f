/*
 * Checks MiaodianMotionModule against Robolectric's shadow SensorManager. Readings pushed to the
 * registered listener, with time advanced on the main looper, make the module emit MiaodianMotion
 * events, which the host records. The tests cover the start result, axis and unit mapping,
 * interval limits and throttling, rejection without sensors, the three ways listening ends, and
 * re-registration on a second start.
 */
package com.galbefen.miaodian

import android.content.Context
import android.content.ContextWrapper
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class MiaodianMotionModuleTest {
  private val sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
  /**
   * Each sensor is added to the shadow manager when the test instance is built, before start looks
   * them up.
   */
  private val accelerometer = sensor(Sensor.TYPE_ACCELEROMETER)
  private val gyroscope = sensor(Sensor.TYPE_GYROSCOPE)
  private val rotationVector = sensor(Sensor.TYPE_ROTATION_VECTOR)
  private val host = ReactNativeStandIn()
  private val motion = host.module<MiaodianMotionModule>()

  @After
  fun close() = host.close()

  private fun sensor(type: Int) = ShadowSensor.newInstance(type).also { shadowOf(sensorManager).addSensor(it) }

  private fun start(intervalMs: Double) = host.Settled("start").also { motion.start(intervalMs, it.promise) }

  /** Sends a reading, then lets [afterMs] pass. */
  private fun send(sensor: Sensor, vararg values: Float, afterMs: Long = 33) {
    shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())
    // Time passes only when the main looper is advanced, so afterMs sets the gap the module sees
    // before the next reading.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMs))
  }

  /** A rotation vector for a turn of [degrees] about one axis (0 = x, 1 = y, 2 = z). */
  private fun turn(axis: Int, degrees: Double): FloatArray {
    val half = Math.toRadians(degrees) / 2
    // Builds the sensor's x, y, z, w form: the axis gets sin(θ/2) and w gets cos(θ/2). For
    // example, a 90° turn about z is 0, 0, 0.7071, 0.7071.
    return FloatArray(4).also { it[axis] = sin(half).toFloat(); it[3] = cos(half).toFloat() }
  }

  private fun events() = host.events("MiaodianMotion")

  @Test
  fun startRegistersTheSensorsAndEmitsReadings() {
    val started = mapOf(
      "available" to true, "intervalMs" to 33.0, "source" to "native", "status" to "running",
      "sensors" to JavaOnlyArray.of("accelerometer", "gyroscope", "rotationVector"),
    )
    assertEquals(started, (start(33.0).value as JavaOnlyMap).toHashMap())
    for (sensor in listOf(accelerometer, gyroscope, rotationVector)) {
      assertTrue(shadowOf(sensorManager).hasListener(motion, sensor))
    }

    send(accelerometer, 0.5f, 9.8f, 1f)
    send(gyroscope, 1f, 2f, 3f)
    // The last event carries the earlier accelerometer reading as well as the gyroscope reading
    // sent after it.
    val event = events().last()
    assertEquals(9.8, event.getMap("accelerationIncludingGravity")!!.getDouble("y"), 1e-5)
    assertEquals(0.5, event.getDouble("x"), 1e-5)
    // Gyroscope axes x, y, z in rad/s go out in degrees as beta, gamma, alpha.
    val rotationRate = event.getMap("rotationRate")!!
    assertEquals(Math.toDegrees(3.0), rotationRate.getDouble("alpha"), 1e-3)
    assertEquals(Math.toDegrees(1.0), rotationRate.getDouble("beta"), 1e-3)
    assertEquals(Math.toDegrees(2.0), rotationRate.getDouble("gamma"), 1e-3)
  }

  @Test
  fun orientationAndTiltMapping() {
    start(33.0)
    send(rotationVector, *turn(2, 90.0))
    // A 90° turn about z is expected to read as alpha 270, not 90.
    assertEquals(270.0, events().last().getMap("orientation")!!.getDouble("alpha"), 1e-3)

    send(rotationVector, *turn(1, 45.0))
    assertEquals(45.0, events().last().getDouble("gamma"), 1e-3)
    // For a 45° turn about y, gamma is 45 and tilt x is 0.5; for 135° below, tilt x must be
    // exactly 1.0.
    assertEquals(0.5, events().last().getMap("tilt")!!.getDouble("x"), 1e-5)

    send(rotationVector, *turn(1, 135.0))
    assertEquals(1.0, events().last().getMap("tilt")!!.getDouble("x"), 0.0)
  }

  @Test
  fun intervalIsNormalisedAndThrottlesEvents() {
    // Intervals are held to the range 16 to 1000 ms, and NaN falls back to 33, which stays in
    // force for the readings below.
    assertEquals(16, (start(5.9).value as JavaOnlyMap).getInt("intervalMs"))
    assertEquals(1000, (start(5000.0).value as JavaOnlyMap).getInt("intervalMs"))
    assertEquals(33, (start(Double.NaN).value as JavaOnlyMap).getInt("intervalMs"))

    send(accelerometer, 1f, 0f, 0f, afterMs = 20)
    send(accelerometer, 2f, 0f, 0f, afterMs = 13)
    send(accelerometer, 3f, 0f, 0f)
    // Readings at 0, 20 and 33 ms against a 33 ms interval give two events; the one 20 ms after
    // the first is never sent on its own.
    assertEquals(listOf(1.0, 3.0), events().map { it.getDouble("x") })
  }

  @Test
  fun startWithoutSensorsRejects() {
    // Removes the sensors added by the fields, so start finds none.
    ShadowSensorManager.reset()
    val settled = start(33.0)
    assertEquals("reject", settled.method)
    assertEquals("ERR_MOTION_UNAVAILABLE", settled.value)
  }

  @Test
  fun stopPauseAndDestroyUnregisterTheSensors() {
    // Each pass ends listening a different way: stop, the host pausing, or the host being
    // destroyed.
    for (end in listOf<() -> Unit>({ motion.stop(host.Settled("stop").promise) }, host.context::onHostPause, host.context::onHostDestroy)) {
      start(33.0)
      end()
      assertTrue(shadowOf(sensorManager).listeners.isEmpty())
      // Calling the listener directly after the end must emit nothing, which the final check
      // covers for all three passes.
      motion.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(1f, 2f, 3f)).build())
    }
    assertTrue(events().isEmpty())
  }

  @Test
  fun aSecondStartLeavesOneRegistration() {
    // Mockito allows only one static Arguments mock per thread, so the field's host is closed
    // before a second host is made; its later close in close() does nothing.
    host.close()
    // This SensorManager records the order of calls. It returns only the accelerometer; every
    // other sensor type gets null.
    val manager = Mockito.mock(SensorManager::class.java)
    Mockito.`when`(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).thenReturn(accelerometer)
    val base = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
      override fun getApplicationContext(): Context = this

      override fun getSystemService(name: String): Any? =
        if (name == Context.SENSOR_SERVICE) manager else super.getSystemService(name)
    }
    ReactNativeStandIn(base = base).use { other ->
      val module = other.module<MiaodianMotionModule>()
      repeat(2) { module.start(33.0, other.Settled("start").promise) }
      val order = Mockito.inOrder(manager)
      // 33 ms is asked for as 33,000 µs, and the second start unregisters before registering
      // again.
      order.verify(manager).registerListener(module, accelerometer, 33_000)
      order.verify(manager).unregisterListener(module)
      order.verify(manager).registerListener(module, accelerometer, 33_000)
    }
  }
}
