package com.meldavio.ly;

import android.app.Activity;
import android.view.View;
import android.view.Window;

/**
 * The app draws its own bars in Ui.BG, so every activity gets dark system bars with light icons.
 * Called from onCreate and onResume; a window that refuses a flag is left as it is.
 */
final class Immersive {
    private Immersive() {}

    static void apply(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.setStatusBarColor(Ui.BG);
            window.setNavigationBarColor(Ui.BG);
            View decor = window.getDecorView();
            // Clearing the light-bar flags keeps the icons white on the dark bars.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
        } catch (Throwable ignored) {
        }
    }
}
