// Stand-in for Android-PickerView's IPickerViewData (com.contrarywind.interfaces) because it is not served here.
// An item of a picker column: the text the column shows for it.
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
