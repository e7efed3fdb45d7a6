// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base.loadmore.LoadMoreView) because it is not served here.
// The load-more footer: one layout holding a loading, a failed and an ended view, one shown per status.
package com.chad.library.adapter.base.loadmore;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import com.chad.library.adapter.base.BaseViewHolder;

public abstract class LoadMoreView {

    public static final int STATUS_DEFAULT = 1;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_FAIL = 3;
    public static final int STATUS_END = 4;

    private int loadMoreStatus = STATUS_DEFAULT;
    private boolean loadMoreEndGone = false;

    public int getLoadMoreStatus() {
        return loadMoreStatus;
    }

    public void setLoadMoreStatus(int loadMoreStatus) {
        this.loadMoreStatus = loadMoreStatus;
    }

    public boolean isLoadEndGone() {
        return loadMoreEndGone;
    }

    public void setLoadMoreEndGone(boolean loadMoreEndGone) {
        this.loadMoreEndGone = loadMoreEndGone;
    }

    /** Shows the view of the current status; the default status shows none of them. */
    public void convert(BaseViewHolder holder) {
        show(holder, getLoadingViewId(), loadMoreStatus == STATUS_LOADING);
        show(holder, getLoadFailViewId(), loadMoreStatus == STATUS_FAIL);
        show(holder, getLoadEndViewId(), loadMoreStatus == STATUS_END && !loadMoreEndGone);
    }

    private void show(BaseViewHolder holder, int viewId, boolean visible) {
        View view = holder.getView(viewId);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The footer's view, inflated from getLayoutId(). */
    public View createView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false);
    }

    public abstract @LayoutRes int getLayoutId();

    protected abstract @IdRes int getLoadingViewId();

    protected abstract @IdRes int getLoadFailViewId();

    protected abstract @IdRes int getLoadEndViewId();
}
