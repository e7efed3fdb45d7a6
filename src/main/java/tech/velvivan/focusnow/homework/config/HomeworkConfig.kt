package tech.velvivan.focusnow.homework.config

/**
 * User preference key of the theme picked for homework sessions; -1 (or absent) is the default
 * theme.
 */
const val themeIdKey = "homework_theme_id"
