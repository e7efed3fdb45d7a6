/*
 * Shows and edits the signed-in user's profile: avatar, gender, grade and birth date, while the
 * name is edited on a separate navigation destination. Each row opens a picker dialog whose wheel
 * listener stores a wheel index in a selection field. Confirming turns those indices into values,
 * merges them into the cached UserSession record, sends the record through UserApi and re-renders
 * with initUserInfo. Avatar changes chain activity results: an album pick (code 1) or a camera
 * capture (code 3) feeds the system crop screen (code 2), whose file is uploaded as multipart and
 * then shown with Glide.
 */
package tech.velvivan.focusnow.setting.ui.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import com.tbruyelle.rxpermissions2.RxPermissions

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import app.di.UserSession
import app.media.player.ErrorHandler
import app.network.client.ApiClientHolder
import app.common.ImageStorage
import app.common2.AppConfig
import tech.velvivan.focusnow.data.entity.UpdateUserInfo
import app.date.getDefaultBirthDate
import focus.app.dialog.ThreeWheelDialog
import focus.app.dialog.WheelDialog
import tech.velvivan.focusnow.homework.widget.WheelView
import app.network.api.UserApi
import app.util.TimeFormatter

class SettingPersonalFragment : SettingBaseFragment() {

    /**
     * Index order matters: position 0 is male and 1 is female, and updateUserInfo sends
     * selectGenderPosition unchanged as the gender code that initUserInfo maps back to the same
     * labels.
     */
    private val genderList: ArrayList<String> by lazy {
        arrayListOf(
            getString(R.string.male), getString(R.string.female)
        )
    }
    /**
     * Rebuilt on every showChooseImageDialog call; the camera, album and cancel handlers dismiss
     * whichever instance this field holds.
     */
    private var chooseImageDialog: Dialog? = null
    /**
     * Set by openCamera before the capture starts and read back in onActivityResult for code 3, so
     * it must outlive the trip to the camera app.
     */
    private var cameraUri: Uri? = null
    /**
     * The select*Position fields hold wheel indices, not values. Year adds 1918, and month, day
     * and grade add 1, when a request is built.
     */
    private var selectGenderPosition: Int = 0
    private var selectYearPosition: Int = 0
    private var selectMonthPosition: Int = 0
    private var selectDayPosition: Int = 0
    /**
     * Starts at index 3, which is sent as grade 4, until the grade wheel reports a selection.
     */
    private var selectGradePosition: Int = 3

    private val gradeList: ArrayList<String> by lazy {
        val array = resources.getStringArray(R.array.grade_list)
        ArrayList(array.toList())
    }
    private val monthList: ArrayList<String> by lazy {
        val array = resources.getStringArray(R.array.month_list)
        ArrayList(array.toList())
    }

    /**
     * Builds twelve labels by appending the localized month suffix to 1..12; used instead of
     * monthList when the app language is Chinese.
     */
    private val zhMonthList: ArrayList<String> by lazy {
        val list = ArrayList<String>()
        for (i in 1 .. 12) {
            list.add("$i${getString(R.string.month)}")
        }
        list
    }

    /**
     * Closes the chooser first, then starts the permission check, which opens the camera only once
     * CAMERA is granted.
     */
    private fun onCameraOptionClick(view: View) {
        chooseImageDialog!!.cancel()
        checkCameraPermission()
    }

    /**
     * ACTION_PICK over external images returns the chosen content URI in onActivityResult under
     * request code 1.
     */
    private fun onPhotoOptionClick(view: View) {
        val openAlbumIntent = Intent(Intent.ACTION_PICK)
        openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(openAlbumIntent, 1)
        chooseImageDialog!!.cancel()
    }

