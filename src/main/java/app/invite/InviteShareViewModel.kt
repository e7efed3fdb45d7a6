/*
 * Holds the invite screen's view model: it saves a rendered bitmap as a gallery image and asks
 * whether the active event has reached a given stage.
 */
package app.invite

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.ViewModel
import app.domain.repository.ActiveEventRepository
import app.media.player.getCacheFile
import tech.velvivan.focusnow.data.entity.DateEvent
import java.io.File

class InviteShareViewModel(private val activeEventRepository: ActiveEventRepository) : ViewModel() {

    private val cacheDirName = "INVITE_EXP_CACHE_BITMAP"

    fun saveBitmapToGallery(context: Context, bitmap: Bitmap) {
        // The current millisecond timestamp names the image, so saves made in different
        // milliseconds get distinct names.
        val imageName = "${System.currentTimeMillis()}.jpg"
        val cacheDir = cacheDirName.getCacheFile()
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        val file = File(cacheDir, imageName)
        val imagePath = file.absolutePath
        // Inserts the bitmap into MediaStore with the file path as title and the file name as
        // description, then broadcasts a media scan for the same file Uri.
        MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, imagePath, imageName)
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val uri = Uri.fromFile(file)
        intent.data = uri
        context.sendBroadcast(intent)
    }

    fun isActiveStageReady(): Boolean {
        val activeEvent: DateEvent? = activeEventRepository.dateEvent

        // A missing active event yields false.
        return activeEvent?.stage == 10
    }

}
