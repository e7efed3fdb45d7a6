/*
 * Renders HTML into a TextView, with images loaded through HtmlImageGetter.
 */
package app.html

import android.text.Html
import android.widget.TextView

fun TextView.setHtmlText(source: String){
  text = Html.fromHtml(source, HtmlImageGetter(this), null)
}
