/*
 * Downloads a zip archive over HTTP into a directory, and extracts an archive into the directory
 * that holds it. downloadZipFile takes the file name from the URL path and fetches it through a
 * Retrofit service. It streams the response body to disk on the caller's scope and reports the
 * result through a FileCallback. unZipFile lists entries with a ZipInputStream and reads each
 * entry's bytes through a ZipFile over the same archive. It skips entries whose resolved path
 * leaves the parent directory and returns every file it extracted or found already present.
 */
package app.media.player

import app.network.api.HomeworkApi
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

object ZipUtil {
    suspend fun downloadZipFile(
        url: String,
        savePath: String,
        callback: FileCallback,
        scope: CoroutineScope,
    ) {
        // A URL whose path ends in /file/a.zip yields "a.zip", which is then requested relative to
        // the fixed base URL below.
        val fileName = File(URL(url).file).name
        val retrofit =
            Retrofit.Builder().baseUrl("https://resource-host.example/ToC/mall/theme/file/").build()
        val api = retrofit.create(HomeworkApi::class.java)
        // enqueue is asynchronous, so this function returns before anything is written; completion
        // is known only through the callback.
        api.downloadFile(fileName).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Writing runs on the IO dispatcher inside the caller's scope, so cancelling that
                // scope stops it.
                scope.launch(Dispatchers.IO) {
                    var output: BufferedOutputStream? = null
                    var input: BufferedInputStream? = null
                    try {
                        var lenght = 0
                        // A file of the same name already in savePath is overwritten.
                        val outFile = File(savePath, fileName)
                        val fops = FileOutputStream(outFile)
                        val buffer = ByteArray(1024 * 8)
                        output = BufferedOutputStream(fops, buffer.size)

                        input = BufferedInputStream(
                            response.body()!!.byteStream(), buffer.size
                        )
                        // read returns -1 at end of stream, which ends the loop.
                        lenght = input.read(buffer)
                        while (lenght > 0) {
                            output.write(buffer, 0, lenght)
                            lenght = input.read(buffer)

                        }
                        // Buffered bytes are pushed to the file before onSuccess hands it out.
                        output.flush()
                        callback.onSuccess(outFile)
                    } catch (e: Exception) {
                        // Any failure here, including a missing body hitting !!, reaches onError
                        // instead of onSuccess.
                        callback.onError(e)
                        e.printStackTrace()
                    } finally {
                        try {
                            output?.close()
                            input?.close()
                        } catch (e: Exception) {
                            callback.onError(e)
                            e.printStackTrace()
                        }
                    }
                }
            }

            // Called for transport failures, where no response body exists.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                callback.onError(t)

            }
        })
    }

    suspend fun unZipFile(file: File, scope: CoroutineScope): List<File> {
        // async plus await suspends the caller until extraction ends and hands back the list.
        return scope.async(Dispatchers.IO) {
            val list = mutableListOf<File>()
            try {
                // The ZipInputStream only enumerates entries; each entry's data is opened from the
                // ZipFile.
                ZipFile(file).use { zipFile ->
                    ZipInputStream(FileInputStream(file)).use { zin ->
                        var cacheFile: File
                        var entry: ZipEntry? = zin.nextEntry
                        while (entry != null) {
                            val path = file.parent
                            val name = entry.name
                            val cacheFileName = name.toCacheFileName()
                            cacheFile = File(path, cacheFileName)
                            // Entries whose target resolves outside the archive's directory, such
                            // as a name with "../", are skipped without writing anything.
                            if (!isInsideDirectory(File(path ?: ""), cacheFile)) {
                                entry = zin.nextEntry
                                continue
                            }
                            val cacheFileParentFile = cacheFile.parentFile
                            if (!cacheFileParentFile.exists()) {
                                cacheFileParentFile.mkdir()
                            }
                            // Files that already exist are not rewritten but are still returned.
                            if (!cacheFile.exists()) {
                                cacheFile.createNewFile()
                                try {
                                    zipFile.getInputStream(entry).use { inputStream ->
                                        FileOutputStream(cacheFile).use { out ->
                                            var len: Int
                                            val bufs = ByteArray(1024 * 8)
                                            while (inputStream.read(bufs).also { len = it } > 0) {
                                                out.write(bufs, 0, len)
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    // A partly written file is removed; the rethrow ends the loop,
                                    // and the outer catch returns only the files gathered so far.
                                    cacheFile.delete()
                                    throw e
                                }
                                list.add(cacheFile)
                            } else {
                                list.add(cacheFile)
                            }

                            entry = zin.nextEntry
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return@async list
        }.await()
    }

    /**
     * Canonical paths resolve ".." and symbolic links, and the trailing separator keeps /a/bc from
     * passing as inside /a/b.
     */
    private fun isInsideDirectory(baseDir: File, target: File): Boolean {
        val basePath = baseDir.canonicalPath
        val targetPath = target.canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return targetPath.startsWith(prefix)
    }
}
