package app.ui.util

/**
 * Holds one mutable key string for the current theme id.
 */
object ThemeKeys {
    /** 记录当前的皮肤ID */
    var themeId = "theme_id"
}
