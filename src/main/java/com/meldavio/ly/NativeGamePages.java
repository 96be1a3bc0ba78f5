/*
 * Builds four server-backed game screens as plain Android view trees: a city builder, a staged
 * identity wheel, a cell-picking roulette bet, and a card-slot page whose reward grows per hour.
 * It also renders an identity result as a PNG poster and saves it. Each page object builds its
 * views on the main thread, runs client calls on the shared executor, and posts the results back
 * through the main handler. One generation counter ties the pages together: every page factory and
 * dispose advance it, each page keeps the value it was built with, and callbacks from a replaced
 * page stop before touching views. Saving a poster takes two calls in order: requestIdentityPoster
 * stores a copy and opens a document picker, and the host must then forward onActivityResult here
 * so the file is rendered and written.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeGamePages {
    /**
     * Request code for the poster's document-creation result. onActivityResult returns false for
     * every other code, so the host can route those results elsewhere.
     */
    private static final int CREATE_IDENTITY_POSTER = 1701;
    private final Activity activity;
    private final ApiClient api;
    private final ExecutorService io;
    private final Handler main;
    /**
     * Incremented by each page factory and by dispose. A page captures the value current when it
     * was built, and live() compares against it. Example: the city page is built with 3, then
     * identity() makes it 4; city callbacks that arrive later see 3 != 4 and return without
     * rendering.
     */
    private int generation;
    /**
     * Deep copy of the result waiting for the user to pick a save location. Only
     * requestIdentityPoster sets it. dispose clears it, and so does the first matching
     * onActivityResult, whatever the outcome.
     */
    private JSONObject pendingIdentityPoster;

    /**
     * Keeps references only. Pages do blocking client calls on io and apply their results in
     * runnables posted to main, so views are changed only from those runnables or from UI
     * callbacks.
     */
    NativeGamePages(Activity activity, ApiClient api, ExecutorService io, Handler main) {
        this.activity = activity;
        this.api = api;
        this.io = io;
        this.main = main;
    }

    /**
     * Each factory advances generation before building, which invalidates pending callbacks of
     * whichever page was built before. The returned view is new on every call.
     */
    View city() {
        return new CityPage(++generation).build();
    }

    /**
     * Same generation step as city(). The identity page starts with its spin button disabled until
     * its state request returns.
     */
    View identity() {
        return new IdentityPage(++generation).build();
    }

    /**
     * The roulette page keeps its bet button disabled until its first state load succeeds.
     */
    View roulette() {
        return new RoulettePage(++generation).build();
    }

    /**
     * The cleaning page starts timers when its view attaches. The new generation stops an older
     * cleaning page's timers at their next tick, even if that older view was never detached.
     */
    View cleaning() {
        return new CleaningPage(++generation).build();
    }

    /**
     * Advancing generation makes every in-flight callback and timer of the current page return at
     * its next check. Clearing the pending poster means a later picker result is still
     * acknowledged but writes nothing.
     */
    void dispose() {
        generation++;
        pendingIdentityPoster = null;
    }

    /**
     * Returns true whenever the request code matches, even if the user cancelled or nothing was
     * pending, so the caller treats the result as handled. The pending poster is taken and cleared
     * before any other check, so one picker launch can save at most once.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != CREATE_IDENTITY_POSTER) {
            return false;
        }
        JSONObject poster = pendingIdentityPoster;
        pendingIdentityPoster = null;
        // A cancelled pick, a missing destination URI or no pending poster all end here, still
        // returning true.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null || poster == null) {
            return true;
        }
        Uri destination = data.getData();
        // Rendering and writing run on io. The 1080×1920 ARGB_8888 bitmap takes 1080 × 1920 × 4 =
        // 8,294,400 bytes, and compressing it to PNG is blocking work.
        io.execute(new Runnable() {
            @Override public void run() {
                boolean saved = false;
                OutputStream stream = null;
                Bitmap bitmap = null;
                try {
                    // Any failure lands in the catch and leaves saved false, which produces the
                    // failure toast: allocating the bitmap, opening the destination, or
                    // compressing.
                    bitmap = renderIdentityPoster(poster);
                    stream = activity.getContentResolver().openOutputStream(destination, "w");
                    // saved is true only if a stream was opened and compress reported success. A
                    // null stream from the content resolver counts as a failure.
                    saved = stream != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    if (stream != null) stream.flush();
                } catch (Throwable ignored) {
                } finally {
                    if (stream != null) try {
                        stream.close();
                    } catch (Throwable ignored) {
                    }
                    // The bitmap is recycled in finally, so its pixel memory is released even when
                    // writing failed.
                    if (bitmap != null) bitmap.recycle();
                }
                // Copied into a local that is never reassigned, because the posted runnable cannot
                // capture saved, which is assigned more than once.
                boolean completed = saved;
                // The toast is posted to main and not gated by live(), so it still appears after
                // the page has been replaced.
                main.post(new Runnable() {
                    @Override public void run() {
                        Ui.toast(activity, completed ? "结果图已保存" : "结果图保存失败");
                    }
                });
            }
        });
        return true;
    }

    /**
     * Null results are ignored. The JSON round trip stores an independent copy, so later changes
     * to the page's result object do not alter what is saved.
     */
    private void requestIdentityPoster(JSONObject result) {
        if (result == null) return;
        try {
            pendingIdentityPoster = new JSONObject(result.toString());
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/png");
            // The suggested file name uses the result's serial and falls back to the current epoch
            // milliseconds when the serial key is absent.
            intent.putExtra(Intent.EXTRA_TITLE, "身份转盘-" + result.optString("serial", String.valueOf(System.currentTimeMillis())) + ".png");
            // startActivityForResult throws when no app handles ACTION_CREATE_DOCUMENT. The catch
            // then drops the pending copy, so a later result with this code cannot save it.
            activity.startActivityForResult(intent, CREATE_IDENTITY_POSTER);
        } catch (Throwable ignored) {
            pendingIdentityPoster = null;
            Ui.toast(activity, "无法打开保存位置");
        }
    }

    /**
     * Draws a fixed 1080×1920 portrait in canvas pixels, independent of screen density. From top
     * to bottom: a gradient background with a frame, era and title, a highlighted identity box, an
     * eight-cell attribute grid, three wrapped detail paragraphs and a footer. Missing fields fall
     * back to placeholders through optString defaults or compactPoster.
     */
    private Bitmap renderIdentityPoster(JSONObject r) {
        final int width = 1080;
        final int height = 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Three-stop diagonal gradient from the top-left to the bottom-right corner. A null
        // positions array spreads the three colors evenly along that line.
        paint.setShader(new LinearGradient(0, 0, width, height, new int[]{Color.rgb(24, 29, 42), Color.rgb(9, 11, 17), Color.rgb(5, 6, 9)}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        // The shader is cleared so the strokes and text that follow use plain colors instead of
        // the gradient.
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.argb(38, 255, 255, 255));
        // Frame inset 42 px on every side, spanning 42..1038 horizontally and 42..1878 vertically,
        // with 38 px corner radii.
        canvas.drawRoundRect(new RectF(42, 42, width - 42, height - 42), 38f, 38f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Color.argb(138, 247, 248, 251));
        paint.setTextSize(28f);
        // era defaults to 未知时代 and is drawn small and dim at the top left, inside the frame.
        canvas.drawText(r.optString("era", "未知时代"), 82, 126, paint);

        paint.setColor(Color.rgb(247, 248, 251));
        paint.setTextSize(58f);
        paint.setFakeBoldText(true);
        // The title falls back to the identity when absent and is cut to at most 15 characters, so
        // a long title stays on one line at 58 px.
        canvas.drawText(compactPoster(r.optString("title", r.optString("identity")), 15), 82, 205, paint);
        paint.setFakeBoldText(false);

        paint.setColor(Color.argb(24, 255, 255, 255));
        // The highlight box spans x 72..1008 and y 262..630. The identity, rating line and serial
        // below are centered at x = 540 with baselines 430, 506 and 560, all inside this box.
        canvas.drawRoundRect(new RectF(72, 262, width - 72, 630), 28f, 28f, paint);
        paint.setColor(Color.rgb(240, 242, 247));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(92f);
        paint.setFakeBoldText(true);
        canvas.drawText(r.optString("identity", "身份"), width / 2f, 430, paint);
        paint.setTextSize(38f);
        paint.setColor(Color.rgb(231, 205, 148));
        // optInt gives 0 when ratingScore is missing, so the line still ends with a score, " ·
        // 0分".
        canvas.drawText(r.optString("rating", "实力评级") + " · " + r.optInt("ratingScore") + "分", width / 2f, 506, paint);
        paint.setFakeBoldText(false);
        paint.setTextSize(25f);
        paint.setColor(Color.argb(142, 247, 248, 251));
        canvas.drawText(r.optString("serial", ""), width / 2f, 560, paint);

        // For the 厉鬼 identity the second grid cell shows the wisdom field under 智慧. Every other
        // identity shows personality under 性格. This matches the stage chosen in
        // buildIdentityStages.
        String specificLabel = "厉鬼".equals(r.optString("identity")) ? "智慧" : "性格";
        String specificValue = r.optString("厉鬼".equals(r.optString("identity")) ? "wisdom" : "personality");
        // Eight label/value pairs, two per row. The last pair shows the domain level when
        // ghostDomain equals 有鬼域, and otherwise the ghostDomain text itself.
        String[][] rows = {
                {"性别", r.optString("gender")},
                {specificLabel, specificValue},
                {"开局地点", r.optString("location")},
                {"组织阵营", r.optString("faction")},
                {"灵异强度", r.optString("strength")},
                {"成长上限", r.optString("growth")},
                {"核心特性", r.optString("trait")},
                {"鬼域", r.optString("有鬼域".equals(r.optString("ghostDomain")) ? "ghostDomainLevel" : "ghostDomain")}
        };
        // Cell i goes to column i % 2 and row i / 2. Example: i = 5 gives column 1, row 2, so left
        // = 72 + 474 = 546 and top = 682 + 284 = 966. That cell ends at 546 + 462 = 1008, the same
        // right edge as the box above. The last row (i = 6, 7) spans y 1108..1230, clear of the
        // detail text that starts at 1300.
        for (int i = 0; i < rows.length; i++) {
            int column = i % 2;
            int row = i / 2;
            float left = 72 + column * 474;
            float top = 682 + row * 142;
            paint.setColor(Color.argb(17, 255, 255, 255));
            canvas.drawRoundRect(new RectF(left, top, left + 462, top + 122), 20f, 20f, paint);
            // Alignment is reset on every iteration because the identity block left it at CENTER.
            // Fake bold is switched off again after each value.
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(Color.argb(118, 247, 248, 251));
            paint.setTextSize(22f);
            canvas.drawText(rows[i][0], left + 22, top + 36, paint);
            paint.setColor(Color.argb(225, 247, 248, 251));
            paint.setTextSize(28f);
            paint.setFakeBoldText(true);
            // Values longer than 18 characters become 17 characters plus an ellipsis, so they fit
            // inside the 462 px cell.
            canvas.drawText(compactPoster(rows[i][1], 18), left + 22, top + 82, paint);
            paint.setFakeBoldText(false);
        }

        // branch, tools and events are optional objects. A missing one yields an empty label, an
        // empty list or the placeholder 无 rather than an exception.
        JSONObject branch = r.optJSONObject("branch");
        JSONObject tools = r.optJSONObject("tools");
        JSONObject events = r.optJSONObject("events");
        // The first paragraph starts with the branch's own label, which is empty when there is no
        // branch, so a poster without branch data begins with a bare colon.
        String[] detailLines = {
                (branch == null ? "" : branch.optString("label")) + "：" + (branch == null ? "" : join(branch.optJSONArray("items"), "、")),
                "灵异道具：" + (tools == null ? "无" : join(tools.optJSONArray("items"), "、")),
                "灵异事件：" + (events == null ? "无" : join(events.optJSONArray("items"), "、"))
        };
        // Detail text starts at baseline 1300. Each paragraph uses at most 3 lines of 39 px plus a
        // 27 px gap, so three full paragraphs end by 1300 + 3 × (117 + 27) = 1732, above the
        // footer baseline at height − 76 = 1844.
        float y = 1300;
        for (String line : detailLines) {
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(27f);
            paint.setColor(Color.argb(190, 247, 248, 251));
            // drawPosterLine returns the baseline after the last line it drew, so y advances only
            // by the lines actually drawn; an empty paragraph adds just the 27 px gap. The 912 px
            // width is the canvas width less 84 px on each side.
            y = drawPosterLine(canvas, paint, line, 84, y, width - 168, 39, 3) + 27;
        }

        // With right alignment, x = width − 78 is where the footer text ends.
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(22f);
        paint.setColor(Color.argb(82, 247, 248, 251));
        canvas.drawText("驭鬼者论坛", width - 78, height - 76, paint);
        return bitmap;
    }

    /**
     * Greedy character-by-character wrap. Each character is tried on the current line; when the
     * measured width would exceed maxWidth, the line so far is drawn and a new one begins with
     * that character. The first baseline is top and each later one is lineHeight lower. Returns
     * top + drawnLines × lineHeight, the baseline for whatever follows; empty or null text returns
     * top.
     */
    private static float drawPosterLine(
            Canvas canvas, Paint paint, String value, float left, float top,
            float maxWidth, float lineHeight, int maxLines
    ) {
        String text = value == null ? "" : value;
        StringBuilder line = new StringBuilder();
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            // The line.length() > 0 check keeps a single character wider than maxWidth on its own
            // line instead of producing empty lines.
            if (paint.measureText(line.toString() + character) > maxWidth && line.length() > 0) {
                canvas.drawText(line.toString(), left, top + count * lineHeight, paint);
                count++;
                line.setLength(0);
                // Once maxLines lines are drawn, the rest of the text is dropped without an
                // ellipsis, including the character that overflowed.
                if (count >= maxLines) return top + count * lineHeight;
            }
            line.append(character);
        }
        // The last partial line is drawn only while fewer than maxLines lines have been used.
        if (line.length() > 0 && count < maxLines) {
            canvas.drawText(line.toString(), left, top + count * lineHeight, paint);
            count++;
        }
        return top + count * lineHeight;
    }

    /**
     * Null or empty input becomes 无. Longer text keeps maxLength − 1 UTF-16 units plus an
     * ellipsis, so the result is exactly maxLength long; with 15, a 20-character title becomes 14
     * characters and "…". Math.max keeps at least one character when maxLength is 1 or less.
     */
    private static String compactPoster(String value, int maxLength) {
        String text = value == null || value.length() == 0 ? "无" : value;
        return text.length() > maxLength
                ? text.substring(0, Math.max(1, maxLength - 1)) + "…"
                : text;
    }

    // Async results are dropped once a newer page was built or the activity is finishing.
    private boolean live(int pageGeneration) {
        return pageGeneration == generation && !activity.isFinishing();
    }

    /**
     * Wraps page content in a vertical scroller. The content is full width with wrapped height,
     * and fillViewport stretches short content to the viewport height.
     */
    private ScrollView scroll(LinearLayout content) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setBackgroundColor(Ui.BG);
        scroll.setTag("ygz-native-game-page-v154");
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        return scroll;
    }

    private LinearLayout content() {
        LinearLayout content = Ui.column(activity);
        content.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 18), Ui.dp(activity, 16), Ui.dp(activity, 128));
        return content;
    }

    private TextView pageTitle(String title) {
        TextView view = Ui.text(activity, title, 25, Ui.TEXT);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private TextView statusText() {
        TextView view = Ui.text(activity, "", 12, Ui.MUTED);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 4));
        return view;
    }

    /**
     * Label-over-value tile used in fixed-height rows. The value is forced onto one line so long
     * figures cannot change the tile's height.
     */
    private LinearLayout metric(String label, String value, int valueColor) {
        LinearLayout card = Ui.column(activity);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10), Ui.dp(activity, 12), Ui.dp(activity, 10));
        card.setBackground(Ui.bordered(Color.rgb(16, 18, 24), Color.argb(62, 255, 255, 255), 11, activity));
        card.addView(Ui.text(activity, label, 9.5f, Ui.MUTED));
        TextView valueView = Ui.text(activity, value, 15, valueColor);
        valueView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        valueView.setSingleLine(true);
        valueView.setPadding(0, Ui.dp(activity, 4), 0, 0);
        card.addView(valueView);
        return card;
    }

    /**
     * Row whose first child is a weighted text column (width 0, weight 1), so callers can append a
     * fixed-width button and the text takes the rest. The subtitle is left out when null or empty,
     * and is otherwise clipped to two lines with a trailing ellipsis.
     */
    private LinearLayout flatRow(String title, String subtitle) {
        LinearLayout row = Ui.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(activity, 13), Ui.dp(activity, 13), Ui.dp(activity, 13), Ui.dp(activity, 13));
        row.setBackground(Ui.bordered(Color.rgb(15, 17, 23), Color.argb(53, 255, 255, 255), 11, activity));
        LinearLayout text = Ui.column(activity);
        TextView titleView = Ui.text(activity, title, 14, Ui.TEXT);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        text.addView(titleView);
        if (subtitle != null && subtitle.length() > 0) {
            TextView subtitleView = Ui.text(activity, subtitle, 11, Ui.MUTED);
            subtitleView.setPadding(0, Ui.dp(activity, 5), 0, 0);
            subtitleView.setMaxLines(2);
            subtitleView.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(subtitleView);
        }
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    /**
     * Compacts large magnitudes with one decimal: values of at least 100,000,000 use 亿, values of
     * at least 10,000 use 万. Examples: 123456 → 12.3万, 250000000 → 2.5亿, 9999 → 9999, and −25000 →
     * −2.5万, because the thresholds test the absolute value. Rounding can show 10.0万 for 99,995.
     */
    private static String number(long value) {
        if (Math.abs(value) >= 100000000) {
            return String.format(Locale.CHINA, "%.1f亿", value / 100000000.0);
        }
        if (Math.abs(value) >= 10000) {
            return String.format(Locale.CHINA, "%.1f万", value / 10000.0);
        }
        return String.valueOf(value);
    }

    /**
     * Joins the array's non-empty string values with separator and skips missing or empty entries
     * without doubling the separator. A null array gives an empty string. Example: ["a", "", "b"]
     * with 、 gives a、b.
     */
    private static String join(JSONArray array, String separator) {
        if (array == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            String item = array.optString(i, "");
            if (item.length() == 0) continue;
            if (out.length() > 0) out.append(separator);
            out.append(item);
        }
        return out.toString();
    }

    /**
     * City page. The cached state is shown at once, and a bootstrap request always follows. Every
     * later action goes through load, which replaces state with the response's data object and
     * rebuilds body. busy refuses new actions and dims the rail while a request is out. Dialogs
     * read state and ranking when they open and are dismissed before their action starts.
     */
    private final class CityPage {
        private final int pageGeneration;
        /**
         * Latest server snapshot of the player's city. Null until the cache or the bootstrap
         * response supplies one.
         */
        private JSONObject state;
        /**
         * Ranking payload, set only by the ranking action or the ranking dialog's fetch. Other
         * refreshes keep it, so a reopened ranking dialog shows the last list without a new
         * request.
         */
        private JSONObject ranking;
        private LinearLayout body;
        /**
         * Vertical icon rail floating over the left edge, visible only while a city is selected.
         */
        private LinearLayout fixedRail;
        private TextView status;
        /**
         * True while a request from load or loadRankingDialog is in flight. Buttons built during
         * that time are disabled, and load refuses every action except bootstrap.
         */
        private boolean busy;

        CityPage(int pageGeneration) {
            this.pageGeneration = pageGeneration;
        }

        /**
         * The root FrameLayout stacks the scroller and the rail, so the rail stays put while the
         * content scrolls. The rail is added after the scroller, so it draws on top.
         */
        View build() {
            LinearLayout root = content();
            root.addView(pageTitle("城市养成"));
            status = statusText();
            root.addView(status);
            body = Ui.column(activity);
            root.addView(body);
            FrameLayout overlay = new FrameLayout(activity);
            overlay.setBackgroundColor(Ui.BG);
            overlay.setTag("ygz-native-game-page-v154");
            overlay.addView(scroll(root), new FrameLayout.LayoutParams(-1, -1));
            fixedRail = buildCityFixedRail();
            fixedRail.setVisibility(View.GONE);
            // The rail is Ui.dp(48) wide, wraps its height, and is pinned to the start edge,
            // vertically centered. The negative translation lifts it above center without changing
            // the layout.
            FrameLayout.LayoutParams railParams = new FrameLayout.LayoutParams(
                    Ui.dp(activity, 48), ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.START | Gravity.CENTER_VERTICAL
            );
            railParams.leftMargin = Ui.dp(activity, 9);
            fixedRail.setTranslationY(-Ui.dp(activity, 30));
            overlay.addView(fixedRail, railParams);
            // A cached state renders immediately so the page is not empty. The bootstrap request
            // still runs and replaces it when the response arrives.
            JSONObject cached = api.cachedCityState();
            if (cached != null) {
                state = cached;
                render();
            } else {
                body.addView(Ui.centerProgress(activity));
            }
            load("bootstrap", null);
            return overlay;
        }

        /**
         * Token sent with each city action; empty until a state exists. It is read inside the io
         * task, so it uses whatever state holds when the request actually starts.
         */
        private String csrf() {
            return state == null ? "" : state.optString("csrf", "");
        }

        /**
         * Runs one server action and re-renders. The busy check lets bootstrap through while
         * another request is pending but drops every other action. The response's data object
         * replaces state only when present, and its ranking field is kept only for the ranking
         * action. On failure the previous state is rendered again with the error in the status
         * line; since busy is false by then, its buttons come back enabled.
         */
        private void load(final String action, final Map<String, String> fields) {
            if (busy && !"bootstrap".equals(action)) return;
            busy = true;
            status.setText("同步中…");
            io.execute(new Runnable() {
                @Override public void run() {
                    final ApiClient.Result result = api.cityAction(action, csrf(), fields);
                    main.post(new Runnable() {
                        @Override public void run() {
                            // Results for a replaced page are dropped before any field or view is
                            // touched.
                            if (!live(pageGeneration)) return;
                            busy = false;
                            if (result.ok && result.data != null) {
                                JSONObject next = ((JSONObject) result.data).optJSONObject("data");
                                if (next != null) state = next;
                                if ("ranking".equals(action)) ranking = ((JSONObject) result.data).optJSONObject("ranking");
                                status.setText("");
                                render();
                            } else {
                                status.setText(result.message);
                                render();
                            }
                        }
                    });
                }
            });
        }

        /**
         * Rebuilds body from scratch on every call. Three cases: no state shows a spinner; a state
         * whose selected flag is false shows the city choice list; otherwise the header, weather
         * scene and metric rows appear. The rail is shown or hidden in the same pass.
         */
        private void render() {
            body.removeAllViews();
            if (state == null) {
                if (fixedRail != null) fixedRail.setVisibility(View.GONE);
                body.addView(Ui.centerProgress(activity));
                return;
            }
            if (!state.optBoolean("selected")) {
                if (fixedRail != null) fixedRail.setVisibility(View.GONE);
                renderCityChoice();
                return;
            }
            if (fixedRail != null) fixedRail.setVisibility(View.VISIBLE);
            updateCityRailSelection();
            JSONObject city = state.optJSONObject("profile");
            JSONObject weather = state.optJSONObject("weather");
            LinearLayout header = Ui.row(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = Ui.text(activity, city == null ? "城市" : city.optString("city_name", "城市"), 19, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout weatherBox = Ui.row(activity);
            weatherBox.setGravity(Gravity.CENTER_VERTICAL);
            ImageView weatherIcon = new ImageView(activity);
            // Missing weather falls back to the cloudy code and the 多云 name; weatherIconResource
            // maps that code to the cloud icon.
            String weatherCode = weather == null ? "cloudy" : weather.optString("code", "cloudy");
            // Called on every render with the current weather code, including renders caused by
            // unrelated actions.
            YgzAudio.weather(activity, weatherCode);
            weatherIcon.setImageResource(weatherIconResource(weatherCode));
            weatherIcon.setColorFilter(Color.rgb(224, 203, 155));
            weatherBox.addView(weatherIcon, new LinearLayout.LayoutParams(Ui.dp(activity, 19), Ui.dp(activity, 19)));
            // The right side of the header shows the weather name and the city level. The level
            // defaults to 1 when the profile is missing.
            TextView weatherText = Ui.text(
                    activity,
                    (weather == null ? "多云" : weather.optString("name", "多云")) + "  Lv."
                            + (city == null ? 1 : city.optInt("level", 1)),
                    12,
                    Color.rgb(224, 203, 155)
            );
            LinearLayout.LayoutParams weatherTextParams = new LinearLayout.LayoutParams(-2, -2);
            weatherTextParams.leftMargin = Ui.dp(activity, 6);
            weatherBox.addView(weatherText, weatherTextParams);
            header.addView(weatherBox);
            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, -2);
            headerParams.topMargin = Ui.dp(activity, 8);
            body.addView(header, headerParams);
            // The scene view receives the whole state object, not only its weather part.
            CityWeatherSceneView scene = new CityWeatherSceneView(activity);
            scene.setState(state);
            LinearLayout.LayoutParams sceneParams = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 326));
            sceneParams.topMargin = Ui.dp(activity, 13);
            body.addView(scene, sceneParams);
            renderCityOverview(city);
        }

        /**
         * City selection list: one row per city with its difficulty and a risk out of 5. Entries
         * that are not objects are skipped. A missing or empty list shows one placeholder row
         * instead.
         */
        private void renderCityChoice() {
            JSONArray cities = state.optJSONArray("cities");
            if (cities == null || cities.length() == 0) {
                body.addView(flatRow("暂无城市", ""));
                return;
            }
            for (int i = 0; i < cities.length(); i++) {
                final JSONObject city = cities.optJSONObject(i);
                if (city == null) continue;
                LinearLayout row = flatRow(city.optString("name"), city.optString("difficulty") + " · 风险 " + city.optInt("risk") + "/5");
                Button choose = Ui.button(activity, "选择", false);
                choose.setTextSize(12);
                row.addView(choose, new LinearLayout.LayoutParams(Ui.dp(activity, 76), Ui.dp(activity, 42)));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                // Only rows after position 0 get a top margin, so the list starts flush with body.
                if (i > 0) params.topMargin = Ui.dp(activity, 8);
                body.addView(row, params);
                // Enabled state is fixed when the row is built. load re-renders when it finishes,
                // so the buttons return once busy clears.
                choose.setEnabled(!busy);
                choose.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Map<String, String> fields = new HashMap<>();
                        // The city's code field is sent as city_code with the choose_city action.
                        fields.put("city_code", city.optString("code"));
                        load("choose_city", fields);
                    }
                });
            }
        }

        /**
         * Three rows of two tiles: population and funds, supplies and materials, safety and spirit
         * pressure. Resource counts go through number(); the last two are shown as integer
         * percentages. Nothing is drawn without a profile object.
         */
        private void renderCityOverview(JSONObject profile) {
            if (profile == null) return;
            LinearLayout first = Ui.row(activity);
            first.addView(metric("人口", number(profile.optLong("population")), Ui.TEXT), new LinearLayout.LayoutParams(0, Ui.dp(activity, 66), 1));
            LinearLayout funds = metric("资金", number(profile.optLong("funds")), Color.rgb(231, 204, 143));
            LinearLayout.LayoutParams fundParams = new LinearLayout.LayoutParams(0, Ui.dp(activity, 66), 1);
            fundParams.leftMargin = Ui.dp(activity, 8);
            first.addView(funds, fundParams);
            LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 66));
            firstParams.topMargin = Ui.dp(activity, 12);
            body.addView(first, firstParams);

            LinearLayout second = Ui.row(activity);
            second.addView(metric("补给", number(profile.optLong("supplies")), Color.rgb(118, 190, 234)), new LinearLayout.LayoutParams(0, Ui.dp(activity, 66), 1));
            LinearLayout materials = metric("材料", number(profile.optLong("materials")), Color.rgb(157, 207, 165));
            LinearLayout.LayoutParams materialParams = new LinearLayout.LayoutParams(0, Ui.dp(activity, 66), 1);
            materialParams.leftMargin = Ui.dp(activity, 8);
            second.addView(materials, materialParams);
            LinearLayout.LayoutParams secondParams = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 66));
            secondParams.topMargin = Ui.dp(activity, 8);
            body.addView(second, secondParams);

            LinearLayout third = Ui.row(activity);
            third.addView(metric("安全", profile.optInt("safety") + "%", Color.rgb(100, 211, 158)), new LinearLayout.LayoutParams(0, Ui.dp(activity, 66), 1));
            LinearLayout spirit = metric("灵异压力", profile.optInt("spirit_pressure") + "%", Color.rgb(229, 101, 118));
            LinearLayout.LayoutParams spiritParams = new LinearLayout.LayoutParams(0, Ui.dp(activity, 66), 1);
            spiritParams.leftMargin = Ui.dp(activity, 8);
            third.addView(spirit, spiritParams);
            LinearLayout.LayoutParams thirdParams = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 66));
            thirdParams.topMargin = Ui.dp(activity, 8);
            body.addView(third, thirdParams);
        }

        /**
         * Four icon cells separated by thin dividers. Three cells open a two-choice menu (groups
         * 0, 1 and 2); the buildings cell skips the menu and opens section dialog type 1 directly.
         */
        private LinearLayout buildCityFixedRail() {
            LinearLayout rail = Ui.column(activity);
            rail.setGravity(Gravity.CENTER);
            rail.setPadding(Ui.dp(activity, 2), Ui.dp(activity, 3), Ui.dp(activity, 2), Ui.dp(activity, 3));
            rail.setBackground(Ui.bordered(Color.argb(238, 11, 13, 18), Color.argb(86, 255, 255, 255), 24, activity));
            rail.addView(cityRailCell(R.drawable.ic_city_production, "收益", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showCityRailMenu(0);
                }
            }));
            rail.addView(cityRailDivider());
            rail.addView(cityRailCell(R.drawable.ic_city_sign, "任务", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showCityRailMenu(1);
                }
            }));
            rail.addView(cityRailDivider());
            rail.addView(cityRailCell(R.drawable.ic_city_buildings, "建筑", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showCitySectionDialog(1);
                }
            }));
            rail.addView(cityRailDivider());
            rail.addView(cityRailCell(R.drawable.ic_city_events, "情报", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showCityRailMenu(2);
                }
            }));
            return rail;
        }

        private View cityRailDivider() {
            View line = new View(activity);
            line.setBackgroundColor(Color.argb(42, 255, 255, 255));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    Ui.dp(activity, 28), Ui.dp(activity, 1)
            );
            params.gravity = Gravity.CENTER_HORIZONTAL;
            line.setLayoutParams(params);
            return line;
        }

        /**
         * Only sets the whole rail's alpha, 0.72 while busy and 1 otherwise. It runs on each
         * render of a selected city.
         */
        private void updateCityRailSelection() {
            if (fixedRail == null) return;
            fixedRail.setAlpha(busy ? 0.72f : 1f);
        }

        /**
         * Icon-only cell. The label is set as its content description, so accessibility services
         * get text even though none is drawn.
         */
        private View cityRailCell(int iconId, String label, View.OnClickListener listener) {
            FrameLayout cell = new FrameLayout(activity);
            cell.setBackgroundColor(Color.TRANSPARENT);
            ImageView icon = new ImageView(activity);
            icon.setImageResource(iconId);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setColorFilter(Ui.TEXT);
            cell.addView(icon, new FrameLayout.LayoutParams(
                    Ui.dp(activity, 23), Ui.dp(activity, 23), Gravity.CENTER
            ));
            cell.setContentDescription(label);
            cell.setOnTouchListener(NativeViews.pressScale(0.88f));
            cell.setOnClickListener(listener);
            cell.setLayoutParams(new LinearLayout.LayoutParams(
                    Ui.dp(activity, 46), Ui.dp(activity, 52)
            ));
            return cell;
        }

        /**
         * Small choice dialog for one rail group, routing the picked button. Group 0 choices 0 and
         * 1 open quick dialogs 0 and 1. Group 1 choices open quick dialogs 2 and 3. Group 2 opens
         * section 2 (events) or 3 (ranking). Ignored while there is no state or a request is
         * pending.
         */
        private void showCityRailMenu(final int group) {
            if (state == null || busy) return;
            final Dialog dialog = Ui.dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout overlay = Ui.column(activity);
            overlay.setPadding(
                    Ui.dp(activity, 18), Ui.dp(activity, 16),
                    Ui.dp(activity, 18), Ui.dp(activity, 17)
            );
            overlay.setBackground(Ui.bordered(Color.rgb(15, 17, 23), Color.argb(82, 255, 255, 255), 23, activity));
            String title = group == 0 ? "城市收益" : group == 1 ? "城市任务" : "城市情报";
            TextView header = Ui.text(activity, title, 19, Ui.TEXT);
            header.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            overlay.addView(header);
            String[] labels = group == 0 ? new String[]{"城市产出", "小时鬼钱"}
                    : group == 1 ? new String[]{"每日签到", "城市奖励"}
                    : new String[]{"事件", "排行"};
            for (int i = 0; i < labels.length; i++) {
                final int choice = i;
                Button item = Ui.button(activity, labels[i], i == 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 47));
                params.topMargin = Ui.dp(activity, i == 0 ? 14 : 8);
                overlay.addView(item, params);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The menu is dismissed before the next dialog opens, so the two are never
                        // shown together.
                        Ui.dismissDialog(dialog);
                        if (group == 0) {
                            showCityQuickDialog(choice);
                        } else if (group == 1) {
                            showCityQuickDialog(choice + 2);
                        } else {
                            showCitySectionDialog(choice == 0 ? 2 : 3);
                        }
                    }
                });
            }
            dialog.setContentView(overlay);
            // A transparent window background makes the overlay's rounded background the visible
            // shape. The dim flag darkens the page behind at 0.58.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.CENTER);
                window.setDimAmount(0.58f);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            // The entry animation is prepared before show and started in onShow. The window width
            // is also set there, to the smaller of the screen width less Ui.dp(32) and Ui.dp(390).
            Ui.prepareDialogEnter(overlay);
            dialog.setOnShowListener(d -> {
                Window shown = dialog.getWindow();
                if (shown != null) shown.setLayout(
                        Math.min(activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 32), Ui.dp(activity, 390)),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                Ui.dialogEnter(overlay);
            });
            dialog.show();
        }

        /**
         * Scrollable section dialog with a close button. Type 1 lists buildings, type 2 lists
         * events, and anything else shows the ranking. The ranking uses the cached payload when
         * present; otherwise a spinner is shown while it is fetched into the same content column.
         */
        private void showCitySectionDialog(final int type) {
            if (state == null || busy) return;
            final Dialog dialog = Ui.dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final LinearLayout overlay = Ui.column(activity);
            overlay.setPadding(
                    Ui.dp(activity, 18), Ui.dp(activity, 15),
                    Ui.dp(activity, 18), Ui.dp(activity, 16)
            );
            overlay.setBackground(Ui.bordered(Color.rgb(15, 17, 23), Color.argb(82, 255, 255, 255), 24, activity));
            LinearLayout header = Ui.row(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            String title = type == 1 ? "建筑" : type == 2 ? "事件" : "排行";
            TextView titleView = Ui.text(activity, title, 19, Ui.TEXT);
            titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            header.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
            FrameLayout close = new FrameLayout(activity);
            close.setBackground(Ui.circle(Color.argb(115, 255, 255, 255), activity));
            NativeViews.VectorIconView closeIcon = new NativeViews.VectorIconView(activity, "close");
            closeIcon.setIconColor(Ui.TEXT);
            close.addView(closeIcon, new FrameLayout.LayoutParams(Ui.dp(activity, 19), Ui.dp(activity, 19), Gravity.CENTER));
            header.addView(close, new LinearLayout.LayoutParams(Ui.dp(activity, 38), Ui.dp(activity, 38)));
            overlay.addView(header);
            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(false);
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            LinearLayout content = Ui.column(activity);
            content.setPadding(0, Ui.dp(activity, 11), 0, Ui.dp(activity, 4));
            scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
            // Height 0 with weight 1 lets the scroller take whatever height remains below the
            // header. This works because onShow gives the window a fixed height.
            overlay.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            dialog.setContentView(overlay);
            close.setOnTouchListener(NativeViews.pressScale(0.9f));
            close.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Ui.dismissDialog(dialog);
                }
            });
            if (type == 1) {
                renderBuildings(content, state.optJSONObject("profile"), dialog);
            } else if (type == 2) {
                renderEvents(content, dialog);
            } else {
                if (ranking != null) renderRanking(content);
                else {
                    content.addView(Ui.centerProgress(activity));
                    loadRankingDialog(content, dialog);
                }
            }
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.CENTER);
                window.setDimAmount(0.54f);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            Ui.prepareDialogEnter(overlay);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override public void onShow(DialogInterface d) {
                    Window shown = dialog.getWindow();
                    // Window size: width is the smaller of screen width less Ui.dp(30) and
                    // Ui.dp(440); height is the smaller of 56% of the screen height and
                    // Ui.dp(530).
                    if (shown != null) shown.setLayout(
                            Math.min(activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 30), Ui.dp(activity, 440)),
                            Math.min((int) (activity.getResources().getDisplayMetrics().heightPixels * 0.56f), Ui.dp(activity, 530))
                    );
                    Ui.dialogEnter(overlay);
                }
            });
            dialog.show();
        }

        /**
         * Fetches the ranking for an open dialog. busy is set so the rail and other actions wait;
         * it is cleared when the response arrives, before the stale-page and dialog checks. If the
         * dialog has closed by then, nothing is drawn and neither state nor ranking is updated.
         * Otherwise the new state is stored without re-rendering body.
         */
        private void loadRankingDialog(final LinearLayout host, final Dialog dialog) {
            busy = true;
            io.execute(new Runnable() {
                @Override public void run() {
                    final ApiClient.Result result = api.cityAction("ranking", csrf(), null);
                    main.post(new Runnable() {
                        @Override public void run() {
                            busy = false;
                            if (!live(pageGeneration) || !dialog.isShowing()) return;
                            host.removeAllViews();
                            if (result.ok && result.data != null) {
                                JSONObject next = ((JSONObject) result.data).optJSONObject("data");
                                if (next != null) state = next;
                                ranking = ((JSONObject) result.data).optJSONObject("ranking");
                                // A successful response without a ranking object shows a text
                                // message rather than a spinner that would never resolve.
                                if (ranking == null) host.addView(cityDialogText("排行暂不可用"));
                                else renderRanking(host);
                            } else {
                                host.addView(cityDialogText(result.message));
                            }
                        }
                    });
                }
            });
        }

        /**
         * Maps the server's weather code to an icon, with several codes sharing one (drizzle,
         * rain, heavy_rain and sleet all use the rain icon). Any unknown or null code falls back
         * to the cloud icon, the same as cloudy.
         */
        private int weatherIconResource(String code) {
            if ("clear".equals(code)) return R.drawable.ic_weather_clear;
            if ("partly_cloudy".equals(code) || "cloudy".equals(code)) return R.drawable.ic_weather_cloud;
            if ("overcast".equals(code)) return R.drawable.ic_weather_overcast;
            if ("drizzle".equals(code) || "rain".equals(code)
                    || "heavy_rain".equals(code) || "sleet".equals(code)) return R.drawable.ic_weather_rain;
            if ("thunderstorm".equals(code) || "storm".equals(code)) return R.drawable.ic_weather_storm;
            if ("fog".equals(code)) return R.drawable.ic_weather_fog;
            if ("haze".equals(code)) return R.drawable.ic_weather_haze;
            if ("snow".equals(code) || "blizzard".equals(code)) return R.drawable.ic_weather_snow;
            if ("gale".equals(code)) return R.drawable.ic_weather_wind;
            if ("heatwave".equals(code)) return R.drawable.ic_weather_heat;
            if ("coldwave".equals(code)) return R.drawable.ic_weather_cold;
            if ("ash".equals(code)) return R.drawable.ic_weather_ash;
            return R.drawable.ic_weather_cloud;
        }

        private LinearLayout.LayoutParams cityFloatingParams() {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    Ui.dp(activity, 44), Ui.dp(activity, 44)
            );
            params.topMargin = Ui.dp(activity, 8);
            return params;
        }

        private View cityFloatingAction(int iconId, String label, View.OnClickListener listener) {
            FrameLayout outer = new FrameLayout(activity);
            outer.setBackground(Ui.circle(Color.argb(220, 15, 18, 24), activity));
            outer.setElevation(Ui.dp(activity, 8));
            ImageView icon = new ImageView(activity);
            icon.setImageResource(iconId);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setColorFilter(Ui.TEXT);
            outer.addView(icon, new FrameLayout.LayoutParams(
                    Ui.dp(activity, 23), Ui.dp(activity, 23), Gravity.CENTER
            ));
            outer.setContentDescription(label);
            outer.setOnTouchListener(NativeViews.pressScale(0.88f));
            outer.setOnClickListener(listener);
            outer.setLayoutParams(new LinearLayout.LayoutParams(
                    Ui.dp(activity, 44), Ui.dp(activity, 44)
            ));
            return outer;
        }

        /**
         * One dialog per quick action: 0 collects production, 1 claims the hourly payout, 2 is the
         * daily sign-in, 3 is the reward list. Each action button closes the dialog first and then
         * calls load, whose busy check may still drop the request. Buttons are disabled if busy
         * when the dialog opens, or when the server data marks nothing claimable.
         */
        private void showCityQuickDialog(final int type) {
            if (state == null) return;
            final Dialog dialog = Ui.dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final LinearLayout overlay = Ui.column(activity);
            overlay.setPadding(
                    Ui.dp(activity, 20), Ui.dp(activity, 18),
                    Ui.dp(activity, 20), Ui.dp(activity, 18)
            );
            overlay.setBackground(Ui.bordered(Color.rgb(15, 17, 23), Color.argb(72, 255, 255, 255), 22, activity));
            JSONObject rewards = state.optJSONObject("rewards");
            JSONObject production = rewards == null ? null : rewards.optJSONObject("production");
            JSONObject hourly = rewards == null ? null : rewards.optJSONObject("hourly");
            String title = type == 0 ? "城市产出" : type == 1 ? "小时鬼钱" : type == 2 ? "每日签到" : "城市奖励";
            TextView titleView = Ui.text(activity, title, 19, Ui.TEXT);
            titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            overlay.addView(titleView);
            if (type == 0) {
                JSONObject gain = production == null ? null : production.optJSONObject("gain");
                // The gain summary lists four resources on two lines. Without a gain object it
                // shows the no-output text instead, and the collect button then depends only on
                // production.claimable.
                String summary = gain == null
                        ? "暂无可领取产出"
                        : "资金 " + number(gain.optLong("funds"))
                            + "  ·  补给 " + number(gain.optLong("supplies"))
                            + "\n材料 " + number(gain.optLong("materials"))
                            + "  ·  人口 " + number(gain.optLong("population"));
                overlay.addView(cityDialogText(summary));
                Button action = Ui.button(activity, "领取产出", true);
                action.setEnabled(!busy && production != null && production.optBoolean("claimable"));
                overlay.addView(action, cityDialogButtonParams());
                action.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Ui.dismissDialog(dialog);
                        load("collect", null);
                    }
                });
            } else if (type == 1) {
                overlay.addView(cityDialogText(hourly == null
                        ? "暂无小时产出"
                        : "本小时可领取 " + hourly.optInt("amount") + " 鬼钱"));
                // Both the label and the enabled state follow hourly.claimable. A missing hourly
                // object shows the already-claimed label and a disabled button.
                Button action = Ui.button(activity, hourly != null && hourly.optBoolean("claimable") ? "领取鬼钱" : "本小时已领取", true);
                action.setEnabled(!busy && hourly != null && hourly.optBoolean("claimable"));
                overlay.addView(action, cityDialogButtonParams());
                action.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Ui.dismissDialog(dialog);
                        load("claim_hourly", null);
                    }
                });
            } else if (type == 2) {
                // Sign-in can be claimed whenever sign_in_claimed is false. The reward text
                // prefers label, then description, then a fixed phrase.
                boolean claimed = rewards != null && rewards.optBoolean("sign_in_claimed");
                JSONObject reward = rewards == null ? null : rewards.optJSONObject("sign_reward");
                String rewardText = reward == null
                        ? "今日签到奖励"
                        : reward.optString("label", reward.optString("description", "今日签到奖励"));
                overlay.addView(cityDialogText(rewardText));
                Button action = Ui.button(activity, claimed ? "今日已签到" : "签到领取", true);
                action.setEnabled(!busy && !claimed);
                overlay.addView(action, cityDialogButtonParams());
                action.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Ui.dismissDialog(dialog);
                        Map<String, String> fields = new HashMap<>();
                        // Sign-in uses the generic claim_reward action with the fixed key sign_in.
                        fields.put("reward_key", "sign_in");
                        load("claim_reward", fields);
                    }
                });
            } else {
                JSONArray items = rewards == null ? null : rewards.optJSONArray("items");
                if (items == null || items.length() == 0) {
                    overlay.addView(cityDialogText("暂无奖励"));
                } else {
                    // Each reward item becomes a row. The index is passed so only the first row
                    // gets the larger top margin.
                    for (int i = 0; i < items.length(); i++) {
                        addCityRewardDialogRow(overlay, dialog, items.optJSONObject(i), i);
                    }
                }
            }
            // Here the animation is prepared before setContentView. onShow then sizes the window
            // and starts the entry.
            Ui.prepareDialogEnter(overlay);
            dialog.setContentView(overlay);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.CENTER);
                window.setDimAmount(0.62f);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override public void onShow(DialogInterface d) {
                    Window shown = dialog.getWindow();
                    if (shown != null) shown.setLayout(
                            Math.min(activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 32), Ui.dp(activity, 420)),
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    Ui.dialogEnter(overlay);
                }
            });
            dialog.show();
        }

        /**
         * Muted body text for dialogs with a top gap. loadRankingDialog also uses it for error and
         * empty messages.
         */
        private TextView cityDialogText(String value) {
            TextView text = Ui.text(activity, value, 12.5f, Ui.MUTED);
            text.setLineSpacing(Ui.dp(activity, 3), 1.1f);
            text.setPadding(0, Ui.dp(activity, 12), 0, 0);
            return text;
        }

        private LinearLayout.LayoutParams cityDialogButtonParams() {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 46));
            params.topMargin = Ui.dp(activity, 16);
            return params;
        }

        /**
         * need is clamped to at least 1, so a missing or zero need still needs progress 1;
         * progress 0 with need 0 shows "0 / 1" and 未完成. The label checks claimed first, then
         * complete, then incomplete. The button works only when the item is complete, unclaimed
         * and no request is pending.
         */
        private void addCityRewardDialogRow(LinearLayout overlay, final Dialog dialog, final JSONObject item, int index) {
            if (item == null) return;
            LinearLayout row = flatRow(
                    item.optString("title", "奖励"),
                    item.optInt("progress") + " / " + Math.max(1, item.optInt("need", 1))
            );
            boolean complete = item.optInt("progress") >= Math.max(1, item.optInt("need", 1));
            Button action = Ui.button(activity, item.optBoolean("claimed") ? "已领取" : complete ? "领取" : "未完成", false);
            action.setTextSize(11);
            action.setEnabled(!busy && complete && !item.optBoolean("claimed"));
            row.addView(action, new LinearLayout.LayoutParams(Ui.dp(activity, 72), Ui.dp(activity, 39)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = Ui.dp(activity, index == 0 ? 12 : 7);
            overlay.addView(row, params);
            action.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Ui.dismissDialog(dialog);
                    Map<String, String> fields = new HashMap<>();
                    fields.put("reward_key", item.optString("key"));
                    load("claim_reward", fields);
                }
            });
        }

        private void renderRewards() {
            JSONObject rewards = state.optJSONObject("rewards");
            if (rewards == null) return;
            JSONObject signReward = new JSONObject();
            try {
                signReward.put("key", "sign_in");
                signReward.put("title", "每日签到");
                signReward.put("progress", 1);
                signReward.put("need", 1);
                signReward.put("claimed", rewards.optBoolean("sign_in_claimed"));
            } catch (Throwable ignored) {
            }
            addRewardRow(signReward);
            JSONArray items = rewards.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) addRewardRow(items.optJSONObject(i));
            }
        }

        private void addRewardRow(final JSONObject item) {
            if (item == null) return;
            int progress = item.optInt("progress");
            int need = Math.max(1, item.optInt("need", 1));
            boolean claimed = item.optBoolean("claimed");
            LinearLayout row = flatRow(item.optString("title", "奖励"), progress + " / " + need);
            Button claim = Ui.button(activity, claimed ? "已领取" : progress >= need ? "领取" : "未完成", false);
            claim.setTextSize(11);
            claim.setEnabled(!busy && !claimed && progress >= need);
            row.addView(claim, new LinearLayout.LayoutParams(Ui.dp(activity, 78), Ui.dp(activity, 40)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = Ui.dp(activity, 8);
            body.addView(row, params);
            claim.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Map<String, String> fields = new HashMap<>();
                    fields.put("reward_key", item.optString("key"));
                    load("claim_reward", fields);
                }
            });
        }

        /**
         * Building rows with an upgrade button labelled 满级 once level reaches max_level. The
         * button is enabled only when no request is pending, the cost is affordable and the level
         * is below the maximum. city is the profile object, so each cost key is compared with the
         * profile field of the same name.
         */
        private void renderBuildings(LinearLayout parent, JSONObject city, final Dialog dialog) {
            JSONArray buildings = state.optJSONArray("buildings");
            if (buildings == null) return;
            for (int i = 0; i < buildings.length(); i++) {
                final JSONObject item = buildings.optJSONObject(i);
                if (item == null) continue;
                JSONObject cost = item.optJSONObject("cost");
                LinearLayout row = flatRow(item.optString("name"), "Lv." + item.optInt("level") + " · " + costText(cost));
                Button upgrade = Ui.button(activity, item.optInt("level") >= item.optInt("max_level") ? "满级" : "升级", false);
                boolean affordable = canAfford(city, cost);
                upgrade.setEnabled(!busy && affordable && item.optInt("level") < item.optInt("max_level"));
                upgrade.setTextSize(12);
                row.addView(upgrade, new LinearLayout.LayoutParams(Ui.dp(activity, 78), Ui.dp(activity, 42)));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                if (i > 0) params.topMargin = Ui.dp(activity, 8);
                parent.addView(row, params);
                upgrade.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (dialog != null) Ui.dismissDialog(dialog);
                        Map<String, String> fields = new HashMap<>();
                        fields.put("building_key", item.optString("key"));
                        load("upgrade", fields);
                    }
                });
            }
        }

        /**
         * Renders a cost object as "name amount" pairs joined by " · ", translating four known
         * keys and printing any other key raw. Example: {funds: 12000, materials: 300} gives 资金
         * 1.2万 · 材料 300. A null cost reads as 无需资源; an empty object gives an empty string.
         */
        private String costText(JSONObject cost) {
            if (cost == null) return "无需资源";
            StringBuilder out = new StringBuilder();
            Iterator<String> keys = cost.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (out.length() > 0) out.append(" · ");
                out.append("funds".equals(key) ? "资金"
                        : "materials".equals(key) ? "材料"
                        : "supplies".equals(key) ? "补给"
                        : "intel".equals(key) ? "情报" : key)
                        .append(' ')
                        .append(number(cost.optLong(key)));
            }
            return out.toString();
        }

        /**
         * Affordable when, for every cost key, the profile has at least as much under the same
         * key; a key the profile lacks reads as 0. Example: cost {funds: 500} against funds 400
         * returns false. A null city or null cost counts as affordable.
         */
        private boolean canAfford(JSONObject city, JSONObject cost) {
            if (city == null || cost == null) return true;
            Iterator<String> keys = cost.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (city.optLong(key) < cost.optLong(key)) return false;
            }
            return true;
        }

        /**
         * Pending event cards, each with one button per choice; locked choices are disabled. The
         * request carries the event's id and the choice's own index field, which need not match
         * the choice's position in the array.
         */
        private void renderEvents(LinearLayout parent, final Dialog dialog) {
            final JSONArray events = state.optJSONArray("events");
            if (events == null || events.length() == 0) {
                parent.addView(flatRow("暂无待处理事件", ""));
                return;
            }
            for (int i = 0; i < events.length(); i++) {
                final JSONObject event = events.optJSONObject(i);
                if (event == null) continue;
                LinearLayout frame = Ui.column(activity);
                frame.setPadding(Ui.dp(activity, 13), Ui.dp(activity, 13), Ui.dp(activity, 13), Ui.dp(activity, 13));
                frame.setBackground(Ui.bordered(Color.rgb(17, 15, 21), Color.argb(70, 226, 104, 124), 12, activity));
                TextView title = Ui.text(activity, event.optString("title"), 14, Ui.TEXT);
                title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                frame.addView(title);
                JSONArray choices = event.optJSONArray("choices");
                if (choices != null) {
                    for (int c = 0; c < choices.length(); c++) {
                        final JSONObject choice = choices.optJSONObject(c);
                        if (choice == null) continue;
                        final int eventId = event.optInt("id");
                        Button button = Ui.button(activity, choice.optString("label", "处理"), false);
                        button.setTextSize(12);
                        button.setEnabled(!busy && !choice.optBoolean("locked"));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 43));
                        params.topMargin = Ui.dp(activity, 8);
                        frame.addView(button, params);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                if (dialog != null) Ui.dismissDialog(dialog);
                                Map<String, String> fields = new HashMap<>();
                                fields.put("event_id", String.valueOf(eventId));
                                fields.put("choice_index", String.valueOf(choice.optInt("index")));
                                load("resolve_event", fields);
                            }
                        });
                    }
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                if (i > 0) params.topMargin = Ui.dp(activity, 9);
                parent.addView(frame, params);
            }
        }

        /**
         * Draws tiles for my rank and score, then one row per ranked player with city, level and
         * score. The row flagged is_me gets a gold border. A null ranking shows a spinner instead.
         */
        private void renderRanking(LinearLayout parent) {
            if (ranking == null) {
                parent.addView(Ui.centerProgress(activity));
                return;
            }
            LinearLayout top = Ui.row(activity);
            top.addView(metric("我的排名", "#" + ranking.optInt("my_rank"), Color.rgb(232, 205, 146)), new LinearLayout.LayoutParams(0, Ui.dp(activity, 66), 1));
            LinearLayout score = metric("综合指数", number(ranking.optLong("my_score")), Ui.TEXT);
            LinearLayout.LayoutParams scoreParams = new LinearLayout.LayoutParams(0, Ui.dp(activity, 66), 1);
            scoreParams.leftMargin = Ui.dp(activity, 8);
            top.addView(score, scoreParams);
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 66));
            topParams.topMargin = Ui.dp(activity, 10);
            parent.addView(top, topParams);
            JSONArray items = ranking.optJSONArray("items");
            if (items == null) return;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String line = "#" + item.optInt("rank") + "  " + item.optString("name");
                LinearLayout row = flatRow(line, item.optString("city_name") + " · Lv." + item.optInt("level") + " · " + number(item.optLong("score")));
                if (item.optBoolean("is_me")) row.setBackground(Ui.bordered(Color.rgb(28, 25, 19), Color.argb(125, 235, 202, 132), 11, activity));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.topMargin = Ui.dp(activity, 7);
                parent.addView(row, params);
            }
        }
    }

    /**
     * Identity wheel page. The server decides the whole result in one spin request; the page then
     * replays it as a sequence of wheel stages, one per tap after the first, and ends with a
     * result card offering save and redraw. state holds the options, cost, free count, balance,
     * csrf and latest result. stages and stageIndex track replay progress, and busy covers both
     * the request and each wheel animation.
     */
    private final class IdentityPage {
        private final int pageGeneration;
        private JSONObject state;
        private IdentityWheelView wheel;
        private LinearLayout root;
        private LinearLayout resultHost;
        private LinearLayout actions;
        /**
         * Result being replayed or shown. Replaced by each successful spin and cleared by
         * abandonSequence.
         */
        private JSONObject result;
        private final List<IdentityStage> stages = new ArrayList<>();
        /**
         * Index of the next stage to play; it equals stages.size() once every stage has played.
         */
        private int stageIndex;
        private TextView balance;
        private TextView progress;
        private TextView answer;
        private TextView status;
        private Button abandon;
        private Button spin;
        private boolean busy;

        IdentityPage(int pageGeneration) {
            this.pageGeneration = pageGeneration;
        }

        View build() {
            root = content();
            LinearLayout header = Ui.row(activity);
            header.addView(pageTitle("身份转盘"), new LinearLayout.LayoutParams(0, -2, 1));
            balance = Ui.text(activity, "鬼钱 —", 12, Color.rgb(232, 205, 146));
            balance.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            header.addView(balance);
            root.addView(header);
            progress = Ui.text(activity, "身份", 13, Ui.MUTED);
            progress.setGravity(Gravity.CENTER);
            progress.setPadding(0, Ui.dp(activity, 14), 0, 0);
            root.addView(progress);
            wheel = new IdentityWheelView(activity);
            root.addView(wheel, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 350)));
            answer = Ui.text(activity, "", 15, Ui.TEXT);
            answer.setGravity(Gravity.CENTER);
            answer.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            answer.setMinHeight(Ui.dp(activity, 32));
            root.addView(answer);
            actions = Ui.row(activity);
            abandon = Ui.button(activity, "放弃", false);
            abandon.setEnabled(false);
            spin = Ui.button(activity, "加载中", true);
            spin.setEnabled(false);
            actions.addView(abandon, new LinearLayout.LayoutParams(0, Ui.dp(activity, 48), 0.34f));
            LinearLayout.LayoutParams spinParams = new LinearLayout.LayoutParams(0, Ui.dp(activity, 48), 0.66f);
            spinParams.leftMargin = Ui.dp(activity, 8);
            actions.addView(spin, spinParams);
            root.addView(actions);
            status = statusText();
            root.addView(status);
            resultHost = Ui.column(activity);
            root.addView(resultHost);
            // One button drives the whole flow: with no stages it starts a new draw, otherwise it
            // plays the next stage.
            spin.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (stages.isEmpty()) startSequence();
                    else runCurrentStage();
                }
            });
            abandon.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    abandonSequence();
                }
            });
            loadState();
            return scroll(root);
        }

        /**
         * Loads the options and wallet. On success the wheel shows identity options and the button
         * shows free draws left or the cost. If a latest result exists, it is rendered and the
         * label switches to redraw wording. On failure the button becomes a retry, which reaches
         * loadState again through startSequence's null-state branch.
         */
        private void loadState() {
            io.execute(new Runnable() {
                @Override public void run() {
                    final ApiClient.Result loaded = api.identityState();
                    main.post(new Runnable() {
                        @Override public void run() {
                            if (!live(pageGeneration)) return;
                            if (loaded.ok && loaded.data != null) {
                                state = (JSONObject) loaded.data;
                                updateIdentityWallet();
                                wheel.setStage("身份", options("identities"));
                                progress.setText("身份");
                                // Free draws take priority in the label; the cost appears only
                                // when free_remaining is 0 or less.
                                spin.setText(state.optInt("free_remaining") > 0
                                        ? "开始抽取 · 免费 " + state.optInt("free_remaining")
                                        : "开始抽取 · " + state.optInt("cost") + "鬼钱");
                                spin.setEnabled(true);
                                status.setText("");
                                JSONObject latest = state.optJSONObject("latest_result");
                                if (latest != null) {
                                    result = latest;
                                    renderIdentityResult(latest);
                                    spin.setText(state.optInt("free_remaining") > 0
                                            ? "重新抽取 · 免费 " + state.optInt("free_remaining")
                                            : "重新抽取 · " + state.optInt("cost") + "鬼钱");
                                }
                            } else {
                                status.setText(loaded.message);
                                spin.setText("重试");
                                spin.setEnabled(true);
                            }
                        }
                    });
                }
            });
        }

        /**
         * Balance label compacted by number(); does nothing before state loads.
         */
        private void updateIdentityWallet() {
            if (state == null) {
                return;
            }
            balance.setText("鬼钱 " + number(state.optLong("balance")));
        }

        /**
         * Starts a draw. It refuses while busy, and without state it reloads instead of spinning.
         * The request token is taken on the main thread before the io task, and csrf is read from
         * state inside it. A response without a result object restores the button and shows the
         * error. On success the wallet fields are merged into state, stages are rebuilt from the
         * result, and the first stage plays immediately.
         */
        private void startSequence() {
            if (busy) return;
            if (state == null) {
                loadState();
                return;
            }
            showIdentityWheelMode();
            busy = true;
            spin.setEnabled(false);
            abandon.setEnabled(false);
            spin.setText("抽取中…");
            status.setText("");
            final String requestToken = api.identityRequestToken();
            io.execute(new Runnable() {
                @Override public void run() {
                    final ApiClient.Result response = api.identitySpin(state.optString("csrf"), requestToken);
                    main.post(new Runnable() {
                        @Override public void run() {
                            if (!live(pageGeneration)) return;
                            busy = false;
                            if (!response.ok || response.data == null
                                    || ((JSONObject) response.data).optJSONObject("result") == null) {
                                status.setText(response.message);
                                spin.setText("重新抽取");
                                spin.setEnabled(true);
                                return;
                            }
                            result = ((JSONObject) response.data).optJSONObject("result");
                            state = copyIdentityState(state, (JSONObject) response.data);
                            updateIdentityWallet();
                            stages.clear();
                            stages.addAll(buildIdentityStages(result));
                            stageIndex = 0;
                            resultHost.removeAllViews();
                            answer.setText("");
                            // Abandon becomes available from the first stage on, since
                            // runCurrentStage may now be mid-animation.
                            abandon.setEnabled(true);
                            runCurrentStage();
                        }
                    });
                }
            });
        }

        /**
         * Writes into target itself and returns it, so state keeps the same object. A missing
         * balance or free_remaining in the source is written as 0, while an empty csrf leaves the
         * old token. Errors from put are ignored, keeping whatever was already written.
         */
        private JSONObject copyIdentityState(JSONObject target, JSONObject source) {
            try {
                target.put("balance", source.optLong("balance"));
                target.put("free_remaining", source.optInt("free_remaining"));
                if (source.optString("csrf").length() > 0) {
                    target.put("csrf", source.optString("csrf"));
                }
            } catch (Throwable ignored) {
            }
            return target;
        }

        /**
         * Plays one stage: gives the wheel the stage's option list and animates it to the drawn
         * value. busy holds until the wheel's callback, which shows the answer, advances
         * stageIndex, and either labels the button for the next stage or finishes. Does nothing
         * while busy or with no stages; an index already past the end goes straight to finishing.
         */
        private void runCurrentStage() {
            if (busy || stages.isEmpty()) return;
            if (stageIndex >= stages.size()) {
                finishIdentitySequence();
                return;
            }
            busy = true;
            final IdentityStage current = stages.get(stageIndex);
            progress.setText(current.title);
            answer.setText("");
            spin.setText("抽取中…");
            spin.setEnabled(false);
            abandon.setEnabled(true);
            wheel.setStage(current.title, current.options);
            wheel.spinTo(current.value, new Runnable() {
                @Override public void run() {
                    // A replaced page ignores the wheel's completion, leaving its stage fields
                    // untouched.
                    if (!live(pageGeneration)) return;
                    busy = false;
                    answer.setText(current.title + " · " + current.value);
                    stageIndex += 1;
                    if (stageIndex >= stages.size()) {
                        finishIdentitySequence();
                    } else {
                        // The button names the upcoming stage, so each tap plays exactly one more
                        // stage.
                        spin.setText("抽取" + stages.get(stageIndex).title);
                        spin.setEnabled(true);
                    }
                }
            });
        }

        /**
         * Clears replay state and renders the stored result. The label's free count or cost comes
         * from the state merged after the spin; a null state shows a cost of 0.
         */
        private void finishIdentitySequence() {
            busy = false;
            stages.clear();
            stageIndex = 0;
            abandon.setEnabled(false);
            spin.setEnabled(true);
            progress.setText("已完成");
            spin.setText(state != null && state.optInt("free_remaining") > 0
                    ? "重新抽取 · 免费 " + state.optInt("free_remaining")
                    : "重新抽取 · " + (state == null ? 0 : state.optInt("cost")) + "鬼钱");
            if (result != null) {
                renderIdentityResult(result);
            }
        }

        /**
         * Stops the wheel mid-spin and returns the page to its start view. Stages, index and
         * result are cleared, the result area is emptied, and the wheel goes back to identity
         * options. No request is sent; the page only discards the result locally.
         */
        private void abandonSequence() {
            wheel.cancelSpin();
            showIdentityWheelMode();
            busy = false;
            stages.clear();
            stageIndex = 0;
            result = null;
            resultHost.removeAllViews();
            answer.setText("");
            progress.setText("身份");
            wheel.setStage("身份", options("identities"));
            abandon.setEnabled(false);
            spin.setEnabled(true);
            spin.setText(state != null && state.optInt("free_remaining") > 0
                    ? "开始抽取 · 免费 " + state.optInt("free_remaining")
                    : "开始抽取 · " + (state == null ? 0 : state.optInt("cost")) + "鬼钱");
        }

        /**
         * Returns the named list from state.options, or a new empty array when state, options or
         * the key is missing, so callers never receive null.
         */
        private JSONArray options(String key) {
            JSONObject options = state == null ? null : state.optJSONObject("options");
            JSONArray value = options == null ? null : options.optJSONArray(key);
            return value == null ? new JSONArray() : value;
        }

        /**
         * Builds one stage. Non-empty option strings are copied into a fresh array, leaving the
         * source from state unchanged. An empty value becomes 未知, and the value is appended when
         * not already listed. Example: options [A, B] with value C give [A, B, C].
         */
        private IdentityStage stage(String key, String title, JSONArray source, String value) {
            IdentityStage item = new IdentityStage();
            item.key = key;
            item.title = title;
            item.options = new JSONArray();
            if (source != null) {
                for (int i = 0; i < source.length(); i++) {
                    String option = source.optString(i, "");
                    if (option.length() > 0) item.options.put(option);
                }
            }
            item.value = value == null || value.length() == 0 ? "未知" : value;
            boolean exists = false;
            for (int i = 0; i < item.options.length(); i++) {
                if (item.value.equals(item.options.optString(i))) exists = true;
            }
            // The wheel must be able to land on the drawn value.
            if (!exists) item.options.put(item.value);
            return item;
        }

        /**
         * Fixed choices "1" to "9" for count stages; a count outside that range, such as 0 or 12,
         * is appended by stage().
         */
        private JSONArray countOptions() {
            JSONArray out = new JSONArray();
            for (int i = 1; i <= 9; i++) out.put(String.valueOf(i));
            return out;
        }

        /**
         * Orders stages by identity; a missing identity counts as 普通人. 普通人 gets identity, gender,
         * personality, era, location, faction, teammate and rating, which is 8 stages. Other
         * identities add five strength-related stages, plus a domain level when it is 有鬼域, and
         * tool stages when a tools object exists. 厉鬼 and 驭鬼者 add a count and per-item stages for
         * their branch. 厉鬼 takes wisdom instead of personality, and every identity except 驭鬼者 and
         * 普通人 ends with a kill target instead of a teammate.
         */
        private List<IdentityStage> buildIdentityStages(JSONObject r) {
            List<IdentityStage> out = new ArrayList<>();
            String identity = r.optString("identity", "普通人");
            out.add(stage("identity", "身份", options("identities"), identity));
            out.add(stage("gender", "性别", options("genders"), r.optString("gender")));
            if ("厉鬼".equals(identity)) {
                out.add(stage("wisdom", "是否拥有智慧", options("wisdom"), r.optString("wisdom")));
            } else {
                out.add(stage("personality", "性格", options("personalities"), r.optString("personality")));
            }
            out.add(stage("era", "开局年代", options("eras"), r.optString("era")));
            out.add(stage("location", "开局地点", options("locations"), r.optString("location")));
            out.add(stage("faction", "组织阵营", options("factions"), r.optString("faction")));
            if (!"普通人".equals(identity)) {
                out.add(stage("strength", "自身灵异强度", options("strengths"), r.optString("strength")));
                out.add(stage("trait", "核心厉鬼特性", options("traits"), r.optString("trait")));
                out.add(stage("growth", "自身成长上限", options("growth"), r.optString("growth")));
                out.add(stage("complete", "自身灵异是否完整", options("complete"), r.optString("complete")));
                out.add(stage("ghost_domain", "是否拥有鬼域", options("ghostDomainPresence"), r.optString("ghostDomain")));
                if ("有鬼域".equals(r.optString("ghostDomain"))) out.add(stage("ghost_domain_level", "鬼域强度", options("ghostDomainLevels"), r.optString("ghostDomainLevel")));
            }
            JSONObject branch = r.optJSONObject("branch");
            // branchCount is 0 without a branch object and at least 1 with one. 0 is not in
            // countOptions, so stage() appends it and the wheel can still land on it.
            int branchCount = branch == null ? 0 : Math.max(1, branch.optInt("count"));
            JSONArray branchItems = branch == null ? null : branch.optJSONArray("items");
            if ("厉鬼".equals(identity)) {
                out.add(stage("law_count", "拥有几种杀人规律", countOptions(), String.valueOf(branchCount)));
                // One stage per listed item, titled by 1-based position. Empty items become 未知
                // through stage().
                if (branchItems != null) for (int i = 0; i < branchItems.length(); i++) out.add(stage("law_" + (i + 1), "第" + (i + 1) + "种杀人规律", options("laws"), branchItems.optString(i)));
            } else if ("驭鬼者".equals(identity)) {
                out.add(stage("ghost_count", "驾驭厉鬼数量", countOptions(), String.valueOf(branchCount)));
                if (branchItems != null) for (int i = 0; i < branchItems.length(); i++) out.add(stage("ghost_" + (i + 1), "第" + (i + 1) + "只驾驭厉鬼", options("ghosts"), branchItems.optString(i)));
                // The 驭鬼者 branch ends with a method stage, using an empty value (shown as 未知) when
                // there is no branch object.
                out.add(stage("method", "驾驭方式", options("methods"), branch == null ? "" : branch.optString("method")));
            }
            JSONObject tools = r.optJSONObject("tools");
            if (!"普通人".equals(identity) && tools != null) {
                JSONArray items = tools.optJSONArray("items");
                // The tool count prefers the count field, falls back to the item list length (or 1
                // without a list), then is raised to at least 1. Example: no count with 3 items
                // gives 3; count 0 gives 1.
                int count = Math.max(1, tools.optInt("count", items == null ? 1 : items.length()));
                out.add(stage("tool_count", "拥有几件灵异道具", countOptions(), String.valueOf(count)));
                if (items != null) for (int i = 0; i < items.length(); i++) out.add(stage("tool_" + (i + 1), "第" + (i + 1) + "件灵异道具", options("tools"), items.optString(i)));
            }
            if ("驭鬼者".equals(identity)) {
                JSONObject events = r.optJSONObject("events");
                JSONArray items = events == null ? null : events.optJSONArray("items");
                // Same rule for events, except 1 is also used when the events object is missing,
                // so a 驭鬼者 always gets an event count stage.
                int count = Math.max(1, events == null ? 1 : events.optInt("count", items == null ? 1 : items.length()));
                out.add(stage("event_count", "处理了几件灵异事件", countOptions(), String.valueOf(count)));
                if (items != null) for (int i = 0; i < items.length(); i++) out.add(stage("event_" + (i + 1), "第" + (i + 1) + "件灵异事件", options("events"), items.optString(i)));
                out.add(stage("teammate", "队友", options("teammates"), r.optString("teammate")));
            } else if ("普通人".equals(identity)) {
                out.add(stage("teammate", "队友", options("teammates"), r.optString("teammate")));
            } else {
                out.add(stage("kill_target", "击杀对象", options("killTargets"), r.optString("killTarget")));
            }
            out.add(stage("rating", "实力评级", options("ratings"), r.optString("rating")));
            return out;
        }

        /**
         * Shows a finished result. Any spin is stopped, every wheel-area view is made visible
         * again, the wheel is parked on the identity value, and the result area is rebuilt with a
         * card and two buttons. Save passes this same result object to requestIdentityPoster;
         * again starts a new draw through startSequence.
         */
        private void renderIdentityResult(final JSONObject r) {
            wheel.cancelSpin();
            root.setPadding(
                    Ui.dp(activity, 16), Ui.dp(activity, 18),
                    Ui.dp(activity, 16), Ui.dp(activity, 128)
            );
            progress.setVisibility(View.VISIBLE);
            wheel.setVisibility(View.VISIBLE);
            answer.setVisibility(View.VISIBLE);
            actions.setVisibility(View.VISIBLE);
            status.setVisibility(View.VISIBLE);
            progress.setText("已完成");
            wheel.setStage("身份", options("identities"));
            wheel.settleOn(r.optString("identity"));
            answer.setText("身份 · " + r.optString("identity", "未知"));
            abandon.setEnabled(false);
            resultHost.removeAllViews();
            TextView heading = Ui.text(activity, "本次结果", 17, Ui.TEXT);
            heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            heading.setPadding(Ui.dp(activity, 3), Ui.dp(activity, 18), 0, Ui.dp(activity, 8));
            resultHost.addView(heading);
            IdentityResultCardView card = new IdentityResultCardView(activity);
            card.setResult(r);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.topMargin = Ui.dp(activity, 12);
            resultHost.addView(card, cardParams);
            LinearLayout row = Ui.row(activity);
            Button again = Ui.button(activity, "再次抽取", false);
            Button save = Ui.button(activity, "保存结果图", true);
            row.addView(again, new LinearLayout.LayoutParams(0, Ui.dp(activity, 44), 1));
            LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, Ui.dp(activity, 44), 1);
            saveParams.leftMargin = Ui.dp(activity, 8);
            row.addView(save, saveParams);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 44));
            rowParams.topMargin = Ui.dp(activity, 9);
            resultHost.addView(row, rowParams);
            save.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    requestIdentityPoster(r);
                }
            });
            again.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showIdentityWheelMode();
                    startSequence();
                }
            });
        }

        /**
         * Restores padding and visibility of the wheel area and empties the result area. Called
         * before a new draw and on abandon.
         */
        private void showIdentityWheelMode() {
            root.setPadding(
                    Ui.dp(activity, 16), Ui.dp(activity, 18),
                    Ui.dp(activity, 16), Ui.dp(activity, 128)
            );
            resultHost.removeAllViews();
            progress.setVisibility(View.VISIBLE);
            wheel.setVisibility(View.VISIBLE);
            answer.setVisibility(View.VISIBLE);
            actions.setVisibility(View.VISIBLE);
            status.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holder for one wheel stage: key identifies the stage (such as law_2), title is the prompt,
     * options are the wheel labels, and value is the drawn label, which stage() guarantees is
     * among options.
     */
    private static final class IdentityStage {
        String key;
        String title;
        JSONArray options;
        String value;
    }

    /**
     * Roulette page. The player picks a difficulty and a board cell and enters an amount, and
     * placeBet sends all three. The response reveals the ghost cells, updates balance and streak,
     * opens a delayed settlement dialog and refreshes the leaderboards. state is the server
     * snapshot with per-difficulty limits and leaderboards, and busy limits the page to one bet at
     * a time.
     */
    private final class RoulettePage {
        private final int pageGeneration;
        private JSONObject state;
        /**
         * Parallel arrays: difficultyKeys[i] is the server key and difficultyLabels[i] its menu
         * text, so both must keep the same order and length.
         */
        private final String[] difficultyKeys = {"easy", "simple", "normal", "hard", "hell"};
        private final String[] difficultyLabels = {"容易", "简单", "普通", "困难", "地狱"};
        /**
         * Selected difficulty key. Replaced by the server's selectedDifficulty on load and by the
         * menu, and sent with each bet.
         */
        private String difficulty = "normal";
        private RouletteBoardView board;
        private EditText amount;
        private Button difficultyButton;
        private Button play;
        private TextView balance;
        private TextView streak;
        private TextView difficultyStats;
        private TextView status;
        private NativeViews.UnderlineTabs leaderboardTabs;
        private LinearLayout leaderboardHost;
        /**
         * Selected leaderboard tab, 0 to 2, mapped to a board key in renderLeaderboards.
         */
        private int leaderboardIndex;
        private boolean busy;

        RoulettePage(int pageGeneration) {
            this.pageGeneration = pageGeneration;
        }

        View build() {
            LinearLayout root = content();
            root.addView(pageTitle("轮盘赌"));

            LinearLayout summary = Ui.row(activity);
            balance = Ui.text(activity, "鬼钱 —", 13, Color.rgb(232, 205, 146));
            balance.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            streak = Ui.text(activity, "连胜 0", 13, Ui.TEXT);
            streak.setGravity(Gravity.END);
            streak.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            summary.addView(balance, new LinearLayout.LayoutParams(0, -2, 1));
            summary.addView(streak, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(-1, -2);
            summaryParams.topMargin = Ui.dp(activity, 12);
            root.addView(summary, summaryParams);

            difficultyButton = Ui.button(activity, "普通  ▾", false);
            difficultyButton.setGravity(Gravity.CENTER_VERTICAL);
            difficultyButton.setPadding(Ui.dp(activity, 17), 0, Ui.dp(activity, 17), 0);
            difficultyButton.setBackground(Ui.pill(
                    Color.rgb(22, 24, 32), Color.argb(82, 236, 213, 166), activity
            ));
            LinearLayout.LayoutParams difficultyParams = new LinearLayout.LayoutParams(
                    -1, Ui.dp(activity, 48)
            );
            difficultyParams.topMargin = Ui.dp(activity, 13);
            root.addView(difficultyButton, difficultyParams);
            difficultyButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (busy) return;
                    showDifficultyMenu(difficultyButton);
                }
            });

            difficultyStats = Ui.text(activity, "", 12, Ui.MUTED);
            difficultyStats.setGravity(Gravity.CENTER);
            difficultyStats.setPadding(0, Ui.dp(activity, 8), 0, 0);
            root.addView(difficultyStats);

            board = new RouletteBoardView(activity);
            LinearLayout.LayoutParams boardParams = new LinearLayout.LayoutParams(-1, -2);
            boardParams.topMargin = Ui.dp(activity, 14);
            root.addView(board, boardParams);
            // Tapping a cell only reports it in the status line; placeBet reads the selection from
            // the board itself.
            board.setListener(new RouletteBoardView.Listener() {
                @Override public void onSelected(int cell) {
                    RoulettePage.this.status.setText("已选 " + cell + " 号格");
                }
            });

            LinearLayout bet = Ui.row(activity);
            amount = Ui.input(activity, "下注金额", false);
            // Number-only keyboard. The preset 100 is still checked against the minimum and
            // maximum when betting.
            amount.setInputType(InputType.TYPE_CLASS_NUMBER);
            amount.setText("100");
            play = Ui.button(activity, "下注", true);
            // Betting stays disabled until the first successful state load, so placeBet never runs
            // before the limits are known.
            play.setEnabled(false);
            bet.addView(amount, new LinearLayout.LayoutParams(0, Ui.dp(activity, 50), 0.55f));
            LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(
                    0, Ui.dp(activity, 50), 0.45f
            );
            playParams.leftMargin = Ui.dp(activity, 8);
            bet.addView(play, playParams);
            LinearLayout.LayoutParams betParams = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 50));
            betParams.topMargin = Ui.dp(activity, 12);
            root.addView(bet, betParams);

            status = statusText();
            root.addView(status);

            leaderboardTabs = new NativeViews.UnderlineTabs(activity);
            leaderboardTabs.setItems(
                    new String[]{"连胜榜", "收益榜", "下注榜"},
                    0,
                    new NativeViews.UnderlineTabs.Listener() {
                        @Override public void onSelected(int index) {
                            leaderboardIndex = index;
                            renderLeaderboards();
                        }
                    }
            );
            LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(
                    -1, Ui.dp(activity, 48)
            );
            tabsParams.topMargin = Ui.dp(activity, 15);
            tabsParams.bottomMargin = Ui.dp(activity, 12);
            root.addView(leaderboardTabs, tabsParams);
            leaderboardHost = Ui.column(activity);
            root.addView(leaderboardHost);

            play.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    placeBet();
                }
            });
            loadRouletteState();
            return scroll(root);
        }

        /**
         * Loads balance, streak, the difficulty table and the leaderboards. On failure only the
         * message is shown and the bet button stays disabled.
         */
        private void loadRouletteState() {
            io.execute(new Runnable() {
                @Override public void run() {
                    final ApiClient.Result loaded = api.rouletteState();
                    main.post(new Runnable() {
                        @Override public void run() {
                            if (!live(pageGeneration)) return;
                            if (loaded.ok && loaded.data != null) {
                                state = (JSONObject) loaded.data;
                                // The server's stored difficulty overrides the local default of
                                // normal.
                                difficulty = state.optString("selectedDifficulty", "normal");
                                updateRouletteStats();
                                renderLeaderboards();
                                play.setEnabled(true);
                                status.setText("");
                            } else {
                                status.setText(loaded.message);
                            }
                        }
                    });
                }
            });
        }

        /**
         * Entry for the selected difficulty inside state.difficulties, or null before loading or
         * for a key the server did not send.
         */
        private JSONObject difficultyState() {
            JSONObject difficulties = state == null ? null : state.optJSONObject("difficulties");
            return difficulties == null ? null : difficulties.optJSONObject(difficulty);
        }

        /**
         * Falls back to 2000 when the difficulty entry or its maxBet is missing.
         */
        private int maxBet() {
            JSONObject item = difficultyState();
            return item == null ? 2000 : item.optInt("maxBet", 2000);
        }

        /**
         * Drop-down of all five difficulties below the anchor, with a check mark and tinted pill
         * on the current one. Picking one changes only the local key, clears the board's reveal
         * and refreshes the labels; the choice is sent only with the next bet.
         */
        private void showDifficultyMenu(View anchor) {
            final PopupWindow popup = new PopupWindow(activity);
            LinearLayout menu = Ui.column(activity);
            menu.setPadding(
                    Ui.dp(activity, 7), Ui.dp(activity, 7),
                    Ui.dp(activity, 7), Ui.dp(activity, 7)
            );
            menu.setBackground(Ui.bordered(Color.rgb(20, 22, 29), Color.argb(86, 238, 215, 169), 18, activity));
            for (int i = 0; i < difficultyKeys.length; i++) {
                final String key = difficultyKeys[i];
                TextView item = Ui.text(activity, difficultyLabels[i] + (key.equals(difficulty) ? "   ✓" : ""), 13,
                        key.equals(difficulty) ? Color.rgb(237, 207, 147) : Ui.TEXT);
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.setPadding(Ui.dp(activity, 14), 0, Ui.dp(activity, 14), 0);
                item.setBackground(key.equals(difficulty)
                        ? Ui.pill(Color.argb(48, 237, 207, 147), 0, activity)
                        : new ColorDrawable(Color.TRANSPARENT));
                menu.addView(item, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 43)));
                item.setOnTouchListener(NativeViews.pressScale(0.97f));
                item.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        popup.dismiss();
                        difficulty = key;
                        board.resetReveal();
                        updateRouletteStats();
                    }
                });
            }
            popup.setContentView(menu);
            // The popup is at least as wide as the button and never narrower than Ui.dp(210).
            popup.setWidth(Math.max(anchor.getWidth(), Ui.dp(activity, 210)));
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // With focus, outside touch and a background drawable all set, a touch outside or the
            // back key dismisses the popup.
            popup.setFocusable(true);
            popup.setOutsideTouchable(true);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setElevation(Ui.dp(activity, 14));
            // The window animation is disabled; the menu's own fade and slide below replaces it.
            popup.setAnimationStyle(0);
            popup.showAsDropDown(anchor, 0, Ui.dp(activity, 6));
            menu.setAlpha(0f);
            menu.setTranslationY(-Ui.dp(activity, 8));
            menu.animate().alpha(1f).translationY(0f)
                    .setDuration(220).setInterpolator(new DecelerateInterpolator(1.9f)).start();
        }

        /**
         * Refreshes balance, streak, the button label and the difficulty line. The multiplier
         * prefers the server's text form and otherwise uses String.valueOf of the numeric
         * multiplier, so 1.5 shows as "1.5". Without a matching difficulty entry, only balance and
         * streak change.
         */
        private void updateRouletteStats() {
            if (state == null) return;
            JSONObject item = difficultyState();
            balance.setText("鬼钱 " + number(state.optLong("balance")));
            streak.setText("连胜 " + state.optInt("streak"));
            if (item != null) {
                difficultyButton.setText(item.optString("label", "普通") + "  ▾");
                difficultyStats.setText(
                        item.optString("label") + "  ·  鬼格 " + item.optInt("ghostCount")
                                + "  ·  安全 " + item.optInt("safeCount")
                                + "  ·  ×" + item.optString("multiplierText", String.valueOf(item.optDouble("multiplier")))
                );
            }
        }

        /**
         * Validates in order and stops at the first problem: an amount that does not parse (empty,
         * non-numeric or beyond int range); an amount outside minBet (default 10) to maxBet(); no
         * selected cell; a local balance below the amount. Example with the defaults: 5000 fails
         * the range check and shows 下注范围 10 - 2000.
         */
        private void placeBet() {
            if (busy || state == null) return;
            final int finalBet;
            try {
                finalBet = Integer.parseInt(amount.getText().toString().trim());
            } catch (Throwable ignored) {
                status.setText("请输入下注金额");
                return;
            }
            int minBet = state.optInt("minBet", 10);
            if (finalBet < minBet || finalBet > maxBet()) {
                status.setText("下注范围 " + minBet + " - " + maxBet());
                return;
            }
            final int cell = board.selectedCell();
            if (cell <= 0) {
                status.setText("请选择格子");
                return;
            }
            if (state.optLong("balance") < finalBet) {
                status.setText("鬼钱不足");
                return;
            }
            busy = true;
            play.setEnabled(false);
            amount.setEnabled(false);
            status.setText("轮盘转动中…");
            // The board spin starts before the request, so it runs during the network wait.
            // Failures reset the board and a settled result reveals it.
            board.startSpin();
            io.execute(new Runnable() {
                @Override public void run() {
                    final ApiClient.Result response = api.rouletteBet(finalBet, cell, difficulty);
                    main.post(new Runnable() {
                        @Override public void run() {
                            if (!live(pageGeneration)) return;
                            // Controls are re-enabled before the outcome checks, so another bet is
                            // possible whether this one failed or succeeded.
                            busy = false;
                            play.setEnabled(true);
                            amount.setEnabled(true);
                            if (!response.ok || response.data == null) {
                                board.resetReveal();
                                status.setText(response.message);
                                return;
                            }
                            final JSONObject settled = ((JSONObject) response.data).optJSONObject("result");
                            // A successful response without a result object is still treated as a
                            // failure, and the board is reset.
                            if (settled == null) {
                                board.resetReveal();
                                status.setText("结果确认失败");
                                return;
                            }
                            board.reveal(settled.optJSONArray("ghostCells"));
                            try {
                                // Balance and streak from the settled result are written into
                                // state, so the labels and the next balance check use them without
                                // a reload.
                                state.put("balance", settled.optLong("balance"));
                                state.put("streak", settled.optInt("streak"));
                            } catch (Throwable ignored) {
                            }
                            updateRouletteStats();
                            status.setText("");
                            // The settlement dialog opens 860 ms after the reveal, and only if the
                            // page is still current at that moment.
                            main.postDelayed(new Runnable() {
                                @Override public void run() {
                                    if (live(pageGeneration)) showRouletteSettlement(settled, finalBet);
                                }
                            }, 860);
                            // The leaderboard refresh starts right away, independent of the delay,
                            // and may update balance and streak again.
                            refreshRouletteLeaderboards();
                        }
                    });
                }
            });
        }

        /**
         * Result dialog whose tone, badge and title follow settled.win. A win shows the server's
         * amount; a loss shows the local bet value. The badge gradient ends in the tone darkened
         * by 45 per channel and floored at 0, so the loss red (237, 79, 102) becomes (192, 34,
         * 57). A touch outside does not close it; only the continue button does.
         */
        private void showRouletteSettlement(JSONObject settled, int bet) {
            final Dialog dialog = Ui.dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout card = Ui.column(activity);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setPadding(
                    Ui.dp(activity, 22), Ui.dp(activity, 22),
                    Ui.dp(activity, 22), Ui.dp(activity, 18)
            );
            boolean win = settled != null && settled.optBoolean("win");
            int tone = win ? Color.rgb(85, 218, 151) : Color.rgb(237, 79, 102);
            card.setBackground(Ui.bordered(
                    Color.rgb(14, 16, 21), Color.argb(150, Color.red(tone), Color.green(tone), Color.blue(tone)), 24, activity
            ));
            Ui.prepareDialogEnter(card);

            FrameLayout badge = new FrameLayout(activity);
            GradientDrawable badgeBackground = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{
                            Color.argb(255, Color.red(tone), Color.green(tone), Color.blue(tone)),
                            Color.argb(190, Math.max(0, Color.red(tone) - 45), Math.max(0, Color.green(tone) - 45), Math.max(0, Color.blue(tone) - 45))
                    }
            );
            badgeBackground.setShape(GradientDrawable.OVAL);
            badge.setBackground(badgeBackground);
            badge.setElevation(Ui.dp(activity, 10));
            TextView mark = Ui.text(activity, win ? "安" : "鬼", 21, Ui.WHITE);
            mark.setGravity(Gravity.CENTER);
            mark.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            badge.addView(mark, new FrameLayout.LayoutParams(-1, -1));
            card.addView(badge, new LinearLayout.LayoutParams(Ui.dp(activity, 62), Ui.dp(activity, 62)));

            TextView title = Ui.text(activity, win ? "安全结算" : "厉鬼命中", 21, Ui.TEXT);
            title.setGravity(Gravity.CENTER);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setPadding(0, Ui.dp(activity, 13), 0, 0);
            card.addView(title);

            // A null result counts as a loss with amount 0; the loss text uses bet in either case.
            int amount = settled == null ? 0 : settled.optInt("amount");
            TextView detail = Ui.text(activity, win
                    ? "本局到账 " + amount + " 鬼钱"
                    : "本局失去 " + bet + " 鬼钱", 13, tone);
            detail.setGravity(Gravity.CENTER);
            detail.setPadding(0, Ui.dp(activity, 7), 0, Ui.dp(activity, 14));
            card.addView(detail);

            Button ok = Ui.button(activity, "继续", win);
            card.addView(ok, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 44)));
            ok.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Ui.dismissDialog(dialog);
                }
            });
            dialog.setContentView(card);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override public void onShow(DialogInterface d) {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        window.setDimAmount(0.76f);
                        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        window.setLayout(
                                Math.min(activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 36), Ui.dp(activity, 360)),
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                    }
                    Ui.dialogEnter(card);
                }
            });
            dialog.show();
        }

        /**
         * Fetches fresh leaderboards and merges them into state. Balance and streak keep their
         * current values when the response omits them. Failures and stale pages are ignored
         * without any message.
         */
        private void refreshRouletteLeaderboards() {
            io.execute(new Runnable() {
                @Override public void run() {
                    final ApiClient.Result response = api.rouletteLeaderboards();
                    main.post(new Runnable() {
                        @Override public void run() {
                            if (!live(pageGeneration) || !response.ok || response.data == null || state == null) {
                                return;
                            }
                            try {
                                JSONObject boards = ((JSONObject) response.data).optJSONObject("leaderboards");
                                if (boards != null) state.put("leaderboards", boards);
                                state.put("balance", ((JSONObject) response.data).optLong("balance", state.optLong("balance")));
                                state.put("streak", ((JSONObject) response.data).optInt("streak", state.optInt("streak")));
                            } catch (Throwable ignored) {
                            }
                            updateRouletteStats();
                            renderLeaderboards();
                        }
                    });
                }
            });
        }

        /**
         * Draws up to 8 rows of the selected board, numbered from 1 by position. Each value is the
         * field named by value_key, formatted by number(), followed by unit. The tab index is
         * clamped to 0..2 before it selects a key.
         */
        private void renderLeaderboards() {
            leaderboardHost.removeAllViews();
            JSONObject boards = state == null ? null : state.optJSONObject("leaderboards");
            if (boards == null) return;
            String key = new String[]{"daily-streak", "daily-profit", "daily-bet"}[Math.max(0, Math.min(2, leaderboardIndex))];
            JSONObject board = boards.optJSONObject(key);
            if (board == null) return;
            JSONArray items = board.optJSONArray("items");
            String valueKey = board.optString("value_key");
            String unit = board.optString("unit");
            if (items == null || items.length() == 0) {
                TextView empty = Ui.text(activity, "暂无记录", 12, Ui.MUTED);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(0, Ui.dp(activity, 28), 0, Ui.dp(activity, 10));
                leaderboardHost.addView(empty);
                return;
            }
            // Non-object entries are skipped but keep their number, so rank numbers follow array
            // position.
            int count = Math.min(8, items.length());
            for (int i = 0; i < count; i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                LinearLayout row = flatRow(
                        (i + 1) + "  " + item.optString("username", "用户"),
                        number(item.optLong(valueKey)) + unit
                );
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                if (i > 0) params.topMargin = Ui.dp(activity, 6);
                leaderboardHost.addView(row, params);
            }
        }
    }

    /**
     * Card-slot page whose pending reward grows from hourly income. Each sync gives a base reward
     * and rate; between syncs a 1 s ticker extrapolates the reward and the cooldown locally, and a
     * silent sync refreshes state every 30 s. Both timers run only while the page view is attached
     * and the page is current. Every action goes through performCleaning, which replaces the whole
     * state.
     */
    private final class CleaningPage {
        private final int pageGeneration;
        private JSONObject state;
        private ScrollView page;
        private LinearLayout slotHost;
        private TextView rewardValue;
        private TextView hourlyValue;
        private TextView dailyValue;
        private TextView status;
        private Button collect;
        private Button clear;
        private boolean busy;
        /**
         * True between attach and detach of the page view; the timers check it so a detached page
         * stops rescheduling itself.
         */
        private boolean attached;
        /**
         * Uptime at the last state replacement. The reward estimate and the cooldown countdown
         * measure elapsed seconds from here.
         */
        private long syncedAt;
        /**
         * currentReward from the last sync, clamped to 0 or more.
         */
        private long baseReward;
        // Slot contents last rendered; slots are rebuilt only when this changes.
        private String renderedSlotsSignature = "";

        CleaningPage(int pageGeneration) {
            this.pageGeneration = pageGeneration;
        }

        /**
         * Ticks once a second while attached and current. Otherwise it returns without reposting,
         * which ends the loop.
         */
        private final Runnable rewardTicker = new Runnable() {
            @Override public void run() {
                if (!attached || !live(pageGeneration)) return;
                updateCleaningMetrics();
                main.postDelayed(this, 1000);
            }
        };

        /**
         * Silent sync every 30 s. A tick that finds a request pending skips the sync but still
         * schedules the next one.
         */
        private final Runnable stateSync = new Runnable() {
            @Override public void run() {
                if (!attached || !live(pageGeneration)) return;
                if (!busy) performCleaning("sync", 0, 0, true);
                main.postDelayed(this, 30000);
            }
        };

        View build() {
            LinearLayout root = content();
            root.addView(pageTitle("灵异清扫"));
            status = statusText();
            root.addView(status);
            LinearLayout metrics = Ui.row(activity);
            rewardValue = Ui.text(activity, "0", 17, Color.rgb(236, 210, 151));
            hourlyValue = Ui.text(activity, "0", 17, Color.rgb(159, 220, 214));
            dailyValue = Ui.text(activity, "同步中", 12, Ui.TEXT);
            metrics.addView(cleaningMetric("待领取", rewardValue), new LinearLayout.LayoutParams(0, Ui.dp(activity, 70), 1));
            LinearLayout.LayoutParams hourlyParams = new LinearLayout.LayoutParams(0, Ui.dp(activity, 70), 1);
            hourlyParams.leftMargin = Ui.dp(activity, 7);
            metrics.addView(cleaningMetric("每小时", hourlyValue), hourlyParams);
            LinearLayout.LayoutParams metricParams = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 70));
            metricParams.topMargin = Ui.dp(activity, 10);
            root.addView(metrics, metricParams);
            dailyValue.setGravity(Gravity.CENTER);
            dailyValue.setPadding(0, Ui.dp(activity, 9), 0, Ui.dp(activity, 2));
            root.addView(dailyValue);

            LinearLayout actions = Ui.row(activity);
            collect = Ui.button(activity, "领取收益", true);
            clear = Ui.button(activity, "清空卡槽", false);
            collect.setEnabled(false);
            clear.setEnabled(false);
            actions.addView(collect, new LinearLayout.LayoutParams(0, Ui.dp(activity, 46), 1));
            LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(0, Ui.dp(activity, 46), 1);
            clearParams.leftMargin = Ui.dp(activity, 8);
            actions.addView(clear, clearParams);
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 46));
            actionParams.topMargin = Ui.dp(activity, 10);
            root.addView(actions, actionParams);
            collect.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { performCleaning("collect", 0, 0, false); } });
            clear.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { performCleaning("clear", 0, 0, false); } });

            slotHost = Ui.column(activity);
            LinearLayout.LayoutParams slotParams = new LinearLayout.LayoutParams(-1, -2);
            slotParams.topMargin = Ui.dp(activity, 7);
            root.addView(slotHost, slotParams);
            // A cached snapshot renders at once with its sync time set to now, so its reward is
            // extrapolated from the moment it is shown, not from when it was cached.
            JSONObject cached = api.cachedCleaningState();
            if (cached != null) {
                state = cached;
                markCleaningSync();
                renderCleaning();
            } else {
                slotHost.addView(Ui.centerProgress(activity));
            }
            page = scroll(root);
            // On attach, any queued timer runnables are removed first so repeated attach events
            // cannot double the loops. The ticker then runs once at once and the first sync is due
            // 30 s later. On detach both are removed.
            page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) {
                    attached = true;
                    main.removeCallbacks(rewardTicker);
                    main.removeCallbacks(stateSync);
                    rewardTicker.run();
                    main.postDelayed(stateSync, 30000);
                }
                @Override public void onViewDetachedFromWindow(View v) {
                    attached = false;
                    main.removeCallbacks(rewardTicker);
                    main.removeCallbacks(stateSync);
                }
            });
            // The full state request runs even when a cache was shown, and replaces it on arrival.
            loadCleaningState();
            return page;
        }

        private View cleaningMetric(String label, TextView value) {
            LinearLayout frame = Ui.column(activity);
            frame.setGravity(Gravity.CENTER);
            frame.setBackground(Ui.bordered(Color.rgb(15, 18, 24), Color.argb(54, 255, 255, 255), 14, activity));
            value.setGravity(Gravity.CENTER);
            value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            frame.addView(value);
            TextView text = Ui.text(activity, label, 9.5f, Ui.MUTED);
            text.setGravity(Gravity.CENTER);
            text.setPadding(0, Ui.dp(activity, 4), 0, 0);
            frame.addView(text);
            return frame;
        }

        private void loadCleaningState() {
            io.execute(new Runnable() {
                @Override public void run() {
                    final ApiClient.Result result = api.cleaningState();
                    main.post(new Runnable() {
                        @Override public void run() {
                            if (!live(pageGeneration)) return;
                            if (result.ok && result.data != null) {
                                state = (JSONObject) result.data;
                                markCleaningSync();
                                status.setText("");
                                renderCleaning();
                            } else {
                                status.setText(result.message);
                            }
                        }
                    });
                }
            });
        }

        /**
         * Resets the extrapolation base: the sync time becomes now and the base reward becomes the
         * server's currentReward, with negative values read as 0.
         */
        private void markCleaningSync() {
            syncedAt = SystemClock.uptimeMillis();
            baseReward = state == null ? 0 : Math.max(0, state.optLong("currentReward"));
        }

        /**
         * Refreshes everything derived from state: metrics, the daily status line, the collect and
         * clear buttons and the slots. The daily line shows the status name and its effect, with a
         * plus sign only for positive values, so 12.0 gives "+12%" and −3.5 gives "-3.5%"; a
         * positive skin bonus is appended. Collect needs no cooldown, a positive estimated reward
         * and no pending request. Clear needs at least one occupied slot.
         */
        private void renderCleaning() {
            if (state == null) return;
            updateCleaningMetrics();
            JSONObject dailyStatus = state.optJSONObject("dailyStatus");
            String name = dailyStatus == null ? "今日状态" : dailyStatus.optString("name", "今日状态");
            double effect = state.optDouble("statusEffectPercent");
            StringBuilder daily = new StringBuilder()
                    .append(name)
                    .append("  ")
                    .append((effect > 0 ? "+" : ""))
                    .append(formatEffect(effect))
                    .append("%");
            double skin = state.optDouble("skinBonus");
            if (skin > 0) daily.append(" · 皮肤 +").append(formatEffect(skin)).append("%");
            dailyValue.setText(daily.toString());

            int cooldown = Math.max(0, state.optInt("collectCooldownRemaining"));
            // Here the cooldown is the server's value as of the last sync; updateCleaningMetrics
            // then counts it down every second.
            collect.setEnabled(!busy && cooldown <= 0 && estimatedCleaningReward() > 0);
            collect.setText(cooldown > 0 ? "冷却 " + cooldown + "s" : "领取收益");
            clear.setEnabled(!busy && occupiedCleaningSlots() > 0);
            renderCleaningSlots();
        }

        /**
         * Runs every second. The reward and hourly labels are refreshed. When the snapshot has a
         * cooldown, the remaining time is the server value minus whole seconds since sync.
         * Example: cooldown 45 with 12.8 s elapsed gives 45 − 12 = 33, shown as 冷却 33s. At 0 the
         * label returns to 领取收益 and collect may become enabled.
         */
        private void updateCleaningMetrics() {
            if (state == null || rewardValue == null) return;
            rewardValue.setText(number(estimatedCleaningReward()));
            hourlyValue.setText(number(state.optLong("hourlyIncome")));
            int cooldown = Math.max(0, state.optInt("collectCooldownRemaining"));
            if (cooldown > 0) {
                int elapsed = (int) Math.max(0, (SystemClock.uptimeMillis() - syncedAt) / 1000);
                int remaining = Math.max(0, cooldown - elapsed);
                collect.setText(remaining > 0 ? "冷却 " + remaining + "s" : "领取收益");
                collect.setEnabled(!busy && remaining <= 0 && estimatedCleaningReward() > 0);
            }
        }

        // Reward accrued since the last sync, capped by the server's storage limit.
        private long estimatedCleaningReward() {
            if (state == null) return 0;
            long hourly = Math.max(0, state.optLong("hourlyIncome"));
            long elapsed = Math.max(0, (SystemClock.uptimeMillis() - syncedAt) / 1000);
            // Whole seconds since sync times hourly income, divided by 3600 with integer division.
            // Example: base 500, hourly 3600 and 90 s give 500 + 90 = 590, which a maxStoredReward
            // of 580 caps to 580. Small rates round down: hourly 100 after 30 s adds 3000 / 3600 =
            // 0.
            long value = baseReward + hourly * elapsed / 3600;
            long max = Math.max(0, state.optLong("maxStoredReward"));
            // A maxStoredReward of 0 or less means no cap.
            return max > 0 ? Math.min(max, value) : value;
        }

        /**
         * Counts entries by key across the three slot objects. The entries themselves are not
         * inspected, so any key present counts as an occupied slot.
         */
        private int occupiedCleaningSlots() {
            int total = 0;
            for (String key : new String[]{"cardSlots", "itemSlots", "sceneSlots"}) {
                JSONObject item = state == null ? null : state.optJSONObject(key);
                if (item != null) total += item.length();
            }
            return total;
        }

        private void renderCleaningSlots() {
            if (slotHost == null) return;
            if (state == null) {
                slotHost.removeAllViews();
                slotHost.addView(Ui.centerProgress(activity));
                return;
            }
            // The signature is the string form of the three slot objects as optString returns
            // them; a missing object contributes an empty string.
            String signature = state.optString("cardSlots", "")
                    + state.optString("itemSlots", "")
                    + state.optString("sceneSlots", "");
            // An unchanged signature keeps the existing slot views, so their entry animations do
            // not replay on every sync. Slot click handlers read the available list from state at
            // tap time, so kept views still offer current choices.
            if (signature.equals(renderedSlotsSignature)) return;
            renderedSlotsSignature = signature;
            slotHost.removeAllViews();
            // Fixed slot counts: 4 card slots, 3 item slots, 2 scene slots. Scene slots use a wide
            // 16:9 shape.
            addCleaningSection("鬼卡", "cardSlots", "availableCards", "card", 4, false);
            addCleaningSection("道具卡", "itemSlots", "availableItems", "item", 3, false);
            addCleaningSection("场景卡", "sceneSlots", "availableScenes", "scene", 2, true);
        }

        /**
         * Adds a header and one row of count equal-width slots. Width is the content width shared
         * among the slots after gaps, clamped between Ui.dp(58) and Ui.dp(124), or Ui.dp(220) for
         * scenes. Card slots are 1.5 times as tall as wide; scene slots are 9/16 as tall, but at
         * least Ui.dp(76).
         */
        private void addCleaningSection(String title, String slotKey, String availableKey, String kind, int count, boolean scene) {
            TextView header = Ui.text(activity, title, 16, Ui.TEXT);
            header.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            header.setPadding(Ui.dp(activity, 2), Ui.dp(activity, 15), 0, Ui.dp(activity, 9));
            slotHost.addView(header);
            JSONObject slots = state.optJSONObject(slotKey);
            int gap = Ui.dp(activity, 7);
            int contentWidth = activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 32);
            // Worked example with contentWidth 984 px and a 21 px gap: four card slots get (984 −
            // 3 × 21) / 4 = 230 px, so their height is 345 px, provided 230 lies within the
            // clamps.
            int width = Math.min(Math.max(Ui.dp(activity, 58), (contentWidth - gap * (count - 1)) / count), Ui.dp(activity, scene ? 220 : 124));
            int height = scene ? Math.max(Ui.dp(activity, 76), Math.round(width * 9f / 16f)) : Math.round(width * 1.5f);
            LinearLayout row = Ui.row(activity);
            row.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            for (int i = 0; i < count; i++) {
                final int slot = i + 1;
                // Slot entries are keyed by 1-based position as a string, "1" to "count"; a
                // missing key renders an empty slot.
                JSONObject card = slots == null ? null : slots.optJSONObject(String.valueOf(slot));
                View view = cleaningSlot(kind, slot, card, availableKey);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                if (i > 0) params.leftMargin = gap;
                row.addView(view, params);
                Ui.enter(view, i * 24);
            }
            slotHost.addView(row, new LinearLayout.LayoutParams(-1, height));
        }

        /**
         * One slot tile. Empty slots show a plus; filled slots show the card image, a dark
         * gradient toward the bottom, and the name. Images whose URL contains .gif, .webp or .apng
         * are flagged as possibly animated for the media view. Tapping either kind opens the
         * selector for this slot.
         */
        private View cleaningSlot(final String kind, final int slot, final JSONObject card, final String availableKey) {
            NativeViews.RarityFrameLayout frame = new NativeViews.RarityFrameLayout(activity);
            frame.setClipChildren(false);
            frame.setClipToPadding(false);
            frame.setPadding(Ui.dp(activity, 2), Ui.dp(activity, 2), Ui.dp(activity, 2), Ui.dp(activity, 2));
            // Empty slots and cards without a rarity both use rarity C for the frame.
            frame.setRarity(card == null ? "C" : card.optString("rarity", "C"));
            if (card == null) {
                TextView plus = Ui.text(activity, "+", 27, Ui.MUTED);
                plus.setGravity(Gravity.CENTER);
                frame.addView(plus, new FrameLayout.LayoutParams(-1, -1));
            } else {
                NativeViews.CardMediaView media = new NativeViews.CardMediaView(activity, 10);
                String image = card.optString("image");
                String lower = image.toLowerCase(Locale.US);
                media.bind(image, "", lower.contains(".gif") || lower.contains(".webp") || lower.contains(".apng"), 720, false);
                frame.addView(media, new FrameLayout.LayoutParams(-1, -1));
                View shadow = new View(activity);
                shadow.setBackground(new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{0, Color.argb(178, 0, 0, 0)}
                ));
                frame.addView(shadow, new FrameLayout.LayoutParams(-1, -1));
                TextView name = Ui.text(activity, card.optString("name", "卡片"), 10.5f, Ui.TEXT);
                name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                name.setMaxLines(1);
                name.setEllipsize(TextUtils.TruncateAt.END);
                FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
                nameParams.leftMargin = nameParams.rightMargin = Ui.dp(activity, 9);
                nameParams.bottomMargin = Ui.dp(activity, 8);
                frame.addView(name, nameParams);
            }
            // The content description starts with 选择 or 更换 depending on occupancy, then names the
            // kind and slot number, as in 更换鬼卡第2槽位.
            frame.setContentDescription((card == null ? "选择" : "更换")
                    + (kind.equals("card") ? "鬼卡" : kind.equals("item") ? "道具卡" : "场景卡")
                    + "第" + slot + "槽位");
            frame.setOnTouchListener(NativeViews.pressScale(0.97f));
            frame.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showCleaningSelector(kind, slot, state.optJSONArray(availableKey));
                }
            });
            return frame;
        }

        /**
         * Picker dialog listing the available cards of one kind; choosing one places it in the
         * slot. The list area has a fixed height of max(Ui.dp(190), min(Ui.dp(430), screen height
         * − Ui.dp(190))), so even a short list keeps that height.
         */
        private void showCleaningSelector(final String kind, final int slot, final JSONArray available) {
            final Dialog dialog = Ui.dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = Ui.column(activity);
            panel.setPadding(
                    Ui.dp(activity, 16), Ui.dp(activity, 15),
                    Ui.dp(activity, 16), Ui.dp(activity, 15)
            );
            panel.setBackground(Ui.bordered(Color.rgb(14, 16, 22), Color.argb(65, 255, 255, 255), 22, activity));
            Ui.prepareDialogEnter(panel);
            LinearLayout header = Ui.row(activity);
            TextView title = Ui.text(activity, kind.equals("card") ? "选择鬼卡" : kind.equals("item") ? "选择道具卡" : "选择场景卡", 18, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            header.addView(title, new LinearLayout.LayoutParams(0, Ui.dp(activity, 42), 1));
            TextView close = Ui.text(activity, "关闭", 12, Ui.MUTED);
            close.setGravity(Gravity.CENTER);
            header.addView(close, new LinearLayout.LayoutParams(Ui.dp(activity, 58), Ui.dp(activity, 42)));
            panel.addView(header);
            close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { Ui.dismissDialog(dialog); } });

            ScrollView scroll = new ScrollView(activity);
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            LinearLayout list = Ui.column(activity);
            scroll.addView(list);
            // A null or empty list shows a placeholder; non-object entries are skipped.
            if (available == null || available.length() == 0) {
                TextView empty = Ui.text(activity, "暂无可用卡片", 13, Ui.MUTED);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(0, Ui.dp(activity, 38), 0, Ui.dp(activity, 38));
                list.addView(empty);
            } else {
                for (int i = 0; i < available.length(); i++) {
                    JSONObject card = available.optJSONObject(i);
                    if (card != null) list.addView(cleaningSelectorRow(dialog, kind, slot, card));
                }
            }
            int maxHeight = Math.max(
                    Ui.dp(activity, 190),
                    Math.min(Ui.dp(activity, 430), activity.getResources().getDisplayMetrics().heightPixels - Ui.dp(activity, 190))
            );
            panel.addView(scroll, new LinearLayout.LayoutParams(-1, maxHeight));
            dialog.setContentView(panel);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override public void onShow(DialogInterface d) {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        window.setDimAmount(0.72f);
                        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        window.setLayout(
                                Math.min(activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 28), Ui.dp(activity, 420)),
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                    }
                    Ui.dialogEnter(panel);
                }
            });
            dialog.show();
        }

        /**
         * Row with thumbnail, name, rarity and set name. Tapping it closes the dialog and sends
         * place_card, place_item or place_scene for the slot, with the card's card_id.
         */
        private View cleaningSelectorRow(final Dialog dialog, final String kind, final int slot, final JSONObject card) {
            LinearLayout row = Ui.row(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 7), Ui.dp(activity, 8), Ui.dp(activity, 7));
            NativeViews.CardMediaView media = new NativeViews.CardMediaView(activity, 9);
            String image = card.optString("image");
            String lower = image.toLowerCase(Locale.US);
            media.bind(image, "", lower.contains(".gif") || lower.contains(".webp") || lower.contains(".apng"), 480, false);
            row.addView(media, new LinearLayout.LayoutParams(Ui.dp(activity, 52), Ui.dp(activity, 70)));
            LinearLayout text = Ui.column(activity);
            TextView name = Ui.text(activity, card.optString("name"), 13, Ui.TEXT);
            name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            text.addView(name);
            TextView meta = Ui.text(activity, card.optString("rarity", "C") + " · 套系：" + card.optString("set_name", "未归套系"), 10.5f, Ui.MUTED);
            meta.setPadding(0, Ui.dp(activity, 5), 0, 0);
            text.addView(meta);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
            textParams.leftMargin = Ui.dp(activity, 11);
            row.addView(text, textParams);
            NativeViews.VectorIconView chevron = new NativeViews.VectorIconView(activity, "chevron");
            chevron.setIconColor(Ui.MUTED);
            row.addView(chevron, new LinearLayout.LayoutParams(Ui.dp(activity, 19), Ui.dp(activity, 19)));
            row.setOnTouchListener(NativeViews.pressScale(0.98f));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Ui.dismissDialog(dialog);
                    performCleaning(
                            kind.equals("card") ? "place_card" : kind.equals("item") ? "place_item" : "place_scene",
                            slot,
                            card.optInt("card_id"),
                            false
                    );
                }
            });
            return row;
        }

        /**
         * Single entry point for every cleaning action, dropped while busy or before state exists.
         * Both buttons stay disabled for the duration. On success the whole state is replaced and
         * the reward base re-synced; on failure the old state is rendered again, which restores
         * the buttons. silent, used by the periodic sync, leaves the status line untouched either
         * way.
         */
        private void performCleaning(final String action, final int slot, final int cardId, final boolean silent) {
            if (busy || state == null) return;
            busy = true;
            if (!silent) status.setText("处理中…");
            collect.setEnabled(false);
            clear.setEnabled(false);
            // The token is read on the main thread before the task is queued, from the csrf_token
            // field rather than the csrf field the other pages read.
            final String token = state.optString("csrf_token");
            io.execute(new Runnable() {
                @Override public void run() {
                    final ApiClient.Result result = api.cleaningAction(action, token, slot, cardId);
                    main.post(new Runnable() {
                        @Override public void run() {
                            if (!live(pageGeneration)) return;
                            // busy is cleared before rendering, so renderCleaning recomputes the
                            // button states with no request pending.
                            busy = false;
                            if (result.ok && result.data != null) {
                                state = (JSONObject) result.data;
                                markCleaningSync();
                                if (!silent) status.setText("");
                                renderCleaning();
                            } else {
                                if (!silent) status.setText(result.message);
                                renderCleaning();
                            }
                        }
                    });
                }
            });
        }

        /**
         * Whole numbers are shown without decimals when within 0.05 of an integer, and others with
         * one decimal: 12.04 gives "12", 12.36 gives "12.4".
         */
        private String formatEffect(double value) {
            if (Math.abs(value - Math.round(value)) < 0.05) {
                return String.valueOf(Math.round(value));
            }
            return String.format(Locale.CHINA, "%.1f", value);
        }
    }

    /**
     * Builds the card battle page from a separate class that gets the same activity, client,
     * executor and handler. generation is not changed here.
     */
    View cardBattle() {
        return new NativeCardBattlePage(activity, api, io, main).build();
    }
}
