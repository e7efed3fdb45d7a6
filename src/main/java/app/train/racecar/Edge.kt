/*
 * Immutable value triple: a distance with left and right change amounts.
 */
package app.train.racecar

data class Edge(
    val distance: Float,
    val leftChange: Float,
    val rightChange: Float
)
