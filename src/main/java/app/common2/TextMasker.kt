/*
 * Replaces characters at indices 3 to 6 with asterisks in strings longer than six characters; for
 * example, "abcdefghij" becomes "abc****hij".
 */
package app.common2

import android.text.TextUtils

fun maskMiddle(text: String): String {
    if (TextUtils.isEmpty(text) || text.length <= 6) {
        return text;
    }
    val builder = StringBuilder()
    for (i in text.indices) {
        val c = text.toCharArray()[i]
        if (i in 3..6) {
            builder.append('*')
        } else {
            builder.append(c)
        }
    }
    return builder.toString()
}
