/*
 * Loads a user's planet state from the plan API into properties, then warms the local file cache
 * with images for the current land and every resource. init must finish before career,
 * unlockProgress, planetResourceList or landMap are read, because reading an unset lateinit
 * property throws. Unlock progress is fetched first because the preload step reads its current
 * land. Each fetch builds a fresh authorization header and throws if the API returns null.
 */
package app.domain.repository

import android.util.SparseArray
import app.common2.AppConfig
import app.coroutine.zip
import app.media.player.loadCacheFileAsync
import app.network.api.PlanApi
import app.log.LogUtil
import tech.velvivan.focusnow.data.entity.PlanetCareer
import tech.velvivan.focusnow.data.entity.PlanetResource
import tech.velvivan.focusnow.data.entity.UnlockProgress
import tech.velvivan.focusnow.train.model.PlanInstance

class PlanetRepository(private val planetServiceApi: PlanApi) {

  // 星球各大陆名字
  lateinit var landMap: SparseArray<String>

  lateinit var career: PlanetCareer
    private set

  // 解锁进度
  lateinit var unlockProgress: UnlockProgress
    private set

  // 切换的星球数据
  var planInstance: PlanInstance? = null

  // 所有的领域
  lateinit var planetResourceList: List<PlanetResource>
    private set

  private suspend fun getUnlockProgress() {
    // A failed energy charge is only logged, so the unlock progress below is still fetched.
    try {
      val token = AppConfig.getAuthorizationHeader()
      planetServiceApi.chargeEnergy(token)
    } catch (e: Exception) {
      LogUtil.error(e)
    }
    unlockProgress = planetServiceApi.fetchUnlockProgress(AppConfig.getAuthorizationHeader())!!
  }


  suspend fun init() {

    this.getUnlockProgress()

    zip(
        {
          val token = AppConfig.getAuthorizationHeader()
          // The result is stored in the property as a side effect, so nothing depends on what zip
          // returns.
          career = planetServiceApi.fetchPlanetCareer(token)!!
          career
        },
        {
          val token = AppConfig.getAuthorizationHeader()
          // 接口返回的时候更新缓存
          planetResourceList = planetServiceApi.fetchMainlands(token)!!

          // Maps each resource id to its trimmed name; a repeated id keeps the last name.
          val data = SparseArray<String>()//key的类型：Int
          for (item in planetResourceList) {
            data.put(item.id, item.name.trim())
          }
          landMap = data
          planetResourceList
        }
    )


    // 初始化主界面动画图片等

    val preload = listOf(
      unlockProgress.lands.filter { it.landId == unlockProgress.currentLand }.map { land ->
        land.elements?.let {
          val item = arrayListOf<String>()
          // An element with an action adds two paths, its action data then its image; one without
          // an action adds only its image.
          it.forEach { element ->
            element.action?.let {
              item.addAll(listOf(element.action.data, element.image))
            } ?: run {
              item.addAll(listOf(element.image))
            }
          }
          item
        } ?: emptyList()
      }.flatten(),
      // 领域的装饰和封面图片
      planetResourceList.map { res ->
        LogUtil.debug(res.toString())

        arrayOf(
          res.adornment?.image ?: "",
          res.cover?.image ?: ""
        ).asList().filter { item: String ->
          item.isNotEmpty()
        }
      }.flatten()
    ).flatten().map { path ->
      suspend {
        AppConfig.normalize(path).loadCacheFileAsync()
      }
    }.toTypedArray()
    zip(*preload)
  }

  // 获取单个星球的数据
  suspend fun getPlanInstance(): PlanInstance {
    val token = AppConfig.getAuthorizationHeader()
    // Stores the fetched instance in planInstance as well as returning it.
    return planetServiceApi.fetchPlanInstance(token)!!.also {
      this.planInstance = it
    }
  }

  suspend fun updateCareer(): PlanetCareer {
    val token = AppConfig.getAuthorizationHeader()
    this.career = planetServiceApi.fetchPlanetCareer(token)!!
    return this.career
  }



}
