// Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent) because it is not served here.
// Records nothing remote; it only keeps the last profile sign-in in memory.
package com.umeng.analytics;

public class MobclickAgent {

    private static String profileProvider;
    private static String profileId;

    private MobclickAgent() {
    }

    public static synchronized void onProfileSignIn(String provider, String id) {
        profileProvider = provider;
        profileId = id;
    }

    public static synchronized void onProfileSignOff() {
        profileProvider = null;
        profileId = null;
    }

    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }
}
