/*
 * Uploads a local file to Alibaba Cloud OSS with temporary STS credentials and reports the outcome
 * to a LoadingListener. uploadImage builds a fresh client from the given keys and token and wraps
 * the file in a put request that logs its progress. It then starts the upload asynchronously and
 * waits for it to finish. UploadCallback receives the success or failure.
 */
package app.network.api

import android.util.Log
import app.common2.AppConfig
import app.network.LoadingListener
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import tech.velvivan.focusnow.FocusApp

object ImageUploader {
	//初始化的参数
	private fun createOssClient(accessKeyId: String, secretKeyId: String, securityToken: String):
		OSSClient {
		// 初始化阿里云oss
		val credentialProvider: OSSCredentialProvider = OSSStsTokenCredentialProvider(
			accessKeyId,
			secretKeyId,
			securityToken
		)
		val conf = ClientConfiguration()
		conf.connectionTimeout = 15 * 1000 // 连接超时，15秒
		conf.socketTimeout = 15 * 1000 // socket超时，15秒
		conf.maxConcurrentRequest = 5 // 最大并发请求数，5个
		conf.maxErrorRetry = 2 // 失败后最大重试次数，2次
		// Turns on the SDK's logging each time a client is built; the client uses the app context
		// and the endpoint from AppConfig.
		OSSLog.enableLog()
		return OSSClient(FocusApp.appContext, AppConfig.ossBaseUrl, credentialProvider, conf)
	}

	//上传进度的回调
	private fun onUploadProgress(request: PutObjectRequest, currentSize: Long, totalSize: Long) {
		// Progress only goes to the log and never reaches the listener.
		Log.d("aliyun", "currentSize: $currentSize totalSize: $totalSize")
	}

	class UploadCallback(private val listener: LoadingListener) :
		OSSCompletedCallback<PutObjectRequest, PutObjectResult> {

		override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
			Log.d("PutObject", "UploadSuccess")
			listener.showLoading()
		}

		/**
		 * Either exception may be null. A ClientException covers local or network errors, and a
		 * ServiceException carries the error reply from OSS, whose code and ids are logged.
		 */
		override fun onFailure(request: PutObjectRequest, clientExcepion: ClientException?, serviceException: ServiceException?) {
			listener.hideLoading()
			clientExcepion?.printStackTrace()
			// Request exception
			serviceException?.apply {
				Log.e("ErrorCode", errorCode)
				Log.e("RequestId", requestId)
				Log.e("HostId", hostId)
				Log.e("RawMessage", rawMessage)
			}
		}

	}

	//上传图片到OSS
	fun uploadImage(
		accessKeyId: String,
		secretKeyId: String,
		securityToken: String,
		bucketName: String,
		imageName: String,
		upLoadFilePath: String,
		onImageUploadListener: LoadingListener
	) {

		val oss = createOssClient(accessKeyId, secretKeyId, securityToken)
		val put = PutObjectRequest(bucketName, imageName, upLoadFilePath)
		// 异步传入进度的回调
		put.progressCallback = OSSProgressCallback { request, currentSize, totalSize ->
			onUploadProgress(
				request,
				currentSize,
				totalSize
			)
		}

		val task = oss.asyncPutObject(put, UploadCallback(onImageUploadListener))
		// Blocks the calling thread until the put finishes, so uploadImage returns only after the
		// upload has ended; calling it on the main thread would freeze the UI for up to the
		// configured timeouts and retries.
		task.waitUntilFinished()
	}

}
