// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), which no registry here serves.
// What a MagicIndicator shows: told when a page is selected.
package net.lucode.hackware.magicindicator.abs;

public interface IPagerNavigator {
    void onAttachToMagicIndicator();

    void onPageSelected(int position);
}
