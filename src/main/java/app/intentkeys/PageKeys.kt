/*
 * Constant key names for a page's URL and its title.
 */
package app.intentkeys

object PageKeys {
  const val URL_KEY = "url"
  const val TITLE_KEY = "title"
}
