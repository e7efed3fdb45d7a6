// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), which no registry here serves.
// An indicator drawn under the titles; given each title's left/right edges, then the selection.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.graphics.Rect;

import java.util.List;

public interface IPagerIndicator {
    void onPositionDataProvide(List<Rect> titleBounds);

    void onPageSelected(int position);
}
