/*
 * Callback interface that receives horizontal and vertical scroll deltas as integers.
 */
package focus.app.dialog

interface ScrollListener {
  fun onScrolled(dx: Int, dy: Int)
}
