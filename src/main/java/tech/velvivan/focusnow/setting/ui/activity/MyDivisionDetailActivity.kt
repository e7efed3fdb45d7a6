/*
 * Shows the signed-in user's name, avatar and current division, plus a row of six division badges
 * in which the divisions after the current one are drawn grey. onCreate inflates the layout and
 * fills the user header from UserSession. It then subscribes to the view model's infoEvents. Each
 * emission resets and reloads every badge through Glide, and chooses colour or grey by comparing
 * the badge's position with the index of the current division. The check button opens
 * DivisionListActivity only when the view model holds division details.
 */
package tech.velvivan.focusnow.setting.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.toBitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import org.koin.androidx.viewmodel.ext.android.viewModel
import app.di.UserSession
import app.common2.setThrottledClick
import tech.velvivan.rxlife.subscribeObservable
import app.common2.AppConfig
import app.mine.viewmodel.MyDivisionDetailViewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar

class MyDivisionDetailActivity : BaseActivity() {

    companion object {
        const val TAG = "MyDivisionDetails"
    }

    /**
     * Koin-provided view model delegate, read through the viewModel property below.
     */
    private val viewModelLazy = viewModel<MyDivisionDetailViewModel>()
    /**
     * Lazy, so the six findViewById calls run only on first use, after setContentView in onCreate
     * has inflated the badge layouts; the order of this list must match the positions in
     * divisionList.
     */
    private val awardsLazy = lazy {
        listOf(
            findViewById<ConstraintLayout>(R.id.cs_item_0),
            findViewById<ConstraintLayout>(R.id.cs_item_1),
            findViewById<ConstraintLayout>(R.id.cs_item_2),
            findViewById<ConstraintLayout>(R.id.cs_item_3),
            findViewById<ConstraintLayout>(R.id.cs_item_4),
            findViewById<ConstraintLayout>(R.id.cs_item_5)
        )
    }

    private val awards by awardsLazy
    private val viewModel: MyDivisionDetailViewModel by viewModelLazy
    /**
     * Runs setupNav first, then sets the name and, when an avatar URL is present, loads it
     * circle-cropped into iv_avatar; with no stored user info the header stays as the layout
     * defines it.
     */
    private fun bindUserInfo() {
        setupNav()
        UserSession.instance.getUserInfo()?.let {
            findViewById<TextView>(R.id.tv_name).text = it.nickname
            it.avatar?.let { url ->
                Log.i(TAG, "avatar url is $url")
                findViewById<TextView>(R.id.tv_name).text = it.nickname
                Glide.with(this)
                    .load(url)
                    .apply(RequestOptions().circleCrop())
                    .into(findViewById<ImageView>(R.id.iv_avatar))
            }
        }
    }

    /**
     * Replaces the left nav button with a black back icon that closes the activity.
     */
    private fun setupNav() {
        findViewById<FocusNavigationBar>(R.id.nav_bar)
            .replaceLeftButton(R.drawable.focus_ic_nav_bar_back_black) {
                finish()
            }
    }

    override fun onPostCreate() {
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size, drawn at the origin with saturation set to
     * 0, so colour is removed and alpha is kept; the input bitmap is only read.
     */
    fun toGreyBitmap(bitmap: Bitmap): Bitmap {

        val greyBitmap = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(greyBitmap)

        val paint = Paint()

        val colorMatrix = ColorMatrix()

        colorMatrix.setSaturation(0f)

        val colorMatrixColorFilter = ColorMatrixColorFilter(colorMatrix)

        paint.setColorFilter(colorMatrixColorFilter)

        canvas.drawBitmap(bitmap, 0f, 0f, paint)

        return greyBitmap
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_my_division_layout)
        bindUserInfo()
        viewModel.apply {
            infoEvents.getValueSubject().subscribeObservable(this@MyDivisionDetailActivity) {
                // The button text is the division name and its label, joined by one space.
                findViewById<QMUIRoundButton>(R.id.division).text =
                    it.userInfo.division.name + " " + it.userInfo.division.label

                // index of the user's current division; later divisions are shown grey
                var flag = 0
                // The last division whose name matches wins; if none matches, flag stays 0.
                // Example: a current division at index 2 keeps badges 0 to 2 in colour and greys
                // badges 3 to 5.
                it.divisionList.forEachIndexed { index, divisionInfo ->

                    if (divisionInfo.name == it.userInfo.division.name) flag = index
                }

                // Each badge reads divisionList[index], so the list needs at least six entries; in
                // each layout the first child must be an ImageView and the second a TextView.
                awards.forEachIndexed { index, layout ->
                    val iv = layout.getChildAt(0) as ImageView
                    // Clears any filter left from an earlier emission before the new image
                    // arrives.
                    iv.clearColorFilter()
                    val url = AppConfig.normalize(it.divisionList[index].icon)
                    Log.i(TAG, "url is $url")


                    // Loads into a custom target so the drawable can be turned into a bitmap, and
                    // greyed if needed, before it is shown.
                    Glide.with(this@MyDivisionDetailActivity)
                        .load(url)
                        .into(object : SimpleTarget<Drawable>() {
                            override fun onResourceReady(
                                resource: Drawable,
                                transition: Transition<in Drawable>?
                            ) {
                                val bitmap =
                                    resource.toBitmap()

                                val tv = layout.getChildAt(1) as TextView
                                // flag 0 covers two cases, the first division being current and no
                                // name matching; in both, only badge 0 keeps its colour and the
                                // normal label background.
                                if (flag == 0) {
                                    if (index != 0) {
                                        iv.setImageBitmap(toGreyBitmap(bitmap))
                                        tv.setBackgroundResource(R.drawable.focus_division_text_bg_shape_1)

                                    } else {
                                        iv.setImageBitmap(bitmap)
                                        tv.setBackgroundResource(R.drawable.focus_division_text_bg_shape)
                                    }
                                } else if (index > flag) {
                                    iv.setImageBitmap(toGreyBitmap(bitmap))
                                    tv.setBackgroundResource(R.drawable.focus_division_text_bg_shape_1)
                                } else {
                                    iv.setImageBitmap(bitmap)
                                    tv.setBackgroundResource(R.drawable.focus_division_text_bg_shape)
                                }

                            }
                        })

                }


            }
            // Called only after the infoEvents subscriber above is registered.
            getBoundResources()
        }

        // Nothing opens while getDivisionDetails() returns null.
        findViewById<QMUIRoundButton>(R.id.check).setThrottledClick {
            if (viewModel.getDivisionDetails() != null) {
                startActivity(Intent(this, DivisionListActivity::class.java))
            }
        }
    }

}
