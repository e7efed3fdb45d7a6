/*
 * Bottom-anchored dialog that lets the user pick a theme from a snapping horizontal picker and
 * reports the chosen id on confirm. The picker is built in onCreate, after the window is sized.
 * Each change of the centered item highlights that item's name, restores the previous holder's
 * grey and stores its theme id in selectedThemeId. Confirm passes that id to onEnsureClick and
 * cancels, while cancel only closes. Tapping an item scrolls it to the center, which then fires
 * the same item-changed path.
 */
package app.reward.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.android.ui.dp
import app.recycler.ItemAdapter
import app.recycler.setItemClickListener
import com.bumptech.glide.Glide
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.Pivot
import com.yarolegovich.discretescrollview.transform.ScaleTransformer
import kotlinx.android.synthetic.main.dialog_choose_bitmap_layout.*
import kotlinx.android.synthetic.main.ui_pic_choose_item.*
import kotlinx.android.synthetic.main.ui_pic_choose_item.view.*
import app.log.LogUtil
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.train.model.ThemeInfo

class ThemePickerDialog(
    context: Context,
    private val themes: List<ThemeInfo>,
    private var selectedThemeId: Int,
    private val onEnsureClick: (selectedThemeId: Int) -> Unit
) : Dialog(context, R.style.PopwindowThem) {

    /**
     * Holder whose name is highlighted, kept so the next selection can reset its color; null until
     * the first item-changed callback.
     */
    private var selectedHolder: RecyclerView.ViewHolder? = null

    init {
        setContentView(R.layout.dialog_choose_bitmap_layout)
    }

    private fun initPicker() {
        LogUtil.i("themeList:$themes")
        // Each item loads its theme image through Glide and gets 16dp horizontal margins around
        // the picture.
        val itemAdapter = ItemAdapter<ThemeInfo>(
            itemId = R.layout.ui_pic_choose_item,
            itemBinder = {
                Glide.with(context)
                    .load(it.file)
                    .into(pic)
                val lp = pic.layoutParams as LinearLayout.LayoutParams
                lp.marginStart = 16f.dp
                lp.marginEnd = 16f.dp
                pic_name.text = it.name
            })
            .bindEvent {
                // tapping an item scrolls it into the center of the picker
                setItemClickListener(containerView) {
                    // The cast assumes the item view sits directly in the DiscreteScrollView, and
                    // it throws if it does not.
                    val themesPicker = containerView.parent as DiscreteScrollView
                    themesPicker.smoothScrollToPosition(adapterPosition)
                }
            }
        itemAdapter.setItems(themes)
        pic_picker.setOverScrollEnabled(false)
        // This listener is the only place the selection changes, so highlighting and
        // selectedThemeId both follow the centered item.
        pic_picker.addOnItemChangedListener { viewHolder, adapterPosition ->
            onItemSelected(viewHolder as RecyclerView.ViewHolder, adapterPosition)
        }
        pic_picker.setSlideOnFling(true)
        pic_picker.setItemTransitionTimeMillis(20)
        // Items scale from 1x at the edges up to 2x at the center, pivoting on their middle.
        pic_picker.setItemTransformer(
            ScaleTransformer.Builder().setMaxScale(2f)
                .setMinScale(1f)
                .setPivotX(Pivot.X.CENTER)
                .setPivotY(Pivot.Y.CENTER)
                .build()
        )
        pic_picker.adapter = itemAdapter

        // last position whose theme matches the selected id, -1 if none
        val currentThemePosition = themes.foldIndexed(-1) { index, position, themeInfo ->
            if (themeInfo.id == selectedThemeId) index else position
        }
        // With theme ids [3, 7, 7] and selectedThemeId 7, the fold returns 2, so the picker opens
        // on the last matching theme.
        pic_picker.scrollToPosition(currentThemePosition)

        tv_cancel.setOnClickListener(this::onCancelClick)
        tv_confirm.setOnClickListener(this::onConfirmClick)
    }

    private fun onItemSelected(holder: RecyclerView.ViewHolder, adapterPosition: Int) {
        holder.itemView.pic_name.setTextColor(Color.parseColor("#457CFD"))
        selectedHolder?.itemView?.pic_name?.setTextColor(Color.parseColor("#A1A1A1"))
        selectedHolder = holder
        // Once any item becomes centered, confirm reports that item's id rather than the id given
        // to the constructor.
        selectedThemeId = themes[adapterPosition].id
    }

    private fun onCancelClick(v: View) {
        cancel()
    }

    private fun onConfirmClick(v: View) {
        // The callback runs before cancel, so it sees the dialog still showing.
        onEnsureClick(selectedThemeId)
        cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setCanceledOnTouchOutside(true) makes the dialog cancelable again, so the back key and
        // outside taps still close it.
        setCancelable(false)
        setCanceledOnTouchOutside(true)

        window?.run {
            setGravity(Gravity.BOTTOM)
            val attr = attributes
            attr.width = ViewGroup.LayoutParams.MATCH_PARENT
            attr.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        // Setup runs here rather than in init, once the window gravity and size are configured.
        initPicker();
    }
}
