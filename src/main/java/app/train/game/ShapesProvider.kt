/*
 * Supplies a fresh list of six shape kinds, drop, triangle, hexagon, circle, star and square, on
 * each call.
 */
package app.train.game

object ShapesProvider : () -> ArrayList<GameProviders.ShapeKind> {

    override fun invoke()
     = arrayListOf(
      GameProviders.ShapeKind.DROP,
      GameProviders.ShapeKind.TRIANGLE,
      GameProviders.ShapeKind.HEXAGON,
      GameProviders.ShapeKind.CIRCLE,
      GameProviders.ShapeKind.STAR,
      GameProviders.ShapeKind.SQUARE
    )

}
