/*
 * Shows one banner for the first active lecture and a two-column grid of past lectures, each of
 * which opens the detail activity with id, isPast, url and title extras. onCreate sets the layout
 * and navigation bar, then starts two independent coroutines: one fetches the course list and
 * fills the grid, the other calls getLectures behind a loading dialog. Active lectures arrive
 * through a subscription to the view model's lecturesData subject, which drives the banner. The
 * banner click reads that subject's current value, so it navigates only once that value holds a
 * non-empty active list.
 */
package tech.velvivan.focusnow.promote.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import kotlinx.coroutines.launch
import me.jessyan.autosize.internal.CustomAdapt
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.data.entity.Lecture
import app.course.toLecture
import app.promote.viewmodel.GrindLectureViewModel
import tech.velvivan.focusnow.ui.dialog.FocusLoadingDialog
import app.recycler.ItemAdapter
import app.recycler.ItemViewHolder
import app.recycler.setItemClickListener
import tech.velvivan.rxlife.subscribeObservable

/**
 * With isBaseOnWidth true and getSizeInDp 375, AutoSize scales this screen's layout against a
 * width of 375 dp.
 */
class FocusGrindLectureActivity : BaseActivity(), CustomAdapt {


    companion object {
        const val TAG = "GrindShareActivity"
    }

    /**
     * Lazy, so the dialog is first built when the loading coroutine shows it.
     */
    private val loadingDialog by lazy { FocusLoadingDialog(this@FocusGrindLectureActivity) }

    override fun isBaseOnWidth(): Boolean = true

    override fun getSizeInDp(): Float = 375f

    override fun onViewReady() {
    }

    private val mViewModel by viewModel<GrindLectureViewModel>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_activity_grind_share_layout)
        setupNav()
        // Any failure in the fetch or mapping is only logged, so the grid keeps no layout manager
        // or adapter.
        lifecycleScope.launch {
            try {
                // 已结束课程
                val listPast = mViewModel.fetchCourseList().list.map { it.toLecture() }
                setupPast(listPast)

            }catch (exp : Throwable){
                Timber.e(exp)
            }
        }
        // Null values are skipped, and each non-null value is logged. Its active list then redraws
        // the banner, so every later emission reloads the image and replaces the click listener.
        mViewModel.lecturesData.getValueSubject().subscribeObservable(this) {
            it?.let {
                Log.i(TAG, "$it")
                setupActive(it.active)
            }
        }

        // The finally block dismisses the dialog whether getLectures succeeds or throws. The
        // dialog covers only this call, not the course-list fetch above.
        lifecycleScope.launch {
            loadingDialog.show()
            try {
                mViewModel.getLectures()
            }catch (exp : Throwable){
                Timber.e(exp)
            }finally {
                loadingDialog.dismiss()
            }

        }

    }

    /**
     * Only the first lecture is shown. An empty list leaves the banner untouched and without a
     * click listener.
     */
    private fun setupActive(lectureList: List<Lecture>) {
        if (lectureList.isNotEmpty()) {
            val lecture = lectureList[0]
            Glide.with(this).load(lecture.banner).into(findViewById<ImageView>(R.id.iv_banner_bg))
            findViewById<ImageView>(R.id.iv_banner_bg).setOnClickListener(::onBannerClick)
        }

    }

    /**
     * This uses the subject's value at click time rather than the list setupActive received, so a
     * newer emission decides which lecture opens. isPast is false here, unlike clicks in the past
     * grid.
     */
    private fun onBannerClick(v : View){
        mViewModel.lecturesData.getValue()?.let {
           val activeList = it.active
           if(activeList?.isNotEmpty() == true){
               val lecture = activeList[0]
               val i = Intent(
                   this@FocusGrindLectureActivity,
                   FocusGrindLectureDetailActivity::class.java
               )
               val bundle = bundleOf(
                   "id" to lecture.id,
                   "isPast" to false,
                   "url" to lecture.video,
                   "title" to lecture.title
               )
               i.putExtras(bundle)
               startActivity(i)
           }
        }
    }

    /**
     * The title gets its own text colour, and the left button is replaced with a back icon that
     * finishes the activity.
     */
    private fun setupNav() {
        val navbar = findViewById<FocusNavigationBar>(R.id.nav_bar)
        navbar.setCenterVisibility(View.VISIBLE)
        navbar.setCenterContentWithColor(
            navbar.context.getString(R.string.study_share),
            ContextCompat.getColor(this, R.color.focusTextColor1)
        )
        navbar.replaceLeftButton(R.drawable.focus_ic_nav_bar_back, ::onBackClick)
    }

    private fun onBackClick(v: View) {
        this.finish()
    }


    /**
     * Each grid cell binds the banner image, title, speaker name and a nested tag list. The !!
     * calls require the item layout to contain every one of these ids; otherwise binding throws a
     * NullPointerException.
     */
    private fun setupPast(allPastList: List<Lecture>) {
        findViewById<RecyclerView>(R.id.rl_view).layoutManager = GridLayoutManager(this, 2)
        val adapter = ItemAdapter<Lecture>(R.layout.focus_grind_share_history_item, onBind = { holder: ItemViewHolder<Lecture>, lecture: Lecture -> with(holder) {
                val cv = containerView
                Glide.with(this@FocusGrindLectureActivity)
                    .load(lecture.banner)
                    .into(
                        cv?.findViewById<ImageView>(
                            R.id.iv_info
                        )!!
                    )
                cv?.findViewById<AppCompatTextView>(R.id.tv_title)!!.text =
                    lecture.title
                cv?.findViewById<AppCompatTextView>(R.id.tv_name)!!.text =
                    lecture.speakerName

                // The nested tag list gets a new layout manager and adapter on every bind, so a
                // recycled cell always shows its current lecture's tags, wrapping them into rows.
                cv?.findViewById<RecyclerView>(R.id.flow_tags)!!.layoutManager =
                    FlexboxLayoutManager(
                        this@FocusGrindLectureActivity,
                        FlexDirection.ROW,
                        FlexWrap.WRAP
                    )
                cv?.findViewById<RecyclerView>(R.id.flow_tags)!!.adapter =
                    ItemAdapter<String>(R.layout.foucs_promote_grind_lecture_tag, onBind = { holder: ItemViewHolder<String>, item: String ->
                            val cv2 = holder.containerView
                            cv2?.findViewById<AppCompatTextView>(R.id.tv_tag)!!.text = item
                        })
                        .apply { submitList(lecture.tages) }

            } })
        adapter.submitList(allPastList)
        // The listener is attached to root_view in the creation callback, not in onBind. The
        // lecture the lambda receives supplies the extras, with isPast true.
        findViewById<RecyclerView>(R.id.rl_view).adapter = adapter.setOnCreate { holder, _: Int -> with(holder) {
            val rootView = containerView!!.findViewById<View>(R.id.root_view)
            setItemClickListener(holder, rootView) {
                val i = Intent(
                    this@FocusGrindLectureActivity,
                    FocusGrindLectureDetailActivity::class.java
                )
                val bundle = bundleOf(
                    "id" to it.id,
                    "isPast" to true,
                    "url" to it.video,
                    "title" to it.title
                )
                i.putExtras(bundle)
                startActivity(i)
            }
        } }
    }
}
