/*
 * Lets the user write a feedback message, pick one of three feedback categories, optionally attach
 * a photo, and submit it all to the server as a multipart request. An InputFilter on the text
 * field caps input at a weighted length, and a TextWatcher shows the same weight as a counter and
 * enables the upload button only when there is text. A photo comes either from the gallery or from
 * the camera. Either way it goes through a system crop step, and the result is decoded into a JPEG
 * byte array that is held until upload. On success a dialog shows the receipt number, and
 * dismissing it navigates back.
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
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.jakewharton.rxbinding2.view.RxView
import com.tbruyelle.rxpermissions2.RxPermissions
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.fragment_setting_feedback_edit.*
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import app.media.player.ErrorHandler
import app.common.ImageStorage
import app.network.client.ApiClientHolder
import app.common2.AppConfig
import app.network.api.UserApi
import tech.velvivan.focusnow.setting.ui.activity.SettingActivity

class SettingFeedbackEditFragment : SettingBaseFragment() {

    companion object {
        /**
         * Log tag used when the success dialog is shown.
         */
        const val TAG = "SettingFbEditFragment"
    }

    /**
     * Weighted limit shared by the input filter; the counter label in afterTextChanged writes the
     * literal 200, so both must change together.
     */
    private val maxLength = 200
    /**
     * Feedback category sent to the server: 0 for the program-error button, 1 for suggestions, 2
     * for other, kept in step with the button selection in initView.
     */
    private var fbTypeIndex = 0
    /**
     * JPEG bytes of the cropped photo, set only in onActivityResult for request code 2; null means
     * the request carries no image part.
     */
    private var picByteArray: ByteArray? = null
    private var chooseImageDialog: Dialog? = null
    /**
     * Output location handed to the camera in openCamera and read back when request code 3
     * returns, so it must survive until that result arrives.
     */
    private var cameraUri: Uri? = null

    override fun getNavigationTitle() = resources.getString(R.string.setting_feedback)

    /**
     * Must run after the view exists, since it touches the synthetic view properties;
     * onViewCreated calls it.
     */
    private fun initView() {
        et_feedback_edit.filters = arrayOf(filter)
        // The three category buttons act as a single-choice group: each click selects itself,
        // clears the other two and sets fbTypeIndex.
        btn_feedback_program_err.isSelected = true
        btn_feedback_upload.isEnabled = false
        fbTypeIndex = 0
        btn_feedback_program_err.setOnClickListener {
            btn_feedback_program_err.isSelected = true
            btn_feedback_suggestions.isSelected = false
            btn_feedback_other.isSelected = false
            fbTypeIndex = 0
        }
        btn_feedback_suggestions.setOnClickListener {
            btn_feedback_program_err.isSelected = false
            btn_feedback_suggestions.isSelected = true
            btn_feedback_other.isSelected = false
            fbTypeIndex = 1
        }
        btn_feedback_other.setOnClickListener {
            btn_feedback_program_err.isSelected = false
            btn_feedback_suggestions.isSelected = false
            btn_feedback_other.isSelected = true
            fbTypeIndex = 2
        }
        // throttleFirst drops repeat taps within 200 ms, so a double tap opens one dialog or sends
        // one request.
        RxView.clicks(iv_upload_img).throttleFirst(200L, TimeUnit.MILLISECONDS).subscribe {
            showChooseImageDialog()
        }
        RxView.clicks(btn_feedback_upload).throttleFirst(200L, TimeUnit.MILLISECONDS).subscribe {
            uploadFeedback()
        }
        et_feedback_edit.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(editable: Editable) {
                // This counter weighs the same way as the filter. Every non-ASCII character
                // counts as two here, so "é" counts 2 in both the counter and the filter.
                val count1 = getStrLength(et_feedback_edit.text.toString())
                // Enabling depends only on emptiness, not on weight; a single space is enough to
                // allow upload.
                btn_feedback_upload.isEnabled = !TextUtils.isEmpty(et_feedback_edit.text.toString())
                tv_feedback_word_count.text = "${count1}/200"
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
    }

    // Limits the input to maxLength, counting non-ASCII characters as two
    internal var filter =
        InputFilter { source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int ->
            var destLength = 0
            var index = 0
            // Sums the weight of the existing text, skipping indices in [dstart, dend) because
            // that span is being replaced, and stops as soon as the sum passes maxLength.
            while (destLength <= maxLength && index < dest.length) {
                if (index >= dstart && index < dend) {
                    index++
                    continue
                }
                if (dest[index++].toInt() < 128) destLength += 1 else destLength += 2
            }
            // The weight covers dest, excluding any span from dstart to dend that the edit is
            // about to replace. If dest alone already exceeds maxLength, the inserted text is
            // swapped for a prefix of dest, dropping the character that crossed the limit.
            if (destLength > maxLength) return@InputFilter dest.subSequence(0, index - 1)
            index = 0
            // Adds the inserted characters one by one until the running weight passes maxLength or
            // the source runs out.
            while (destLength <= maxLength && index < source.length) {
                if (source[index++].toInt() < 128) destLength += 1 else destLength += 2
            }
            // With 199 ASCII characters already present, typing "é" makes the weight 201 and index
            // 1, so the empty prefix source[0,0) is returned and the key is rejected; typing "a"
            // reaches 200 and is kept.
            if (destLength > maxLength) source.subSequence(0, index - 1)
            else source.subSequence(0, index)
        }

    /**
     * Returns 0 for empty text; otherwise "aé" gives 1 + 2 = 3, matching the filter's weighting so
     * the counter never shows more than the filter allows.
     */
    private fun getStrLength(value: String): Int {
        if (TextUtils.isEmpty(value)) return 0
        var valueLength = 0
        var i = 0
        while (i < value.length) {
            // Text is walked one UTF-16 unit at a time, so a surrogate pair such as an emoji
            // counts as 4.
            val temp = value.substring(i, i + 1)
            if (temp[0].toInt() >= 128) {
                valueLength += 2
            } else {
                valueLength += 1
            }
            i += 1
        }
        return valueLength
    }

    /**
     * Gathers the text, category, fixed version strings and SDK level, and passes them to
     * makeUploadRequest along with any stored photo.
     */
    private fun uploadFeedback() {
        val feedback = getFeedback()
        val feedbackType = getFeedbackType()
        val applicationVersion = getApplicationVersion()
        val bleFwVersion = getFirmwareVersion()
        val mobileOS = getOSVersion()
        makeUploadRequest(feedback, feedbackType, applicationVersion, bleFwVersion, mobileOS)
    }

    private fun makeUploadRequest(
        feedbackText: String,
        feedbackType: Int,
        version: String,
        firmwareVersion: String,
        osVersion: String
    ) {
        // Builds the "feedbackPic" form part only when a photo was chosen; otherwise null is
        // passed as the image argument.
        val picMultipartBody = picByteArray?.let {
            MultipartBody.Part.createFormData(
                "feedbackPic",
                "feedback.jpg",
                RequestBody.create(MediaType.parse("image/jpg"), it)
            )
        }
        val userService = ApiClientHolder.getInstance().createService(UserApi::class.java)
        // The coroutine is tied to the view lifecycle, so leaving the screen cancels a pending
        // request.
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                val entity = userService.submitFeedback(
                    AppConfig.getAuthorizationHeader(),
                    feedbackText,
                    feedbackType,
                    "",
                    version,
                    firmwareVersion,
                    osVersion,
                    picMultipartBody
                )
                // A null response makes the !! throw inside runCatching, so it is handled by
                // onFailure like a network error.
                showFeedBackSucessWindow(entity!!.receiptNumber)
            }.onFailure {
                // Cancellation is rethrown so that a cancelled request stops quietly instead of
                // showing the error toast.
                if (it is CancellationException) throw it
                // ErrorHandler reports whether it dealt with the error itself; only when it did
                // not is the generic send-error toast shown.
                val canHandle = ErrorHandler.handleError(it)
                if (!canHandle) {
                    Toast.makeText(FocusApp.appContext, getString(R.string.send_error), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun getFeedback() : String = et_feedback_edit.text.toString()

    private fun getFeedbackType() : Int = fbTypeIndex

    private fun getApplicationVersion() = "3.9.0"

    private fun getFirmwareVersion() = "1.0"

    /**
     * Sends the numeric API level, for example "29", rather than a release name.
     */
    private fun getOSVersion() = "${Build.VERSION.SDK_INT}"

    private fun checkCameraPermission() {
        // On grant the camera opens at once; on denial one of two hints is shown, chosen by
        // whether the system would still show a rationale, which is true after a plain denial and
        // false once further requests are blocked.
        RxPermissions(requireActivity()).request(Manifest.permission.CAMERA)
            .subscribe {
                if (it) {
                    openCamera()
                } else {
                    // system request denied
                    val isDialogShow = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                    if (isDialogShow) {
                        Toast.makeText(requireContext(), R.string.camera_permission_reject_hint, Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        Toast.makeText(requireContext(), R.string.camera_permission_request_hint, Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
    }

    private fun openCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The photo file is deleted and recreated so the camera writes to an empty file; an
        // IOException is only printed and the intent is still sent.
        val file = File(ImageStorage.cameraPhotoPath)
        try {
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        cameraUri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri.fromFile(file)
        } else {
            FileProvider
                .getUriForFile(requireActivity(), FocusApp.appContext.packageName + ".fileprovider", file)
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
        // Request code 3 marks a camera result in onActivityResult.
        startActivityForResult(cameraIntent, 3)
    }

    /**
     * Launches the system crop action on the given image and writes the result to the headPicPath
     * file; the result returns under requestCode.
     */
    private fun cropImage(uri: Uri, outputX: Int, outputY: Int, requestCode: Int) {
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.putExtra("crop", "true")
        val file = File(ImageStorage.headPicPath)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file))
        // Devices whose model string matches this check get a different aspect pair; all others
        // get a square 1:1 crop.
        if (Build.MODEL.contains("HUAWEI")) {
            intent.putExtra("aspectX", 9998)
            intent.putExtra("aspectY", 9999)
        } else {
            intent.putExtra("aspectX", 1)
            intent.putExtra("aspectY", 1)
        }
        intent.putExtra("outputX", outputX)
        intent.putExtra("outputY", outputY)
        intent.putExtra("outputFormat", "JPEG")
        intent.putExtra("noFaceDetection", true)
        // return-data false keeps the bitmap out of the result Intent, so the cropped image is
        // read from the output file.
        intent.putExtra("return-data", false)
        intent.putExtra("circleCrop", "circleCrop")
        startActivityForResult(intent, requestCode)
    }

    /**
     * Builds a bottom-anchored, full-width dialog with camera, gallery and cancel buttons; each
     * button cancels the dialog as part of its action.
     */
    private fun showChooseImageDialog() {
        val linearLayoutParams = LinearLayout.LayoutParams(
            -1,
            -2
        )
        var chooseImgView = View.inflate(FocusApp.appContext, R.layout.cm_dialog_photochoose, null)
        chooseImageDialog = Dialog(context, R.style.PopwindowThem)
        val window = chooseImageDialog!!.window
        window.setGravity(Gravity.BOTTOM)
        window.decorView.setPadding(0, 0, 0, 0)
        window.decorView.setBackgroundResource(android.R.color.transparent)
        window.setBackgroundDrawableResource(android.R.color.transparent)
        val lp = window.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.horizontalMargin = 0f
        window.attributes = lp
        val btn_cancel = chooseImgView.findViewById(R.id.btn_camera_cancel) as Button
        val btn_camera = chooseImgView.findViewById(R.id.btn_camera) as Button
        val btn_photo = chooseImgView.findViewById(R.id.btn_photo) as Button
        btn_cancel.setOnClickListener { v -> chooseImageDialog!!.cancel() }
        btn_camera.setOnClickListener { v ->
            chooseImageDialog!!.cancel()
            checkCameraPermission()
        }
        btn_photo.setOnClickListener { v ->
            val photoIntent = Intent(Intent.ACTION_PICK)
            photoIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            // Request code 1 marks a gallery pick in onActivityResult.
            startActivityForResult(photoIntent, 1)
            chooseImageDialog!!.cancel()
        }
        chooseImageDialog!!.setCanceledOnTouchOutside(true)
        chooseImageDialog!!.addContentView(chooseImgView, linearLayoutParams)
        chooseImageDialog!!.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Request code 3 is routed to openCamera; every other code goes to the base class.
        if (requestCode == 3) {
            openCamera()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Codes 1 and 3 each lead to a crop with code 2, and code 2 decodes the cropped image and
     * stores it for upload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> {
                // Runs only when the picker returned an Intent; the picked Uri is cropped to
                // 200x200 and returns as code 2.
                data?.apply {
                    val capturedImageUri = data.data
                    cropImage(capturedImageUri, 200, 200, 2)
                }
            }
            2 -> {
                if (resultCode == Activity.RESULT_OK) {
                    run {
                        var capturedImageUri = data?.data
                        var tmpBitmap: Bitmap? = null
                        if (capturedImageUri != null) {
                            // Decoding first tries the path of any Uri in the result, then falls
                            // back to headPicPath, where cropImage told the crop app to write.
                            tmpBitmap = BitmapFactory.decodeFile(capturedImageUri.path)
                        }
                        if (null == tmpBitmap) {
                            tmpBitmap = BitmapFactory.decodeFile(ImageStorage.headPicPath)
                        }
                        // If neither source decodes, the preview and any previously stored
                        // picByteArray are left as they were.
                        if (null == tmpBitmap) return@run

                        iv_upload_img.setImageBitmap(tmpBitmap)
                        picByteArray =
                            ByteArrayOutputStream().run {
                                // Quality 100 keeps full JPEG quality, so the upload size depends
                                // only on the 200x200 crop.
                                tmpBitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, this)
                                this.toByteArray()
                            }
                    }
                }
            }
            3 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A camera result is cropped from the Uri saved by openCamera; if that Uri is
                    // null nothing happens.
                    cameraUri?.run {
                        cropImage(this, 200, 200, 2)
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showFeedBackSucessWindow(feedbackNum: String) {
        Log.i(TAG, "showFeedBackSucessWindow")
        val activity = activity as SettingActivity
        var contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_feedback_sucess, null)
        contentView.findViewById<TextView>(R.id.feedback_num).text = getString(R.string.feedback_number) + feedbackNum
        val materialDialog = MaterialDialog(activity)
            .customView(
                view = contentView,
                scrollable = false
            )
            .cancelable(true)

        materialDialog.show()
        RxView.clicks(contentView.findViewById<RelativeLayout>(R.id.dialog_agree_container))
            .throttleFirst(200L, TimeUnit.MILLISECONDS)
            .subscribe {
                materialDialog.dismiss()
                // Dismissing the dialog also pops this fragment, returning to the previous
                // settings screen.
                findNavController().navigateUp()
            }
    }

    override fun getLayoutId() = R.layout.fragment_setting_feedback_edit

    /**
     * initView runs after the base class has set up the view, since it binds listeners to the
     * inflated layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }
}
