/*
 * Shows a two-column grid of courses fetched through PromoteRecordViewModel, where tapping a
 * course opens DefaultVideoActivity with its title and video. getCourseList starts the request
 * under a loading indicator, and its failure callback shows the error view. Successful lists
 * arrive through the courseListPrimary subject subscribed in setupRv, which switches between the
 * empty view and the grid. Each row loads its banner with Glide into a CustomTarget kept in the
 * image view's tag. The stored target lets a recycled row cancel or ignore a stale load, and the
 * banner's height is scaled to the bitmap's aspect ratio.
 */
package tech.velvivan.focusnow.promote.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.makeramen.roundedimageview.RoundedImageView
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.data.entity.CourseInfo
import app.promote.viewmodel.PromoteRecordViewModel
import app.recycler.ItemAdapter
import app.recycler.ItemViewHolder
import app.recycler.setItemClickListener
import tech.velvivan.rxlife.subscribeSingle
import app.android.ui.DensityUtils

class PromoteExcellentClassActivity : BaseActivity() {

    private val mViewModel: PromoteRecordViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_excellent_class_list_layout)
        findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            replaceLeftButton(R.drawable.focus_ic_back) { finish() }
            val title = getString(R.string.promot_tip1)
            setCenterContentWithColor(title, Color.parseColor("#FF333333"))
        }
        getCourseData()
        setupRv()
    }

    override fun onViewReady() {
        // ignore
    }

    private fun getCourseData() {
        showLoading()
        // The first callback only hides the loading indicator, because rendering happens in the
        // courseListPrimary subscription. The second callback is the failure path: it shows the
        // error view and hides both the empty view and the grid.
        mViewModel.getCourseList(2, {
            hideLoading()
        }, {
            findViewById<LinearLayout>(R.id.ll_net_error_view).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.cl_empty).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rv_course).visibility = View.INVISIBLE
            hideLoading()
        })
    }

    private fun setupRv() {
        findViewById<RecyclerView>(R.id.rv_course).layoutManager = GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.rv_course).addItemDecoration(object: RecyclerView.ItemDecoration(){
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                val position = parent.getChildAdapterPosition(view)
                // Even positions form the left column and get 15dp on the left and 7.5dp on the
                // right, while odd positions get the reverse. This gives 15dp outer margins and a
                // 7.5 + 7.5 = 15dp gutter. A view with no adapter position (-1) gets 7.5dp on both
                // sides, since -1 % 2 is -1 in Kotlin.
                outRect.left = DensityUtils.dpToPxInt(this@PromoteExcellentClassActivity, if (position % 2 == 0) 15f else 7.5f)
                outRect.top = DensityUtils.dpToPxInt(this@PromoteExcellentClassActivity,7.5f)
                outRect.right = DensityUtils.dpToPxInt(this@PromoteExcellentClassActivity, if (position % 2 != 1) 7.5f else 15f)
                outRect.bottom = DensityUtils.dpToPxInt(this@PromoteExcellentClassActivity,7.5f)
            }

        })
        // An empty list shows the empty view and hides the grid. Any other list shows the grid and
        // installs a fresh adapter through setupCourseList.
        mViewModel.courseListPrimary.getValueSubject().subscribeSingle(this,
            onError = {
                hideLoading()
            }) {
                if (it.isEmpty()) {
                    findViewById<LinearLayout>(R.id.ll_net_error_view).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.cl_empty).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_course).visibility = View.INVISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.ll_net_error_view).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.cl_empty).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.rv_course).visibility = View.VISIBLE
                    setupCourseList(it)
                }
            }

    }

    private fun setupCourseList(list: List<CourseInfo>) {
        findViewById<RecyclerView>(R.id.rv_course).apply {
            val adapter = ItemAdapter<CourseInfo>(R.layout.item_promote_course, onBind = { holder: ItemViewHolder<CourseInfo>, itemData: CourseInfo -> with(holder) {
                // The item layout's background must be a GradientDrawable, or this cast throws
                // ClassCastException.
                val backgroundDrawable = containerView.background as GradientDrawable
                backgroundDrawable.cornerRadius = DensityUtils.dpToPxFloat(this@PromoteExcellentClassActivity, 8f)
                backgroundDrawable.setColor(Color.parseColor("#FFF5F5F5"))


                val bannerParams = containerView.findViewById<RoundedImageView>(R.id.iv_promote).layoutParams as ConstraintLayout.LayoutParams
                val bannerView = containerView.findViewById<RoundedImageView>(R.id.iv_promote)
                (bannerView.getTag(R.id.iv_promote) as? CustomTarget<*>)?.let { Glide.with(this@PromoteExcellentClassActivity).clear(it) }
                val bannerTarget = Glide.with(this@PromoteExcellentClassActivity).asBitmap().load(itemData.banner)
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.bg_course_banner_default)
                            .error(R.drawable.bg_course_banner_default)
                            .fallback(R.drawable.bg_course_banner_default)
                    )
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap,
                            transition: Transition<in Bitmap>?) {
                            containerView.findViewById<RoundedImageView>(R.id.iv_promote).post {
                                // The work is posted so the view's measured width is available.
                                // The tag check drops the result if the view has since been
                                // rebound to a different target.
                                if (bannerView.getTag(R.id.iv_promote) !== this) return@post
                                val width = containerView.findViewById<RoundedImageView>(R.id.iv_promote).width
                                val widthIma = resource.width
                                val heightIma = resource.height
                                bannerParams.width = width
                                // scale the banner height to keep the image's aspect ratio
                                bannerParams.height = (heightIma * 1.0f / widthIma * width + 0.5).toInt()
                                containerView.findViewById<RoundedImageView>(R.id.iv_promote).layoutParams = bannerParams
                                containerView.findViewById<RoundedImageView>(R.id.iv_promote).setImageBitmap(resource)
                            }
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                            bannerView.setImageDrawable(placeholder)
                        }
                    })
                // The stored target is what the next bind clears and what the identity check in
                // onResourceReady compares against.
                bannerView.setTag(R.id.iv_promote, bannerTarget)

                containerView.findViewById<TextView>(R.id.tv_promote_host).text = itemData.speakerName

                // videoDuration is split into minutes and seconds without zero padding, so 125 is
                // shown as 2'5''.
                containerView.findViewById<QMUIRoundButton>(R.id.btn_promote_duration).text = "${itemData.videoDuration / 60}'${itemData.videoDuration % 60}''"

                containerView.findViewById<TextView>(R.id.tv_promote_title).text = itemData.title
            } }).setOnCreate { holder, _ -> with(holder) {
                // The listener is registered once per holder when it is created rather than on
                // every bind. The lambda receives an item's data and passes its title and video to
                // DefaultVideoActivity under the keys "title" and "url".
                setItemClickListener(containerView) { itemData ->
                    val intent = Intent(this@PromoteExcellentClassActivity, DefaultVideoActivity::class.java)
                    intent.putExtras(bundleOf("title" to itemData.title, "url" to itemData.video))
                    this@PromoteExcellentClassActivity.startActivity(intent)
                }

            } }
            // Each emission builds and attaches a new adapter instead of resubmitting to the
            // existing one.
            adapter.submitList(list)
            this.adapter = adapter
        }
    }

}
