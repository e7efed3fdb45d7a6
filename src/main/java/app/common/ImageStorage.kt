/*
 * Holds request codes and image file paths inside an image folder under the app's external cache
 * directory.
 */
package app.common

import app.context.AppUtils2
import java.io.File

class ImageStorage {
  companion object {
    const val requestCodeCamera = 1
    const val requestCodeAlbum = 2
    const val requestCodeCrop = 3

    val cameraPhotoPath = createImageDir() + "/camera.jpg"
    val headPicPath = createImageDir() + "/head_pic.jpg"

    /**
     * Called once for each path when the companion initializes; mkdirs creates the folder if it is
     * missing.
     */
    private fun createImageDir(): String {
      val path = AppUtils2.application.externalCacheDir?.absolutePath.orEmpty() + "/$folderName"
      val dir = File(path)
      if (!dir.exists()) {
        dir.mkdirs()
      }
      return path
    }

    const val folderName = "image"
  }
}
