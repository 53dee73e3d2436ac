/*
 * Resolves the step-permission payload, and resolves a false payload instead of rejecting when the
 * check throws.
 */
package com.sellarel.app.health

import com.facebook.react.bridge.Promise

internal suspend fun SellarelHealthStepsModule.checkPermissions(promise: Promise) {
    try {
        promise.resolve(permissionPayload(hasStepPermission()))
    } catch (_: Exception) {
        promise.resolve(permissionPayload(false))
    }
}
