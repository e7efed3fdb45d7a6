/*
 * Lets the user pick a homework subject, a content type and a duration, then opens
 * BrisaNoWorkActivity with those three values as extras. Subjects and contents are tag records
 * held by TrackTagHelper. On first load the default tags are seeded. Each list is then read,
 * translated to the current language and shown as wrapping chips, with a trailing "+" entry for
 * adding a tag. The edit buttons switch a list into delete mode by rebuilding its adapter. When a
 * homework report is pending, the screen uses green styling and shows a single start button in
 * place of the previous/next pair.
 */
package tech.velvivan.focusnow.homework.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.common2.AppConfig
import app.reward.analytics.trackAction
import app.track.tag.TrackTagHelper
import app.pretask.ui.startTask
import app.homework.viewmodel.HomeworkViewModel
import focus.app.dialog.WheelSelectListener
import app.recycler.ItemAdapter
import app.recycler.setItemClickListener
import app.android.ui.AndroidUtils
import app.android.ui.DensityUtils
import app.context.AppUtils2 as AppUtils
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.component.RangeWaveSeekBar
import tech.velvivan.focusnow.ui.dialog.AddSubjectDialog

class HomeWorkSettingActivity : BaseActivity() {
    companion object {
        /**
         * Type codes passed to initSubjectRv to choose which list to build: subjects read main
         * tags into rv_subjects, and contents read sub tags into rv_contents.
         */
        const val subjectType = 1
        const val contentType = 2
    }

    private val homeworkViewModel by viewModel<HomeworkViewModel>()
    /**
     * Computed once, on first access, so the green styling and button layout chosen in initView
     * and in each chip bind follow the view model's flag as it was at that moment.
     */
    private val isFromTrain by lazy {
        homeworkViewModel.isHomeworkReportPending
    }
    private var isSubjectEdit = false
    private var isContentEdit = false
    /**
     * Adapter position of the highlighted chip in each list, or -1 for none; each is reset to -1
     * whenever that list's edit mode is toggled.
     */
    private var preSubjectSelectPosition = -1
    private var preContentSelectPosition = -1
    /**
     * Duration picked on the seek bar; it stays 25 until the listener fires, and onNextStepClick
     * rejects zero or less.
     */
    private var durationSet = 25
    /**
     * Chosen subject and content in the display form shown on the chips (already translated by
     * getMainTags/getSubTags); an empty string means nothing is chosen and blocks onNextStepClick.
     */
    private var subject = ""
    private var content = ""
    private var subjectDefault = mutableListOf<String>()
    /**
     * Built from application resources when the activity object is created; used only to seed sub
     * tags when none exist yet.
     */
    private var contentsDefault = arrayListOf(
        AppUtils.getApplication().getString(R.string.preview),
        AppUtils.getApplication().getString(R.string.review),
        AppUtils.getApplication().getString(
            R.string.homework
        )
    )

    fun onBaseHook() {
    }

    /**
     * Replaces subjectDefault with the resource array. It then seeds main tags from that array
     * only if no main tag exists, and sub tags from contentsDefault only if none exist. A partly
     * trimmed store is left alone, but an empty one is refilled.
     */
    private suspend fun prepareSubjectInfo() {
        subjectDefault = resources.getStringArray(R.array.focus_homework_subject).toMutableList()
        if (TrackTagHelper.getAllMainTag().isEmpty()) {
            subjectDefault.forEach {
                TrackTagHelper.addMainTagRecord(it, true)
            }
        }
        if (TrackTagHelper.getAllSubTag().isNullOrEmpty()) {
            contentsDefault.forEach {
                TrackTagHelper.addSubTagRecord(it, true)
            }
        }
    }

    /**
     * Adds a content tag unless it already exists, and returns whether it was added. A value equal
     * to either language form of a system sub tag is looked up under its current-language form, so
     * typing the other language's name of an existing system tag still counts as a duplicate.
     * Other values are checked as typed. On a duplicate, a homework_tip34 toast is shown and false
     * is returned. In both branches the stored record is the value as typed.
     */
    private suspend fun addSubTag(value: String): Boolean {
        var isSystemTag = false
        FocusApp.subTags.forEach {
            if (value == it.zh || value == it.eng) {
                isSystemTag = true
                return@forEach
            }
        }
        if (isSystemTag) {
            if (TrackTagHelper.isExistSubTag(transSubtagToEnOrZh(value))) {
                AndroidUtils.showToast(
                    this@HomeWorkSettingActivity,
                    resources.getString(R.string.homework_tip34)
                )
                return false
            } else {
                TrackTagHelper.addSubTagRecord(value, true)
                return true
            }
        } else {
            return if (TrackTagHelper.isExistSubTag(value)) {
                AndroidUtils.showToast(
                    this@HomeWorkSettingActivity,
                    resources.getString(R.string.homework_tip34)
                )
                false
            } else {
                TrackTagHelper.addSubTagRecord(value, true)
                true
            }
        }
    }

