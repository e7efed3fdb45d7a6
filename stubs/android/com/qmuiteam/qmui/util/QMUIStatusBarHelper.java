// Stand-in for QMUI (com.qmuiteam.qmui.util.QMUIStatusBarHelper) because it is not served here.
package com.qmuiteam.qmui.util;

import android.content.Context;
import android.content.res.Resources;

public class QMUIStatusBarHelper {

    private QMUIStatusBarHelper() {
    }

    /** The system's status_bar_height dimension in pixels, 0 when the system has none. */
    public static int getStatusbarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
