/*
 * Gives the adapter library's load-more footer its layout and the ids of the views it shows while
 * loading, after a failure and at the end.
 */
package app.mall.list

import com.chad.library.adapter.base.loadmore.LoadMoreView

import tech.velvivan.focusnow.R

class MallLoadMoreView : LoadMoreView() {
    override fun getLayoutId(): Int {
        return R.layout.mall_charge_load_more
    }

    override fun getLoadingViewId(): Int {
        return R.id.mall_loading_view
    }

    override fun getLoadFailViewId(): Int {
        return R.id.mall_load_more_load_fail_view
    }

    override fun getLoadEndViewId(): Int {
        return R.id.mall_load_more_load_end_view
    }
}
