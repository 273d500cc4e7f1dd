/*
 * Reads daily step totals from Health Connect and caches some of them in SharedPreferences. Each
 * query aggregates step counts per calendar day between two local midnights, and each result
 * bucket is matched by its start date as yyyyMMdd. readStepsData returns up to seven past days and
 * saves yesterday's total. readYesterdayStepData uses that saved total as a baseline and returns
 * yesterday only when the count has grown, so it returns nothing until readStepsData has saved
 * yesterday's value on the current day. readAndSaveTodayStepCount stores today's running total
 * with its date, and getTodayStepCount gives that value back only while the date still matches.
 */
package mylib

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.edit
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.format.DateTimeFormatter
import jp.co.taltaza.parkksbapp.CustomApplication
import jp.co.taltaza.parkksbapp.SpAppPref
import jp.co.taltaza.parkksbapp.bean.DailyStepInfo
import kotlin.comparisons.maxOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class HealthConnectManager(private val context: Context) {
    /**
     * Created lazily, so building the manager or calling isHealthConnectAvailable does not create
     * a client.
     */
    private val healthConnectClient: HealthConnectClient by lazy {
        HealthConnectClient.getOrCreate(context)
    }
    /**
     * Read from the application instance rather than the context passed in; all four keys below
     * live in this one store.
     */
    private val sharedPref: SharedPreferences by lazy {
        SpAppPref.getPref(CustomApplication.getInstance())
    }

    companion object {
        /**
         * The two SP_YESTERDAY keys are always written as a pair, and so are SP_LAST_READ_DATE
         * with SP_TODAY_STEP_COUNT; each date is stored as yyyyMMdd.
         */
        private const val SP_TODAY_STEP_COUNT = "sp.sports.step.today.count"
        private const val SP_LAST_READ_DATE = "sp.sports.step.read.latest.date"
        private const val SP_YESTERDAY_STEP = "sp.step.healthconnect.yesterday"
        private const val SP_YESTERDAY_STEP_COUNT = "sp.step.healthconnect.yesterday.step"
    }

    // 권한 상수 정의
    val permissions = setOf(
        HealthPermission.getReadPermission(StepsRecord::class)
    )

    // HealthConnect 사용 가능 여부 확인
    fun isHealthConnectAvailable(): Boolean {
        return HealthConnectClient.getSdkStatus(context, "com.google.android.apps.healthdata") == HealthConnectClient.SDK_AVAILABLE
    }

    /**
     * Returns true only when every entry of permissions has been granted; errors from the client
     * propagate to the caller.
     */
    suspend fun hasPermission(): Boolean {
        val granted = healthConnectClient.permissionController.getGrantedPermissions()
        return granted.containsAll(permissions)
    }

    fun hasPermissionWithCallback(callback: (Boolean, Throwable?) -> Unit) {
        // The check runs on the main dispatcher, so the callback runs there too; any exception is
        // reported as false together with the throwable.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val result = hasPermission()
                callback(result, null)
            } catch (e: Exception) {
                callback(false, e)
            }
        }
    }

    // ActivityResultLauncher 등록을 위한 유틸 함수
    fun requestPermissionsActivityContract(): ActivityResultContract<Set<String>, Set<String>> {
        return PermissionController.createRequestPermissionResultContract()
    }


    /**
     * The launcher should be registered with the contract from requestPermissionsActivityContract
     * so that it accepts this permission set.
     */
    fun requestPermissions(requestPermissions: ActivityResultLauncher<Set<String>>) {
        requestPermissions.launch(permissions)
    }

    fun readStepsData(lastSendDate: String): List<DailyStepInfo> {
        val result = ArrayList<DailyStepInfo>()
        // Below API 28 the method returns an empty list without querying.
        if (Build.VERSION.SDK_INT < 28) return result

        // runBlocking blocks the calling thread until the aggregate query finishes.
        return runBlocking {
            try {
                // 오늘 날짜의 자정부터 7일 전 데이터 가져오기
                val currentDateTime = LocalDateTime.now()
                val endDateTime = LocalDateTime.of(
                    currentDateTime.year,
                    currentDateTime.month,
                    currentDateTime.dayOfMonth,
                    0, 0, 0  // 오늘 자정
                )
                // The window covers the seven whole days before today; today itself is excluded
                // because the end is today's midnight.
                val startDateTime = endDateTime.minusDays(7)

                // lastSendDate가 더 최신이면 그 날짜부터 조회
                val adjustedStartDateTime = if ("" != lastSendDate) {
                    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                    val lastDate = LocalDate.parse(lastSendDate, formatter).atStartOfDay()
                    // For example, a lastSendDate from three days ago moves the start to that
                    // day's midnight, while a date older than seven days leaves the start
                    // unchanged; a string that does not parse as yyyy-MM-dd throws and ends with
                    // an empty list.
                    maxOf(lastDate, startDateTime)
                } else {
                    startDateTime
                }
                val response = healthConnectClient.aggregateGroupByPeriod(
                    AggregateGroupByPeriodRequest(
                        metrics = setOf(StepsRecord.COUNT_TOTAL),
                        timeRangeFilter = TimeRangeFilter.between(adjustedStartDateTime, endDateTime),
                        timeRangeSlicer = Period.ofDays(1)
                    )
                )

                val formatter = java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd")

                // 전날 날짜를 한 번만 계산
                val yesterdayDate = LocalDate.now().minusDays(1).format(formatter)
                response.forEach {
                    // A day without aggregated steps is reported as 0 rather than skipped.
                    val value = it.result[StepsRecord.COUNT_TOTAL] ?: 0L
                    val date = it.startTime.format(formatter)
                    result.add(
                        DailyStepInfo(
                            date,
                            value
                        )
                    )
                    // Saving yesterday's total gives readYesterdayStepData its baseline and the
                    // date it checks against.
                    if (date == yesterdayDate) {
                        sharedPref.edit {
                            putString(SP_YESTERDAY_STEP,yesterdayDate)
                            putLong(SP_YESTERDAY_STEP_COUNT,value)
                        }
                    }
                }


            } catch (e: Exception) {
            }
            // Any failure is swallowed and the entries collected so far are returned, which may be
            // none.
            result
        }
    }


    fun readYesterdayStepData(): List<DailyStepInfo> {
        val result = ArrayList<DailyStepInfo>()
        // Below API 28 an empty list is returned.
        if (Build.VERSION.SDK_INT < 28) return result


        val formatter =  DateTimeFormatter.ofPattern("yyyyMMdd")
        val yesterdayDate = LocalDate.now().minusDays(1).format(formatter)

        val preDate = sharedPref.getString(SP_YESTERDAY_STEP,"")
        // Without a baseline saved for yesterday's date, nothing is queried and an empty list is
        // returned.
        if(preDate!=yesterdayDate) return result

        val preCount = sharedPref.getLong(SP_YESTERDAY_STEP_COUNT,0)

        return runBlocking {
            try {
                // 전날 자정부터 오늘 자정까지의 데이터 가져오기
                val currentDateTime = LocalDateTime.now()
                val endDateTime = LocalDateTime.of(
                    currentDateTime.year,
                    currentDateTime.month,
                    currentDateTime.dayOfMonth,
                    0, 0, 0  // 오늘 자정
                )
                // The query covers exactly yesterday, from its midnight to today's midnight.
                val startDateTime = endDateTime.minusDays(1)

                val response = healthConnectClient.aggregateGroupByPeriod(
                    AggregateGroupByPeriodRequest(
                        metrics = setOf(StepsRecord.COUNT_TOTAL),
                        timeRangeFilter = TimeRangeFilter.between(startDateTime, endDateTime),
                        timeRangeSlicer = Period.ofDays(1)
                    )
                )
                response.forEach {
                    val value = it.result[StepsRecord.COUNT_TOTAL] ?: 0L
                    val date = it.startTime.format(formatter)
                    if(date==yesterdayDate){
                        // This returns early with the empty list when the count has not grown:
                        // with a baseline of 5000, a new total of 5000 returns nothing, and 5200
                        // saves 5200 as the new baseline and returns it.
                        if(value <= preCount) return@runBlocking result
                        sharedPref.edit {
                            putString(SP_YESTERDAY_STEP,yesterdayDate)
                            putLong(SP_YESTERDAY_STEP_COUNT,value)
                        }
                        result.add(DailyStepInfo(date,value))
                    }
                }
            }catch (e:Exception){
            }
            result
        }
    }

    /**
     * 저장된 오늘의 step 수를 반환 (저장된 날짜가 오늘이 아니면 0)
     */
    fun getTodayStepCount(): Long {
        // Below API 28 the count is always 0.
        if (Build.VERSION.SDK_INT < 28) return 0L

        val formatter =  DateTimeFormatter.ofPattern("yyyyMMdd")
        val today = LocalDateTime.now().format(formatter)

        val preDate = sharedPref.getString(SP_LAST_READ_DATE,"")
        // A count saved on an earlier day yields 0 instead of a stale value.
        if(preDate!=today) return 0L

        // Returns the value saved by the last readAndSaveTodayStepCount on the same day.
        return sharedPref.getLong(SP_TODAY_STEP_COUNT,0)
    }

    suspend fun readAndSaveTodayStepCount(): Long {
        if (Build.VERSION.SDK_INT < 28) return 0L

        val formatter =  DateTimeFormatter.ofPattern("yyyyMMdd")
        val today = LocalDateTime.now().format(formatter)

        return try {
            // 오늘 자정부터 내일 자정까지
            val currentDateTime = LocalDateTime.now().plusDays(1)
            val endDateTime = LocalDateTime.of(
                currentDateTime.year,
                currentDateTime.month,
                currentDateTime.dayOfMonth,
                0, 0, 0  // 내일 자정
            )
            val startDateTime = endDateTime.minusDays(1)

            val response = healthConnectClient.aggregateGroupByPeriod(
                AggregateGroupByPeriodRequest(
                    metrics = setOf(StepsRecord.COUNT_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(startDateTime, endDateTime),
                    timeRangeSlicer = Period.ofDays(1)
                )
            )
            var totalSteps = 0L
            val formatter =  DateTimeFormatter.ofPattern("yyyyMMdd")
            response.forEach {
                val value = it.result[StepsRecord.COUNT_TOTAL] ?: 0L
                val date = it.startTime.format(formatter)
                // Only the bucket that starts today counts; if there is none, the total stays 0.
                if(today == date){
                    totalSteps = value
                }
            }

            // The total is saved even when it is 0, together with today's date, so
            // getTodayStepCount returns it until the date changes.
            sharedPref.edit {
                putString(SP_LAST_READ_DATE,today)
                putLong(SP_TODAY_STEP_COUNT,totalSteps)
            }
            totalSteps
        } catch (e: Exception) {
            // On failure 0 is returned and the saved values are left as they were.
            0L
        }
    }

}
