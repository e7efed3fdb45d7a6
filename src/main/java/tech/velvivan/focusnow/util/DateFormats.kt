package tech.velvivan.focusnow.util

/**
 * Date patterns of the planet achievement timeline: the day and month of an event, and its year.
 */
const val DATE_FORMAT = "MM/dd"
const val YEAR_FORMAT = "yyyy"
