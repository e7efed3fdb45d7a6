/*
 * Single-method interface that supplies a View on demand, so it can be written as a lambda.
 */
package app.train.chain

import android.view.View

fun interface ViewSource {
    fun getView(): View
}
