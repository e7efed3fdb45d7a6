/*
 * Extension property returning the local index of the plan's current train item.
 */
package app.domain.repository

val TrainPlanRepository.trainLocalIndex: String
    get() = currentTrainItem!!.localIndex
