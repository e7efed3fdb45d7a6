// Stand-in for Android-PickerView's OptionsPickerView because it is not served here.
// A bottom dialog with up to three linked columns (NumberPickers): changing a column refills the
// ones after it; submit reports the three indexes. The layout is res/layout/pickerview_options.xml
// (found by name, with the ids btnCancel, btnSubmit, options1..3).
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.contrarywind.interfaces.IPickerViewData;

import java.util.Collections;
import java.util.List;

public class OptionsPickerView<T> {
    private final OptionsPickerBuilder builder;
    private final Dialog dialog;
    private final NumberPicker[] columns = new NumberPicker[3];
    private List<T> items1 = Collections.emptyList();
    private List<List<T>> items2;
    private List<List<List<T>>> items3;

    public OptionsPickerView(OptionsPickerBuilder builder) {
        this.builder = builder;
        Context context = builder.context;
        // The picker is always a Dialog here, whereas the library's OptionsPickerView by default
        // adds its view to the activity's decor view and uses a dialog only when it is set up as
        // one.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(id(context, "layout", "pickerview_options"));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        TextView submit = (TextView) findViewById(id(context, "id", "btnSubmit"));
        TextView cancel = (TextView) findViewById(id(context, "id", "btnCancel"));
        submit.setText(builder.submitText);
        submit.setTextColor(builder.submitColor);
        cancel.setText(builder.cancelText);
        cancel.setTextColor(builder.cancelColor);
        cancel.setOnClickListener(v -> dialog.dismiss());
        submit.setOnClickListener(v -> {
            dialog.dismiss();
            if (builder.listener != null) {
                builder.listener.onOptionsSelect(columns[0].getValue(), columns[1].getValue(), columns[2].getValue(), v);
            }
        });
        for (int i = 0; i < 3; i++) {
            columns[i] = (NumberPicker) findViewById(id(context, "id", "options" + (i + 1)));
            columns[i].setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            columns[i].setWrapSelectorWheel(false);
        }
        columns[0].setOnValueChangedListener((p, o, n) -> fill(1));
        columns[1].setOnValueChangedListener((p, o, n) -> fill(2));
    }

    private static int id(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public View findViewById(int id) {
        return dialog.findViewById(id);
    }

    public void setPicker(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        items1 = options1 == null ? Collections.<T>emptyList() : options1;
        items2 = options2;
        items3 = options3;
        setColumn(columns[0], items1);
        fill(1);
    }

    /** Refills column [from] (and the ones after it) for the current selection before it. */
    private void fill(int from) {
        int i1 = columns[0].getValue();
        if (from <= 1) {
            setColumn(columns[1], items2 != null && i1 < items2.size() ? items2.get(i1) : null);
        }
        int i2 = columns[1].getValue();
        List<List<T>> third = items3 != null && i1 < items3.size() ? items3.get(i1) : null;
        setColumn(columns[2], third != null && i2 < third.size() ? third.get(i2) : null);
    }

    private void setColumn(NumberPicker picker, List<T> items) {
        if (items == null || items.isEmpty()) {
            picker.setVisibility(View.GONE);
            picker.setDisplayedValues(null);
            picker.setMinValue(0);
            picker.setMaxValue(0);
            return;
        }
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++) {
            T item = items.get(i);
            texts[i] = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
        }
        picker.setVisibility(View.VISIBLE);
        // Displayed values must never be shorter than the range, so the range shrinks first.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(texts.length - 1);
        picker.setDisplayedValues(texts);
        picker.setValue(0);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
