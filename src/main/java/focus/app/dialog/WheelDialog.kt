/*
 * Bottom-anchored dialog with one string wheel picker, built like ThreeWheelDialog. The
 * constructor sets the content view and the list, onCreate binds the list to the wheel, and
 * showWithTitle sets only the title, its text size and the confirm state.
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
class WheelDialog(context: Context, dataList: List<String>) : Dialog(context, R.style.PopwindowThem) {

  var wheelData = listOf<String>()
  private var title = ""
  private var confirmSelected = false

  private fun bindWheelData() {
    findViewById<WheelView<String>>(R.id.wv_setting_picker).setData(wheelData)
  }

  /**
   * Exposes the picker view; findViewById returns null if the layout has no view with that id.
   */
  fun getWheelView(): WheelView<*>? {
    return findViewById(R.id.wv_setting_picker)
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
   * The list assigned here, before onCreate runs, is what bindWheelData later passes to the
   * picker.
   */
  init {
    setContentView(R.layout.focus_bottom_dialog_wheel_view_layou)
    wheelData = dataList
    title = ""
  }
}
