/*
 * Maps a URL to a file in the external cache directory and downloads it there on demand. The file
 * name is the MD5 of the URL, keeping the part from the last dot onward. loadCacheSingleWithRule
 * returns an existing file at once. Otherwise it downloads through OkGo into a hidden .temp
 * sibling file and renames it into place. The suspend variants run the same Single, blocking on
 * the IO dispatcher.
 */
package app.media.player

import app.context.AppUtils2
import com.lzy.okgo.OkGo
import com.lzy.okgo.convert.FileConvert
import com.lzy.okrx2.adapter.SingleResponse
import io.reactivex.Single
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import timber.log.Timber
import java.io.File
import java.security.MessageDigest

fun String.getCacheFile(): File {
    return File(AppUtils2.getApplication().externalCacheDir, toCacheFileName())
}

/**
 * For "clip.mp4" the last dot is at 4, giving md5("clip") + ".mp4"; with no dot, or only a leading
 * dot, the whole string is hashed with no suffix.
 */
fun String.toCacheFileName(): String {
    val index = indexOfLast { it == '.' }
    return if (index > 0) {
        md5(substring(0, index)) + substring(index)
    } else {
        md5(this)
    }
}

/**
 * Creates the .temp directory if needed, so the download converter can write into it.
 */
fun File.getTempFile() = File(parent, ".temp/" + name).also {
    if (!it.parentFile.exists()) {
        it.parentFile.mkdirs()
    }
}

fun md5(str: String): String {
    val instance: MessageDigest = MessageDigest.getInstance("MD5")
    val digest: ByteArray = instance.digest(str.toByteArray())
    val sb: StringBuilder = StringBuilder()
    for (b in digest) {
        // byte类型是有符号的，通过 和0xff 转为无符号整数
        val i = b.toInt() and 0xff
        if (i < 0x10) {
            // 小于十六进制的数字前补0，
            sb.append(0)
        }
        // 将十进制数转为十六进制
        sb.append(Integer.toHexString(i))
    }
    return sb.toString()
}


fun String.loadCacheSingle(): Single<File> {
    return loadCacheSingleWithRule { getCacheFile() }
}

/**
 * A download first lands in the temp file and is renamed afterwards, so a partial download never
 * passes the exists() check as cached; a failed rename is only logged and dst is still emitted.
 */
fun String.loadCacheSingleWithRule(dstRule: (url: String) -> File): Single<File> {
    val dst = dstRule(this)
    val tempFile = dst.getTempFile()
    return if (dst.exists()) {
        Single.just(dst)
    } else {
        OkGo.get<File>(this)
            .converter(FileConvert(tempFile.parent, tempFile.name))
            .adapt(SingleResponse<File>())
            .map<File> {
                if (!tempFile.renameTo(dst)) {
                    Timber.e("rename file error")
                }
                dst
            }
    }
}

suspend fun String.loadCacheFileAsync(): File {
    return coroutineScope {
        async(Dispatchers.IO) {
            loadCacheSingle().blockingGet()
        }
    }.await()
}

suspend fun String.loadCacheFileAsync(rule: (url: String) -> File): File {
    return coroutineScope {
        async(Dispatchers.IO) {
            loadCacheSingleWithRule(rule).blockingGet()
        }
    }.await()
}
