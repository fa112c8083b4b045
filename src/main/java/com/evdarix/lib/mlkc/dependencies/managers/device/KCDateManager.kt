/*
 * Dates come from the system clock; addDelta builds a new Date, so 1000 ms plus 500 gives 1500 ms
 * and leaves the input untouched.
 */
package com.evdarix.lib.mlkc.dependencies.managers.device

import java.util.Date

internal class KCDateManager : IDateManager {

    override fun getCurrentDate() = Date()

    override fun getDateFromTimestamp(timestamp: Long) = Date(timestamp)

    override fun addDelta(date: Date, deltaInMillis: Long) = Date(date.time + deltaInMillis)
}
