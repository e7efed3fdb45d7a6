/*
 * Callback pair that shows and hides a loading dialog around requests.
 */
package app.network

interface LoadingListener {
    /**
     * 显示加载弹窗
     */
    fun showLoading()

    /**
     * 隐藏加载弹窗
     */
    fun hideLoading()

}
