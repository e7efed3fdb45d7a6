// Stand-in for Banner 1.4 (com.youth.banner.BannerConfig) because it is not served here.
package com.youth.banner;

public class BannerConfig {

    /** No page indicator is drawn. */
    public static final int NOT_INDICATOR = 0;

    private BannerConfig() {
    }
}
