/*
 * Shared string key for the best racing-car attention value.
 */
package app.train.racecar

const val BEST_ATTENTION_KEY = "best_new_racing_car_attention"
