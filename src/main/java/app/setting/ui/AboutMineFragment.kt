/*
 * Shows the user's profile page: name and avatar from the in-memory session, then coin count,
 * division and study-time summary fetched each time the page resumes, plus a mall recommendation
 * card. onViewCreated routes clicks on a fixed set of views to onClick, which records an action
 * and opens the matching activity. It also subscribes to the mall view model's recommended goods
 * before requesting them. onResume starts two independent coroutines; the first stores the fetched
 * UserInfo in userInfo, which onClick later reads when opening the coins page. Three wheel-picker
 * dialogs pass a chosen day index to the training-plan repository.
 */
package app.setting.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import focus.app.AppConfig as ConfigManager
import app.base.BaseFragment
import app.common2.AppConfig
import app.common2.showHeadbandInfoToast
import app.di.UserSession
import app.reward.analytics.trackAction
import focus.app.dialog.WheelDialog
import app.domain.repository.MallRepository
import app.domain.repository.TrainPlanRepository
import app.mall.viewmodel.MallPhaseViewModel
import app.mine.viewmodel.AboutMineViewModel
import app.train.chain.formatOneDecimal
import kotlinx.android.synthetic.main.focus_fragment_about_mine.*
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.UserInfo
import tech.velvivan.focusnow.homework.widget.WheelView
import tech.velvivan.focusnow.main.MainActivity
import tech.velvivan.focusnow.mall.activity.FocusMallActivity
import tech.velvivan.focusnow.setting.ui.activity.MyCoinsActivity
import tech.velvivan.focusnow.setting.ui.activity.MyDivisionDetailActivity
import tech.velvivan.focusnow.setting.ui.activity.SettingActivity
import tech.velvivan.focusnow.setting.ui.activity.UserSettingActivity
import tech.velvivan.focusnow.utility.SpanUtils

class AboutMineFragment : BaseFragment(), View.OnClickListener {
    private val coinRepo: MallRepository by inject()
    private val taskRepo: TrainPlanRepository by inject()
    /**
     * Scoped to this fragment by Koin; supplies both the user info and the career figures loaded
     * in onResume.
     */
    private val userRepo: AboutMineViewModel by viewModel()
    /**
     * Holds the recommendGoods LiveData observed in onViewCreated, which getRecommendGoods fills.
     */
    private val studyRepo: MallPhaseViewModel by viewModel()
    /**
     * Resolved on each use in onViewCreated, after the synthetic views exist.
     */
    private val viewList get() = run {
        listOf(
            tv_headband,
            iv_avatar,
            qb_button,
            tv_mall,
            cs_mall_entry,
            cs_coins,
            tv_setting
        )
    }
    /**
     * The cast runs on first access and its result is cached; it throws ClassCastException if the
     * host is any other activity.
     */
    private val mainActivity by lazy { (activity as MainActivity) }

    /**
     * Set only after fetchUserInfo succeeds in onResume, so until then the coins page receives a
     * null COINS extra.
     */
    private var userInfo: UserInfo? = null

    // Ignores clicks that come within [interval] ms of the last handled one.
    private class HeadRingClickListener(private val interval: Long, private val fragment: AboutMineFragment) : View.OnClickListener {
        /**
         * Starts at zero, so the first click always passes the interval check.
         */
        private var lastClickTime: Long = 0

        override fun onClick(v: View?) {
            val time = System.currentTimeMillis()
            // With interval 1000, clicks at 5000 and 5800 ms give 800 <= 1000, so the second is
            // dropped. A click at 6001 passes because 1001 > 1000. Dropped clicks do not move
            // lastClickTime, so the window counts from the last handled click.
            if (time - lastClickTime <= interval) {
                return
            }
            lastClickTime = time
            // requireContext throws if the fragment is detached when the click arrives.
            fragment.requireContext().trackAction("fn2.5_my_headRing")
            v?.let(::showHeadbandInfoToast)
        }
    }

