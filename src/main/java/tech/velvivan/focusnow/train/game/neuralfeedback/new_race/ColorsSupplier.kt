/*
 * Supplies the three band colours, in the index order that DashBoard uses for its attention bands.
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

object ColorsSupplier : () -> List<Int> {
    override fun invoke(): List<Int> =
        listOf(0xFF297DFC.toInt(), 0xFFFFCE48.toInt(), 0xFFF53B2E.toInt())
}
