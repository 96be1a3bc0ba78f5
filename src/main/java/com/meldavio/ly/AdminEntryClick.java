package com.meldavio.ly;

import android.app.Activity;
import android.view.HapticFeedbackConstants;
import android.view.View;

class AdminEntryClick implements View.OnClickListener {
    // Cleared by AdminCheckResult once the admin check has answered.
    boolean checking;
    final Activity activity;

    AdminEntryClick(Activity a) { activity = a; }

    @Override
    public void onClick(View v) {
        // A haptic failure is swallowed so it can never stop the page from opening.
        try {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        } catch (Throwable ignored) {
        }
        // A finishing activity must not start another one, so the click is dropped without
        // feedback.
        if (activity.isFinishing()) {
            return;
        }

        // One admin check at a time: a tap while one runs is dropped. AdminCheckResult opens the
        // page for an administrator.
        if (checking) {
            return;
        }
        checking = true;
        // If the check cannot start, the user gets a retry toast and the click handler does not
        // crash.
        try {
            new Thread(new AdminCheckTask(this, ApiClient.get(activity))).start();
        } catch (Throwable e) {
            checking = false;
            Ui.toast(activity, "管理页面打开失败，请重试");
        }
    }
}
