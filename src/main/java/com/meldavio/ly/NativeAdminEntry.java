/*
 * Cannot be instantiated; bind only hands the activity and loading view to
 * R15Features.bindAdminEntry.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.widget.TextView;

final class NativeAdminEntry {
    private NativeAdminEntry() {
    }

    static void bind(Activity activity, TextView loading) {
        R15Features.bindAdminEntry(activity, loading);
    }
}