    override fun getLayoutId(): Int = R.layout.focus_fragment_about_mine

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Changes a view in the host activity's layout, not in this fragment's own layout.
        mainActivity.findViewById<View>(R.id.divide_bar).setBackgroundColor(Color.parseColor("#F5F5F5"))
        viewList.forEach {
            it.setOnClickListener(this)
        }
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed. An empty list
        // hides the recommendation group and shows the small tv_mall entry instead.
        studyRepo.recommendGoods.observe(viewLifecycleOwner) { list ->
            if (list.isEmpty()) {
                qtb_group.visibility = View.GONE
                tv_mall.visibility = View.VISIBLE
            } else {
                // Even with goods, the group stays hidden overseas. tv_mall is hidden either way
                // in this branch.
                qtb_group.visibility = if (!AppConfig.isOverseas()) View.VISIBLE else View.GONE
                // Only the first recommended item is shown.
                val goods = list[0]
                // progress is multiplied by 100 before formatOneDecimal, so 0.456 becomes 45.6,
                // followed by "%" and then the goods name.
                tv_charge_tips.text = SpanUtils()
                    .append(getString(R.string.about_mine_mall_guide))
                    .appendLine()
                    .append("${(goods.progress * 100).formatOneDecimal()}%")
                    .setFontSize(23, true)
                    .append(goods.name)
                    .create()
                // Glide.with(this) ties the banner load to this fragment's lifecycle.
                Glide.with(this).load(goods.banner)
                    .into(qtb_circle_entry)
                tv_mall.visibility = View.GONE
            }
        }
        // Overseas, the request is skipped, so this method never triggers the observer above.
        if (!AppConfig.isOverseas())
            studyRepo.getRecommendGoods()
        // Debug entries, only shown when the build is "dev"
        if ("prod" == "dev") {
            tv_day_setting.visibility = View.VISIBLE
            tv_day_setting.setOnClickListener {
                showChooseDayDialog()
            }
            tv_homework_test.visibility = View.VISIBLE
            tv_homework_test.setOnClickListener {
                showHomeworkChooseDialog()
            }
            tv_plan_day.visibility = View.VISIBLE
            tv_plan_day.setOnClickListener {
                showPlanDayDialog()
            }
            tv_config.visibility = View.VISIBLE
            tv_config.setOnClickListener {
                ConfigManager.init(requireContext())
            }
        }
        // Set last so it overrides the listener from the loop above; taps within 1000 ms of the
        // last handled one are ignored.
        tv_headband.setOnClickListener(HeadRingClickListener(1000, this))
    }

    private fun showChooseDayDialog() {
        val showList = ArrayList<String>()
        // Offers days 0 through 22; item i is the string of i, so the picker position equals the
        // day value.
        showList.addAll((0..22).map { "$it" })
        val mWheelDialog = WheelDialog(mainActivity, showList)
        mWheelDialog.showWithTitle("天数 超过就算结束")
        mWheelDialog.show()
        val wvSettingPicker: WheelView<String> = mWheelDialog.findViewById(R.id.wv_setting_picker)
        // Acts on every selection change, not on confirm: each selection cancels that plan day and
        // refreshes the plan at once.
        wvSettingPicker.setOnItemSelectedListener { _, _, position ->
            lifecycleScope.launch {
                runCatching {
                    // refreshTrainPlan runs only if cancelPlanDay does not throw. Either failure
                    // is logged and swallowed.
                    taskRepo.cancelPlanDay(position)
                    taskRepo.refreshTrainPlan()
                }.onFailure {
                    Timber.e(it)
                }
            }
        }
        mWheelDialog.findViewById<TextView>(R.id.title).setBackgroundResource(R.drawable.ic_dialog_confirm)
        // Here the title only dismisses the dialog; the work has already run in the selection
        // listener.
        mWheelDialog.findViewById<TextView>(R.id.title).setOnClickListener { mWheelDialog.dismiss() }
    }

    private fun showHomeworkChooseDialog() {
        val showList = ArrayList<String>()
        showList.addAll((0..22).map { "$it" })
        val mWheelDialog = WheelDialog(mainActivity, showList)
        mWheelDialog.showWithTitle("作业天数")
        mWheelDialog.show()
        val wvSettingPicker: WheelView<String> = mWheelDialog.findViewById(R.id.wv_setting_picker)
        // -1 means the selection listener has not fired yet; confirming in that state sends
        // nothing.
        var day = -1
        wvSettingPicker.setOnItemSelectedListener { _, _, position ->
            day = position
        }
        mWheelDialog.findViewById<TextView>(R.id.title).setBackgroundResource(R.drawable.ic_dialog_confirm)
        // Unlike showChooseDayDialog, the repository call waits for this confirm tap and uses the
        // last selected position.
        mWheelDialog.findViewById<TextView>(R.id.title).setOnClickListener {
            if (day >= 0) {
                // Launched on the fragment's lifecycleScope, so it outlives the dismissed dialog
                // but is cancelled when the fragment is destroyed.
                lifecycleScope.launch {
                    runCatching {
                        taskRepo.removeTrainItem(day)
                    }.onFailure {
                        Timber.e(it)
                    }
                }
            }
            mWheelDialog.dismiss()
        }
    }

    private fun showPlanDayDialog() {
        val showList = ArrayList<String>()
        showList.addAll((0..22).map { "$it" })
        val mWheelDialog = WheelDialog(mainActivity, showList)
        mWheelDialog.showWithTitle("获取指定的训练计划 天")
        mWheelDialog.show()
        val wvSettingPicker: WheelView<String> = mWheelDialog.findViewById(R.id.wv_setting_picker)
        var day = -1
        wvSettingPicker.setOnItemSelectedListener { _, _, position ->
            day = position
        }
        mWheelDialog.findViewById<TextView>(R.id.title).setBackgroundResource(R.drawable.ic_dialog_confirm)
        mWheelDialog.findViewById<TextView>(R.id.title).setOnClickListener {
            if (day >= 0) {
                lifecycleScope.launch {
                    runCatching {
                        // The returned value is not used here; only failures are logged.
                        taskRepo.getPlanDay(day)
                    }.onFailure {
                        Timber.e(it)
                    }
                }
            }
            mWheelDialog.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        // Fills name and avatar from the session at once. A null avatar leaves the previous image
        // in place.
        context?.let {
            UserSession.userInfo?.let { info ->
                tv_name.text = info.nickname
                info.avatar?.let {
                    Glide.with(requireContext())
                        .load(it)
                        .apply(RequestOptions().circleCrop())
                        .into(iv_avatar)
                }
            }
        }
        // Runs on the view lifecycle scope, so the coroutine is cancelled with the view before the
        // synthetic views go away.
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                val obj = userRepo.fetchUserInfo()
                // Written before the UI updates, so coinRepo keeps the count even if a later line
                // in this block throws.
                coinRepo.currentIndex = obj.corns
                tv_coins_count.text = obj.corns.toString()
                qb_button.text = obj.division.name + obj.division.label
                // Assigned last: if any line above throws, userInfo keeps its previous value.
                userInfo = obj
            }.onFailure {
                Timber.e(it)
            }
        }
        // Independent of the user-info request: either may finish first, and one failing does not
        // stop the other.
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                val career = userRepo.fetchCareer()
                // The fraction is scaled, truncated and scaled back. For example, 0.4567 gives 45,
                // then 0.45, before formatOneDecimal and the "%" suffix.
                val percent = ((career.studyDurationPercent * 100).toInt().toFloat() / 100).formatOneDecimal() + "%"
                // The value totalStudyDuration / 60 fills the green segment between tip2 and tip5.
                // The percent is green between tip6 and tip13.
                tv_continue_time.text = SpanUtils()
                    .append(resources.getString(R.string.about_mine_tip2))
                    .append((career.totalStudyDuration / 60).toString())
                    .setForegroundColor(ContextCompat.getColor(requireContext(), R.color.colorDeepGreen))
                    .append(getString(R.string.about_mine_tip5))
                    .appendLine()
                    .append(getString(R.string.about_mine_tip6))
                    .append(percent)
                    .setForegroundColor(ContextCompat.getColor(requireContext(), R.color.colorDeepGreen))
                    .append(getString(R.string.about_mine_tip13))
                    .create()
            }.onFailure {
                Timber.e(it)
            }
        }
    }

    override fun onClick(v: View?) {
        // requireContext throws if a click arrives while the fragment is detached.
        val context = requireContext()
        // Ids not listed here do nothing.
        when (v?.id) {
            R.id.iv_avatar -> {
                context.startActivity(Intent(context, UserSettingActivity::class.java))
            }
            R.id.tv_mall -> {
                context.trackAction("fn2.5_my_mallSmallButton")
                context.startActivity(Intent(context, FocusMallActivity::class.java))
            }
            R.id.cs_mall_entry -> {
                context.trackAction("fn2.5_my_mallBigButton")
                context.startActivity(Intent(context, FocusMallActivity::class.java))
            }
            R.id.cs_coins -> {
                // Overseas, taps on the coin entry are ignored entirely and no action is tracked.
                if (!AppConfig.isOverseas()) {
                    context.trackAction("fn2.5_my_focusCoin")
                    context.startActivity(Intent(context, MyCoinsActivity::class.java).apply {
                        // Passes the last fetched coin count, or null if onResume's fetch has not
                        // yet succeeded.
                        putExtras(bundleOf("COINS" to userInfo?.corns))
                    })
                }
            }
            R.id.tv_setting -> {
                context.trackAction("fn2.5_my_setting")
                context.startActivity(Intent(context, SettingActivity::class.java))
            }
            R.id.qb_button -> {
                context.startActivity(Intent(context, MyDivisionDetailActivity::class.java))
            }
        }
    }

    /**
     * Nothing extra runs on first launch.
     */
    override fun onFirstLaunch() {
    }

    /**
     * Opts this page into page tracking under the name returned by getPageName.
     */
    override fun isPageTracked(): Boolean = true

    override fun getPageName(): String = "my_show"
}
