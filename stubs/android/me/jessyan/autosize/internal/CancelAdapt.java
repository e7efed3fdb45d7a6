// Stand-in for AndroidAutoSize (me.jessyan.autosize.internal.CancelAdapt) because it is not served here.
// Marks an activity that keeps the system density; no screen adaptation runs in this build.
package me.jessyan.autosize.internal;

public interface CancelAdapt {
}
