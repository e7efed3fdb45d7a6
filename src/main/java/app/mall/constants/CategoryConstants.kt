/*
 * Holds one shared string key whose value equals its own name.
 */
package app.mall.constants

object CategoryConstants {
    const val CATEGORY_LIST = "CATEGORY_LIST"
}
