/*
 * Reads running and treadmill sessions from Health Connect between a start instant and now, newest
 * first, and resolves them to JavaScript as an array of maps. Sessions are read 200 to a page
 * until the pages run out or cap running sessions are collected. Each kept session then gets its
 * own distance aggregate, a full heart-rate read and its route when one is available. Heart-rate
 * samples and route points are thinned by a stride before they are written, which keeps each
 * workout's size bounded. A SecurityException rejects with a permission code, and any other
 * failure rejects with its own message or a default one.
 */
package com.sellarel.app.health

import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.sellarel.app.health.SellarelHealthStepsModule.Companion.MAX_HEART_RATE_SAMPLES
import com.sellarel.app.health.SellarelHealthStepsModule.Companion.MAX_ROUTE_POINTS
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeParseException

internal suspend fun SellarelHealthStepsModule.getRunningWorkouts(
    sinceIso: String,
    cap: Int,
    promise: Promise,
) {
    try {
        // Now is taken once, so the fallback window and the time filter share the same end.
        val end = Instant.now()
        val start = try {
            // Any string that Instant.parse rejects, such as a date with no time or zone, falls
            // back to a window of 182 days before now.
            Instant.parse(sinceIso)
        } catch (_: DateTimeParseException) {
            end.minus(Duration.ofDays(182))
        }
        val client = healthClient()
        val running = ArrayList<ExerciseSessionRecord>()
        var pageToken: String? = null
        // The check runs after each page, and one page can add several runs, so running may grow
        // past cap; take(cap) trims it below. A cap of 0 still reads one page and resolves an
        // empty array, while a negative cap makes take throw and the call rejects as
        // health_workouts_failed.
        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = ExerciseSessionRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(start, end),
                    ascendingOrder = false,
                    pageSize = 200,
                    pageToken = pageToken,
                ),
            )
            for (record in response.records) {
                val type = record.exerciseType
                if (type == ExerciseSessionRecord.EXERCISE_TYPE_RUNNING ||
                    type == ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL
                ) {
                    running.add(record)
                }
            }
            pageToken = response.pageToken
        } while (pageToken != null && running.size < cap)

        val workouts = Arguments.createArray()
        // Each workout issues one aggregate call plus at least one heart-rate read, so the cost
        // grows with cap.
        for (record in running.take(cap)) {
            val range = TimeRangeFilter.between(record.startTime, record.endTime)
            // Distance is summed over every DistanceRecord in the session's time window, whatever
            // app wrote it; when there are no records the value is 0.0.
            val aggregate = client.aggregate(
                AggregateRequest(
                    setOf(DistanceRecord.DISTANCE_TOTAL),
                    timeRangeFilter = range,
                ),
            )
            val distanceM = aggregate[DistanceRecord.DISTANCE_TOTAL]?.inMeters ?: 0.0

            // Every page is read, so a long run keeps all of its heart-rate records.
            val hrRecords = ArrayList<HeartRateRecord>()
            var hrPageToken: String? = null
            do {
                val hrResponse = client.readRecords(
                    ReadRecordsRequest(
                        recordType = HeartRateRecord::class,
                        timeRangeFilter = range,
                        pageSize = 1000,
                        pageToken = hrPageToken,
                    ),
                )
                hrRecords.addAll(hrResponse.records)
                hrPageToken = hrResponse.pageToken
            } while (hrPageToken != null)
            // Records can overlap, so samples are deduplicated by timestamp, keeping the first
            // seen, and then sorted ascending.
            val hrSamples: List<HeartRateRecord.Sample> = hrRecords
                .flatMap { it.samples }
                .distinctBy { it.time }
                .sortedBy { it.time }

            // A route is present only for a Data result; any other result, or a null route, gives
            // an empty list.
            val route: List<ExerciseRoute.Location> = when (val result = record.exerciseRouteResult) {
                is ExerciseRouteResult.Data -> result.exerciseRoute?.route ?: emptyList()
                else -> emptyList()
            }

            val item = Arguments.createMap()
            item.putString("id", record.metadata.id)
            item.putString("startDate", record.startTime.toString())
            item.putString("endDate", record.endTime.toString())
            // Duration.seconds drops the fraction, so 90.7 s becomes 90.
            item.putDouble("durationS", Duration.between(record.startTime, record.endTime).seconds.toDouble())
            item.putDouble("distanceM", distanceM)
            item.putBoolean("indoor", record.exerciseType == ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL)
            // This is the package name of the app that wrote the session, not a display name.
            item.putString("sourceName", record.metadata.dataOrigin.packageName)

            // Downsample to at most about MAX_HEART_RATE_SAMPLES heart-rate points
            // Ceiling division picks the stride: 2000 samples give 3, keeping indices 0, 3, …
            // 1998, which is 667 points. No samples leave the array empty.
            val everyHr = maxOf(1, (hrSamples.size + MAX_HEART_RATE_SAMPLES - 1) / MAX_HEART_RATE_SAMPLES)
            val hr = Arguments.createArray()
            var i = 0
            // The stride starts at index 0, so the first sample is always kept, and the last one
            // only when its index is a multiple of the stride.
            while (i < hrSamples.size) {
                val sample = hrSamples[i]
                val point = Arguments.createMap()
                // Times are epoch milliseconds stored as a double to fit JavaScript's number type.
                point.putDouble("t", sample.time.toEpochMilli().toDouble())
                point.putDouble("bpm", sample.beatsPerMinute.toDouble())
                hr.pushMap(point)
                i += everyHr
            }
            item.putArray("heartRate", hr)

            // Downsample to at most about MAX_ROUTE_POINTS route points
            // Same stride rule: 7000 points give 3, keeping 2334.
            val everyRoute = maxOf(1, (route.size + MAX_ROUTE_POINTS - 1) / MAX_ROUTE_POINTS)
            val coordinates = Arguments.createArray()
            var j = 0
            while (j < route.size) {
                val location = route[j]
                val point = Arguments.createMap()
                point.putDouble("lat", location.latitude)
                point.putDouble("lng", location.longitude)
                // The alt key is added only when altitude exists, so readers must treat it as
                // optional.
                location.altitude?.let { alt -> point.putDouble("alt", alt.inMeters) }
                point.putDouble("t", location.time.toEpochMilli().toDouble())
                coordinates.pushMap(point)
                j += everyRoute
            }
            item.putArray("route", coordinates)

            workouts.pushMap(item)
        }
        promise.resolve(workouts)
    } catch (e: SecurityException) {
        // This catch comes before the generic Exception catch; if the order were swapped, a denied
        // permission would reject as health_workouts_failed.
        promise.reject(
            "health_workouts_permission",
            "Allow Pacemark to read your workouts in Health Connect to sync your runs.",
            e,
        )
    } catch (e: Exception) {
        // When the exception carries no message, the fixed default text is used.
        promise.reject(
            "health_workouts_failed",
            e.message ?: "Could not read your runs from Health Connect.",
            e,
        )
    }
}
