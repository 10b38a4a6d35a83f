/*
 * Bridges the device accelerometer, gyroscope and rotation-vector sensors to React Native
 * JavaScript as a throttled stream of "MiaodianMotion" events. JS calls start with a desired
 * interval. The module then looks up the sensors once, registers itself as listener for each one
 * present, and resolves with the list it found. Each sensor callback overwrites the latest reading
 * for its type and emits a combined snapshot only once the interval has passed since the last
 * emit. Pause, stop, destroy and invalidate unregister the listener, and destroy and invalidate
 * also drop the cached sensor handles and the lifecycle registration.
 */
package com.galbefen.miaodian

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlin.math.max
import kotlin.math.min

class MiaodianMotionModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext),
  SensorEventListener,
  LifecycleEventListener {

  companion object {
    /**
     * These are interval bounds in milliseconds, and start clamps every requested value into
     * 16..1000 before use.
     */
    private const val MIN_INTERVAL_MS = 16
    private const val MAX_INTERVAL_MS = 1000
    private const val DEFAULT_INTERVAL_MS = 33
  }

  /**
   * ensureMotionSensors fills these on the first start and releaseMotionSensors clears them; a
   * null sensor means the device has no default sensor of that type.
   */
  private var sensorManager: SensorManager? = null
  private var accelerometer: Sensor? = null
  private var gyroscope: Sensor? = null
  private var rotationVector: Sensor? = null

  /**
   * This flag guards both onSensorChanged and stopSensors, so callbacks arriving after
   * unregistering are dropped and a repeated stop does nothing.
   */
  private var running = false
  /**
   * Zero lets the first reading after start emit immediately, because elapsed-realtime nanoseconds
   * since boot are normally far larger than the interval.
   */
  private var lastEmitNs = 0L
  private var currentIntervalMs = DEFAULT_INTERVAL_MS
  private var currentIntervalNs = DEFAULT_INTERVAL_MS * 1_000_000L

  /**
   * These hold the latest values per sensor, and each has* flag stays false until that type
   * reports after start; emitIfDue sends zeros for any type still missing.
   */
  private val acceleration = FloatArray(3)
  private val rotationRate = FloatArray(3)
  private val rotationMatrix = FloatArray(9)
  private val orientation = FloatArray(3)
  private var hasAcceleration = false
  private var hasRotationRate = false
  private var hasOrientation = false

  init {
    // The module registers for lifecycle events so that onHostPause can unregister the sensors
    // when the host pauses.
    reactContext.addLifecycleEventListener(this)
  }

  override fun getName(): String = "MiaodianMotion"

  @ReactMethod
  fun addListener(eventName: String) {
    // Required by RN event emitter contract.
  }

  @ReactMethod
  fun removeListeners(count: Double) {
    // Required by RN event emitter contract.
  }

  @ReactMethod
  fun start(intervalMs: Double, promise: Promise) {
    // Sensor lookup happens only on the first start, and later starts reuse the cached handles.
    val manager = ensureMotionSensors()

    if (!hasAnyMotionSensor()) {
      promise.reject("ERR_MOTION_UNAVAILABLE", "This device does not expose motion sensors.")
      return
    }

    // Any previous session is unregistered first, so a restart with a new interval does not
    // double-register, and readings and the emit clock are reset so values from an earlier run are
    // not sent.
    stopSensors()
    currentIntervalMs = normalizeIntervalMs(intervalMs)
    currentIntervalNs = currentIntervalMs * 1_000_000L
    lastEmitNs = 0L
    hasAcceleration = false
    hasRotationRate = false
    hasOrientation = false

    // registerListener takes the sampling period in microseconds, so 33 ms becomes 33000; the
    // period is only a hint to the system, and emitIfDue enforces the actual rate.
    val delayUs = currentIntervalMs * 1_000
    accelerometer?.also { sensor -> manager.registerListener(this, sensor, delayUs) }
    gyroscope?.also { sensor -> manager.registerListener(this, sensor, delayUs) }
    rotationVector?.also { sensor -> manager.registerListener(this, sensor, delayUs) }
    running = true

    // The sensors array lists only the types found, which lets JS tell which fields will carry
    // live data.
    promise.resolve(
      Arguments.createMap().apply {
        putBoolean("available", true)
        putInt("intervalMs", currentIntervalMs)
        putString("source", "native")
        putString("status", "running")
        putArray("sensors", Arguments.createArray().apply {
          if (accelerometer != null) pushString("accelerometer")
          if (gyroscope != null) pushString("gyroscope")
          if (rotationVector != null) pushString("rotationVector")
        })
      },
    )
  }

  @ReactMethod
  fun stop(promise: Promise) {
    stopSensors()
    promise.resolve(null)
  }

  override fun onHostResume() {
    // start() is controlled by the JS bridge.
  }

  override fun onHostPause() {
    // Because onHostResume does nothing, JS must call start again after a pause to resume events.
    stopSensors()
  }

  override fun onHostDestroy() {
    stopSensors()
    releaseMotionSensors()
    reactContext.removeLifecycleEventListener(this)
  }

  override fun onSensorChanged(event: SensorEvent) {
    if (!running) return

    // Each branch copies values into the module's own arrays, since Android may reuse SensorEvent
    // objects. Gyroscope rates in rad/s become deg/s, so 1 rad/s is about 57.3.
    when (event.sensor.type) {
      Sensor.TYPE_ACCELEROMETER -> {
        acceleration[0] = event.values[0]
        acceleration[1] = event.values[1]
        acceleration[2] = event.values[2]
        hasAcceleration = true
      }
      Sensor.TYPE_GYROSCOPE -> {
        rotationRate[0] = radiansToDegrees(event.values[0].toDouble()).toFloat()
        rotationRate[1] = radiansToDegrees(event.values[1].toDouble()).toFloat()
        rotationRate[2] = radiansToDegrees(event.values[2].toDouble()).toFloat()
        hasRotationRate = true
      }
      Sensor.TYPE_ROTATION_VECTOR -> {
        // getOrientation writes azimuth, pitch and roll, in radians, into orientation[0..2].
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        SensorManager.getOrientation(rotationMatrix, orientation)
        hasOrientation = true
      }
    }

    // Every sensor's callback may trigger an emit, so a snapshot combines the newest value of each
    // type regardless of which sensor fired.
    emitIfDue()
  }

  override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    // Accuracy changes are ignored.
  }

  private fun ensureMotionSensors(): SensorManager {
    val currentManager = sensorManager
    if (currentManager != null) return currentManager

    val manager = reactContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    sensorManager = manager
    accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    gyroscope = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    rotationVector = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    return manager
  }

  private fun hasAnyMotionSensor(): Boolean {
    return accelerometer != null || gyroscope != null || rotationVector != null
  }

  private fun normalizeIntervalMs(value: Double): Int {
    // Non-finite input falls back to 33 ms. Otherwise the value is truncated and then clamped, so
    // 5.9 becomes 5 and then 16, and 2500 becomes 1000.
    if (value.isInfinite() || value.isNaN()) return DEFAULT_INTERVAL_MS
    return max(MIN_INTERVAL_MS, min(MAX_INTERVAL_MS, value.toInt()))
  }

  private fun stopSensors() {
    if (!running) return
    // unregisterListener(this) removes this listener from all registered sensors in one call.
    sensorManager?.unregisterListener(this)
    running = false
  }

  private fun releaseMotionSensors() {
    // Clearing the handles makes the next start look the sensors up again.
    sensorManager = null
    accelerometer = null
    gyroscope = null
    rotationVector = null
  }

  private fun emitIfDue() {
    val now = SystemClock.elapsedRealtimeNanos()
    // With a 33 ms interval, a reading 20 ms after the last emit is skipped and one at 40 ms is
    // sent. The monotonic clock keeps wall-clock changes from affecting throttling.
    if (now - lastEmitNs < currentIntervalNs) return
    lastEmitNs = now

    // alpha is azimuth wrapped into 0..360, so -90° becomes 270°; beta is pitch and gamma is roll,
    // and all three read 0 until a rotation-vector reading exists.
    val alpha = if (hasOrientation) normalizeDegrees(radiansToDegrees(orientation[0].toDouble())) else 0.0
    val beta = if (hasOrientation) radiansToDegrees(orientation[1].toDouble()) else 0.0
    val gamma = if (hasOrientation) radiansToDegrees(orientation[2].toDouble()) else 0.0
    // Tilt maps ±90° to ±1 and clamps anything beyond, so a roll of 45° gives x 0.5 and a roll of
    // 120° gives 1.0.
    val tiltX = clamp(gamma / 90.0, -1.0, 1.0)
    val tiltY = clamp(beta / 90.0, -1.0, 1.0)

    val eventEmitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
    eventEmitter.emit(
      "MiaodianMotion",
      Arguments.createMap().apply {
        putBoolean("available", true)
        putString("source", "native")
        // The timestamp is wall-clock milliseconds, unlike the monotonic nanoseconds used for
        // throttling.
        putDouble("timestamp", System.currentTimeMillis().toDouble())
        putInt("intervalMs", currentIntervalMs)
        putDouble("x", finite(if (hasAcceleration) acceleration[0].toDouble() else 0.0))
        putDouble("y", finite(if (hasAcceleration) acceleration[1].toDouble() else 0.0))
        putDouble("z", finite(if (hasAcceleration) acceleration[2].toDouble() else 0.0))
        putDouble("alpha", alpha)
        putDouble("beta", beta)
        putDouble("gamma", gamma)
        putMap("tilt", Arguments.createMap().apply {
          putDouble("x", tiltX)
          putDouble("y", tiltY)
        })
        // Gravity-free acceleration is always reported as zeros, while the raw accelerometer
        // readings, which include gravity, go under accelerationIncludingGravity.
        putMap("acceleration", vectorPayload(0.0, 0.0, 0.0))
        if (hasAcceleration) {
          putMap("accelerationIncludingGravity", vectorPayload(
            acceleration[0].toDouble(),
            acceleration[1].toDouble(),
            acceleration[2].toDouble(),
          ))
        } else {
          putMap("accelerationIncludingGravity", vectorPayload(0.0, 0.0, 0.0))
        }
        putMap("orientation", anglesPayload(alpha, beta, gamma))
        if (hasRotationRate) {
          // Gyroscope axes are reordered here: the z rate becomes alpha, x becomes beta and y
          // becomes gamma.
          putMap("rotationRate", anglesPayload(
            rotationRate[2].toDouble(),
            rotationRate[0].toDouble(),
            rotationRate[1].toDouble(),
          ))
        } else {
          putMap("rotationRate", anglesPayload(0.0, 0.0, 0.0))
        }
      },
    )
  }

  private fun vectorPayload(x: Double, y: Double, z: Double): WritableMap {
    return Arguments.createMap().apply {
      putDouble("x", finite(x))
      putDouble("y", finite(y))
      putDouble("z", finite(z))
    }
  }

  private fun anglesPayload(alpha: Double, beta: Double, gamma: Double): WritableMap {
    return Arguments.createMap().apply {
      putDouble("alpha", finite(alpha))
      putDouble("beta", finite(beta))
      putDouble("gamma", finite(gamma))
    }
  }

  private fun radiansToDegrees(value: Double): Double = value * 180.0 / Math.PI

  private fun normalizeDegrees(value: Double): Double {
    // Kotlin's % keeps the sign of the dividend, so -90 % 360 is -90 and needs the +360 step.
    val normalized = value % 360.0
    return if (normalized < 0.0) normalized + 360.0 else normalized
  }

  private fun clamp(value: Double, min: Double, max: Double): Double {
    return Math.max(min, Math.min(max, value))
  }

  private fun finite(value: Double): Double {
    // NaN and infinities are replaced with 0 so every number in the payload is finite.
    return if (value.isInfinite() || value.isNaN()) 0.0 else value
  }

  override fun invalidate() {
    // This is the same teardown as onHostDestroy; if both run, stopSensors returns early the
    // second time.
    stopSensors()
    releaseMotionSensors()
    reactContext.removeLifecycleEventListener(this)
    super.invalidate()
  }
}
