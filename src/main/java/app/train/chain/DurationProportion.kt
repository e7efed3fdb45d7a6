/*
 * Holds three duration strings, labelled high, mid and low.
 */
package app.train.chain

data class DurationProportion(
    val highDuration: String,
    val midDuration: String,
    val lowDuration: String
)
