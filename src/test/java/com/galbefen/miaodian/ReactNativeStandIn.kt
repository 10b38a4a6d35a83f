package com.galbefen.miaodian

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.mockito.Mockito
import org.robolectric.RuntimeEnvironment

/**
 * Plays React Native's part on the JVM, where Hermes and React Native's native libraries can't run:
 * a BridgeReactContext whose CatalystInstance hands out an RCTDeviceEventEmitter that records each
 * event, the modules as MiaodianPackage creates them, and promises that record how they settle.
 * Arguments' native maps and arrays are swapped for JavaOnlyMap and JavaOnlyArray. With [print], each
 * event and settlement is printed as well. Closing it ends the React instance.
 */
class ReactNativeStandIn(
  private val print: Boolean = false,
  base: Context = RuntimeEnvironment.getApplication(),
) : AutoCloseable {
  val events = mutableListOf<Pair<String, Any?>>()
  private var destroyed = false

  /**
   * The static mock of Arguments stays open until close, and only one may be open per thread at a
   * time.
   */
  private val arguments = Mockito.mockStatic(Arguments::class.java).apply {
    `when`<Any> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
    `when`<Any> { Arguments.createArray() }.thenAnswer { JavaOnlyArray() }
  }

  val context = BridgeReactContext(base).apply {
    val catalystInstance = Mockito.mock(CatalystInstance::class.java, Mockito.RETURNS_DEEP_STUBS)
    // isDestroyed follows close(), so modules see the React instance end.
    Mockito.`when`(catalystInstance.isDestroyed).thenAnswer { destroyed }
    Mockito.`when`(catalystInstance.getJSModule(RCTDeviceEventEmitter::class.java)).thenReturn(
      object : RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
          events += eventName to data
          if (print) println("event $eventName $data")
        }
      },
    )
    // Binds the context to the CatalystInstance so getJSModule reaches the recording emitter.
    initializeWithInstance(catalystInstance)
  }

  /**
   * Lazy, so each module is created once, on first use, and module() returns that same instance
   * every time.
   */
  val modules: List<NativeModule> by lazy { MiaodianPackage().createNativeModules(context) }

  inline fun <reified T : NativeModule> module(): T = modules.filterIsInstance<T>().single()

  /** A promise as JavaScript awaits it: [method] is "resolve" or "reject", [args] what it got. */
  inner class Settled(label: String) {
    var method: String? = null
    var args: List<Any?> = emptyList()
    // Every call on the promise overwrites the record, so a promise settled twice shows only its
    // last settlement.
    val promise: Promise = Mockito.mock(Promise::class.java) { call ->
      method = call.method.name
      args = call.arguments.toList()
      if (print) println("$label ${call.method.name} $args")
      // Promise's methods return nothing, so null is the answer for each.
      null
    }
    val value: Any? get() = args.firstOrNull()
  }

  /**
   * Each event payload is cast to JavaOnlyMap; an event with other data throws here.
   */
  fun events(name: String) = events.filter { it.first == name }.map { it.second as JavaOnlyMap }

  override fun close() {
    // The guard keeps a second close from closing the static mock twice.
    if (!destroyed) arguments.close()
    destroyed = true
  }
}
