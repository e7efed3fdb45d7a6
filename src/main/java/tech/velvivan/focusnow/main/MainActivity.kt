/*
 * Runs the app's main screen: a ViewPager2 whose pages come from MainTabs, switched only by
 * tapping the bottom tab views, which onTabClick keeps in step with the pager. On creation it
 * registers a network callback (released in onDestroy), checks the update server and walks the
 * user through the update, no-Wi-Fi and download-progress dialogs. On each resume it uploads local
 * records and asks the view model to check for an unfinished homework task; the courseLiveData
 * observer set in onCreate then offers to continue it. Each resume also requests the daily login
 * reward, gated by RewardHelper.lastRewardTime, and may show a one-time reward-rate trend dialog.
 */
package tech.velvivan.focusnow.main

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.gson.Gson
import com.jakewharton.rxbinding3.view.clicks
import com.orhanobut.logger.Logger
import com.vector.update_app.UpdateAppBean
import com.vector.update_app.UpdateAppManager
import com.vector.update_app.UpdateCallback
import com.vector.update_app.service.DownloadService
import com.vector.update_app.view.NumberProgressBar
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber
import retrofit2.HttpException
import app.android.ui.DensityUtils
import app.android.ui.showToast
import app.context.AppUtils2
import app.context.NamedPreferences
import focus.app.MainTabs
import app.ServerConfig
import app.common2.AppConfig
import app.di.LocalRecordManager
import app.di.RewardHelper
import app.reward.analytics.trackAction
import app.headband.HeadbandManager
import app.headband.mockMode
import app.headband.modeNames
import app.headband.isWearing
import app.cache.entity.HomeworkTaskRecord
import app.pretask.ui.startTask
import app.domain.repository.TrainPlanRepository
import app.main.MainViewModel
import app.network.RequestBridge
import app.train.chain.ViewSource
import app.reward.dialog.showDailyReward
import app.reward.dialog.showFirstUseReward
import app.reward.dialog.showIncreaseTrend
import app.reward.dialog.showWelcomeBack
import ui.tabs.FragmentTabAdapter
import app.util.NetworkUtils
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.StateButton
import tech.velvivan.focusnow.data.entity.response.ResponseAppChangeInfo
import tech.velvivan.focusnow.homework.activity.BrisaNoWorkActivity
import tech.velvivan.focusnow.ui.dialog.CommonDialog
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : BaseActivity(),
    ViewSource {
    /**
     * Built on first use; its fragments feed the pager adapter and its tabViews become menus, so a
     * tab's position in menus must equal its page index in the pager.
     */
    private val mainFragments: MainTabs by lazy {
        MainTabs(this)
    }
    /**
     * Order matters: onTabClick maps a clicked view to a page through indexOf, and
     * selectTabFromIntent indexes into this array directly.
     */
    private val menus: Array<View> by lazy {
        mainFragments.tabViews
    }
    private val trainPlanRepository: TrainPlanRepository by inject()
    private val mainViewModel: MainViewModel by viewModel()

    /**
     * Both fields are kept so onDestroy can unregister the very callback instance that was
     * registered.
     */
    private var connectivityManager: ConnectivityManager? = null
    private var netWorkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Every callback method here only logs; the listener does not change any screen state.
     */
    private fun addNetWorkChangeListener() {
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        netWorkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network?) {
                super.onAvailable(network)
                Timber.i("onAvailable")
            }

            override fun onCapabilitiesChanged(network: Network?, capabilities: NetworkCapabilities?) {
                super.onCapabilitiesChanged(network, capabilities)
                Timber.i("onCapabilitiesChanged")
            }

            override fun onLinkPropertiesChanged(network: Network?, properties: LinkProperties?) {
                super.onLinkPropertiesChanged(network, properties)
                Timber.i("onLinkPropertiesChanged")
            }

            override fun onLosing(network: Network?, maxMsToLive: Int) {
                super.onLosing(network, maxMsToLive)
                Timber.i("onLosing")
            }

            override fun onLost(network: Network?) {
                super.onLost(network)
                Timber.i("onLost")
            }

            override fun onUnavailable() {
                super.onUnavailable()
                Timber.i("onUnavailable")
            }

        }
        // The request uses the builder's defaults; the non-null callback stored above is the same
        // object later passed to unregisterNetworkCallback.
        connectivityManager?.requestNetwork(
            NetworkRequest.Builder().build(), netWorkCallback!!
        )
    }

    /**
     * Builds an UpdateAppManager that fetches from the configured server name through
     * RequestBridge; checkNewApp turns the response into an UpdateAppBean via parseJson, and
     * hasNewApp then opens the update dialog.
     */
    private fun checkAndUpdate() {
        val updateAppHttpUtil = RequestBridge()
        val url: String = ServerConfig.instance.serverName
        // This false value is what gets passed to setPost.
        val isAutoMode = false
        // externalCacheDir can be null when external storage is unavailable, in which case an
        // empty target path is handed to the manager.
        UpdateAppManager.Builder().setActivity(this).setHttpManager(updateAppHttpUtil).setUpdateUrl(url).setPost(isAutoMode).setTargetPath(
            AppUtils2.getApplication().applicationContext.externalCacheDir?.absolutePath ?: ""
        ).build().checkNewApp(object : UpdateCallback {
            override fun hasNewApp(updateApp: UpdateAppBean?, updateAppManager: UpdateAppManager?) {
                if (updateApp != null) {
                    showUpdateDialog(updateApp, updateAppManager)
                }
            }

            override fun onAfter() {
                Timber.i("onAfter")
            }

            override fun onBefore() {
                Timber.i("onBefore")
            }

            // Any exception while parsing or comparing, such as malformed JSON, is swallowed, and
            // the bean is returned with whatever fields were set before the failure.
            override fun parseJson(json: String): UpdateAppBean {
                val updateAppBean = UpdateAppBean()
                try {
                    val responseAppChangeInfo =
                        Gson().fromJson(json, ResponseAppChangeInfo::class.java)
                    //从服务器的版本号(latest_version_code)与本地的版本号对比
                    val hasUpdate = responseAppChangeInfo.latestVersionCode >
                        packageManager.getPackageInfo(packageName, 0).versionCode
                    // Only the exact string "Yes" makes the update mandatory; "yes" or any other
                    // value leaves it optional.
                    val isConstraint: Boolean = responseAppChangeInfo.isConstraint == "Yes"
                    val updateLog = StringBuilder()
                    // Each note is followed by a line separator, so ["a", "b"] becomes "a\nb\n"
                    // with a trailing break.
                    responseAppChangeInfo.releaseNotes.forEach {
                        updateLog.append(it).append(System.getProperty("line.separator"))
                    }
                    if (hasUpdate) {
                        updateAppBean.setUpdate("Yes")
                            .setNewVersion(responseAppChangeInfo.latestVersion)
                            .setApkFileUrl(responseAppChangeInfo.url)
                            .setUpdateLog(updateLog.toString())
                            .setTargetSize(responseAppChangeInfo.size)
                            .setConstraint(isConstraint)
                            .setNewMd5(responseAppChangeInfo.md5)
                    } else {
                        updateAppBean.setUpdate("No")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return updateAppBean
            }

        })
    }

    /**
     * Selects only the clicked view, sets the divider to 1dp with a per-tab colour, logs a per-tab
     * tracking event, then jumps the pager to the same index without animation.
     */
    private fun onTabClick(currentTabView: View) {
        val tabIndex = menus.indexOf(currentTabView)
        menus.forEach { it.isSelected = (it == currentTabView) }
        val divideBar = findViewById<View>(R.id.divide_bar)
        when (tabIndex) {
            0 -> {

                // Changing layoutParams in place has no effect until the next layout pass, which
                // the requestLayout call below triggers.
                divideBar.layoutParams.apply { height = DensityUtils.dp2px(this@MainActivity, 1f) }
                divideBar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGray4))
                trackAction(this, "training_menu")
            }
            1 -> {
                divideBar.layoutParams.apply { height = DensityUtils.dp2px(this@MainActivity, 1f) }
                divideBar.setBackgroundColor(ContextCompat.getColor(this, R.color.focusSettingBackgroundColor))
                trackAction(this, "fn2.5_index_tab_task")
            }
            2 -> {
                divideBar.layoutParams.apply { height = DensityUtils.dp2px(this@MainActivity, 1f) }
                divideBar.setBackgroundColor(ContextCompat.getColor(this, R.color.focusSettingBackgroundColor))
                trackAction(this, "fn2.5_index_tab_promote")
            }
            3 -> {
                divideBar.layoutParams.apply { height = DensityUtils.dp2px(this@MainActivity, 1f) }
                divideBar.setBackgroundColor(Color.parseColor("#F5F5F5"))
                trackAction(this, "fn2.5_index_tab_my")
            }
        }
        // Re-lays out the bottom bar so the divider's new height is actually applied.
        this.findViewById<ConstraintLayout>(R.id.cl_bottom).requestLayout()
        findViewById<ViewPager2>(R.id.pager_main).setCurrentItem(tabIndex, false)
    }

    /**
     * Gives the ViewSource contract the divider bar as this screen's view.
     */
    override fun getView(): View {
        return findViewById(R.id.divide_bar)
    }

    override fun translucent(): Boolean = true

    /**
     * Starts at 0, so the first back press always falls outside the window and only shows the
     * toast.
     */
    private var lastBackPressTime: Long = 0L
    /**
     * Leaves only on a second press within BACK_EXIT_INTERVAL_MS: presses at 10000 and 11500 ms
     * (gap 1500) exit, while a second press at 12500 (gap 2500) shows the toast again and restarts
     * the window.
     */
    override fun onBackPressed() {
        if ((System.currentTimeMillis() - lastBackPressTime) < BACK_EXIT_INTERVAL_MS) {
            super.onBackPressed()
        } else {
            lastBackPressTime = System.currentTimeMillis()
            Toast.makeText(applicationContext, R.string.press_again_to_quit, Toast.LENGTH_SHORT)
                .show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_activity_main)
        addNetWorkChangeListener()

        // The prompt is delayed 300 ms inside lifecycleScope, so it is dropped if the activity is
        // destroyed before the delay ends.
        if (!HeadbandManager.instance.isWearing) {
            lifecycleScope.launch {
                delay(300)
                FocusApp.getInstance().showHeadbandPrompt()
            }
        }

        findViewById<ViewPager2>(R.id.pager_main).apply {
            isUserInputEnabled = false // 禁止滑动切换
            // Keeps every page alive: with 4 fragments the limit is 3, so no tab page is ever
            // recreated when switching.
            offscreenPageLimit = mainFragments.fragments.size - 1
            adapter = FragmentTabAdapter(this@MainActivity, mainFragments.fragments)
        }

        // The pager starts on page 0, so marking tab 0 selected keeps the bar and the pager in
        // agreement before any click.
        menus[0].isSelected = true
        // All tab changes, including the performClick calls made by selectTabFromIntent, go
        // through onTabClick.
        menus.forEach { it.setOnClickListener { view -> onTabClick(view) } }
        // 展示继续训练弹窗
        mainViewModel.courseLiveData.observe(this) { task ->
            if (!isContinueDialogShowing && task != null) showHomeworkContinueDialog(task)
        }

        checkAndUpdate()
        // Runs after the tab listeners and pager adapter exist, because it selects a tab by
        // simulating a click.
        selectTabFromIntent()
        onCreateCompleted()
    }

    private fun onCreateCompleted() {}

    // Long-click handlers for the developer options
    private fun onToggleDevModeLongClick(view: View): Boolean {
        // Flips the dev-mode flag and toasts the new value; returning true consumes the long
        // click.
        AppConfig.setDevMode(!AppConfig.isDevMode())
        this.showToast("toggle dev ${AppConfig.isDevMode()}")
        return true
    }

    private fun onToggleMockAttentionLongClick(view: View): Boolean {
        AppConfig.setMockAttention(!AppConfig.isMockAttention())
        this.showToast("toggle mock attention ${AppConfig.isMockAttention()}")
        return true
    }

    private fun onNextMockModeLongClick(view: View): Boolean {
        // Advances mockMode, which indexes modeNames, only while mock attention is on; otherwise
        // it returns false so the long click is not consumed.
        if (AppConfig.isMockAttention()) {
            mockMode++
            this.showToast("set ${modeNames[mockMode]}")
            return true
        }
        return false
    }

    /**
     * Set and cleared by the dialog's show and dismiss listeners; the courseLiveData observer
     * checks it so repeated emissions do not stack a second continue dialog.
     */
    private var isContinueDialogShowing = false

    /**
     * 展示继续训练dialog
     */
    private fun showHomeworkContinueDialog(homeworkTask: HomeworkTaskRecord) {
        Timber.d("MainActivity, showHomeworkContinueDialog HomeworkTask = $homeworkTask")
        val dialog = CommonDialog(this)
        dialog.setTitleRes(R.string.continue_homework)
        dialog.setContentRes(R.string.continue_homework_hint)
        dialog.setLeftButtonRes(res = android.R.string.cancel) {
            // Declining discards the stored task record through the view model.
            mainViewModel.clearHomeworkTaskRecord()
        }
        dialog.setRightButtonRes(res = R.string.train_dialog_continue) {
            if (homeworkTask.isTrainTask) {
                // Train tasks first move the plan's current item forward; both branches then run
                // startTask with finish = false and start the homework screen.
                trainPlanRepository.updateCurrentTrainItem()
                startTask(
                    finish = false,
                    t = { startHomework(this, homeworkTask) }
                )

            } else {
                startTask(
                    finish = false,
                    t = { startHomework(this, homeworkTask) }
                )
            }
        }
        // The flag changes only in these callbacks, not when show() is called.
        dialog.setOnShowListener {
            onContinueDialogShown(it)
        }
        dialog.setOnDismissListener {
            onContinueDialogDismissed(it)
        }
        dialog.show()

    }

    private fun onContinueDialogShown(di: DialogInterface) {
        isContinueDialogShowing = true
    }

    private fun onContinueDialogDismissed(di: DialogInterface) {
        isContinueDialogShowing = false
    }

    /**
     * Expects a non-null updateApp (hasNewApp guarantees it). A mandatory update makes the dialog
     * impossible to dismiss by back or outside touch. Off Wi-Fi, the tap moves to the no-Wi-Fi
     * dialog; on Wi-Fi, the download runs inside this dialog.
     */
    @SuppressLint("CheckResult", "SetTextI18n")
    fun showUpdateDialog(
        updateApp: UpdateAppBean?,
        updateAppManager: UpdateAppManager?
    ) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_software_update, null)
        val tvUpdateVersion = dialogView.findViewById<TextView>(R.id.tv_software_update_version)
        val tvUpdateSize = dialogView.findViewById<TextView>(R.id.tv_software_update_size)
        val tvContent = dialogView.findViewById<TextView>(R.id.tv_software_update_content)
        val btUpdate = dialogView.findViewById<StateButton>(R.id.btn_software_update)
        val npb = dialogView.findViewById<NumberProgressBar>(R.id.number_progress_bar)

        // The server's release notes appear under a fixed header line.
        tvContent.text = getString(R.string.upgrade_content) + "\n" + updateApp!!.updateLog
        btUpdate.text = getString(R.string.upgrade_now)
        tvUpdateVersion.text = updateApp.newVersion
        tvUpdateSize.text = getString(R.string.new_version_size) + " " + updateApp.targetSize

        val updateDialog = MaterialDialog(this).customView(view = dialogView)
            .cancelable(!updateApp.isConstraint)
            .cancelOnTouchOutside(!updateApp.isConstraint)

        // Taps within 200 ms of an accepted one are dropped, so a double tap cannot start two
        // downloads.
        btUpdate.clicks().throttleFirst(200, TimeUnit.MILLISECONDS).subscribe {
            trackAction(this, "fn2.5_index_dialog_updateVersion")
            if (!NetworkUtils.isWifi(applicationContext)) {
                hideDialog()
                showNoWifiUpdateDialog(updateApp, updateAppManager)
            } else {
                updateAppManager?.download(object : DownloadService.DownloadCallback {
                    override fun onProgress(progress: Float, total: Long) {
                        // Progress is treated as a fraction: 0.375 becomes 37, since toInt
                        // truncates.
                        npb.progress = (progress * 100).toInt()
                    }

                    override fun onInstallAppAndAppOnForeground(file: File?): Boolean {
                        Timber.i("onInstallAppAndAppOnForeground")
                        return false
                    }

                    // Hides the dialog; the log line states that returning true leads to
                    // installing the new apk.
                    override fun onFinish(file: File?): Boolean {
                        Timber.i("download finished and return true, Then will install the new apk")
                        hideDialog()
                        return true
                    }

                    // Setting a new click listener replaces the one installed by clicks(), so the
                    // throttled handler above stops receiving taps once the download starts.
                    override fun onStart() {
                        Timber.i("download oStart")
                        btUpdate.visibility = View.INVISIBLE
                        npb.visibility = View.VISIBLE
                        btUpdate.setOnClickListener { }
                    }

                    // Brings the button back labelled as failed; from then on it only closes the
                    // dialog and does not retry.
                    override fun onError(msg: String?) {
                        Timber.e("download onError msg is $msg")
                        npb.visibility = View.INVISIBLE
                        btUpdate.visibility = View.VISIBLE

                        btUpdate.text = getString(R.string.upgrade_failed)
                        btUpdate.setOnClickListener {
                            hideDialog()
                        }
                    }

                    override fun setMax(total: Long) {
                    }
                })
            }
        }
        updateDialog.setOnShowListener {
            trackAction(this, "index_dialog_updateVersion_show")
        }
        // ColorDrawable(0) is fully transparent, so only the custom layout's own background is
        // visible.
        updateDialog.window!!.setBackgroundDrawable(ColorDrawable(0))
        updateDialog.showDialog(false)
    }

    /**
     * Starts the download at once and mirrors progress as bytes and percent: total 2000000 with
     * progress 0.25 shows "500000/2000000" and "25%". On error it toasts and hides the dialog.
     */
    @SuppressLint("SetTextI18n")
    private fun showDownloadProgressDialog(
        updateApp: UpdateAppBean?,
        updateAppManager: UpdateAppManager?
    ) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_download_progress, null)
        val tvPercent = dialogView.findViewById<TextView>(R.id.tv_percent)
        val tvProgress = dialogView.findViewById<TextView>(R.id.tv_progress)
        val npb = dialogView.findViewById<NumberProgressBar>(R.id.number_progress_bar)

        val updateDialog = MaterialDialog(this)
            .customView(view = dialogView)
            .cancelable(!updateApp!!.isConstraint)
            .cancelOnTouchOutside(!updateApp.isConstraint)
        updateAppManager?.download(object : DownloadService.DownloadCallback {
            override fun onProgress(progress: Float, total: Long) {
                tvProgress.text = "${(total * progress).toInt()}/$total"
                val percent = (progress * 100).toInt()
                tvPercent.text = "$percent%"
                npb.progress = percent
            }

            override fun onInstallAppAndAppOnForeground(file: File?): Boolean {
                return false
            }

            override fun onFinish(file: File?): Boolean {
                Timber.i("download finished and return true, Then will install the new apk")
                hideDialog()
                return true
            }

            override fun onStart() {

            }

            override fun onError(msg: String?) {
                Toast.makeText(applicationContext, getString(R.string.download_error), Toast.LENGTH_SHORT)
                    .show()
                hideDialog()
            }

            override fun setMax(total: Long) {

            }

        })
        updateDialog.showNewDialog(cancelable = false)
    }

    /**
     * Left button defers the update (and exits the app if it is mandatory); right button proceeds
     * to the download-progress dialog.
     */
    private fun showNoWifiUpdateDialog(
        updateApp: UpdateAppBean?,
        updateAppManager: UpdateAppManager?
    ) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_update_no_wifi, null)
        val tvBtnLeft = dialogView.findViewById<TextView>(R.id.update_no_wifi_left)
        val tvBtnRight = dialogView.findViewById<TextView>(R.id.update_no_wifi_right)

        tvBtnLeft.setOnClickListener { onNoWifiLaterClick(updateApp) }
        tvBtnRight.setOnClickListener { onNoWifiDownloadClick(updateApp, updateAppManager) }

        val noWifiDialog = MaterialDialog(this)
            .customView(view = dialogView)
            .cancelable(!updateApp!!.isConstraint)
            .cancelOnTouchOutside(!updateApp.isConstraint)
        noWifiDialog.showNewDialog(cancelable = false)
    }

    private fun onNoWifiLaterClick(updateApp: UpdateAppBean?) {
        hideDialog()
        // When updateApp.isConstraint is true, declining the update exits the app.
        if (updateApp!!.isConstraint) {
            FocusApp.getInstance().exitApp()
        }
    }

    private fun onNoWifiDownloadClick(
        updateAppBean: UpdateAppBean?,
        updateAppManager: UpdateAppManager?
    ) {
        // Closes the no-Wi-Fi dialog before opening the progress dialog that starts the download.
        hideDialog()
        showDownloadProgressDialog(updateAppBean, updateAppManager)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the same callback that addNetWorkChangeListener registered in onCreate.
        connectivityManager?.unregisterNetworkCallback(netWorkCallback!!)
        FocusApp.getInstance().finishAllService()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes selectTabFromIntent read the new extras instead of the
        // launch intent's.
        setIntent(intent)
        selectTabFromIntent()
    }

    /**
     * 如果有`intent extra`指定需要显示哪个tab，就切换到指定tab
     */
    private fun selectTabFromIntent() {
        // With 4 tabs, "ItemIndex" 2 clicks the third tab, while a missing extra (-1) or 4 falls
        // outside the range and changes nothing.
        val tabIndex = intent.getIntExtra("ItemIndex", -1)
        if (tabIndex in 0 until menus.size) {
            menus[tabIndex].performClick()
        }
    }

    override fun onResume() {
        super.onResume()
        // checkHomeworkTaskRecord feeds courseLiveData, whose observer from onCreate may then show
        // the continue dialog.
        LocalRecordManager.uploadRecord()
        mainViewModel.checkHomeworkTaskRecord()
        val now = System.currentTimeMillis()
        // lastRewardTime holds the earliest time of the next reward request, set by
        // saveNextRewardTime to the next day boundary.
        if (now > RewardHelper.lastRewardTime) {
            lifecycleScope.launch {
                try {
                    val result = RewardHelper.dailyReward()
                    // Unrecognised transaction types show no dialog, but the next reward time is
                    // still saved.
                    when (result.transactionType) {
                        "LOGIN_NEW_USER_FIRST" -> {
                            this@MainActivity.showFirstUseReward(result.value)
                        }
                        "LOGIN_DAILY" -> {
                            this@MainActivity.showDailyReward(result.value)
                        }
                        "LOGIN_OLD_USER_FIRST" -> {
                            this@MainActivity.showWelcomeBack(result.value)
                        }
                    }
                    saveNextRewardTime(now)
                } catch (t: Throwable) {
                    Timber.e(t)
                    // Only an HTTP error response advances the next reward time; other failures,
                    // such as no connection, leave it so the request is retried on the next
                    // resume.
                    if (t is HttpException) {
                        // A missing error body is logged as an empty string.
                        val message = t.response()?.errorBody()?.string() ?: ""
                        Timber.e(message)
                        saveNextRewardTime(now)
                    }
                }
            }
        } else {
            Logger.d("current time ${now} next reward time ${RewardHelper.lastRewardTime}")
        }
        // Runs on every resume regardless of the daily reward gate; any failure simply skips the
        // trend dialog.
        lifecycleScope.launch {
            try {
                val rates = RewardHelper.fetchRewardRates()
                fun mean(i: Int, j: Int) = (rates[i] + rates[j]) / 2.0
                // Needs at least 3 rates; comparing the two averages reduces to rates[2] <
                // rates[0]. For [10, 8, 6], mean(1, 2) = 7 is below mean(0, 1) = 9, so the trend
                // qualifies.
                var shouldShowTrend = rates.size >= 3 && mean(1, 2) < mean(0, 1)
                val prefs = NamedPreferences.prefs
                // The preference flag under showIncreaseKey limits the trend dialog to one
                // showing.
                if (shouldShowTrend && !prefs.getBoolean(RewardHelper.showIncreaseKey(), false)) {
                    this@MainActivity.showIncreaseTrend(rates)
                    prefs.edit { putBoolean(RewardHelper.showIncreaseKey(), true) }
                }
            } catch (t: Throwable) {
                // failures are ignored
            }
        }
    }

    /**
     * Copies the record's fields into extras for BrisaNoWorkActivity; "duration" is taken from
     * originDuration.
     */
    private fun startHomework(context: Context, homeworkTask: HomeworkTaskRecord) {
        val intent = Intent(context, BrisaNoWorkActivity::class.java)
        intent.putExtras(
            bundleOf(
                "duration" to homeworkTask.originDuration,
                "subject" to homeworkTask.subject,
                "subtag" to homeworkTask.subtag,
                "model" to homeworkTask.model,
                "restTime" to homeworkTask.restTime
            )
        )
        context.startActivity(intent)
    }

    companion object {
        const val BACK_EXIT_INTERVAL_MS = 2000L

        /**
         * Rounds down to a whole day since the epoch and adds one day: now = 90000000 with day =
         * 86400000 gives (1 + 1) * day = 172800000. The next reward request therefore waits for
         * the next UTC day boundary, whatever the local time zone.
         */
        fun saveNextRewardTime(now: Long) {
            val day = 24 * 60 * 60 * 1000L
            RewardHelper.lastRewardTime = ((now / day) + 1) * day
        }
    }
}
