// Stand-in for Banner 1.4 (com.youth.banner.listener.OnBannerListener) because it is not served here.
package com.youth.banner.listener;

public interface OnBannerListener {

    /** position is the index in the list given to Banner.setImages. */
    void OnBannerClick(int position);
}
