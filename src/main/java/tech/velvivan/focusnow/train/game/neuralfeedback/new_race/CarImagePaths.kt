/*
 * Returns seven image folder paths, level1 through level7, in that order.
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

object CarImagePaths : () -> List<String> {

    override fun invoke() = (1..7).map { "images/new_car/level$it" }
}
