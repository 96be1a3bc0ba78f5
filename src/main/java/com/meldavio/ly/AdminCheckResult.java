/*
 * Runs on the UI thread with the admin-state reply from AdminCheckTask. It opens
 * NativeAdminActivity only when the reply is ok and its data has is_admin true. Otherwise it
 * toasts the server message, or a fixed default when there is none.
 */
package com.meldavio.ly;

import android.content.Intent;

import org.json.JSONObject;

class AdminCheckResult implements Runnable {
    final AdminCheckTask task;
    final ApiClient.Result result;

    AdminCheckResult(AdminCheckTask task, ApiClient.Result result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        // Cleared before the finishing check, so the entry button never stays locked, even if the
        // page is closing.
        task.click.checking = false;
        if (task.click.activity.isFinishing()) {
            return;
        }
        if (result != null && result.ok && result.data != null &&
                ((JSONObject) result.data).optBoolean("is_admin")) {
            task.click.activity.startActivity(
                    new Intent(task.click.activity,
                            NativeAdminActivity.class));
        } else {
            Ui.toast(task.click.activity,
                    result == null || result.message == null ? "仅管理员可进入"
                            : result.message);
        }
    }
}
