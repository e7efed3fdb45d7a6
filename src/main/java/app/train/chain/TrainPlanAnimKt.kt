/*
 * Shows the unlock-animal animation dialog at most once per completed-training-day count for the
 * current user. The plan data comes from ChainCaseUtils.dialogRepo, and the preferences key is
 * completeTrainingDays. The dialog is skipped when that key is already set, when there is no plan
 * or plan instance, or when the instance status is not 1. Otherwise the animation file is loaded
 * from the cache on the fragment's lifecycle scope, the key is written, and the dialog plays the
 * file as a Lottie composition.
 */
package app.train.chain

import androidx.lifecycle.lifecycleScope
import app.media.player.loadCacheFileAsync
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import kotlinx.coroutines.launch
import timber.log.Timber
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.ui.dialog.UnlockAnimalDialog
import java.io.FileInputStream

fun TrainTaskPlanFragment.showUnlockAnimDialog() {
    with(ChainCaseUtils.dialogRepo){
        val key = with(this.trainPlan){
            // Because with is inline, this return leaves showUnlockAnimDialog itself.
            this?: return
            this.completeTrainingDays.toString()
        }
        if(getUserPrefs().getBoolean(key,false)) return
        with(planInstance){
            this?: return
            if(status != 1) return
        }
        planInstance?.let {
            //动画文件在底座图片之后，取第二项
            lifecycleScope.launch(){
                var inputStream:FileInputStream? = null
                try {
                    val fontUrl = it.resources?.get(1)?.url
                    fontUrl?.let { font ->
                        val fontCacheFile = font.loadCacheFileAsync()
                        fontCacheFile?.let {
                            inputStream = fontCacheFile.inputStream()
                        }
                    }

                    // A null or empty URL skips both the flag and the dialog, so a later call can
                    // try again.
                    if(fontUrl!= null && fontUrl.isNotEmpty()){
                        //完成标记
                        with(getUserPrefs().edit()){
                            putBoolean(key,true)
                            apply()
                        }
                        //弹窗
                        UnlockAnimalDialog(requireActivity()).apply {
                            // Parses the cached JSON synchronously, with the URL as the
                            // composition cache key; a failed parse leaves value null, and the !!
                            // then throws into the catch below.
                            val compositionResult = LottieCompositionFactory.fromJsonInputStreamSync(inputStream, fontUrl)
                            findViewById<LottieAnimationView>(R.id.animal).setComposition(compositionResult.value!!)
                            findViewById<LottieAnimationView>(R.id.animal).playAnimation()
                            bindResource(it.resources)
                            show()
                        }
                    }
                }catch (e: Exception){
                    Timber.e(e.toString())
                }
            }
        }
    }
}
