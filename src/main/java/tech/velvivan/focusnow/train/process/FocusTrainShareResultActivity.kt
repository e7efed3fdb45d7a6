/*
 * Builds a share card for a focus training result: the user's avatar, nickname, attention score
 * and attention curve, plus an optional photo taken with the camera. The score and curve come from
 * intent extras when isFromTrain is false, and from the view model otherwise. Tapping the photo
 * checks the camera permission, captures a photo (request code 3) and then crops it (request code
 * 2). The crop result is stored in photoBitmap. Confirming the share fetches an upload ticket for
 * the day report, writes the photo to a cache file and hands it to ImageUploader, whose success
 * callback opens the share dialog.
 */
package tech.velvivan.focusnow.train.process

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import app.android.ui.AndroidUtils
import app.common.ImageStorage
import app.common2.AppConfig
import app.common2.setThrottledClick
import app.di.UserSession
import app.media.glide.GlideProvider
import app.media.player.getCacheFile
import app.network.api.ImageUploader
import app.reward.analytics.trackAction
import app.train.chain.formatOneDecimal
import com.makeramen.roundedimageview.RoundedImageView
import com.qmuiteam.qmui.widget.QMUIRadiusImageView
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.component.chart.CurveChart
import app.network.LoadingListener
import com.tbruyelle.rxpermissions2.RxPermissions
import tech.velvivan.focusnow.domain.model.course.EEGData
import tech.velvivan.focusnow.domain.model.course.attentionValuesForChart
import app.domain.repository.ActiveEventRepository
import app.brisano.TrainShareViewModel as FocusTrainReportViewModel
import tech.velvivan.focusnow.ui.dialog.TodayTrainResultDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.roundToLong

class FocusTrainShareResultActivity : BaseActivity() {

    private val eventRepository: ActiveEventRepository by inject()

    /**
     * Defaults to true, so a launch without this extra reads the score and curve from the view
     * model.
     */
    private val isFromTrain by lazy {
        intent.getBooleanExtra("isFromTrain", true)
    }
    /**
     * Read only when isFromTrain is false; 0.0 when the extra is absent.
     */
    private val todayAttention by lazy {
        intent.getDoubleExtra("todayAttention", 0.0)
    }
    /**
     * Lazy, so the cast runs only in the not-from-train branch of onCreate; a launch with
     * isFromTrain true needs no shareEEG extra.
     */
    private val eegData: EEGData by lazy {
        intent.getSerializableExtra("shareEEG") as EEGData
    }
    /**
     * Zero when absent, in which case uploadImage falls back to the view model's train result id.
     */
    private val dayReportId by lazy {
        intent.getIntExtra("dayreportId", 0)
    }

    /**
     * Set only after a crop result decodes; while it is null, confirming a share does nothing.
     */
    private var photoBitmap: Bitmap? = null

    private val mViewModel: FocusTrainReportViewModel by viewModel()

    /**
     * Runs on the UI thread after a successful upload: it records the analytics event, then opens
     * the share dialog.
     */
    private fun startShare() {
        trackAction(this, "fn2.5_train_socialPhoto_confirmShare")
        TodayTrainResultDialog(this).also { dialog ->
            if (!dialog.isShowing) dialog.show()
        }
    }

    /**
     * Prefers a positive id from the intent, else the view model's id. startAuthAndPostImage
     * repeats the positive check, so when neither id is usable nothing is uploaded.
     */
    private fun uploadImage() {
        photoBitmap?.also { bitmap ->
            if (dayReportId > 0) {
                startAuthAndPostImage(dayReportId, bitmap)
            } else {
                startAuthAndPostImage(mViewModel.getTrainResult().dayReportId, bitmap)
            }
        }
    }

