/*
 * Supplies a fresh list of four provider colors, red, yellow, green and blue, on each call.
 */
package app.train.game

object ColorsProvider : () -> ArrayList<GameProviders.ProviderColor> {

    override fun invoke()
     = arrayListOf(
      GameProviders.ProviderColor.RED,
      GameProviders.ProviderColor.YELLOW,
      GameProviders.ProviderColor.GREEN,
      GameProviders.ProviderColor.BLUE
    )
}
