/*
 * Runs the sign-in load sequence: it clears the reward timestamp, waits for any record upload that
 * is still running, and then hands the three repository loads to zip.
 */
package app.di

import app.common2.AppConfig
import app.coroutine.zip
import app.domain.repository.FocusPromoteRepository
import app.domain.repository.RewardRepository
import app.domain.repository.TrainPlanRepository

/** The facade over the repositories that load at sign-in is this class. */
typealias RepositoryFacade = InitHelper

/**
 * 初始化时加载训练计划、奖励及推广课程数据
 */
class InitHelper(
    private val trainPlanRepository: TrainPlanRepository,
    private val rewardRepository: RewardRepository,
    private val promoteRepository: FocusPromoteRepository
) {
    suspend fun initRequest() {
        RewardHelper.lastRewardTime = 0
        //等待仍在运行的任务结束
        LocalRecordManager.uploadRecord()?.takeIf { it.isActive }?.join()
        // The steps are typed as suspend () -> Unit and spread into zip's varargs. The promote
        // step does nothing when AppConfig.isOverseas() is true, so the array still has three
        // entries.
        zip(*arrayOf<suspend () -> Unit>(
            trainPlanRepository::init,
            { if (!AppConfig.isOverseas()) promoteRepository.reloadMineCourses() },
            rewardRepository::init
        ))
    }
}
