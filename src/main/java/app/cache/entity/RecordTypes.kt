/*
 * Holds two integer constants, 1 and 2, as compile-time values.
 */
package app.cache.entity

object RecordTypes {
    const val TYPE_FIRST = 1
    const val TYPE_SECOND = 2
}
