package app.planet.map

/**
 * <pre>
 *     desc    : 地图加载监听
 * </pre>
 */
interface MapLoadListener {
    /**
     * 执行资源加载
     */
    fun load()

    /**
     * 执行地图初始化
     */
    fun whenReady(onReady: () -> Unit)

    /**
     * 释放加载资源
     */
    fun release()
}
