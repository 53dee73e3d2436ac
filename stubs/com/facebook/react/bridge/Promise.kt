// Stand-in for React Native's Promise (com.facebook.react.bridge): what a native method settles
// once, and what the JavaScript side awaits.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}
