/*
 * Callback that reports the selected wheel position as an index.
 */
package focus.app.dialog

interface WheelSelectListener {
  fun onWheelSelected(position: Int)
}
