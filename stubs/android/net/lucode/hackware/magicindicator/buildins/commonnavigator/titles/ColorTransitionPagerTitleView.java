// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), which no registry here serves.
// Without a ViewPager there is no scroll offset to blend by, so the colour switches on selection.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles;

import android.content.Context;

public class ColorTransitionPagerTitleView extends SimplePagerTitleView {
    public ColorTransitionPagerTitleView(Context context) {
        super(context);
    }
}
