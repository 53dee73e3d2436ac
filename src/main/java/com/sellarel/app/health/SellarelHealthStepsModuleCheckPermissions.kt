package com.sellarel.app.health

import com.facebook.react.bridge.Promise

internal suspend fun SellarelHealthStepsModule.checkPermissions(promise: Promise) {
    try {
        val granted = hasStepPermission()
        promise.resolve(permissionPayload(granted))
    } catch (_: Exception) {
        // Any failure reads as not granted, so callers never get a rejection.
        promise.resolve(permissionPayload(false))
    }
}