    /**
     * Same flow as addSubTag, applied to subjects: system subjects are checked through
     * transSubjectToEnOrZh, duplicates show homework_tip33 and return false, and new values are
     * stored as typed and return true.
     */
    private suspend fun addSubject(value: String): Boolean {
        var isSystemTag = false
        FocusApp.subjects.forEach {
            if (value == it.zh || value == it.eng) {
                isSystemTag = true
                return@forEach
            }
        }
        if (isSystemTag) {
            if (TrackTagHelper.isExistMainTag(transSubjectToEnOrZh(value))) {
                AndroidUtils.showToast(
                    this@HomeWorkSettingActivity,
                    resources.getString(R.string.homework_tip33)
                )
                return false
            } else {
                TrackTagHelper.addMainTagRecord(value, true)
                return true
            }
        } else {
            return if (TrackTagHelper.isExistMainTag(value)) {
                AndroidUtils.showToast(
                    this@HomeWorkSettingActivity,
                    resources.getString(R.string.homework_tip33)
                )
                false
            } else {
                TrackTagHelper.addMainTagRecord(value, true)
                true
            }
        }
    }

    /**
     * Returns the current-language name of the first system subject whose English or Chinese form
     * equals value: English unless AppConfig reports Chinese. A value that matches no system
     * subject, such as a user-added one, comes back unchanged. For example, a system subject
     * stored under its Chinese name is shown under its English name when the app language is not
     * Chinese.
     */
    private fun transSubjectToEnOrZh(value: String): String {
        FocusApp.subjects.forEach {
            if (it.eng == value || it.zh == value) {
                return if (!AppConfig.isChineseLanguage()) {
                    it.eng
                } else {
                    it.zh
                }
            }
        }
        return value
    }

    /**
     * Same mapping as transSubjectToEnOrZh, applied to the system sub tags.
     */
    private fun transSubtagToEnOrZh(value: String): String {
        FocusApp.subTags.forEach {
            if (it.eng == value || it.zh == value) {
                return if (!AppConfig.isChineseLanguage()) {
                    it.eng
                } else {
                    it.zh
                }
            }
        }
        return value
    }

    /**
     * Returns an AddSubjectDialog with the given title and confirm callback; the caller keeps the
     * reference so the callback can read the typed text.
     */
    private fun buildAddSubjectDialog(title: String, onConfirmClick: (() -> Unit)): Dialog {
        return AddSubjectDialog(this@HomeWorkSettingActivity).apply {
            setOnConfirmClick(onConfirmClick)
            setTitleText(title)
        }
    }

    /**
     * The deletion runs in its own coroutine and is not awaited; the caller removes the chip from
     * its list right away.
     */
    private fun deleteMainTag(tag: String) {
        lifecycleScope.launch {
            TrackTagHelper.deletedMainTag(tag)
        }
    }

    private fun deleteSubTag(tag: String) {
        lifecycleScope.launch {
            TrackTagHelper.deletedSubTag(tag)
        }
    }

    /**
     * Reads every main tag record and maps each one to its display name for the current language,
     * so the chips and the chosen subject use that name.
     */
    private suspend fun getMainTags(): List<String> {
        return TrackTagHelper.getAllMainTag().map {
            transSubjectToEnOrZh(it.mainTag)
        }
    }

    private suspend fun getSubTags(): List<String> {
        return TrackTagHelper.getAllSubTag().map {
            transSubtagToEnOrZh(it.subTag)
        }
    }