    /**
     * Holds the camera output URI from openCamera until the request-code-3 result, where it
     * becomes the crop input.
     */
    private var photoUri: Uri? = null
    @SuppressLint("CheckResult")
    private fun checkCameraPermission() {
        RxPermissions(this)
            .request(Manifest.permission.CAMERA)
            .subscribe { granted ->
                if (granted) {
                    //具有相机权限
                    openCamera()
                } else {
                    // On API 23 and up, a denial shows the hint toast only when the system reports
                    // that a rationale should be shown; otherwise the denial is silent.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            AndroidUtils.showToast(this, getString(R.string.camera_permission_reject_hint))
                        }
                    } else {
                        AndroidUtils.showToast(this, getString(R.string.camera_permission_request_hint))
                    }
                }
            }
    }

    /**
     * Output goes to ImageStorage.headPicPath as PNG with return-data off, so the result handler
     * can read that file when the returned intent has no decodable data.
     */
    private fun cropImage(uri: Uri, outputX: Int, outputY: Int, requestCode: Int) {
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.putExtra("crop", "true")
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(ImageStorage.headPicPath)))
        val model = Build.MODEL
        // Models whose name contains the checked string get a different aspect pair from the 5:4
        // used for all others.
        if (model.contains("HUAWEI")) {
            intent.putExtra("aspectX", 9998)
            intent.putExtra("aspectY", 9999)
        } else {
            intent.putExtra("aspectX", 5)
            intent.putExtra("aspectY", 4)
        }
        // The caller passes the photo view's measured width and height, so the crop matches the
        // view's size.
        intent.putExtra("outputX", outputX)
        intent.putExtra("outputY", outputY)
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString())
        intent.putExtra("noFaceDetection", true)
        intent.putExtra("return-data", false)
        intent.putExtra("circleCrop", "circleCrop")
        startActivityForResult(intent, requestCode)
    }

    private fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val file = File(ImageStorage.cameraPhotoPath)
        try {
            // Deleting and recreating the file gives the camera an empty file at a fixed path; an
            // IOException is only printed, and the capture still starts.
            if (file.exists()) file.delete()
            file.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // API 24 and up need a content URI from FileProvider, whose authority is the package name
        // plus .fileprovider; older versions pass a plain file URI.
        if (Build.VERSION.SDK_INT < 24) {
            photoUri = Uri.fromFile(file)
        } else {
            photoUri = FileProvider.getUriForFile(FocusApp.appContext, FocusApp.appContext.packageName.plus(".fileprovider"), file)
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        // Request code 3 is matched in onActivityResult to start the crop.
        startActivityForResult(intent, 3)
    }

    // ImageUploader reports the upload through LoadingListener: showLoading on success, hideLoading on failure.
    private val uploadListener = object : LoadingListener {
        override fun showLoading() = onUpLoadImageSuccess()
        override fun hideLoading() = onUpLoadImageFailed()
    }

    fun onUpLoadImageSuccess() {
        // the upload callback comes on the uploader's thread
        runOnUiThread { startShare() }
    }

    fun onUpLoadImageFailed() {
    }

    /**
     * Runs on the IO dispatcher within lifecycleScope, so the work is cancelled along with the
     * activity. A null ticket skips everything, and any exception is only logged at debug level,
     * with no change to the UI.
     */
    private fun startAuthAndPostImage(reportId: Int?, bitmap: Bitmap) {
        if ((reportId ?: 0) > 0) {
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    eventRepository.let { shareRepository ->
                        shareRepository.getUploadAvatarTicket(reportId!!)?.also { result ->

                            "AuthShareImage".getCacheFile().also { f ->
                                if (!f.parentFile.exists()) {
                                    f.parentFile.mkdirs()
                                }
                                // The bitmap is written as JPEG at quality 90, and the stream is
                                // closed before the path is handed to the uploader.
                                FileOutputStream(f).also { fos ->
                                    bitmap.compress(Bitmap.CompressFormat.JPEG,
                                        90,
                                        fos)
                                    fos.flush()
                                    fos.close()

                                    // The ticket's credentials, bucket and resource path go
                                    // straight to ImageUploader; its outcome arrives only through
                                    // uploadListener.
                                    ImageUploader.uploadImage(result.accessKeyId,
                                        result.accessKeySecret,
                                        result.securityToken,
                                        result.bucketName,
                                        result.resourcesUri,
                                        f.absolutePath,
                                        uploadListener)

                                    // Runs right after uploadImage returns, whatever the listener
                                    // later reports; it is skipped when the ticket has no
                                    // imageUrl.
                                    if (!result.imageUrl.isNullOrEmpty()) {
                                        shareRepository.uploadImage(reportId!!, result.imageUrl)
                                    }
                                }
                            }

                        }
                    }
                } catch (e: Exception) {
                    timber.log.Timber.d("$e")
                }
            }

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int,
                                  data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 3 is the camera capture; request 2 is the crop started from it.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            if (photoUri != null) {
                // Hides the placeholder group and shows the reset button before cropping, so the
                // photo area switches to photo mode as soon as a capture returns.
                findViewById<ImageView>(R.id.iv_photo_record)?.also { imageView ->
                    findViewById<Group>(R.id.photo_group).visibility = View.GONE
                    findViewById<QMUIRoundButton>(R.id.share_reset_photo).visibility =
                        View.VISIBLE
                    cropImage(photoUri!!, imageView.width, imageView.height, 2)
                }

            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            run {//裁剪后的图片
                var bitmap: Bitmap?

                bitmap = data?.data?.let {
                    BitmapFactory.decodeFile(it.path)
                }

                // 为空时从裁剪输出文件读取
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeFile(ImageStorage.headPicPath)
                }
                // If neither source decodes, the previous photo and state are kept.
                if (bitmap == null) return
                // Stored for uploadImage, and also shown in the photo view below.
                photoBitmap = bitmap

                val baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG,
                    75,
                    baos)
                findViewById<RoundedImageView>(R.id.iv_photo_record).setImageBitmap(bitmap)
                baos.use {
                    it.close()
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_focus_train_share_result)

        // A non-Chinese UI gets a smaller tip text, and the tip is hidden entirely when
        // AppConfig.isOverseas() is true.
        if (!AppConfig.isChineseLanguage()) {
            findViewById<TextView>(R.id.tv_tip).textSize = 14f
        }

        findViewById<TextView>(R.id.tv_tip).visibility =
            if (!AppConfig.isOverseas()) View.VISIBLE else View.GONE

        // Confirm starts the upload; the share dialog opens only after the uploader reports
        // success.
        findViewById<TextView>(R.id.tv_confirm_share).setThrottledClick {
            uploadImage()
        }
        findViewById<RoundedImageView>(R.id.iv_photo_record)
            .setOnClickListener { checkCameraPermission() }

        // The avatar shows the default drawable while loading and on error.
        GlideProvider.with(this).load(UserSession.avatar)
            .error(R.drawable.avatar_default)
            .placeholder(R.drawable.avatar_default)
            .into(findViewById<QMUIRadiusImageView>(R.id.iv_avatar_share))

        findViewById<TextView>(R.id.tv_nickname).text = UserSession.nickname

        // Not from training: the score and curve come from the intent extras.
        if (!isFromTrain) {
            findViewById<TextView>(R.id.tv_share_score).text = todayAttention.formatOneDecimal()
            val list = eegData.attentionValuesForChart()
            findViewById<CurveChart>(R.id.chart).setValue(list)
            // Duration is the EEG span in seconds, rounded. For example, start 0 and end 125500 ms
            // give 125.5, which rounds to 126.
            val duration =
                ((eegData.endTimestamp - eegData.startTimestamp) * 1f / 1000).roundToLong()
            findViewById<CurveChart>(R.id.chart).setDuration(duration)
            findViewById<CurveChart>(R.id.chart).invalidate()

        } else {
            // From training: the score is the entry keyed by R.string.today_atten. The curve is
            // drawn only when the view model has EEG data; otherwise the views keep their layout
            // defaults.
            mViewModel.getAttenScores()[R.string.today_atten]?.also {
                findViewById<TextView>(R.id.tv_share_score).text = it.formatOneDecimal()
            }

            mViewModel.getEegData()?.also {
                val list = it.attentionValuesForChart()
                findViewById<CurveChart>(R.id.chart).setValue(list)
                val duration =
                    ((it.endTimestamp - it.startTimestamp) * 1f / 1000).roundToLong()
                findViewById<CurveChart>(R.id.chart).setDuration(duration)
                findViewById<CurveChart>(R.id.chart).invalidate()

            }

        }

        findViewById<FocusNavigationBar>(R.id.nav_bar)
            .replaceLeftButton(R.drawable.focus_ic_back) { finish() }

        // When AppConfig.isOverseas() is true, the QR code view gets the English image.
        if (AppConfig.isOverseas()) {
            findViewById<ImageView>(R.id.iv_qrcode).setImageResource(R.drawable.ic_share_qrcode_eng)
        }
        trackAction(this, "train_reportShare_qrCode_show")
    }
}
