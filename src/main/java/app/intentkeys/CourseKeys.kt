/*
 * Constant keys for a course and its type, with type codes 0 for a course and 1 for a unit.
 */
package app.intentkeys

object CourseKeys {
  fun prepare() {
  }

  fun release() {
  }

  const val COURSE_KEY = "course"
  const val TYPE_KEY = "type"

  const val TYPE_COURSE = 0
  const val TYPE_UNIT = 1
}
