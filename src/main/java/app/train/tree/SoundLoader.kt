/*
 * Loads a raw sound resource into the given SoundPool with the application context, priority 1,
 * and returns the pool's sound ID.
 */
package app.train.tree

import android.media.SoundPool
import app.context.AppUtils2

object SoundLoader {

    fun loadSoundRes(source: SoundPool, resId: Int) = SoundLoader.loadSound(source, resId)

    fun loadSound(source: SoundPool, resId: Int): Int {
        return source.load(AppUtils2.application, resId, 1)
    }

}
