/*
 * Runs off the UI thread: it requests native_admin_state with an empty parameter map, then posts
 * the reply to the UI thread as an AdminCheckResult.
 */
package com.meldavio.ly;

import java.util.HashMap;

import org.json.JSONObject;

class AdminCheckTask implements Runnable {
    final AdminEntryClick click;
    final ApiClient api;

    AdminCheckTask(AdminEntryClick click, ApiClient api) {
        this.click = click;
        this.api = api;
    }

    @Override
    public void run() {
        final ApiClient.Result<JSONObject> result = api.nativeFeature("native_admin_state",
                new HashMap<>());
        click.activity.runOnUiThread(new AdminCheckResult(this, result));
    }
}
