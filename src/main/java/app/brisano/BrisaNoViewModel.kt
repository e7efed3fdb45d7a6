/*
 * Loads the user's info once into LiveData and preloads training media. userInfoData reads the
 * user repository when the LiveData is first observed, and logs and forwards any failure instead
 * of emitting. preLoadVideo runs on viewModelScope on the main dispatcher and stops early while an
 * evaluation is pending. Otherwise it waits one second and hands zip three preload blocks: the
 * pre-task video URL, the train plan's item resources, and every resource of the wear course
 * chapters. Any failure in that chain is logged and passed to ExceptionHandler.
 */
package app.brisano

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import app.common2.preloadResource
import app.common2.preloadResources
import app.coroutine.zip
import app.domain.repository.TrainPlanRepository
import app.domain.repository.UserRepository
import app.media.player.ErrorHandler
import app.network.error.ExceptionHandler
import app.util.FocusPlanetSoundPlayer
import timber.log.Timber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tech.velvivan.focusnow.data.entity.UserInfo
import tech.velvivan.focusnow.train.activity.PreTaskDurationActivity

class BrisaNoViewModel constructor(
    private val trainPlanRepository: TrainPlanRepository,
    private val aboutMineRepository: UserRepository
) : ViewModel() {

    val planModel by lazy { FocusPlanetSoundPlayer() }

    val userInfoData: LiveData<UserInfo> = liveData {
        try {
            val userInfo = aboutMineRepository.getUserInfo()
            Timber.d("BrisaNoViewModel, userInfo = $userInfo")
            // A null user info ends the builder without emitting, so observers receive no value.
            emit(userInfo ?: return@liveData)
        } catch (e: Exception) {
            Timber.e(e, "BrisaNoViewModel userInfoData")
            ErrorHandler.handleError(e)
        }
    }

    private suspend fun preloadGuideVideo() {
        val wearCourseList = trainPlanRepository.wearCourseList()

        // Chapters may be null and then count as empty, and the resources of all chapters of all
        // courses end up in one list.
        val resourceList =
            wearCourseList.flatMap { it.chapters.orEmpty() }.flatMap { it.resources }

        resourceList.forEach { res ->
            Timber.d("GuideVideo ${res.url}")
            res.url.preloadResource()
        }

    }

    /**
     * 预加载项目介绍视频
     */
    fun preLoadVideo() {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                // While an evaluation is pending, nothing is preloaded.
                if (trainPlanRepository.shouldEvaluation()) return@launch

                delay(1000)
                zip(
                    {
                        PreTaskDurationActivity.getVideoUrl().preloadResource()
                    },
                    {
                        val items = trainPlanRepository.trainPlan?.items
                        // Item resources are preloaded only for plans with more than three items:
                        // four items preload all four, three items preload none.
                        if (items != null && items.size > 3) {
                            items.forEach { preloadResources(it) }
                        }
                    },
                    {
                        preloadGuideVideo()
                    }
                )
            } catch (e: Throwable) {
                // Catching Throwable also covers Errors, which are not Exceptions and so take the
                // second branch with code 1000.
                Timber.e(e)
                if (e is Exception) ExceptionHandler.toResponseThrowable(e)
                else ExceptionHandler.ResponseThrowable(e, 1000)
            }
        }
    }
}
