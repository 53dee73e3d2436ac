// Stand-in for React Native's ReactModule annotation: the name a module is registered under.
package com.facebook.react.module.annotations

@Target(AnnotationTarget.CLASS)
annotation class ReactModule(val name: String)
