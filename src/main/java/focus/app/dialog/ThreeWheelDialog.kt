/*
 * Bottom-anchored dialog that shows three wheel pickers, each fed its own list. The constructor
 * sets the content view and stores the lists. onCreate runs on the first show or create() call; it
 * positions the window and binds the lists to the wheels, so list changes made after that are not
 * rebound. showWithTitle only sets the title, its size and the confirm state, and the caller still
 * has to show the dialog.
 */
package focus.app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.homework.widget.WheelView

@Suppress("MemberVisibilityCanBePrivate")
class ThreeWheelDialog<T>(context: Context, dataList1: ArrayList<T>, dataList2: ArrayList<T>, dataList3: ArrayList<T>) : Dialog(context, R.style.PopwindowThem) {

  var wheelData1: ArrayList<T> = arrayListOf()
  var wheelData2: ArrayList<T> = arrayListOf()
  var wheelData3: ArrayList<T> = arrayListOf()
  private var title = ""
  private var confirmSelected = false

  private fun bindWheelData() {
    findViewById<WheelView<T>>(R.id.wheelView1).setData(wheelData1)
    findViewById<WheelView<T>>(R.id.wheelView2).setData(wheelData2)
    findViewById<WheelView<T>>(R.id.wheelView3).setData(wheelData3)
  }

  private fun setConfirmSelected(isSelected: Boolean) {
    findViewById<TextView>(R.id.tv_confirm).isSelected = isSelected
    confirmSelected = isSelected
  }

  private fun applyTitle(title: String) {
    findViewById<TextView>(R.id.tv_dialog_title).text = title
    this.title = title
  }

  fun showWithTitle(centerTitle: String, f1: Float = 14f) {
    setConfirmSelected(true)
    applyTitle(centerTitle)
    findViewById<TextView>(R.id.tv_dialog_title).textSize = f1
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setCancelable(false)
    setCanceledOnTouchOutside(true)
    window?.let {
      it.setGravity(Gravity.BOTTOM)
      it.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
      it.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
    }
    bindWheelData()
  }

  /**
   * This block runs after the property initializers above, so its assignments replace the empty
   * defaults. Setting the content view here lets showWithTitle find its views before the dialog is
   * shown.
   */
  init {
    setContentView(R.layout.focus_bottom_dialog_three_wheel_view_layou)
    wheelData1 = dataList1
    wheelData2 = dataList2
    wheelData3 = dataList3
    title = ""
  }
}
