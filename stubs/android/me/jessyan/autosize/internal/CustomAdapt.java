// Stand-in for AndroidAutoSize (me.jessyan.autosize.internal.CustomAdapt) because it is not served here.
// Declares the design size an activity is laid out for; no screen adaptation runs in this build.
package me.jessyan.autosize.internal;

public interface CustomAdapt {

    /** True when getSizeInDp() is the design width, false when it is the design height. */
    boolean isBaseOnWidth();

    float getSizeInDp();
}
