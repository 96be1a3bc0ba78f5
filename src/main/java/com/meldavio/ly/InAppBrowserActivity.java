/*
 * Shows a header with a back arrow and title above a WebView that fills the rest of the screen,
 * then loads the "url" extra after checking its scheme. Back steps through the page history before
 * closing the activity, and onDestroy stops and destroys the WebView. Each touch goes to
 * NativeMusicOrb and YgzPullRefresh before normal dispatch.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

/**
 * A page off the forum, or a payment order: extras "url", optional "title", and optional
 * "post_data", a form body that is POSTed to the url instead of a plain GET.
 */
public final class InAppBrowserActivity extends Activity {
    /**
     * Null until onCreate builds it and again after onDestroy, which is why onBackPressed and
     * onDestroy check it.
     */
    private WebView web;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Immersive.apply(this);
        LinearLayout page = Ui.column(this);
        page.setBackgroundColor(Ui.BG);

        FrameLayout header = new FrameLayout(this);
        header.setBackground(Ui.pill(Color.rgb(18, 19, 25), Ui.LINE, this));
        // Clips the header's children to the pill-shaped background's outline.
        header.setClipToOutline(true);
        TextView back = Ui.text(this, "‹", 34, Ui.TEXT);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("返回");
        back.setOnTouchListener(NativeViews.pressScale(0.9f));
        back.setOnClickListener(v -> onBackPressed());
        header.addView(back, new FrameLayout.LayoutParams(Ui.dp(this, 52), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        String pageTitle = getIntent().getStringExtra("title");
        // A missing or blank "title" extra falls back to 浏览; a given one is trimmed.
        final TextView title = Ui.text(this, pageTitle == null || pageTitle.trim().length() == 0 ? "浏览" : pageTitle.trim(), 16, Ui.TEXT);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, -1);
        // 58dp side margins keep the centred title clear of the 52dp back button on the left and
        // balanced on the right.
        titleParams.leftMargin = titleParams.rightMargin = Ui.dp(this, 58);
        header.addView(title, titleParams);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, Ui.dp(this, 54));
        headerParams.leftMargin = headerParams.rightMargin = Ui.dp(this, 12);
        headerParams.topMargin = Ui.dp(this, 8);
        headerParams.bottomMargin = Ui.dp(this, 6);
        page.addView(header, headerParams);

        web = new WebView(this);
        web.setBackgroundColor(Ui.BG);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setUserAgentString(settings.getUserAgentString() + " YGZNative/1.0.0");
        // A plain WebViewClient keeps clicked links loading inside this WebView instead of handing
        // them to another app.
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onReceivedTitle(WebView view, String received) {
                // A page's own title replaces the placeholder only when no title was given.
                if ((pageTitle == null || pageTitle.trim().length() == 0) && received != null && !received.contains("http")) title.setText(received);
            }
        });
        // Zero height with weight 1 lets the WebView take all height left below the header.
        page.addView(web, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(page);

        String url = getIntent().getStringExtra("url");
        String postData = getIntent().getStringExtra("post_data");
        // Only http and https addresses load; anything else, or no url, shows a toast and closes
        // at once.
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
            Ui.toast(this, "链接无效");
            finish();
            return;
        }
        // The form body goes as UTF-8 bytes; an empty "post_data" counts as absent and the url is
        // loaded with a GET.
        if (postData != null && postData.length() > 0) web.postUrl(url, postData.getBytes(StandardCharsets.UTF_8));
        else web.loadUrl(url);
    }

    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack();
        else finish();
    }

    /**
     * Loading stops before destroy, and the field is cleared so later calls skip the destroyed
     * view.
     */
    @Override protected void onDestroy() {
        if (web != null) {
            web.stopLoading();
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        NativeMusicOrb.onGlobalTouch(this, event);
        YgzPullRefresh.observe(this, event);
        return super.dispatchTouchEvent(event);
    }
}
