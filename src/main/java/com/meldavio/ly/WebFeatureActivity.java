/*
 * Hosts forum pages in a WebView inside a native header, a thin progress strip and a bottom tab
 * bar. onCreate builds the views first, then either forwards the card-battle route to MainActivity
 * or turns the route extra into an https URL on the forum host and loads it, adding a Cookie
 * header when ApiClient has one. The same cookie string is copied into CookieManager during build,
 * so later navigations carry it too. Links that leave the forum host over https go to
 * InAppBrowserActivity, and injected CSS hides the site's own chrome once a page shows. onDestroy
 * clears web, and the null checks in goBack and pullRefresh rely on that.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 在原生外壳中承载官网的 PHP 功能页。
 */
public final class WebFeatureActivity extends Activity {
    private TextView title;
    /**
     * Set in build and set to null in onDestroy; code that can run later checks it for null.
     */
    private WebView web;
    private ProgressBar progress;
    private FrameLayout header;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Immersive.apply(this);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);

        // Views are built before the route check, so the card-battle redirect still creates a
        // WebView, which onDestroy releases after finish.
        build();

        String route = getIntent().getStringExtra("route");

        // The card-battle page is not loaded here: MainActivity is opened on its battle section
        // and this activity ends at once.
        if ("card_battle.php".equals(route)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("open_section", "battle");
            startActivity(intent);
            finish();
            return;
        }

        String pageTitle = getIntent().getStringExtra("title");
        // A null or blank title extra falls back to the default forum name; onReceivedTitle can
        // replace it once the page reports its own title.
        title.setText(pageTitle == null || pageTitle.trim().length() == 0 ? "驭鬼者论坛" : pageTitle.trim());

        final String loadRoute = safeRoute(route);
        // The same cookie string is also written into CookieManager in build; passing it as a
        // header here puts it directly on the first request.
        String cookieHeader = ApiClient.get(this).cookieHeaderForMedia();

        if (cookieHeader != null && cookieHeader.trim().length() > 0) {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Cookie", cookieHeader);
            web.loadUrl(loadRoute, headers);
        } else {
            web.loadUrl(loadRoute);
        }
    }

    private void build() {
        LinearLayout page = Ui.column(this);
        page.setBackgroundColor(Ui.BG);

        header = new FrameLayout(this);
        header.setBackground(Ui.pill(Color.rgb(18, 19, 25), Ui.LINE, this));
        header.setClipToOutline(true);

        TextView back = Ui.text(this, "‹", 34, Ui.TEXT);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("返回");
        back.setOnTouchListener(NativeViews.pressScale(0.9f));
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                goBack();
            }
        });

        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
                Ui.dp(this, 52), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START);
        header.addView(back, backParams);

        title = Ui.text(this, "", 16, Ui.TEXT);
        title.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The 58dp side margins are wider than the 52dp back button, so centred title text never
        // runs under it.
        titleParams.leftMargin = titleParams.rightMargin = Ui.dp(this, 58);
        header.addView(title, titleParams);

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, Ui.dp(this, 54));
        headerParams.leftMargin = headerParams.rightMargin = Ui.dp(this, 12);
        headerParams.topMargin = Ui.dp(this, 8);
        headerParams.bottomMargin = Ui.dp(this, 6);
        page.addView(header, headerParams);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        page.addView(progress, new LinearLayout.LayoutParams(-1, Ui.dp(this, 2)));

        web = new WebView(this);
        web.setBackgroundColor(Ui.BG);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUserAgentString(settings.getUserAgentString() + " YGZNative/1.0.0");
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setNeedInitialFocus(false);

        if (Build.VERSION.SDK_INT >= 23) {
            settings.setOffscreenPreRaster(true);
        }
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        if (Build.VERSION.SDK_INT >= 26) {
            // 通过反射调用，失败时忽略
            try {
                // Looked up by reflection and invoked with the arguments 1 and true; any failure,
                // such as the method being absent, is swallowed so setup continues.
                Method rendererPriorityPolicy = WebView.class.getMethod(
                        "setRendererPriorityPolicy", int.class, boolean.class);
                rendererPriorityPolicy.invoke(web, 1, true);
            } catch (Throwable ignored) {
            }
        }

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(web, false);

        String saved = ApiClient.get(this).cookieHeaderForMedia();
        if (saved != null) {
            // Splits on a semicolon plus optional spaces; each piece with '=' after its first
            // character becomes one cookie for the forum host. Example: "a=1; b=2" sets "a=1" and
            // "b=2", while "=x" or a piece without '=' is skipped.
            String[] parts = saved.split(";\\s*");
            for (int index = 0; index < parts.length; index++) {
                if (parts[index].indexOf('=') > 0) {
                    cookies.setCookie("https://forum.example", parts[index] + "; Path=/; Secure; SameSite=Lax");
                }
            }
        }
        // Flushes so the cookies just set are persisted before the first load starts.
        cookies.flush();

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) {
                progress.setProgress(value);
                // Hidden once progress reaches 100; onPageStarted makes it visible again for the
                // next load.
                progress.setVisibility(value >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override public void onReceivedTitle(WebView view, String pageTitle) {
                // Titles containing "http" are ignored, which keeps a URL reported in place of a
                // title out of the header; the site-name suffix is stripped from the rest.
                if (pageTitle != null && pageTitle.trim().length() > 0 && !pageTitle.contains("http")) {
                    title.setText(pageTitle.replace(" · 驭鬼者论坛", ""));
                }
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                progress.setVisibility(View.VISIBLE);
            }

            // Styles are injected both when the page first becomes visible and when it finishes;
            // the style-id guard in the script makes the second run a no-op if the first one
            // succeeded.
            @Override public void onPageCommitVisible(WebView view, String url) {
                applyNativePageStyle(view);
            }

            @Override public void onPageFinished(WebView view, String url) {
                applyNativePageStyle(view);
                progress.setVisibility(View.GONE);
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return route(view, url);
            }

            // Both overloads go through route; this one maps a missing request or URL to an empty
            // string before the check.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request == null || request.getUrl() == null ? "" : request.getUrl().toString();
                return route(view, url);
            }
        });

        // Zero height with weight 1 gives the WebView all height left between the header, progress
        // strip and bottom bar.
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        page.addView(web, webParams);

        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(-1, Ui.dp(this, 60));
        bottomParams.leftMargin = Ui.dp(this, 12);
        bottomParams.rightMargin = Ui.dp(this, 12);
        bottomParams.topMargin = Ui.dp(this, 5);
        bottomParams.bottomMargin = Ui.dp(this, 12);
        page.addView(buildBottomNavigation(), bottomParams);

        setContentView(page);
    }

    /**
     * Picks one of two CSS-injecting scripts by the current URL and runs it. Each script returns
     * early when an element with the style id already exists, so repeated calls add at most one
     * style element per document.
     */
    private void applyNativePageStyle(WebView view) {
        if (view == null) return;

        String pageUrl = view.getUrl();
        String js;

        // Matched by substring on the whole URL, so any path or query containing that name also
        // takes this branch.
        if (pageUrl != null && pageUrl.contains("card_battle.php")) {
            // 卡牌战斗页：只隐藏音乐胶囊和公告，并设置页面背景。
            js = "javascript:(function(){"
                    + "if(document.getElementById('ygz-native-shell-style'))return;"
                    + "var s=document.createElement('style');s.id='ygz-native-shell-style';"
                    + "s.textContent='.music-trigger,.music-card,.ygz-duanwu-notice{display:none!important;}html,body{background:#06070A!important;min-height:100%;}';"
                    + "(document.head||document.documentElement).appendChild(s);"
                    + "})();";
        } else {
            // 其他页面隐藏自带浮动头、页脚、音乐卡和公告，
            // 并去掉内容容器的顶部空隙。
            js = "javascript:(function(){"
                    + "if(document.getElementById('ygz-native-shell-style'))return;"
                    + "var s=document.createElement('style');s.id='ygz-native-shell-style';"
                    + "s.textContent='.ygz-floating-header,.footer,.music-trigger,.music-card,.ygz-duanwu-notice{display:none!important;}#mainWrapper,.main-wrapper{padding-top:0!important;margin-top:0!important;padding-bottom:18px!important;transform:none!important;filter:none!important;animation:none!important;}html,body{background:#06070A!important;min-height:100%;}';"
                    + "(document.head||document.documentElement).appendChild(s);"
                    + "})();";
        }

        try {
            // The javascript: prefix is cut off because evaluateJavascript takes plain script
            // source; the null callback drops the result and any thrown error is ignored.
            view.evaluateJavascript(js.substring("javascript:".length()), null);
        } catch (Throwable ignored) {
        }
    }


    private View buildBottomNavigation() {
        FrameLayout frame = new FrameLayout(this);
        frame.setBackground(Ui.pill(Color.argb(248, 14, 15, 20), Ui.LINE, this));
        frame.setClipToOutline(true);

        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroller.setPadding(Ui.dp(this, 5), 0, Ui.dp(this, 5), 0);

        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));

        // labels and sections are parallel arrays; the empty section marks the item that closes
        // this activity, and the games item is drawn with bold text and a visible underline.
        String[] labels = new String[] { "首页", "论坛", "卡牌", "资产", "游戏", "返回" };
        String[] sections = new String[] { "home", "forum", "cards", "assets", "games", "" };

        for (int i = 0; i < labels.length; i++) {
            final String section = sections[i];
            FrameLayout item = new FrameLayout(this);

            TextView label = Ui.text(this, labels[i], 14, "games".equals(section) ? Ui.TEXT : Ui.MUTED);
            label.setGravity(Gravity.CENTER);
            label.setTypeface(Typeface.DEFAULT, "games".equals(section) ? Typeface.BOLD : Typeface.NORMAL);
            item.addView(label, new FrameLayout.LayoutParams(-1, -1));

            View under = new View(this);
            under.setBackground(Ui.rounded("games".equals(section) ? Color.rgb(239, 211, 147) : Color.TRANSPARENT, 2, this));
            FrameLayout.LayoutParams underParams = new FrameLayout.LayoutParams(
                    Ui.dp(this, 20), Ui.dp(this, 2), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            underParams.bottomMargin = Ui.dp(this, 3);
            item.addView(under, underParams);

            item.setOnTouchListener(NativeViews.pressScale(0.96f));
            item.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (section.length() == 0) {
                        finish();
                    } else {
                        openMain(section);
                    }
                }
            });

            // Fixed 72dp items make the six-item row 432dp wide, so it scrolls horizontally on
            // narrower screens.
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(Ui.dp(this, 72), -1);
            row.addView(item, itemParams);
        }

        scroller.addView(row, new FrameLayout.LayoutParams(-2, -1));
        frame.addView(scroller, new FrameLayout.LayoutParams(-1, -1));
        return frame;
    }

    private void openMain(String section) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("open_section", section);
        // CLEAR_TOP with SINGLE_TOP removes activities above an existing MainActivity in the task
        // and hands it this intent instead of stacking a new copy; this activity then finishes
        // with a fade.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Returns false to let the WebView load the URL itself, true to stop it. Only https URLs whose
     * host is the forum host or one of its subdomains stay here; anything else, including plain
     * http links to the forum, opens InAppBrowserActivity. A URL that fails to parse is blocked
     * and opened nowhere.
     */
    private boolean route(WebView view, String url) {
        try {
            URI uri = new URI(url);
            // Lower-cased with Locale.ROOT so a mixed-case host still matches; a missing host
            // becomes empty and fails both host checks.
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            boolean trusted = "https".equalsIgnoreCase(uri.getScheme())
                    && (host.equals("forum.example") || host.endsWith(".forum.example"));

            if (!trusted) {
                Intent intent = new Intent(this, InAppBrowserActivity.class);
                intent.putExtra("title", "内置浏览器");
                intent.putExtra("url", url);
                startActivity(intent);
                return true;
            }

            return false;
        } catch (Throwable ignored) {
            return true;
        }
    }

    private String safeRoute(String route) {
        String safe = route == null ? "" : route.trim();
        if (safe.startsWith("/")) {
            safe = safe.substring(1);
        }
        if (!safe.matches("[A-Za-z0-9_./?=&%#-]{1,240}")) {
            safe = "index.php";
        }
        return "https://forum.example/" + safe;
    }

    /**
     * Steps back through WebView history first and finishes the activity only when there is none;
     * the header's back button and the system back key both end here.
     */
    private void goBack() {
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            finish();
        }
    }

    @Override public void onBackPressed() {
        goBack();
    }

    /**
     * Stops loading and detaches both clients before destroy so their callbacks are no longer
     * delivered; setting web to null makes goBack and pullRefresh skip it.
     */
    @Override protected void onDestroy() {
        if (web != null) {
            web.stopLoading();
            web.setWebChromeClient(null);
            web.setWebViewClient(null);
            web.removeAllViews();
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch is passed to these two helpers before normal dispatch, whose result is
        // returned unchanged.
        NativeMusicOrb.onGlobalTouch(this, event);
        YgzPullRefresh.observe(this, event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Reloads the current page; does nothing once onDestroy has cleared web.
     */
    public void pullRefresh() {
        if (web != null) web.reload();
    }
}
