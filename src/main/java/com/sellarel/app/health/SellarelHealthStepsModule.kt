/*
 * Exposes Health Connect to React Native: permission prompts, daily steps, active calories, sleep,
 * and running workouts, each returned to JavaScript through a Promise as a map or array. Each
 * public method checks availability, then runs its Health Connect calls on moduleScope, an IO
 * coroutine scope, and settles the promise once with a payload or a coded rejection. Permission
 * prompts go through one activity-result launcher that is shared by all requests, and at most one
 * prompt can be pending at a time. That prompt's promise and required permission set are held in
 * fields until the launcher callback or invalidate settles it. Daily reads turn a local calendar
 * day plus zone into an instant range, then aggregate totals and build 24 hourly buckets for steps
 * or energy.
 */
package com.sellarel.app.health

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeParseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Registered under NAME, which is the name JavaScript uses to look the module up in the native
 * modules table.
 */
@ReactModule(name = SellarelHealthStepsModule.NAME)
class SellarelHealthStepsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName() = NAME

  companion object {
    const val NAME = "SellarelHealthSteps"
    /**
     * Provider package passed to getSdkStatus, so availability means this package's Health Connect
     * is installed and usable.
     */
    private const val HEALTH_CONNECT_PROVIDER_PACKAGE = "com.google.android.apps.healthdata"
    /**
     * Private SharedPreferences file that holds only the flag recording whether the history
     * permission has been requested.
     */
    private const val PREFS_NAME = "sellarel_health"
    private const val PREF_HISTORY_ASKED = "workout_history_asked"
    // Upper bound on heart-rate samples returned per workout.
    internal const val MAX_HEART_RATE_SAMPLES = 900
    // Upper bound on route points returned per workout.
    internal const val MAX_ROUTE_POINTS = 3000
  }

  /**
   * SupervisorJob keeps one failed launch from cancelling the other in-flight reads.
   * Dispatchers.IO moves Health Connect calls off the bridge thread. invalidate cancels this
   * scope.
   */
  private val moduleScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * One contract instance is reused each time permissionLauncherFor registers a new launcher.
   */
  private val permissionContract = PermissionController.createRequestPermissionResultContract()
  /**
   * This set gates steps, active energy and sleep alike: hasStepPermission requires all three
   * reads, so a missing sleep grant also blocks getDailySteps.
   */
  private val stepPermissions = setOf(
    HealthPermission.getReadPermission(StepsRecord::class),
    HealthPermission.getReadPermission(SleepSessionRecord::class),
    HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
  )
  /**
   * Permissions that requestWorkoutPermissions reports on. The optional history permission is
   * added to the prompt but never counted toward the granted result.
   */
  private val workoutPermissions = setOf(
    HealthPermission.getReadPermission(ExerciseSessionRecord::class),
    HealthPermission.getReadPermission(HeartRateRecord::class),
    HealthPermission.getReadPermission(DistanceRecord::class),
  )

  /**
   * Activity whose registry owns permissionLauncher. The launcher is rebuilt when currentActivity
   * changes.
   */
  private var permissionLauncherActivity: Activity? = null
  private var permissionLauncher: ActivityResultLauncher<Set<String>>? = null
  /**
   * Promise of the prompt now on screen. It is non-null only between a launch and its callback,
   * and it is what blocks a second concurrent prompt.
   */
  private var pendingPermissionPromise: Promise? = null
  /**
   * Permissions the result callback must see granted to report granted true. This can be narrower
   * than the set actually shown in the prompt.
   */
  private var pendingPermissionSet: Set<String> = emptySet()

  /**
   * Resolves any open prompt as not granted so the JavaScript caller is not left waiting. It then
   * unregisters the launcher and cancels all pending coroutine work.
   */
  override fun invalidate() {
    pendingPermissionPromise?.resolve(permissionPayload(false))
    pendingPermissionPromise = null
    permissionLauncher?.unregister()
    permissionLauncher = null
    permissionLauncherActivity = null
    moduleScope.cancel()
    super.invalidate()
  }

  /**
   * Resolves a bare boolean, not the { granted } map that the permission methods return.
   */
  @ReactMethod
  fun isAvailable(promise: Promise) {
    promise.resolve(isHealthConnectAvailable())
  }

  /**
   * Reports whether all three step permissions are granted, without showing any UI. If Health
   * Connect is unavailable, it reports not granted instead of rejecting.
   */
  @ReactMethod
  fun checkPermissions(promise: Promise) {
    if (!isHealthConnectAvailable()) {
      promise.resolve(permissionPayload(false))
      return
    }
    moduleScope.launch {
      try {
        promise.resolve(permissionPayload(hasStepPermission()))
      } catch (error: Exception) {
        promise.reject(
          "health_steps_permission_failed",
          error.message ?: "Could not check Health Connect permissions.",
          error,
        )
      }
    }
  }

  /**
   * Shows the Health Connect prompt for the step, sleep and calorie reads only when they are not
   * all granted already. The grant check runs on IO, then the launch hops to the UI thread,
   * because currentActivity and the launcher must be used there.
   */
  @ReactMethod
  fun requestPermissions(promise: Promise) {
    if (!isHealthConnectAvailable()) {
      promise.resolve(permissionPayload(false))
      return
    }
    moduleScope.launch {
      try {
        // Returning early here avoids opening an empty prompt when everything is already granted.
        if (hasStepPermission()) {
          promise.resolve(permissionPayload(true))
          return@launch
        }
        // The UI block runs later, so exceptions thrown inside it are handled by its own try, not
        // the outer catch.
        UiThreadUtil.runOnUiThread {
          val activity = reactApplicationContext.currentActivity
          // With no foreground activity there is nothing to host the prompt, so the caller gets
          // not granted rather than an error.
          if (activity == null) {
            promise.resolve(permissionPayload(false))
            return@runOnUiThread
          }
          // Only one launcher callback exists, so a second open prompt would overwrite the first
          // one's promise and leave it unsettled.
          if (pendingPermissionPromise != null) {
            promise.reject(
              "health_steps_permission_pending",
              "A Health Connect permission request is already open.",
            )
            return@runOnUiThread
          }
          // The promise is stored before launch because the result callback reads it from the
          // field, not from this closure.
          pendingPermissionPromise = promise
          pendingPermissionSet = stepPermissions
          try {
            permissionLauncherFor(activity).launch(stepPermissions)
          } catch (error: Exception) {
            // Clearing the field on a failed launch keeps later requests from being rejected as
            // already pending.
            pendingPermissionPromise = null
            promise.reject(
              "health_steps_permission_failed",
              error.message ?: "Could not open Health Connect permissions.",
              error,
            )
          }
        }
      } catch (error: Exception) {
        promise.reject(
          "health_steps_permission_failed",
          error.message ?: "Could not check Health Connect permissions.",
          error,
        )
      }
    }
  }

  /**
   * Like requestPermissions, but for exercise, heart rate and distance. It can also add the
   * history permission once. Example: workouts are granted, history is available but not granted,
   * and history has already been asked for, so shouldRequestHistory is false and the call resolves
   * granted without a prompt.
   */
  @ReactMethod
  fun requestWorkoutPermissions(promise: Promise) {
    if (!isHealthConnectAvailable()) {
      promise.resolve(permissionPayload(false))
      return
    }
    moduleScope.launch {
      try {
        // Granted permissions are read once and reused both for the workout check and for the
        // history decision.
        val granted = healthClient().permissionController.getGrantedPermissions()
        val alreadyGranted = workoutPermissions.all { it in granted }
        // Add the history permission to the prompt when the feature is available and not yet
        // granted, and either workout permissions are missing or history was never asked for.
        val shouldRequestHistory = historyAvailable() &&
          "android.permission.health.READ_HEALTH_DATA_HISTORY" !in granted &&
          (!alreadyGranted || !historyAsked())
        if (alreadyGranted && !shouldRequestHistory) {
          promise.resolve(permissionPayload(true))
          return@launch
        }
        // The prompt shows askSet, but the result is judged against workoutPermissions alone.
        // Denying history therefore still yields granted true.
        val askSet = if (shouldRequestHistory) {
          workoutPermissions + "android.permission.health.READ_HEALTH_DATA_HISTORY"
        } else {
          workoutPermissions
        }
        // The flag is written before the UI step runs, so it stays set even if no activity is
        // available to show the prompt.
        if (shouldRequestHistory) markHistoryAsked()
        UiThreadUtil.runOnUiThread {
          val activity = reactApplicationContext.currentActivity
          if (activity == null) {
            promise.resolve(permissionPayload(false))
            return@runOnUiThread
          }
          if (pendingPermissionPromise != null) {
            promise.reject(
              "health_workouts_permission_pending",
              "A Health Connect permission request is already open.",
            )
            return@runOnUiThread
          }
          pendingPermissionPromise = promise
          pendingPermissionSet = workoutPermissions
          try {
            permissionLauncherFor(activity).launch(askSet)
          } catch (error: Exception) {
            pendingPermissionPromise = null
            promise.reject(
              "health_workouts_permission_failed",
              error.message ?: "Could not open Health Connect permissions.",
              error,
            )
          }
        }
      } catch (error: Exception) {
        promise.reject(
          "health_workouts_permission_failed",
          error.message ?: "Could not check Health Connect permissions.",
          error,
        )
      }
    }
  }

  /**
   * Returns up to limit running or treadmill sessions newer than sinceIso, newest first. For each
   * one it reads the aggregated distance, capped heart-rate samples and capped route points. If
   * Health Connect is unavailable, it resolves an empty array rather than rejecting.
   */
  @ReactMethod
  fun getRunningWorkouts(sinceIso: String, limit: Double, promise: Promise) {
    if (!isHealthConnectAvailable()) {
      promise.resolve(Arguments.createArray())
      return
    }

    // JavaScript numbers arrive as Double. toInt truncates, and the clamp keeps the result between
    // 1 and 400. For example, 0 becomes 1, 12.9 becomes 12, and 1000 becomes 400.
    val max = limit.toInt().coerceIn(1, 400)
    moduleScope.launch {
      try {
        // The timestamp is parsed inside the coroutine, so a bad value rejects with its own code
        // instead of reaching the generic read-failure catch.
        val since = try {
          Instant.parse(sinceIso)
        } catch (_: DateTimeParseException) {
          promise.reject(
            "health_workouts_invalid_since",
            "sinceIso must be an ISO-8601 timestamp.",
          )
          return@launch
        }

        val client = healthClient()
        val output = Arguments.createArray()
        var count = 0
        var pageToken: String? = null
        // Sessions are read newest first, page by page, until enough running sessions are found.
        do {
          // Descending order makes the first matches the newest. Each page may hold non-running
          // sessions, so several pages can be needed to reach max.
          val response = client.readRecords(
            ReadRecordsRequest(
              recordType = ExerciseSessionRecord::class,
              timeRangeFilter = TimeRangeFilter.after(since),
              ascendingOrder = false,
              pageToken = pageToken,
            ),
          )
          for (record in response.records) {
            // This break leaves only the record loop. The do-while condition then stops paging
            // once count reaches max.
            if (count >= max) break
            if (record.exerciseType != ExerciseSessionRecord.EXERCISE_TYPE_RUNNING &&
              record.exerciseType != ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL
            ) {
              continue
            }
            // Distance and heart rate are fetched over the session's own start-to-end window.
            // Samples recorded outside a session are therefore not attached to it.
            val sessionRange = TimeRangeFilter.between(record.startTime, record.endTime)
            // A session with no distance data yields 0.0 rather than a missing field.
            val distance = client.aggregate(
              AggregateRequest(
                metrics = setOf(DistanceRecord.DISTANCE_TOTAL),
                timeRangeFilter = sessionRange,
              ),
            )[DistanceRecord.DISTANCE_TOTAL]?.inMeters ?: 0.0
            // Samples from every heart-rate record in the window are flattened in returned order,
            // then cut at MAX_HEART_RATE_SAMPLES.
            val heartRate = Arguments.createArray()
            client.readRecords(
              ReadRecordsRequest(
                recordType = HeartRateRecord::class,
                timeRangeFilter = sessionRange,
              ),
            ).records
              .flatMap { it.samples }
              .take(MAX_HEART_RATE_SAMPLES)
              .forEach { sample ->
                heartRate.pushMap(
                  Arguments.createMap().apply {
                    putString("time", sample.time.toString())
                    putDouble("bpm", sample.beatsPerMinute.toDouble())
                  },
                )
              }
            // A route that is absent, not consented to, or otherwise not Data becomes an empty
            // array instead of failing the whole read.
            val route = Arguments.createArray()
            (record.exerciseRouteResult as? ExerciseRouteResult.Data)
              ?.exerciseRoute
              ?.route
              .orEmpty()
              .take(MAX_ROUTE_POINTS)
              .forEach { location ->
                route.pushMap(
                  Arguments.createMap().apply {
                    putString("time", location.time.toString())
                    putDouble("latitude", location.latitude)
                    putDouble("longitude", location.longitude)
                  },
                )
              }
            // activityType is always "running" because every other exercise type was skipped
            // above.
            output.pushMap(
              Arguments.createMap().apply {
                putString("id", record.metadata.id)
                putString("activityType", "running")
                putString("title", record.title)
                putString("startDate", record.startTime.toString())
                putString("endDate", record.endTime.toString())
                putDouble("distanceMeters", distance)
                putArray("heartRate", heartRate)
                putArray("route", route)
              },
            )
            count++
          }
          // A null or empty token means the last page has been read.
          pageToken = response.pageToken
        } while (!pageToken.isNullOrEmpty() && count < max)
        promise.resolve(output)
      } catch (error: SecurityException) {
        promise.reject(
          "health_workouts_permission_denied",
          error.message ?: "Health Connect workout permission has not been granted.",
          error,
        )
      } catch (error: Exception) {
        promise.reject(
          "health_workouts_read_failed",
          error.message ?: "Could not read workouts from Health Connect.",
          error,
        )
      }
    }
  }

  /**
   * Resolves total steps for one local calendar day, plus 24 hourly step counts. The day and zone
   * are validated synchronously, before any coroutine starts.
   */
  @ReactMethod
  fun getDailySteps(input: ReadableMap, promise: Promise) {
    val day = input.getString("day").orEmpty()
    val timezone = input.getString("timezone").orEmpty()
    // dayRange parses the zone first, so an invalid zone is reported as a timezone error even when
    // the day is also malformed. Only LocalDate.parse failures reach the invalid-day branch.
    val dayRange = try {
      dayRange(day, timezone)
    } catch (error: DateTimeParseException) {
      promise.reject("health_steps_invalid_day", "Step day must be YYYY-MM-DD.", error)
      return
    } catch (error: Exception) {
      promise.reject("health_steps_invalid_timezone", error.message ?: "Step timezone is not valid.", error)
      return
    }

    moduleScope.launch {
      try {
        if (!isHealthConnectAvailable()) {
          promise.reject("health_steps_unavailable", "Health Connect is not available on this Android device.")
          return@launch
        }
        // All three step permissions are required here, not just the steps permission.
        if (!hasStepPermission()) {
          promise.reject("health_steps_permission_denied", "Health Connect step permission has not been granted.")
          return@launch
        }

        val start = dayRange.startAt
        val end = dayRange.endAt
        val client = healthClient()
        val response = client.aggregate(
          AggregateRequest(
            metrics = setOf(StepsRecord.COUNT_TOTAL),
            timeRangeFilter = TimeRangeFilter.between(start, end),
          ),
        )
        // With no step records in range, the aggregate has no value and the total reports 0.
        val steps = response[StepsRecord.COUNT_TOTAL] ?: 0L
        // The hourly list comes from 24 separate aggregate calls, issued after the daily total.
        val hourly = readHourlySteps(start, end)
        promise.resolve(stepPayload(day, timezone, start, end, steps, hourly))
      } catch (error: SecurityException) {
        promise.reject(
          "health_steps_permission_denied",
          error.message ?: "Health Connect step permission has not been granted.",
          error,
        )
      } catch (error: Exception) {
        promise.reject(
          "health_steps_read_failed",
          error.message ?: "Could not read daily steps from Health Connect.",
          error,
        )
      }
    }
  }

  /**
   * Same flow as getDailySteps, but for active kilocalories. The total is truncated to an integer,
   * and the hourly values keep one decimal place.
   */
  @ReactMethod
  fun getDailyEnergy(input: ReadableMap, promise: Promise) {
    val day = input.getString("day").orEmpty()
    val timezone = input.getString("timezone").orEmpty()
    val dayRange = try {
      dayRange(day, timezone)
    } catch (error: DateTimeParseException) {
      promise.reject("health_energy_invalid_day", "Active energy day must be YYYY-MM-DD.", error)
      return
    } catch (error: Exception) {
      promise.reject("health_energy_invalid_timezone", error.message ?: "Active energy timezone is not valid.", error)
      return
    }

    moduleScope.launch {
      try {
        if (!isHealthConnectAvailable()) {
          promise.reject("health_energy_unavailable", "Health Connect is not available on this Android device.")
          return@launch
        }
        if (!hasStepPermission()) {
          promise.reject("health_energy_permission_denied", "Health Connect active calories permission has not been granted.")
          return@launch
        }

        val start = dayRange.startAt
        val end = dayRange.endAt
        val client = healthClient()
        val response = client.aggregate(
          AggregateRequest(
            metrics = setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
            timeRangeFilter = TimeRangeFilter.between(start, end),
          ),
        )
        // An absent metric counts as 0.0 kcal rather than an error.
        val calories = response[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories ?: 0.0
        val hourly = readHourlyEnergy(start, end)
        promise.resolve(energyPayload(day, timezone, start, end, calories, hourly))
      } catch (error: SecurityException) {
        promise.reject(
          "health_energy_permission_denied",
          error.message ?: "Health Connect active calories permission has not been granted.",
          error,
        )
      } catch (error: Exception) {
        promise.reject(
          "health_energy_read_failed",
          error.message ?: "Could not read active calories from Health Connect.",
          error,
        )
      }
    }
  }

  /**
   * Returns the sleep sessions that end within the local day, converted into a flat stage list with
   * an asleep span and total minutes.
   */
  @ReactMethod
  fun getDailySleep(input: ReadableMap, promise: Promise) {
    val day = input.getString("day").orEmpty()
    val timezone = input.getString("timezone").orEmpty()
    val dayRange = try {
      dayRange(day, timezone)
    } catch (error: DateTimeParseException) {
      promise.reject("health_sleep_invalid_day", "Sleep day must be YYYY-MM-DD.", error)
      return
    } catch (error: Exception) {
      promise.reject("health_sleep_invalid_timezone", error.message ?: "Sleep timezone is not valid.", error)
      return
    }

    moduleScope.launch {
      try {
        if (!isHealthConnectAvailable()) {
          promise.reject("health_sleep_unavailable", "Health Connect is not available on this Android device.")
          return@launch
        }
        if (!hasStepPermission()) {
          promise.reject("health_sleep_permission_denied", "Health Connect sleep permission has not been granted.")
          return@launch
        }

        // The window starts 18 hours before local midnight, so a night that began the previous
        // evening is included. If the day starts at 00:00, the query opens at 06:00 the previous
        // day and runs to the next midnight.
        val queryStart = dayRange.startAt.minus(Duration.ofHours(18))
        val queryEnd = dayRange.endAt
        val client = healthClient()
        val response = client.readRecords(
          ReadRecordsRequest(
            recordType = SleepSessionRecord::class,
            timeRangeFilter = TimeRangeFilter.between(queryStart, queryEnd),
          ),
        )
        // A session belongs to the day it ends in, so the previous afternoon's nap and the night
        // that starts this evening are left out. The query bounds, not the local day bounds, go
        // into providerMeta. This lets the caller see exactly which window was read.
        val records = response.records.filter { it.endTime > dayRange.startAt && it.endTime <= dayRange.endAt }
        promise.resolve(sleepPayload(day, timezone, queryStart, queryEnd, records))
      } catch (error: SecurityException) {
        promise.reject(
          "health_sleep_permission_denied",
          error.message ?: "Health Connect sleep permission has not been granted.",
          error,
        )
      } catch (error: Exception) {
        promise.reject(
          "health_sleep_read_failed",
          error.message ?: "Could not read sleep from Health Connect.",
          error,
        )
      }
    }
  }

  /**
   * Reuses the launcher only while the activity is the same instance. Otherwise it unregisters the
   * old launcher and registers a new one under a fixed key on the current activity's registry.
   */
  private fun permissionLauncherFor(activity: Activity): ActivityResultLauncher<Set<String>> {
    val existing = permissionLauncher
    // Identity comparison is used because a recreated activity is a new object whose registry does
    // not know the old launcher.
    if (existing != null && permissionLauncherActivity === activity) return existing

    // Only activities that expose an ActivityResultRegistry can host the contract. Other
    // activities throw, and that error becomes the caller's permission_failed rejection.
    val registryOwner = activity as? ActivityResultRegistryOwner
      ?: throw IllegalStateException("Health Connect permissions are not available in this app shell.")
    // Unregistering first frees the fixed key before it is registered again on the new registry.
    existing?.unregister()
    permissionLauncherActivity = activity
    // This register overload has no lifecycle owner, so the launcher stays live until it is
    // unregistered here or in invalidate.
    val launcher = registryOwner.activityResultRegistry.register(
      "sellarel_health_steps_permission",
      permissionContract,
    ) { granted ->
      val promise = pendingPermissionPromise ?: return@register
      // The field is cleared before resolving, so a new request can start as soon as this one
      // settles.
      pendingPermissionPromise = null
      // The result must contain every permission in pendingPermissionSet, and extra grants do not
      // matter. Granting only steps out of the three step permissions therefore reports false.
      promise.resolve(permissionPayload(granted.containsAll(pendingPermissionSet)))
    }
    permissionLauncher = launcher
    return launcher
  }

  /**
   * Used as a guard by every public method. Any failure in the status check is treated as
   * unavailable rather than propagated.
   */
  private fun isHealthConnectAvailable(): Boolean {
    // Below API 26, the method reports unavailable without querying the client.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
    return try {
      HealthConnectClient.getSdkStatus(
        reactApplicationContext,
        HEALTH_CONNECT_PROVIDER_PACKAGE,
      ) == HealthConnectClient.SDK_AVAILABLE
    } catch (_: Exception) {
      false
    }
  }

  private fun historyAvailable(): Boolean = try {
    healthClient().features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_HISTORY) ==
      HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
  } catch (_: Exception) {
    false
  }

  /**
   * Defaults to false, so the first workout request on an install with history available always
   * adds the history permission.
   */
  private fun historyAsked(): Boolean = reactApplicationContext
    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    .getBoolean(PREF_HISTORY_ASKED, false)

  /**
   * apply writes asynchronously, but the in-memory value is updated at once, so historyAsked sees
   * true right away.
   */
  private fun markHistoryAsked() {
    reactApplicationContext
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(PREF_HISTORY_ASKED, true)
      .apply()
  }

  /**
   * Obtains the client through getOrCreate on every call instead of caching it in a field.
   */
  internal fun healthClient(): HealthConnectClient = HealthConnectClient.getOrCreate(reactApplicationContext)

  /**
   * Suspends on the permission controller. It must therefore run inside moduleScope, not directly
   * on the bridge thread.
   */
  internal suspend fun hasStepPermission(): Boolean {
    val granted = healthClient().permissionController.getGrantedPermissions()
    return granted.containsAll(stepPermissions)
  }

  /**
   * Shared result shape for every permission call. Both denial and unavailability produce {
   * granted: false }.
   */
  internal fun permissionPayload(granted: Boolean): WritableMap =
    Arguments.createMap().apply { putBoolean("granted", granted) }

  /**
   * Builds the steps result. readAt records when this map was built, not when the data was
   * recorded.
   */
  private fun stepPayload(
    day: String,
    timezone: String,
    startAt: Instant,
    endAt: Instant,
    steps: Long,
    hourly: List<Int>,
  ): WritableMap =
    Arguments.createMap().apply {
      putString("day", day)
      putString("timezone", timezone)
      // A Long total is clamped to the Int range before the narrowing toInt. A count above
      // Int.MAX_VALUE therefore becomes Int.MAX_VALUE instead of wrapping negative.
      putInt("steps", steps.coerceIn(0, Int.MAX_VALUE.toLong()).toInt())
      putString("source", "health_connect")
      putString("startAt", startAt.toString())
      putString("endAt", endAt.toString())
      putString("readAt", Instant.now().toString())
      putMap(
        "providerMeta",
        Arguments.createMap().apply {
          putArray("hourly", hourlyArray(hourly))
        },
      )
    }

  /**
   * Builds the energy result. The same hourly list is emitted under two keys, hourly and
   * hourlyCalories.
   */
  private fun energyPayload(
    day: String,
    timezone: String,
    startAt: Instant,
    endAt: Instant,
    calories: Double,
    hourly: List<Double>,
  ): WritableMap =
    Arguments.createMap().apply {
      putString("day", day)
      putString("timezone", timezone)
      // Truncates toward zero after flooring at 0. For example, 250.9 kcal is reported as 250.
      putInt("calories", calories.coerceAtLeast(0.0).toInt())
      putString("source", "health_connect")
      putString("startAt", startAt.toString())
      putString("endAt", endAt.toString())
      putString("readAt", Instant.now().toString())
      putMap(
        "providerMeta",
        Arguments.createMap().apply {
          putArray("hourly", hourlyDoubleArray(hourly))
          putArray("hourlyCalories", hourlyDoubleArray(hourly))
        },
      )
    }

  /**
   * Walks the sessions in start order. A session without stages counts as one asleep span.
   * Awake-type stages are listed but excluded from the start, end and duration totals.
   */
  private fun sleepPayload(
    day: String,
    timezone: String,
    queryStart: Instant,
    queryEnd: Instant,
    records: List<SleepSessionRecord>,
  ): WritableMap {
    val stages = Arguments.createArray()
    var startAt: Instant? = null
    var endAt: Instant? = null
    var durationMin = 0L

    records
      .sortedBy { it.startTime }
      .forEach { record ->
        if (record.stages.isEmpty()) {
          // A session with no stages is listed as one asleep stage covering the whole session.
          stages.pushMap(sleepStageMap("asleep", record.startTime, record.endTime))
          startAt = minInstant(startAt, record.startTime)
          endAt = maxInstant(endAt, record.endTime)
          // Minutes are truncated per span before summing. For example, two 90-second stages add
          // 1 + 1 = 2, not 3, and a reversed span adds 0.
          durationMin += Duration.between(record.startTime, record.endTime).toMinutes().coerceAtLeast(0)
        } else {
          record.stages
            .sortedBy { it.startTime }
            .forEach { stage ->
              val stageName = sleepStageName(stage.stage)
              stages.pushMap(sleepStageMap(stageName, stage.startTime, stage.endTime))
              // Stages count toward the totals only when they are not awake. OUT_OF_BED also maps
              // to "awake" and is therefore excluded.
              if (stageName != "awake" && stageName != "in_bed") {
                startAt = minInstant(startAt, stage.startTime)
                endAt = maxInstant(endAt, stage.endTime)
                durationMin += Duration.between(stage.startTime, stage.endTime).toMinutes().coerceAtLeast(0)
              }
            }
        }
      }

    // When no span counted as sleep, startAt and endAt are written as null while durationMin is 0.
    return Arguments.createMap().apply {
      putString("day", day)
      putString("timezone", timezone)
      putString("source", "health_connect")
      putString("startAt", startAt?.toString())
      putString("endAt", endAt?.toString())
      putInt("durationMin", durationMin.coerceIn(0, Int.MAX_VALUE.toLong()).toInt())
      putString("readAt", Instant.now().toString())
      putArray("stages", stages)
      putMap(
        "providerMeta",
        Arguments.createMap().apply {
          putString("queryStartAt", queryStart.toString())
          putString("queryEndAt", queryEnd.toString())
          // sessions counts every session of the day, including those that contributed only awake
          // stages.
          putInt("sessions", records.size)
        },
      )
    }
  }

  /**
   * Builds one element of the stages array, with the timestamps written as ISO-8601 instants.
   */
  private fun sleepStageMap(stage: String, startAt: Instant, endAt: Instant): WritableMap =
    Arguments.createMap().apply {
      putString("stage", stage)
      putString("startAt", startAt.toString())
      putString("endAt", endAt.toString())
    }

  /**
   * Collapses Health Connect stage codes into the labels sleepPayload filters on. OUT_OF_BED is
   * merged into "awake", while SLEEPING and any unlisted code, including unknown, become "asleep".
   */
  private fun sleepStageName(stage: Int): String =
    when (stage) {
      SleepSessionRecord.STAGE_TYPE_DEEP -> "deep"
      SleepSessionRecord.STAGE_TYPE_LIGHT -> "light"
      SleepSessionRecord.STAGE_TYPE_REM -> "rem"
      SleepSessionRecord.STAGE_TYPE_AWAKE, SleepSessionRecord.STAGE_TYPE_OUT_OF_BED -> "awake"
      SleepSessionRecord.STAGE_TYPE_SLEEPING -> "asleep"
      else -> "asleep"
    }

  /**
   * A null current means nothing has been seen yet, so the first candidate always wins.
   */
  private fun minInstant(current: Instant?, candidate: Instant): Instant =
    if (current == null || candidate.isBefore(current)) candidate else current

  /**
   * Mirror of minInstant, keeping the later instant.
   */
  private fun maxInstant(current: Instant?, candidate: Instant): Instant =
    if (current == null || candidate.isAfter(current)) candidate else current

  /**
   * Aggregates steps one hour at a time from startAt and always returns exactly 24 entries. The
   * last bucket is clipped to endAt.
   */
  private suspend fun readHourlySteps(startAt: Instant, endAt: Instant): List<Int> {
    val hourly = mutableListOf<Int>()
    val client = healthClient()
    var cursor = startAt
    // The size cap means a 25-hour day yields buckets only for its first 24 hours.
    while (cursor.isBefore(endAt) && hourly.size < 24) {
      // Clipping keeps the last request inside the day. On a 23-hour day the loop stops after 23
      // buckets, and one zero is then padded.
      val next = cursor.plus(Duration.ofHours(1)).let { if (it.isAfter(endAt)) endAt else it }
      val response = client.aggregate(
        AggregateRequest(
          metrics = setOf(StepsRecord.COUNT_TOTAL),
          timeRangeFilter = TimeRangeFilter.between(cursor, next),
        ),
      )
      // Each hour is clamped to the Int range in the same way as the daily total.
      hourly.add((response[StepsRecord.COUNT_TOTAL] ?: 0L).coerceIn(0, Int.MAX_VALUE.toLong()).toInt())
      cursor = next
    }
    // Padding keeps the array length fixed at 24 whatever the length of the day.
    while (hourly.size < 24) hourly.add(0)
    return hourly
  }

  /**
   * Same hourly walk as readHourlySteps, but for active kilocalories as Double.
   */
  private suspend fun readHourlyEnergy(startAt: Instant, endAt: Instant): List<Double> {
    val hourly = mutableListOf<Double>()
    val client = healthClient()
    var cursor = startAt
    while (cursor.isBefore(endAt) && hourly.size < 24) {
      val next = cursor.plus(Duration.ofHours(1)).let { if (it.isAfter(endAt)) endAt else it }
      val response = client.aggregate(
        AggregateRequest(
          metrics = setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
          timeRangeFilter = TimeRangeFilter.between(cursor, next),
        ),
      )
      val calories = response[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories ?: 0.0
      // Floors negatives to 0 and truncates to one decimal place. For example, 12.37 becomes
      // 123.7, truncates to 123, and is divided back to 12.3.
      hourly.add(((calories.coerceAtLeast(0.0) * 10.0).toInt() / 10.0))
      cursor = next
    }
    while (hourly.size < 24) hourly.add(0.0)
    return hourly
  }

  /**
   * Copies at most 24 values into a bridge array and floors each at 0. Extra entries are dropped.
   */
  private fun hourlyArray(values: List<Int>): WritableArray =
    Arguments.createArray().apply {
      values.take(24).forEach { pushInt(it.coerceAtLeast(0)) }
    }

  /**
   * Double counterpart of hourlyArray. Each call builds a fresh array, because a WritableArray can
   * be put into only one parent map.
   */
  private fun hourlyDoubleArray(values: List<Double>): WritableArray =
    Arguments.createArray().apply {
      values.take(24).forEach { pushDouble(it.coerceAtLeast(0.0)) }
    }

  /**
   * Converts a local calendar day in the given zone into instants from that midnight to the next.
   * The range can therefore span 23 or 25 hours on a daylight-saving change.
   */
  private fun dayRange(day: String, timezone: String): StepDayRange {
    // A blank timezone falls back to UTC. Any other string must be a zone ID accepted by
    // ZoneId.of, or the call throws.
    val zone = ZoneId.of(timezone.ifBlank { "UTC" })
    // Only ISO dates of the form YYYY-MM-DD parse here. Anything else throws
    // DateTimeParseException.
    val date = LocalDate.parse(day)
    return StepDayRange(
      startAt = date.atStartOfDay(zone).toInstant(),
      endAt = date.plusDays(1).atStartOfDay(zone).toInstant(),
    )
  }

  /**
   * Holds the instant bounds of one local day, which the daily reads pass to
   * TimeRangeFilter.between.
   */
  private data class StepDayRange(
    val startAt: Instant,
    val endAt: Instant,
  )
}
