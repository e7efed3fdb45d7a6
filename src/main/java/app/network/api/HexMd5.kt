/*
 * Converts byte arrays to and from lowercase hex text and computes a string's MD5 digest in that
 * hex form.
 */
package app.network.api

import java.security.MessageDigest

/**
 * 将byte数组转成十六进制字符串
 */
fun ByteArray.toHexString(): String {
    val sb = StringBuilder()
    for (b in this) {
        // Masking with 0xFF maps a signed byte to 0..255, so -1 becomes ff; a single digit gets
        // zero-padded, so 10 becomes 0a.
        val s = Integer.toHexString(b.toInt() and 0xFF)
        if (s.length == 1) {
            sb.append("0").append(s)
        } else {
            sb.append(s)
        }
    }
    return sb.toString()
}


/**
 * 将十六进制字符串转成byte数组
 */
fun hexToBytes(hex: String): ByteArray {
    if (hex.isBlank()) return ByteArray(0)

    val result = ByteArray(hex.length / 2)
    var y = 0
    var i = 0
    while (i < hex.length) {
        // Reads two characters per byte. An odd-length string throws at its last character, and a
        // non-hex pair throws NumberFormatException.
        val substring = hex.substring(i, i + 2)
        result[y] = Integer.parseInt(substring, 16).toByte()
        y++
        i += 2
    }
    return result
}

/**
 * String 扩展函数 求 md5
 */
fun String.md5(): String {
    try {
        // 1，指定摘要算法类型
        val digest = MessageDigest.getInstance("MD5")
        // 2,将字符串转换成 byte数组并计算摘要

        val bs = digest.digest(toByteArray())
        return bs.toHexString()

    } catch (e: Exception) {
        e.printStackTrace()
    }
    return ""
}
