/*
 * The four direction callbacks that SwipeGestureListener subclasses implement.
 */
package focus.app.dialog

interface SwipeListener {
  fun onSwipeUp()
  fun onSwipeDown()
  fun onSwipeLeft()
  fun onSwipeRight()
}
