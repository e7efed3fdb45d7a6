/*
 * Integer codes for the three named training types.
 */
package app.brisano

object TrainType {
    const val TYPE_MEDITATION = 1
    const val TYPE_NEURAL = 2
    const val TYPE_ATTENTION = 3
}
