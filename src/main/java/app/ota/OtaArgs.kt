package app.ota

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType

/**
 * Reads the fields of an update request sent from JavaScript. Bad input fails with
 * IllegalArgumentException, as installUpdate does for its own checks.
 */
object OtaArgs {
  fun requireString(map: ReadableMap, key: String): String {
    // A key that is missing, null or of another type counts as absent and fails the same way as a
    // blank string.
    val value = if (isType(map, key, ReadableType.String)) map.getString(key) else null
    if (value.isNullOrBlank()) {
      throw IllegalArgumentException("OTA field \"$key\" must be a non-empty string.")
    }
    return value
  }

  fun optString(map: ReadableMap, key: String, fallback: String): String {
    // A missing, null or non-string value gives fallback; unlike optNumericString, a string comes
    // back untrimmed.
    return if (isType(map, key, ReadableType.String)) map.getString(key) ?: fallback else fallback
  }

  fun requireArray(map: ReadableMap, key: String): ReadableArray {
    return (if (isType(map, key, ReadableType.Array)) map.getArray(key) else null)
      ?: throw IllegalArgumentException("OTA field \"$key\" must be an array.")
  }

  /**
   * JavaScript sends numbers as doubles, so an integral number is written as plain digits, e.g.
   * 1234.0 gives "1234", which toLongOrNull parses. A string is returned trimmed.
   */
  fun optNumericString(map: ReadableMap, key: String, fallback: String): String {
    return when {
      isType(map, key, ReadableType.Number) -> {
        val number = map.getDouble(key)
        // A fraction keeps Double's own form, e.g. 12.5 gives "12.5".
        if (number % 1.0 == 0.0) number.toLong().toString() else number.toString()
      }
      isType(map, key, ReadableType.String) -> map.getString(key)?.trim() ?: fallback
      else -> fallback
    }
  }

  private fun isType(map: ReadableMap, key: String, type: ReadableType): Boolean {
    // getType is asked only after hasKey and isNull pass, so a missing or null key never reaches
    // it.
    return map.hasKey(key) && !map.isNull(key) && map.getType(key) == type
  }
}
