/*
 * Default stage and base reward per stage, indexed by stage minus one.
 */
package app.train.sound

const val defaultLevel = 1
val rewardTable = intArrayOf(11, 22, 33, 44, 55, 66, 77)
