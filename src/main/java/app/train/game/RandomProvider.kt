/*
 * Hands out a new java.util.Random on each call.
 */
package app.train.game

import java.util.Random

object RandomProvider : () -> Random {

    override fun invoke() = Random()

}
