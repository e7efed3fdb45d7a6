/*
 * Supplies a fresh list of five pattern kinds, half, diamond, full, horizontal and vertical, on
 * each call.
 */
package app.train.game

object PatternsProvider : () -> ArrayList<GameProviders.PatternKind> {
    override fun invoke() : ArrayList<GameProviders.PatternKind>
    = arrayListOf(
      GameProviders.PatternKind.HALF,
      GameProviders.PatternKind.DIAMOND,
      GameProviders.PatternKind.FULL,
      GameProviders.PatternKind.HORIZONTAL,
      GameProviders.PatternKind.VERTICAL
    )
}