    /**
     * Request codes form a pipeline: 1 (album) and 3 (camera) both send their image to cropImage
     * with code 2, and code 2 uploads the cropped file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> {
                // Only a non-null result Intent goes on to cropping; the result code is not
                // checked for this request.
                if (data != null) {
                    val uri = data.data!!
                    // The 200 by 200 output size and the follow-up code 2 are the same for album
                    // and camera images.
                    cropImage(uri, 200, 200, 2)
                }
            }
            2 -> {
                if (resultCode == Activity.RESULT_OK) {
                    run {
                        // A successful decode is used only as a test that the returned path is a
                        // readable image; the Bitmap itself is never displayed.
                        var bitmap: Bitmap? = null
                        val photoUri = data?.data
                        if (photoUri != null) {
                            bitmap = BitmapFactory.decodeFile(photoUri.path)
                            if (bitmap != null) {
                                uploadAvatar(photoUri.path!!)
                            }
                        }
                        // The crop intent was told to write to headPicPath, so when no usable path
                        // comes back that file is uploaded instead, without checking whether it
                        // decoded.
                        if (bitmap == null) {
                            bitmap = BitmapFactory.decodeFile(ImageStorage.headPicPath)
                            uploadAvatar(ImageStorage.headPicPath)
                        }
                    }
                }
            }
            // Camera result. The photo was written to cameraUri by openCamera; a null cameraUri means
            // the result is ignored.
            3 -> {
                if (resultCode == Activity.RESULT_OK) {
                    cameraUri?.let { uri ->
                        cropImage(uri, 200, 200, 2)
                    }
                }
            }
        }
    }

    /**
     * Called by uploadAvatar with the server's avatar path. The success toast is shown before the
     * session is updated, and any Glide or session error goes to ErrorHandler instead of the
     * caller.
     */
    private fun upLoadFeedBack(avatarUri: String) {
        // hideLoading in finally clears the loading state that uploadAvatar's showLoading
        // started.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                Toast.makeText(FocusApp.getContext(), getString(R.string.avatar_upload_success), Toast.LENGTH_SHORT).show()

                // Stores the new avatar in the session so a later initUserInfo, for example from
                // onResume, loads the same image.
                UserSession.updateAvatar(avatarUri)

                val requestOptions = RequestOptions()
                    .error(R.drawable.avatar_default)
                    .fallback(R.drawable.avatar_default)
                Glide.with(requireContext())
                    .load(avatarUri)
                    .apply(requestOptions)
                    .into(view!!.findViewById<ImageView>(R.id.iv_wechart_bind))
            } catch (e: Throwable) {
                ErrorHandler.handleError(e)
            } finally {
                hideLoading()
            }
        }
    }

    /**
     * Only the field named by type comes from a selection field; every other field is copied from
     * the cached user record, so one confirm changes one attribute.
     */
    private fun updateUserInfo(type: UpdateType) {
        showLoading()

        val userApi = ApiClientHolder.getInstance().createService(UserApi::class.java)
        val userInfo = UserSession.getUserInfo()
        // With no cached user, or with NAME, this is null, and the updateInfo!! inside the
        // launched try then throws into the catch below.
        val updateInfo: UpdateUserInfo? = userInfo?.run {
            when (type) {
                UpdateType.NAME -> {
                    return@run null
                }
                UpdateType.BIRTH -> {
                    // Example: year, month and day positions 75, 4 and 9 are sent as 1993, 5 and
                    // 10.
                    UpdateUserInfo(nickname,
                        selectYearPosition + 1918,
                        selectMonthPosition + 1,
                        selectDayPosition + 1,
                        grade,
                        gender)
                }
                UpdateType.GRADE -> {
                    UpdateUserInfo(
                        nickname,
                        birthYear,
                        if (birthMonth == 0) 1 else birthMonth,
                        if (birthDay == 0) 1 else birthDay,
                        selectGradePosition + 1,
                        gender
                    )
                }
                UpdateType.GENDER -> {
                    UpdateUserInfo(
                        nickname, birthYear,
                        if (birthMonth == 0) 1 else birthMonth,
                        if (birthDay == 0) 1 else birthDay,
                        grade,
                        selectGenderPosition
                    )
                }
                else -> {
                    null
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The response becomes the new session user, and initUserInfo then re-renders
                // every row from it.
                val userInfoRep = userApi.updateUserInfo(
                    AppConfig.getAuthorizationHeader(), updateInfo!!)
                hideLoading()
                UserSession.updateUserInfo(userInfoRep)
                initUserInfo()
                Toast.makeText(
                    FocusApp.getContext(),
                    getString(R.string.save_success), Toast.LENGTH_SHORT
                ).show()
            } catch (throwable: Throwable) {
                // Coroutine cancellation, for example when the view is destroyed, is rethrown so
                // it is not reported to the user as a failure.
                if (throwable is CancellationException) throw throwable
                val errorInfo = ErrorHandler.toErrorInfo(throwable)
                // A 400 shows the generic input-error text, a 401 shows nothing, and any other
                // code shows the server's message.
                when (errorInfo.exceptionCode) {
                    400 -> Toast.makeText(
                        FocusApp.getContext().applicationContext,
                        getString(R.string.input_error),
                        Toast.LENGTH_SHORT
                    ).show()
                    401 -> {
                    }
                    else -> Toast.makeText(
                        FocusApp.getContext(),
                        errorInfo.errorMessage, Toast.LENGTH_SHORT
                    ).show()
                }
            } finally {
                hideLoading()
            }
        }
    }


    /**
     * The loading state starts here and ends either in this finally or in upLoadFeedBack's finally
     * after success.
     */
    private fun uploadAvatar(imagePath: String) {
        showLoading()

        val userApi = ApiClientHolder.getInstance().createService(UserApi::class.java)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val file = File(imagePath)
                // The file is sent as image/jpeg under the form field "avatar", which matches the
                // JPEG output format requested from the crop screen.
                val requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file)
                val partBody = MultipartBody.Part.createFormData("avatar", file.name, requestBody)
                val avatarPath = userApi.uploadAvatar(AppConfig.getAuthorizationHeader(), partBody)
                upLoadFeedBack(avatarPath!!)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                // The generic failure toast is always shown first; the detailed message follows
                // for every code except 401.
                Toast.makeText(FocusApp.getContext(),
                    getString(R.string.avatar_upload_error), Toast.LENGTH_SHORT).show()
                val error = ErrorHandler.toErrorInfo(e)
                if (error.exceptionCode != 401) {
                    val msg = error.errorMessage
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                }
            } finally {
                hideLoading()
            }
        }
    }


    /**
     * NAME has no branch that builds a request in updateUserInfo; names are changed on the screen
     * reached through onNameClick.
     */
    enum class UpdateType {
        NAME, GRADE, GENDER, BIRTH
    }


    private fun checkCameraPermission() {
        RxPermissions(requireActivity())
            .request(Manifest.permission.CAMERA)
            .subscribe { granted ->
                if (granted) {
                    openCamera()
                } else {
                    // When permission is denied, true here means the user can still be asked
                    // again, so the reject hint is shown. False leads to the other hint, which is
                    // also the case after "don't ask again".
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        Toast.makeText(
                            FocusApp.getContext(),
                            getString(R.string.camera_permission_reject_hint),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            FocusApp.getContext(),
                            getString(R.string.camera_permission_request_hint),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
    }

    /**
     * Uses the system crop action. With return-data false, the result is read from the file passed
     * as "output" rather than from the Intent extras.
     */
    private fun cropImage(uri: Uri, outputX: Int, outputY: Int, requestCode: Int) {
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        // The grant flags let the crop app open the content URI, which is a FileProvider URI for
        // camera photos on Android N and later.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.putExtra("crop", "true")
        // Every crop writes to the same headPicPath file, which is why the code-2 branch can use
        // it as its fallback.
        intent.putExtra("output", Uri.fromFile(File(ImageStorage.headPicPath)))
        if (Build.MODEL.contains("HUAWEI")) {
            intent.putExtra("aspectX", 9998)
            intent.putExtra("aspectY", 9999)
        } else {
            intent.putExtra("aspectX", 1)
            intent.putExtra("aspectY", 1)
        }
        //裁剪后的图片长宽
        intent.putExtra("outputX", outputX)
        intent.putExtra("outputY", outputY)
        intent.putExtra("outputFormat", "JPEG")
        intent.putExtra("noFaceDetection", true)
        intent.putExtra("return-data", false)
        intent.putExtra("circleCrop", "circleCrop")
        startActivityForResult(intent, requestCode)
    }

    /**
     * Returns one label per selectable day. The cap is compared with the current selection fields
     * rather than with year and month. Example: limits of 2007/5/20 with May 2007 selected give 20
     * entries, while another month gives its full day count from TimeFormatter.
     */
    private fun getMonthDayList(
        year: Int, month: Int,
        limitYear: Int, limitMonth: Int, limitDay: Int
    ): ArrayList<String> {
        val list = ArrayList<String>()
        var cMonth = month
        // The month variable is reused below to hold the number of days, not a month.
        val totalDays = TimeFormatter.getDaysInMonth(year, cMonth)

        if (AppConfig.isFeatureEnabled() && AppConfig.isMockAttention()) {
            if (limitYear == selectYearPosition + 1918 && limitMonth == selectMonthPosition + 1) {
                cMonth = limitDay
            } else {
                cMonth = totalDays
            }
        } else {
            cMonth = totalDays
        }
        for (i in 1..cMonth) {
            if (AppConfig.isChineseLanguage()) {
                list.add("$i${getString(R.string.day)}")
            } else {
                list.add("${i}")
            }
        }
        return list
    }

    /**
     * In the limit year, only months up to limitMonth stay: limitMonth 5 keeps indices 0..4,
     * January to May. Any other selected year gets all months.
     */
    private fun getMonthsList(limitYear: Int, limitMonth: Int): List<String> {
        if (limitYear == selectYearPosition + 1918) {
            return if (AppConfig.isChineseLanguage()) {
                zhMonthList.filterIndexed {
                        index, _ ->index <= limitMonth -1 }
            } else {
                monthList.filterIndexed { index, _ ->index <= limitMonth -1 }
            }
        }
        if (AppConfig.isChineseLanguage()) {
            return zhMonthList
        }
        return monthList
    }

    override fun getNavigationTitle(): String {
        return resources.getString(R.string.setting_person_info)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_setting_personal
    }

    /**
     * For request code 3 the camera opens without looking at grantResults; every other code goes
     * to the base class.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == 3) {
            openCamera()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Re-reading the session on resume picks up changes made on other screens, such as the name
     * editor.
     */
    override fun onResume() {
        super.onResume()

        initUserInfo()
    }

    /**
     * Runs in the fragment's lifecycleScope but reads view!!, so it must only run while the
     * fragment has a view, as it does from onViewCreated and onResume.
     */
    @SuppressLint("CheckResult", "SetTextI18n")
    private fun initUserInfo() {
        lifecycleScope.launch {
            val userInfo = UserSession.getUserInfo()

            Glide.with(requireContext())
                .load(userInfo?.avatar)
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.avatar_default)
                        .error(R.drawable.avatar_default)
                ).into(view!!.findViewById<ImageView>(R.id.iv_wechart_bind))
            userInfo?.let {
                view!!.findViewById<TextView>(R.id.tv_personal_name).text = it.nickname
                // A gender code other than 0 or 1 leaves the previous text in place.
                when (it.gender) {
                    0 -> view!!.findViewById<TextView>(R.id.tv_personal_gender).text =
                        resources.getString(R.string.male)
                    1 -> view!!.findViewById<TextView>(R.id.tv_personal_gender).text =
                        resources.getString(R.string.female)
                }

                // Grades are stored from 1, so grade 4 shows gradeList[3]; 0 or a negative value
                // shows the first entry.
                view!!.findViewById<TextView>(R.id.tv_personal_grade).text =
                    gradeList[if (it.grade - 1 < 0) 0 else it.grade - 1]

                // Shown as year/month/day; a month or day of 0 is shown as 1.
                view!!.findViewById<TextView>(R.id.tv_personal_birth_year).text = "${it.birthYear}/${if (it.birthMonth == 0) 1 else it.birthMonth}/${if (it.birthDay == 0) 1 else it.birthDay}"
            }
        }
    }

    /**
     * The avatar, name, gender, birth and grade rows each open their own editor; the values shown
     * come from initUserInfo.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUserInfo()

        view.findViewById<LinearLayout>(R.id.container_avatar).setOnClickListener {
            onAvatarClick(it)
        }
        view.findViewById<RelativeLayout>(R.id.personal_name).setOnClickListener {
            onNameClick(it)
        }
        view.findViewById<RelativeLayout>(R.id.personal_gender).setOnClickListener {
            onGenderClick(it)
        }
        view.findViewById<RelativeLayout>(R.id.personal_birth_year).setOnClickListener {
            onBirthClick(it)
        }
        view.findViewById<RelativeLayout>(R.id.personal_grade).setOnClickListener {
            onGradeClick(it)
        }
    }



    private fun onAvatarClick(view: View) {
        showChooseImageDialog()
    }

    private fun onNameClick(view: View) {
        // Navigates away instead of opening a dialog; onResume refreshes the displayed name when
        // the user comes back.
        findNavController().navigate(SettingPersonalDirections.actionToModifyName())
    }

    private fun onGenderClick(view: View) {
        showChooseGenderDialog()
    }

    private fun onBirthClick(view: View) {
        showChooseBirthdayDialog()
    }

    private fun onGradeClick(view: View) {
        showChooseGradeDialog()
    }


    /**
     * Shared by all instances and filled in onCreate; reading any of them before an instance's
     * onCreate throws because they are lateinit.
     */
    companion object {
        lateinit var habitualNames: List<String>
        lateinit var genderNames: List<String>

        lateinit var birthYearStrList: MutableList<String>
    }

    /**
     * Deleting and re-creating the file gives the camera an empty target. An IOException is only
     * printed, and the capture intent is still launched.
     */
    private fun openCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        //生成相片文件
        val imageFile = File(ImageStorage.cameraPhotoPath)
        try {
            if (imageFile.exists()) {
                imageFile.delete()
            }
            imageFile.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            cameraUri = Uri.fromFile(imageFile)
        } else {
            cameraUri = FileProvider.getUriForFile(
                FocusApp.getContext(),
                FocusApp.getContext().packageName + ".fileprovider",
                imageFile
            )
        }

        // With EXTRA_OUTPUT set, the camera writes the full image to cameraUri, so
        // onActivityResult for code 3 reads that URI rather than the returned Intent.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
        startActivityForResult(cameraIntent, 3)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        habitualNames = resources.getStringArray(R.array.habitual).toList()
        genderNames = resources.getStringArray(R.array.gender).toList()

        birthYearStrList = ArrayList()
        val cal = Calendar.getInstance()
        val currentYear = cal.get(Calendar.YEAR)
        // Years from 1918 up to last year, without the current year, each labelled with the
        // localized year suffix when the language is Chinese.
        for (i in 1918 until currentYear) {
            if (AppConfig.isChineseLanguage()) {
                birthYearStrList.add("${i}${getString(R.string.year)}")
            } else {
                birthYearStrList.add("${i}")
            }
        }

    }

    /**
     * Builds three wheels: years from 1918, months and days. Limits from getDefaultBirthDate apply
     * only when the feature flag is on and the returned array is not empty, in which case its
     * first three entries are read as year, month and day.
     */
    private fun showChooseBirthdayDialog() {
        val years = ArrayList<String>()

        var limitYear: Int = 0
        var limitMonth: Int = 0
        var limitDay: Int = 0

        if (AppConfig.isFeatureEnabled()) {
            val limitReverseArray = getDefaultBirthDate()
            if (limitReverseArray.isNotEmpty()) {
                limitYear = limitReverseArray[0]
                limitMonth = limitReverseArray[1]
                limitDay = limitReverseArray[2]
            }
        }

        // In mock mode the last year is the limit year, or 2007 when there is none; otherwise it
        // is the current year. The range is inclusive, so it ends at that year.
        val uYear = if (AppConfig.isFeatureEnabled() && AppConfig.isMockAttention()) {
            if (limitYear == 0) 2007 else limitYear
        } else {
            Calendar.getInstance().get(Calendar.YEAR)
        }
        for (i in 1918 until uYear + 1) {
            if (AppConfig.isChineseLanguage()) {
                years.add("$i${getString(R.string.year)}")
            } else {
                years.add("$i")
            }

        }

        // Despite its name, this list holds month labels for the middle wheel.
        val wheelYears = if (AppConfig.isChineseLanguage()) zhMonthList else monthList
        // The starting day list is built for January 1993, matching year index 75 (1918 + 75 =
        // 1993) and month index 0 selected below.
        var defaultDays = getMonthDayList(1993, 1, limitYear, limitMonth, limitDay)
        val dialog =
            ThreeWheelDialog(requireActivity(), years, wheelYears, defaultDays)
        dialog.showWithTitle(getString(R.string.aboutme_birthday))
        dialog.show()
        val yearWheelView = dialog.findViewById<WheelView<String>>(R.id.wheelView1)
        val monthWheelView = dialog.findViewById<WheelView<String>>(R.id.wheelView2)
        val dayWheelView = dialog.findViewById<WheelView<String>>(R.id.wheelView3)
        // Index 75 is 1993; the selection fields are read back right after this so they match the
        // wheels before the user scrolls.
        yearWheelView.selectedItemPosition = 75
        dialog.findViewById<TextView>(R.id.tv_confirm).setBackgroundResource(R.drawable.ic_dialog_confirm)

        selectYearPosition = yearWheelView.selectedItemPosition
        selectMonthPosition = monthWheelView.selectedItemPosition
        selectDayPosition = dayWheelView.selectedItemPosition

        //年的监听
        yearWheelView.setOnItemSelectedListener { _, _, position ->
            selectYearPosition = position
            // Month choices are narrowed to the limit only in mock mode; the day list is rebuilt
            // for every year change.
            if (AppConfig.isFeatureEnabled() && AppConfig.isMockAttention()) {
                monthWheelView.data = getMonthsList(limitYear, limitMonth)
            }
            dayWheelView.data = getMonthDayList(selectYearPosition + 1918, selectMonthPosition + 1,
                limitYear, limitMonth, limitDay)
        }

        monthWheelView.setOnItemSelectedListener { _, _, position ->
            selectMonthPosition = position
            // Uses position rather than the field so the new month drives the day list; the year
            // still comes from selectYearPosition.
            dayWheelView.data = getMonthDayList(selectYearPosition + 1918, position + 1,
                limitYear, limitMonth, limitDay)
        }

        dayWheelView.setOnItemSelectedListener { _, _, position ->
            selectDayPosition = position
        }

        // Dismissal happens before the request; the selection fields are only turned into an
        // update request at this point.
        dialog.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            dialog.dismiss()
            updateUserInfo(UpdateType.BIRTH)
        }
    }

    private fun showChooseGenderDialog() {
        val dialog: WheelDialog = WheelDialog(
            requireActivity(),
            genderList
        )
        dialog.showWithTitle(getString(R.string.aboutme_gender))
        dialog.show()

        val wheelView = dialog.findViewById<WheelView<String>>(R.id.wv_setting_picker)
        // The wheel starts at the last selection in this fragment, not at the gender stored in the
        // session.
        wheelView.selectedItemPosition = selectGenderPosition
        wheelView.setOnItemSelectedListener { _, _, position ->
            selectGenderPosition = position
        }

        dialog.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            dialog.dismiss()
            updateUserInfo(UpdateType.GENDER)
        }
    }

    private fun showChooseGradeDialog() {
        val dialog: WheelDialog = WheelDialog(
            requireActivity(),
            gradeList
        )

        dialog.showWithTitle(getString(R.string.setting_grade))
        dialog.show()
        dialog.findViewById<TextView>(R.id.tv_confirm)
            .setBackgroundResource(R.drawable.ic_dialog_confirm)
        val wheelView = dialog.findViewById<WheelView<String>>(R.id.wv_setting_picker)
        // Starts at the last chosen grade index, initially 3, rather than at the grade stored in
        // the session.
        wheelView.selectedItemPosition = selectGradePosition
        wheelView.setOnItemSelectedListener { _, _, position ->
            selectGradePosition = position
        }
        dialog.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            dialog.dismiss()
            updateUserInfo(UpdateType.GRADE)
        }
    }

    /**
     * Shows a full-width, bottom-anchored sheet on a transparent window with camera, album and
     * cancel buttons; tapping outside also cancels it.
     */
    private fun showChooseImageDialog() {
        val layoutParams =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val view: View = View.inflate(FocusApp.getContext(), R.layout.cm_dialog_photochoose, null)
        chooseImageDialog = Dialog(requireActivity(), R.style.PopwindowThem)
        val window = chooseImageDialog!!.window!!
        window.setGravity(Gravity.BOTTOM)
        // Clearing the decor padding and background lets the inflated layout fill the window edge
        // to edge.
        window.decorView.setPadding(0, 0, 0, 0)
        window.decorView.setBackgroundResource(android.R.color.transparent)
        window.setBackgroundDrawableResource(android.R.color.transparent)
        val attributes = window.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.horizontalMargin = 0f
        window.attributes = attributes
        val cancelBtn = view.findViewById<Button>(R.id.btn_camera_cancel)
        val cameraBtn = view.findViewById<Button>(R.id.btn_camera)
        val photoBtn = view.findViewById<Button>(R.id.btn_photo)
        cancelBtn.setOnClickListener {
            chooseImageDialog!!.cancel()
        }
        cameraBtn.setOnClickListener {
            onCameraOptionClick(it)
        }
        photoBtn.setOnClickListener {
            onPhotoOptionClick(it)
        }
        chooseImageDialog!!.setCanceledOnTouchOutside(true)
        chooseImageDialog!!.addContentView(view, layoutParams)
        chooseImageDialog!!.show()
    }
}
