/*
 * Click listener for buying extra uses of a feature. A click opens a dialog with a numeric field
 * prefilled with 1, and confirming calls purchase. purchase requests an order from
 * api.nativeFeature on the io executor, then posts the result to the main handler. A usable order
 * opens InAppBrowserActivity with the order's submit URL and post data; any other outcome passes
 * the server's message, or a default failure text, to Ui.toast. A feature of "ai" selects the AI
 * title and action; any other value, including null, selects the life-simulation ones.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

final class NativePurchaseFlow implements View.OnClickListener {
    private final Activity activity;
    private final ApiClient api;
    private final String feature;
    private final ExecutorService io;
    private final Handler main;

    NativePurchaseFlow(
            Activity activity,
            ApiClient api,
            ExecutorService io,
            Handler main,
            String feature) {
        this.activity = activity;
        this.api = api;
        this.io = io;
        this.main = main;
        this.feature = feature;
    }

    /**
     * Factory that returns a new instance typed as a plain OnClickListener.
     */
    static View.OnClickListener listener(
            Activity activity,
            ApiClient api,
            ExecutorService io,
            Handler main,
            String feature) {
        return new NativePurchaseFlow(activity, api, io, main, feature);
    }

    @Override
    public void onClick(View view) {
        // A new field and dialog are built on each click, so no input carries over between
        // purchases.
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText("1");
        input.selectAll();
        input.setHint("购买次数");
        int horizontal = Ui.dp(activity, 20);
        int vertical = Ui.dp(activity, 12);
        input.setPadding(horizontal, vertical, horizontal, vertical);
        String title = "ai".equals(feature) ? "获取 AI 档案次数" : "获取人生模拟次数";
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认并支付", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A blank entry is sent as "1"; any other text is sent as typed, after
                        // trimming.
                        String quantity = input.getText().toString().trim();
                        if (quantity.length() <= 0) {
                            quantity = "1";
                        }
                        purchase(quantity);
                    }
                })
                .show();
    }

    /**
     * Can be called directly to skip the dialog. The network call runs on io, and every UI step,
     * including starting the browser, runs on main.
     */
    final void purchase(final String quantity) {
        Ui.toast(activity, "正在创建支付订单…");
        io.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> payload = new HashMap<>();
                payload.put("quantity", quantity);
                String action = "ai".equals(feature)
                        ? "native_ai_purchase"
                        : "native_life_purchase";
                final ApiClient.Result<JSONObject> result = api.nativeFeature(action, payload);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // optString returns an empty string for missing keys, so the submit URL
                        // and post data must both be present and non-empty for the browser to
                        // open. Otherwise control falls through to the message below.
                        if (result != null && result.ok && result.data != null) {
                            JSONObject order = result.data.optJSONObject("order");
                            if (order != null) {
                                String submitUrl = order.optString("submit_url");
                                String postData = order.optString("post_data");
                                if (submitUrl.length() > 0 && postData.length() > 0) {
                                    Intent intent = new Intent(activity, InAppBrowserActivity.class);
                                    intent.putExtra("title", "安全支付");
                                    intent.putExtra("url", submitUrl);
                                    intent.putExtra("post_data", postData);
                                    activity.startActivity(intent);
                                    return;
                                }
                            }
                        }
                        // A null result, or a missing or empty message, falls back to the default
                        // failure text.
                        String message = result != null && result.message != null
                                && result.message.length() > 0
                                ? result.message
                                : "支付创建失败";
                        Ui.toast(activity, message);
                    }
                });
            }
        });
    }
}
