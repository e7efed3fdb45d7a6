/*
 * Declares a span of time by its start and end values.
 */
package app.util

interface TimeRange {
    fun getStartTime(): Long
    fun getEndTime(): Long
}