    /**
     * Builds a fresh adapter for one list and installs it with a wrapping row flexbox layout. It
     * runs once per list at start and again on each edit toggle. Because the whole adapter is
     * replaced, the edit flag each holder reads when it is created matches the current mode. The
     * work runs in a coroutine because reading tags suspends.
     */
    private fun initSubjectRv(type: Int) {
        lifecycleScope.launch {
            val list =
                (if (type == subjectType) getMainTags() else getSubTags()).toMutableList()
            // Outside edit mode a trailing "+" entry is appended and kept as the last element;
            // both the binder and the click handler find it by position list.size - 1.
            run {
                if (
                    (!isSubjectEdit && type == subjectType) ||
                    (!isContentEdit && type == contentType)
                ) {
                    list.add("+")
                }
            }
            // Assigned just before the dialog is shown, so it is set by the time the confirm
            // callback reads it.
            var addSubjectDialog: AddSubjectDialog? = null
            val itemAdapter = ItemAdapter<String>(R.layout.item_option_layout, onBind = { holder, item ->
                if (
                    holder.adapterPosition == list.size - 1 &&
                    ((!isSubjectEdit && type == subjectType) ||
                        (!isContentEdit && type == contentType))
                ) {
                    // The "+" slot hides the chip body and shows only the add icon.
                    holder.containerView.findViewById<LinearLayout>(R.id.ll_container).visibility =
                        View.GONE
                    holder.containerView.findViewById<ImageView>(R.id.iv_add).visibility =
                        View.VISIBLE
                } else {
                    holder.containerView.findViewById<TextView>(R.id.tv_name).text =
                        list[holder.adapterPosition]
                    holder.containerView.findViewById<LinearLayout>(R.id.ll_container).visibility =
                        View.VISIBLE
                    holder.containerView.findViewById<ImageView>(R.id.iv_add).visibility =
                        View.GONE
                    // In edit mode the delete icon takes up room, so the name gets a 5.5dp start
                    // margin and the horizontal padding is 16.5dp, compared with 23.5dp outside
                    // edit mode.
                    if ((isSubjectEdit && type == subjectType) || (isContentEdit && type == contentType)) {
                        holder.containerView.findViewById<ImageView>(R.id.iv_delete).visibility =
                            View.VISIBLE
                        (holder.containerView.findViewById<TextView>(R.id.tv_name).layoutParams as LinearLayout.LayoutParams)
                            .apply { marginStart = DensityUtils.dp(this@HomeWorkSettingActivity, 5.5f) }
                        holder.containerView.findViewById<LinearLayout>(R.id.ll_container).apply {
                            setPadding(
                                DensityUtils.dp(this@HomeWorkSettingActivity, 16.5f),
                                DensityUtils.dp(this@HomeWorkSettingActivity, 3f),
                                DensityUtils.dp(this@HomeWorkSettingActivity, 16.5f),
                                DensityUtils.dp(this@HomeWorkSettingActivity, 3f)
                            )
                        }
                    } else {
                        holder.containerView.findViewById<ImageView>(R.id.iv_delete).visibility =
                            View.GONE
                        (holder.containerView.findViewById<TextView>(R.id.tv_name).layoutParams as LinearLayout.LayoutParams)
                            .apply { marginStart = DensityUtils.dp(this@HomeWorkSettingActivity, 0f) }
                        holder.containerView.findViewById<LinearLayout>(R.id.ll_container).apply {
                            setPadding(
                                DensityUtils.dp(this@HomeWorkSettingActivity, 23.5f),
                                DensityUtils.dp(this@HomeWorkSettingActivity, 3f),
                                DensityUtils.dp(this@HomeWorkSettingActivity, 23.5f),
                                DensityUtils.dp(this@HomeWorkSettingActivity, 3f)
                            )
                        }
                    }
                }
                if (type == subjectType) {
                    // The highlight comes only from the stored position, so after a full redraw at
                    // most one chip in the list looks selected.
                    holder.containerView.isSelected =
                        preSubjectSelectPosition == holder.adapterPosition
                } else {
                    holder.containerView.isSelected =
                        preContentSelectPosition == holder.adapterPosition
                }
                if (holder.adapterPosition == list.size - 1 &&
                    holder.adapterPosition >= 20 &&
                    item == "+"
                ) {
                    holder.containerView.findViewById<ImageView>(R.id.iv_add).visibility =
                        View.GONE
                }
                if (isFromTrain) {
                    holder.containerView.findViewById<RelativeLayout>(R.id.rl_container)
                        .setBackgroundResource(R.drawable.focus_bg_model_radio_13dp_green_selector)
                    holder.containerView.findViewById<ImageView>(R.id.iv_add)
                        .setImageResource(R.drawable.ic_add_green)
                }
            }).setOnCreate { holder, _ ->
                if ((isSubjectEdit && type == subjectType) || (isContentEdit && type == contentType)) {
                    holder.setItemClickListener(holder.containerView) {
                        if (type == subjectType) {
                            deleteMainTag(it)
                            // Deleting the chosen tag clears the selection, so onNextStepClick
                            // will ask for a new one.
                            if (subject == it) subject = ""
                        } else {
                            deleteSubTag(it)
                            if (content == it) content = ""
                        }
                        // The list is changed in place and submitted again; notifyDataSetChanged
                        // then rebinds every chip so the positions after the removed one are
                        // redrawn.
                        list.removeAt(holder.adapterPosition)
                        holder.adapter.submitList(list)
                        holder.adapter.notifyDataSetChanged()
                    }
                } else {
                    holder.setItemClickListener(holder.containerView) {
                        // the last item is the "+" entry that opens the add dialog
                        if (holder.adapterPosition == list.size - 1) {
                            val dialogContent = FocusApp.context.resources.getString(
                                if (type == subjectType) R.string.focus_homework_tip12 else R.string.focus_homework_tip13
                            )
                            // The tag is added inside a coroutine because both the existence check
                            // and the insert suspend.
                            val dialog = buildAddSubjectDialog(title = dialogContent) {
                                lifecycleScope.launch {
                                    val inputContent = addSubjectDialog!!.getInputText()
                                    if (type == subjectType) {
                                        // On success the new tag goes in front of "+" and becomes
                                        // the selection. For example, [A, B, +] becomes [A, B, X,
                                        // +], with size 4, so position 2 (X) is selected.
                                        if (addSubject(inputContent)) {
                                            list.removeAt(list.size - 1)
                                            list.add(inputContent)
                                            list.add("+")
                                            holder.adapter.submitList(list)
                                            preSubjectSelectPosition = list.size - 2
                                            subject = inputContent
                                        }
                                    } else {
                                        if (addSubTag(inputContent)) {
                                            list.removeAt(list.size - 1)
                                            list.add(inputContent)
                                            list.add("+")
                                            holder.adapter.submitList(list)
                                            preContentSelectPosition = list.size - 2
                                            content = inputContent
                                        }
                                    }
                                    // Runs even when the add fails; in that case the list is
                                    // unchanged and this only redraws it.
                                    holder.adapter.notifyDataSetChanged()
                                }
                            }
                            // The cast keeps the concrete type so the callback can call
                            // getInputText; buildAddSubjectDialog always returns an
                            // AddSubjectDialog.
                            addSubjectDialog = dialog as AddSubjectDialog
                            addSubjectDialog?.apply {
                                if (isFromTrain) {
                                    findViewById<TextView>(R.id.tv_confirm).setBackgroundResource(
                                        R.drawable.bg_dialog_right_btn_hw
                                    )
                                }
                            }
                            dialog.show()
                        } else {
                            // Selecting stores both the value and its position; the full redraw
                            // below clears the highlight on the previously selected chip.
                            holder.containerView.isSelected = true
                            if (type == subjectType) {
                                subject = it
                                preSubjectSelectPosition = holder.adapterPosition
                            } else {
                                content = it
                                preContentSelectPosition = holder.adapterPosition
                            }
                            holder.adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
            itemAdapter.submitList(list)
            // A new layout manager is created on each call, because a RecyclerView layout manager
            // can be attached to only one view.
            val manager = FlexboxLayoutManager(this@HomeWorkSettingActivity, FlexDirection.ROW, FlexWrap.WRAP)
            if (type == subjectType) {
                findViewById<RecyclerView>(R.id.rv_subjects).apply {
                    layoutManager = manager
                    adapter = itemAdapter
                }
            } else {
                findViewById<RecyclerView>(R.id.rv_contents).apply {
                    layoutManager = manager
                    adapter = itemAdapter
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_work_setting_layout)
        initView()
    }

    /**
     * Wires the navigation, the step buttons, the seek bar and the edit toggles, and starts
     * loading both tag lists.
     */
    private fun initView() {
        findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            replaceLeftButton(R.drawable.btn_back) {
                onNavBackClick(it)
            }
            setCenterContentWithColor(
                resources.getString(R.string.homework_tip8),
                ContextCompat.getColor(context, R.color.focusTextColor1)
            )
        }
        findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener {
            onBackIconClick(it)
        }
        findViewById<AppCompatTextView>(R.id.tv_last_step).setOnClickListener {
            onLastStepClick(it)
        }

        if (isFromTrain) {
            findViewById<AppCompatTextView>(R.id.tv_next_step).setBackgroundResource(R.drawable.bg_dialog_right_btn_hw)
        }
        // Seeding must finish before either list reads tags, or a first launch would show empty
        // lists; each initSubjectRv call then loads in its own coroutine.
        lifecycleScope.launch {
            prepareSubjectInfo()
            initSubjectRv(subjectType)
            initSubjectRv(contentType)
        }

        findViewById<RangeWaveSeekBar>(R.id.rsb_duration).apply {
            // The seek bar reports a position, which is stored directly as the duration.
            setOnRangeRulerChangeListener(object : WheelSelectListener {
                override fun onWheelSelected(position: Int) {
                    durationSet = position
                }
            })
        }
        if (isFromTrain) {
            findViewById<RangeWaveSeekBar>(R.id.rsb_duration).setPrimaryColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorPrimaryGreen
                )
            )
        }

        // In pending-report mode the previous/next pair is hidden (INVISIBLE keeps its space) and
        // a single start button is shown; both buttons share the handler set below.
        if (isFromTrain) {
            findViewById<AppCompatTextView>(R.id.tv_startWork).visibility =
                View.VISIBLE
            findViewById<AppCompatTextView>(R.id.tv_last_step).visibility = View.INVISIBLE
            findViewById<AppCompatTextView>(R.id.tv_next_step).visibility = View.INVISIBLE
        }

        listOf<AppCompatTextView>(
            findViewById(R.id.tv_startWork),
            findViewById(R.id.tv_next_step)
        ).forEach { view ->
            view.setOnClickListener {
                onNextStepClick(it)
            }
        }

        findViewById<AppCompatImageView>(R.id.iv_subject_edit).apply {
            setOnClickListener {
                onSubjectEditClick(it)
            }
        }
        findViewById<AppCompatImageView>(R.id.iv_content_edit).apply {
            setOnClickListener {
                onContentEditClick(it)
            }
        }
    }

    /**
     * Toggling rebuilds the list: edit mode drops the "+" entry and turns taps into deletes. The
     * highlighted position is reset, but subject keeps its value.
     */
    private fun onSubjectEditClick(view: View) {
        isSubjectEdit = !isSubjectEdit
        preSubjectSelectPosition = -1
        initSubjectRv(subjectType)
    }

    private fun onContentEditClick(view: View) {
        isContentEdit = !isContentEdit
        preContentSelectPosition = -1
        initSubjectRv(contentType)
    }

    private fun onNavBackClick(view: View) {
        finish()
    }

    /**
     * Goes through the system back handling, unlike the navigation-bar back and previous-step
     * buttons, which call finish directly.
     */
    private fun onBackIconClick(view: View) {
        onBackPressed()
    }

    private fun onLastStepClick(view: View) {
        finish()
    }

    /**
     * Checks subject, content and duration in that order, shows the message for the first check
     * that fails, and stops. Once all three pass, startTask receives a block that logs the start
     * event and opens BrisaNoWorkActivity with the duration, subject and subtag as extras. Inside
     * that block, the block's receiver serves as the context.
     */
    private fun onNextStepClick(view: View) {
        if (subject.isEmpty()) {
            AndroidUtils.showToast(
                mContext = this,
                message = resources.getString(R.string.homework_tip9)
            )
            return
        }
        if (content.isEmpty()) {
            AndroidUtils.showToast(
                mContext = this,
                message = resources.getString(R.string.homework_tip10)
            )
            return
        }
        if (durationSet <= 0) {
            AndroidUtils.showToast(
                mContext = this,
                message = resources.getString(R.string.homework_tip35)
            )
            return
        }
        this@HomeWorkSettingActivity.startTask(
            t = {
                val context = this
                trackAction(context, "fn2.5_train_task_start")
                context.startActivity(
                    Intent(
                        context,
                        BrisaNoWorkActivity::class.java
                    ).apply {
                        // Extras keys are duration (an Int), and subject and subtag (Strings in
                        // display form).
                        this.putExtras(
                            bundleOf(
                                "duration" to durationSet,
                                "subject" to subject,
                                "subtag" to content
                            )
                        )
                    }
                )
            }
        )
    }
}
