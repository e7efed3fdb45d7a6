// Stand-in for Android-PickerView's OnOptionsSelectListener because it is not served here.
// Called on submit with the selected index of each of the three columns.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
