/*
 * Turns flings into the four SwipeListener callbacks, checking each axis separately, so a diagonal
 * fling can fire one horizontal and one vertical callback.
 */
package focus.app.dialog

import android.view.GestureDetector
import android.view.MotionEvent

abstract class SwipeGestureListener : GestureDetector.SimpleOnGestureListener(), SwipeListener {
  companion object {
    private const val minSwipeDistance = 120
    private const val minSwipeVelocity = 200
  }

  override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
    if (Math.abs(velocityX) > minSwipeVelocity) {  //水平滑动的情况
      // Example: with velocityX 500 and rawX going from 400 to 250, the 150 pixel gap exceeds 120,
      // so onSwipeLeft fires.
      if (e1.rawX - e2.rawX > minSwipeDistance) {
        //向左滑动
        onSwipeLeft()
      } else if (e2.rawX - e1.rawX > minSwipeDistance) {
        //往右滑动
        onSwipeRight()
      }
    }

    if (Math.abs(velocityY) > minSwipeVelocity) { //垂直滑动的情况
      if (e2.rawY - e1.rawY > minSwipeDistance) {
        //手势向下
        onSwipeDown()
      } else if (e1.rawY - e2.rawY > minSwipeDistance) {
        //手势向上
        onSwipeUp()
      }
    }
    // Returning false leaves the fling unconsumed.
    return false
  }
}
