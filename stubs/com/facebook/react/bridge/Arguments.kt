// Stand-in for React Native's bridge maps and arrays (com.facebook.react.bridge): the served
// package builds them as JNI-backed native maps, which cannot run on the JVM. These hold plain
// Java maps and lists, the values JavaScript would receive.
package com.facebook.react.bridge

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun getString(name: String): String?
  fun getInt(name: String): Int
  fun getBoolean(name: String): Boolean
  /** The map as JavaScript receives it: nested maps and arrays become plain maps and lists. */
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)
  fun putInt(key: String, value: Int)
  fun putDouble(key: String, value: Double)
  fun putBoolean(key: String, value: Boolean)
  fun putMap(key: String, value: ReadableMap?)
  fun putArray(key: String, value: WritableArray?)
}

interface WritableArray {
  fun pushInt(value: Int)
  fun pushDouble(value: Double)
  fun pushMap(map: ReadableMap?)
  /** The array as JavaScript receives it. */
  fun toArrayList(): ArrayList<Any?>
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()

  internal fun toJs(value: Any?): Any? = when (value) {
    is ReadableMap -> value.toHashMap()
    is WritableArray -> value.toArrayList()
    else -> value
  }
}

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)
  override fun getString(name: String) = values[name] as String?
  override fun getInt(name: String) = (values[name] as Number).toInt()
  override fun getBoolean(name: String) = values[name] as Boolean
  override fun toHashMap() = values.mapValuesTo(HashMap()) { Arguments.toJs(it.value) }

  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putInt(key: String, value: Int) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
  override fun putArray(key: String, value: WritableArray?) { values[key] = value }

  override fun toString() = toHashMap().toString()
}

class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun pushInt(value: Int) { values.add(value) }
  override fun pushDouble(value: Double) { values.add(value) }
  override fun pushMap(map: ReadableMap?) { values.add(map) }
  override fun toArrayList() = values.mapTo(ArrayList()) { Arguments.toJs(it) }

  override fun toString() = toArrayList().toString()
}
