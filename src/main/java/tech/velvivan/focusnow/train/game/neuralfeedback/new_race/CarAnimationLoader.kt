/*
 * Loads seven car Lottie compositions from raw resources and returns them as an array whenever the
 * loader is invoked like a function.
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

import android.content.Context
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import tech.velvivan.focusnow.R

class CarAnimationLoader(private val context: Context) : () -> Array<LottieComposition> {

    override fun invoke(): Array<LottieComposition> {
        // Each parse runs synchronously on the calling thread. Index 0 holds new_car1 and index 6
        // holds new_car7. A failed parse leaves value null, so the !! throws.
        return arrayOf(
            LottieCompositionFactory.fromRawResSync(context, R.raw.new_car1).value!!,
            LottieCompositionFactory.fromRawResSync(context, R.raw.new_car2).value!!,
            LottieCompositionFactory.fromRawResSync(context, R.raw.new_car3).value!!,
            LottieCompositionFactory.fromRawResSync(context, R.raw.new_car4).value!!,
            LottieCompositionFactory.fromRawResSync(context, R.raw.new_car5).value!!,
            LottieCompositionFactory.fromRawResSync(context, R.raw.new_car6).value!!,
            LottieCompositionFactory.fromRawResSync(context, R.raw.new_car7).value!!,
        )
    }
}
