// Stand-in for the device's Health Connect service, behind the real connect-client: a Robolectric
// shadow of the platform HealthConnectManager that keeps records in memory. Records get in as
// other apps put them there, through the client's insertRecords; reads and aggregates need the
// matching read permission, which the user grants on Health Connect's screen (grant). A record
// belongs to a time range when its start time lies in [start, end).
package healthconnect

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.HealthPermissions
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.os.OutcomeReceiver
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

@Implements(HealthConnectManager::class)
class ShadowHealthConnectManager {
  companion object {
    private val store = mutableListOf<Record>()

    private val readPermissions = mapOf(
      StepsRecord::class.java to HealthPermissions.READ_STEPS,
      SleepSessionRecord::class.java to HealthPermissions.READ_SLEEP,
      ActiveCaloriesBurnedRecord::class.java to HealthPermissions.READ_ACTIVE_CALORIES_BURNED,
      ExerciseSessionRecord::class.java to HealthPermissions.READ_EXERCISE,
      HeartRateRecord::class.java to HealthPermissions.READ_HEART_RATE,
      DistanceRecord::class.java to HealthPermissions.READ_DISTANCE,
    )

    /**
     * Puts an empty service on the device: the platform then hands out a HealthConnectManager.
     * The store outlives a test in the same sandbox, so each test installs anew.
     */
    @JvmStatic
    fun install() {
      synchronized(store) { store.clear() }
      ShadowServiceManager.addBinderService(
        "healthconnect",
        IHealthConnectService::class.java,
        ReflectionHelpers.createNullProxy(IHealthConnectService::class.java),
      )
    }

    /** The user's grant on Health Connect's permission screen. */
    @JvmStatic
    fun grant(context: Context, vararg permissions: String) {
      val packageManager = shadowOf(context.packageManager)
      val info = packageManager.getInternalMutablePackageInfo(context.packageName)
      val flags = info.requestedPermissionsFlags
      info.requestedPermissions?.forEachIndexed { index, permission ->
        if (permission in permissions) flags!![index] = flags[index] or PackageInfo.REQUESTED_PERMISSION_GRANTED
      }
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
    }

    private fun startOf(record: Record): Instant =
      (record as? IntervalRecord)?.startTime ?: (record as InstantRecord).time

    private fun inRange(record: Record, filter: TimeRangeFilter?): Boolean {
      // Only instant ranges are handled here: a LocalTimeRangeFilter, which the platform accepts,
      // fails this cast.
      val range = filter as TimeInstantRangeFilter? ?: return true
      val start = startOf(record)
      return (range.startTime == null || !start.isBefore(range.startTime)) &&
        (range.endTime == null || start.isBefore(range.endTime))
    }

    private fun checkRead(type: Class<*>) {
      val permission = readPermissions[type] ?: return
      if (RuntimeEnvironment.getApplication().checkSelfPermission(permission) !=
        PackageManager.PERMISSION_GRANTED
      ) {
        throw HealthConnectException(HealthConnectException.ERROR_SECURITY, "$permission not granted")
      }
    }

    private fun matching(type: Class<*>, filter: TimeRangeFilter?): List<Record> {
      checkRead(type)
      return synchronized(store) { store.filter { type.isInstance(it) && inRange(it, filter) } }
    }

    private fun <R> answer(
      executor: Executor,
      callback: OutcomeReceiver<R, HealthConnectException>,
      result: () -> R,
    ) {
      try {
        val value = result()
        executor.execute { callback.onResult(value) }
      } catch (error: HealthConnectException) {
        executor.execute { callback.onError(error) }
      }
    }
  }

  @Implementation
  fun insertRecords(
    records: List<Record>,
    executor: Executor,
    callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>,
  ) = answer(executor, callback) {
    // No write permission is checked here. The platform rejects inserts of record types the app
    // may not write.
    val packageName = RuntimeEnvironment.getApplication().packageName
    val stored = records.map {
      it.toRecordInternal()
        .setUuid(UUID.randomUUID())
        .setPackageName(packageName)
        .setLastModifiedTime(System.currentTimeMillis())
        .toExternalRecord()
    }
    synchronized(store) { store.addAll(stored) }
    InsertRecordsResponse(stored)
  }

  /** Pages carry their order in the token's low bit: the platform sends no order with a token. */
  @Implementation
  fun <T : Record> readRecords(
    request: ReadRecordsRequest<T>,
    executor: Executor,
    callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
  ) = answer(executor, callback) {
    // Only filter requests are served: a ReadRecordsRequestUsingIds, which the platform supports,
    // fails this cast.
    val filters = request as ReadRecordsRequestUsingFilters<T>
    val token = filters.pageToken
    val ascending = if (token == -1L) filters.isAscending else token and 1L == 1L
    val offset = if (token == -1L) 0 else (token shr 1).toInt()
    val sorted = matching(request.recordType, filters.timeRangeFilter).sortedBy { startOf(it) }
    val ordered = if (ascending) sorted else sorted.reversed()
    val page = ordered.drop(offset).take(filters.pageSize)
    val next = offset + page.size
    val nextToken = if (next < ordered.size) (next.toLong() shl 1) or (if (ascending) 1L else 0L) else -1L
    ReadRecordsResponse(page.map { request.recordType.cast(it) }, nextToken)
  }

  @Implementation
  fun <T> aggregate(
    request: AggregateRecordsRequest<T>,
    executor: Executor,
    callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>,
  ) = answer(executor, callback) {
    val results = HashMap<Int, AggregateResult<*>>()
    for (type in request.aggregationTypes) {
      // Aggregation types other than these three totals are left out of the response. The platform
      // also computes others, such as HeartRateRecord.BPM_MAX.
      val recordType = when (type) {
        StepsRecord.STEPS_COUNT_TOTAL -> StepsRecord::class.java
        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL -> ActiveCaloriesBurnedRecord::class.java
        DistanceRecord.DISTANCE_TOTAL -> DistanceRecord::class.java
        else -> continue
      }
      val records = matching(recordType, request.timeRangeFilter)
      if (records.isEmpty()) continue
      val total: Any = when (recordType) {
        StepsRecord::class.java -> records.sumOf { (it as StepsRecord).count }
        DistanceRecord::class.java -> Length.fromMeters(records.sumOf { (it as DistanceRecord).distance.inMeters })
        else -> Energy.fromCalories(records.sumOf { (it as ActiveCaloriesBurnedRecord).energy.inCalories })
      }
      results[type.aggregationTypeIdentifier] = AggregateResult(total)
        .setDataOrigins(records.map { it.metadata.dataOrigin.packageName }.distinct())
    }
    AggregateRecordsResponse<T>(results)
  }
}
