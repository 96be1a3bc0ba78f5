/*
 * Builds a screen for reporting a direct message. It fetches the report state for the message id
 * passed in the intent, then shows the messages to pick as evidence, a list of reasons, a
 * free-text detail field and up to four picked images or videos. It uploads the files and sends
 * the report. Network calls run on one background thread, and their results come back to the UI
 * thread through a Handler, which first checks isFinishing. The header stays in place while the
 * loading, error and form states replace everything below it, and submit reads the shared
 * selection, reason and file fields.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeMessageReportActivity extends Activity {
    /**
     * Request code for the document picker; onActivityResult ignores any result that carries a
     * different code.
     */
    private static final int REQUEST_EVIDENCE = 8371;

    /**
     * One picked evidence item: the content Uri it is read from, the upload name built in
     * addEvidence, and the MIME type reported by the content resolver.
     */
    private static final class EvidenceFile {
        final Uri uri;
        final String name;
        final String mime;

        EvidenceFile(Uri uri, String name, String mime) {
            this.uri = uri;
            this.name = name;
            this.mime = mime;
        }
    }

    /**
     * Because there is a single worker thread, the load and submit tasks run in the order they are
     * queued and never at the same time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Created along with the activity, so it posts back to the thread that built it, the UI
     * thread, where views may be touched.
     */
    private final Handler main = new Handler();
    /**
     * A set, so a message id reported twice as preselected is counted once against maxSelected.
     */
    private final Set<Integer> selectedIds = new HashSet<Integer>();
    /**
     * Capped at four entries by pickEvidence, onActivityResult and addEvidence.
     */
    private final List<EvidenceFile> files = new ArrayList<EvidenceFile>();
    private final List<TextView> reasonViews = new ArrayList<TextView>();
    private ApiClient api;
    private LinearLayout host;
    private LinearLayout fileHost;
    private EditText customReason;
    private Button submit;
    private int messageId;
    /**
     * Replaced on each render by the server value, which is clamped to at least 1.
     */
    private int maxSelected = 12;
    /**
     * Never reset, so evidence names keep counting up across removals and re-renders.
     */
    private int evidenceCount;
    /**
     * Default reason; it is not reset by render, so a reason picked before a reload stays picked.
     */
    private String reason = "辱骂攻击";

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = ApiClient.get(this);
        // A missing extra gives 0, which load treats as invalid and turns into an error state.
        messageId = getIntent().getIntExtra("message_id", 0);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        host = Ui.column(this);
        host.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 44));
        scroll.addView(host, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        // Must come before any body content: clearBody keeps exactly the first two children of
        // host, the header row and its spacer added here.
        renderHeader();
        showLoading("正在读取私信证据…");
        load();
    }

    /**
     * Adds the two views that survive every clearBody call: a row with a back control that just
     * finishes the activity, plus a spacer.
     */
    private void renderHeader() {
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "‹", 34, Ui.TEXT);
        back.setGravity(Gravity.CENTER);
        back.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 21, this));
        back.setOnTouchListener(NativeViews.pressScale(.90f));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        row.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));

        TextView title = Ui.text(this, "举报私信", 22, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1f);
        p.leftMargin = Ui.dp(this, 12);
        row.addView(title, p);
        host.addView(row, new LinearLayout.LayoutParams(-1, -2));
        host.addView(Ui.spacer(this, 16));
    }

    private void showLoading(String message) {
        clearBody();
        TextView loading = Ui.text(this, message, 14, Ui.MUTED);
        loading.setGravity(Gravity.CENTER);
        loading.setPadding(0, Ui.dp(this, 72), 0, Ui.dp(this, 72));
        host.addView(loading, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Removes from the end of the list toward index 2 until only the header row and spacer are
     * left. Calling it twice is harmless.
     */
    private void clearBody() {
        while (host.getChildCount() > 2) host.removeViewAt(2);
    }

    /**
     * Fetches the report state on the worker thread and hands it to render or showError on the UI
     * thread. An id of 0 or below never reaches the network.
     */
    private void load() {
        if (messageId <= 0) {
            showError("私信证据无效");
            return;
        }
        io.execute(new Runnable() { public void run() {
            final Map<String, String> params = new HashMap<String, String>();
            params.put("message_id", String.valueOf(messageId));
            final ApiClient.Result r = api.nativeFeature("native_message_report_state", params);
            main.post(new Runnable() { public void run() {
                // The activity may have closed while the request ran; skipping here keeps the code
                // from building views for a screen that is going away.
                if (isFinishing()) return;
                // A missing result, a result that is not ok, or one without data all lead to the
                // error screen, which shows the server message when there is one.
                if (r == null || !r.ok || r.data == null) showError(r != null && r.message != null ? r.message : "举报证据加载失败");
                else render((JSONObject) r.data);
            }});
        }});
    }

    /**
     * A null message falls back to a generic text. The retry button shows the loading state again
     * and calls load, so retries are as many as the user likes.
     */
    private void showError(String message) {
        clearBody();
        TextView error = Ui.text(this, message == null ? "加载失败" : message, 14, Ui.MUTED);
        error.setGravity(Gravity.CENTER);
        error.setPadding(Ui.dp(this, 16), Ui.dp(this, 70), Ui.dp(this, 16), Ui.dp(this, 28));
        host.addView(error, new LinearLayout.LayoutParams(-1, -2));
        Button retry = Ui.button(this, "重新加载", true);
        retry.setOnTouchListener(NativeViews.pressScale(.96f));
        retry.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showLoading("正在读取私信证据…"); load(); }});
        host.addView(retry, new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)));
    }

    /**
     * Rebuilds the whole form from the server object, in this order: summary, message rows,
     * reasons, detail input, evidence picker and submit button. Selection is reset and filled
     * again from each message's selected flag, while the picked files and reason are kept.
     */
    private void render(JSONObject data) {
        clearBody();
        selectedIds.clear();
        // For example, a server max_selected of 0 becomes 1, and a missing key gives 12.
        maxSelected = Math.max(1, data.optInt("max_selected", 12));
        JSONObject reportedUser = data.optJSONObject("reported_user");
        String reportedName = reportedUser == null ? "对方" : reportedUser.optString("username", "对方");

        LinearLayout summary = Ui.column(this);
        summary.setPadding(Ui.dp(this, 17), Ui.dp(this, 16), Ui.dp(this, 17), Ui.dp(this, 16));
        summary.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 23, this));
        TextView title = Ui.text(this, "选择私信证据", 23, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        summary.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView hint = Ui.text(this, "正在举报 " + reportedName + "，最多选择 " + maxSelected + " 条", 12.5f, Ui.MUTED);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2); hp.topMargin = Ui.dp(this, 8);
        summary.addView(hint, hp);
        host.addView(summary, new LinearLayout.LayoutParams(-1, -2));
        Ui.enter(summary, 0);

        JSONArray messages = data.optJSONArray("messages");
        if (messages != null) {
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message == null) continue;
                // The id is added before messageRow runs, so the row is drawn with its selected
                // background from the start.
                if (message.optBoolean("selected")) selectedIds.add(message.optInt("id"));
                View row = messageRow(message);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2); rp.topMargin = Ui.dp(this, 10);
                host.addView(row, rp);
                // The entry delay grows by 24 per row and stops growing at index 10, so the 15th
                // row (index 14) waits 240, just as the 11th does.
                Ui.enter(row, Math.min(i, 10) * 24);
            }
        }

        addSectionTitle("举报原因", "必选");
        JSONArray reasons = data.optJSONArray("reasons");
        // Cleared before new reason views are added, so refreshReasons only restyles views that
        // are still on screen after a re-render.
        reasonViews.clear();
        if (reasons != null) {
            for (int i = 0; i < reasons.length(); i++) addReason(reasons.optString(i));
        }
        customReason = Ui.input(this, "补充发生经过；选择“其他”时必填", false);
        customReason.setMinHeight(Ui.dp(this, 92));
        customReason.setMaxLines(5);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 104)); rp.topMargin = Ui.dp(this, 10);
        host.addView(customReason, rp);

        addSectionTitle("补充证据", "最多 4 个图片或视频");
        Button pick = Ui.button(this, "选择图片或视频", false);
        pick.setOnTouchListener(NativeViews.pressScale(.96f));
        pick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickEvidence(); }});
        host.addView(pick, new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)));
        fileHost = Ui.column(this);
        LinearLayout.LayoutParams fhp = new LinearLayout.LayoutParams(-1, -2); fhp.topMargin = Ui.dp(this, 8);
        host.addView(fileHost, fhp);
        // The file list is drawn at once because files picked before a reload survive render.
        renderFiles();

        submit = Ui.button(this, "提交给管理员审核", true);
        submit.setOnTouchListener(NativeViews.pressScale(.965f));
        submit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { submit(); }});
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 56)); sp.topMargin = Ui.dp(this, 22);
        host.addView(submit, sp);
        Ui.enter(submit, 120);
    }

    /**
     * Builds one message card. Only cards the server marks selectable get a click handler; the
     * rest are drawn dimmed and cannot be toggled.
     */
    private View messageRow(JSONObject message) {
        final int id = message.optInt("id");
        final boolean selectable = message.optBoolean("selectable");
        final LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 15), Ui.dp(this, 13), Ui.dp(this, 15), Ui.dp(this, 13));
        updateMessageBackground(card, selectable, selectedIds.contains(id));

        LinearLayout top = Ui.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView sender = Ui.text(this, message.optString("sender_name", "用户"), 12.5f, selectable ? Ui.TEXT : Ui.DIM);
        top.addView(sender, new LinearLayout.LayoutParams(0, -2, 1f));
        top.addView(Ui.text(this, message.optString("created_at"), 10.5f, Ui.DIM), new LinearLayout.LayoutParams(-2, -2));
        card.addView(top, new LinearLayout.LayoutParams(-1, -2));
        TextView body = Ui.text(this, message.optString("content", "[空消息]"), 14, selectable ? Ui.TEXT : Ui.MUTED);
        body.setMaxLines(5);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2); bp.topMargin = Ui.dp(this, 8);
        card.addView(body, bp);

        if (selectable) {
            card.setClickable(true);
            card.setOnTouchListener(NativeViews.pressScale(.985f));
            card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (id == messageId) {
                    // The reported message itself cannot be deselected.
                    try { card.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); } catch (Throwable ignored) {}
                    return;
                }
                if (selectedIds.contains(id)) selectedIds.remove(id);
                else {
                    // The limit is checked only when adding, so deselecting always works even if
                    // the server preselected more than maxSelected.
                    if (selectedIds.size() >= maxSelected) {
                        Ui.toast(NativeMessageReportActivity.this, "最多选择 " + maxSelected + " 条私信");
                        return;
                    }
                    selectedIds.add(id);
                }
                // Restyles just this card instead of re-rendering, so scroll position and the
                // other cards are left as they are.
                updateMessageBackground(card, true, selectedIds.contains(id));
                try { card.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); } catch (Throwable ignored) {}
            }});
        }
        return card;
    }

    /**
     * Picks among three looks: selected (a lighter fill with a bright stroke), selectable but
     * unselected, and not selectable (the darkest fill).
     */
    private void updateMessageBackground(View card, boolean selectable, boolean selected) {
        int fill = selected ? Color.rgb(35, 38, 51) : (selectable ? Color.rgb(19, 20, 27) : Color.rgb(12, 13, 18));
        int stroke = selected ? Color.rgb(169, 178, 214) : (selectable ? Ui.LINE : Color.rgb(31, 32, 39));
        card.setBackground(Ui.bordered(fill, stroke, 20, this));
    }

    private void addSectionTitle(String title, String right) {
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = Ui.text(this, title, 17, Ui.TEXT);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        row.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(Ui.text(this, right, 11, Ui.MUTED), new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = Ui.dp(this, 22); p.bottomMargin = Ui.dp(this, 10);
        host.addView(row, p);
    }

    /**
     * Adds one tappable reason. Empty or null entries from the server are skipped. The value is
     * stored as the content description so that refreshReasons can match it later.
     */
    private void addReason(final String value) {
        if (value == null || value.length() == 0) return;
        final TextView choice = Ui.text(this, value, 14, Ui.TEXT);
        choice.setGravity(Gravity.CENTER);
        choice.setContentDescription(value);
        choice.setClickable(true);
        choice.setBackground(Ui.bordered(value.equals(reason) ? Ui.CARD_3 : Ui.CARD, value.equals(reason) ? Color.rgb(174, 183, 218) : Ui.LINE, 17, this));
        choice.setOnTouchListener(NativeViews.pressScale(.97f));
        choice.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Only the field changes here; refreshReasons then restyles every reason view so that
            // exactly the matching one is highlighted.
            reason = value;
            refreshReasons();
        }});
        reasonViews.add(choice);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)); p.topMargin = Ui.dp(this, 7);
        host.addView(choice, p);
    }

    private void refreshReasons() {
        for (TextView v : reasonViews) {
            // Highlights each view whose content description equals the current reason.
            boolean selected = reason.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription());
            v.setBackground(Ui.bordered(selected ? Ui.CARD_3 : Ui.CARD, selected ? Color.rgb(174, 183, 218) : Ui.LINE, 17, this));
        }
    }

    /**
     * Opens the system document picker limited to images and videos, with multiple selection
     * allowed. It does nothing beyond a toast once four files are held, or when no picker can be
     * started.
     */
    private void pickEvidence() {
        if (files.size() >= 4) { Ui.toast(this, "最多选择 4 个证据文件"); return; }
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(i, REQUEST_EVIDENCE);
        } catch (Throwable e) { Ui.toast(this, "无法打开文件选择器"); }
    }

    @Override protected void onActivityResult(int request, int resultCode, Intent data) {
        super.onActivityResult(request, resultCode, data);
        // Cancelled picks, other request codes and empty results change nothing.
        if (request != REQUEST_EVIDENCE || resultCode != RESULT_OK || data == null) return;
        try {
            ClipData clip = data.getClipData();
            if (clip != null) {
                // Stops as soon as four files are held. For example, with 2 files already held and
                // 5 items picked, only the first 2 items are tried, and fewer are added if some
                // are rejected.
                for (int i = 0; i < clip.getItemCount() && files.size() < 4; i++) addEvidence(clip.getItemAt(i).getUri());
            } else addEvidence(data.getData());
            // Any exception in reading the result skips this redraw and shows a toast instead;
            // files already added stay in the list.
            renderFiles();
        } catch (Throwable e) { Ui.toast(this, "证据文件无法读取"); }
    }

    /**
     * Ignores null Uris, additions beyond four, and Uris whose string form matches one already
     * held. It rejects types that are neither image nor video, then picks a file extension from
     * the MIME type.
     */
    private void addEvidence(Uri uri) {
        if (uri == null || files.size() >= 4) return;
        for (EvidenceFile f : files) if (f.uri.toString().equals(uri.toString())) return;
        String mime = "";
        // A failing resolver lookup leaves the empty string, which is then rejected as neither
        // image nor video.
        try { mime = getContentResolver().getType(uri); } catch (Throwable ignored) {}
        if (mime == null) mime = "";
        if (!(mime.startsWith("image/") || mime.startsWith("video/"))) {
            Ui.toast(this, "证据只支持图片或视频");
            return;
        }
        // Types not named below fall back by family: for example image/heic gives jpg and
        // video/quicktime gives mp4, while image/png gives png.
        String ext = mime.startsWith("image/") ? "jpg" : "mp4";
        if (mime.endsWith("png")) ext = "png";
        else if (mime.endsWith("webp")) ext = "webp";
        else if (mime.endsWith("gif")) ext = "gif";
        else if (mime.endsWith("webm")) ext = "webm";
        // The number comes from a counter that grows with every added file, for example the third
        // file gives evidence_3.jpg. Names are not renumbered when an earlier file is removed.
        files.add(new EvidenceFile(uri, "evidence_" + (++evidenceCount) + "." + ext, mime));
    }

    /**
     * Redraws the evidence rows from scratch. It does nothing until render has created fileHost.
     */
    private void renderFiles() {
        if (fileHost == null) return;
        fileHost.removeAllViews();
        for (int i = 0; i < files.size(); i++) {
            final EvidenceFile f = files.get(i);
            // Captured per row. This is still correct after a removal because every removal calls
            // renderFiles, which rebuilds all rows with fresh indices.
            final int index = i;
            LinearLayout row = Ui.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            row.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 16, this));
            row.addView(Ui.text(this, f.name, 12, Ui.TEXT), new LinearLayout.LayoutParams(0, -2, 1f));
            TextView remove = Ui.text(this, "移除", 12, Color.rgb(255, 168, 176));
            remove.setGravity(Gravity.CENTER);
            remove.setOnTouchListener(NativeViews.pressScale(.92f));
            remove.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // The bounds check guards against a stale index if this row's handler fires after
                // the list has already shrunk.
                if (index >= 0 && index < files.size()) files.remove(index);
                renderFiles();
            }});
            row.addView(remove, new LinearLayout.LayoutParams(Ui.dp(this, 54), Ui.dp(this, 34)));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
            if (i > 0) p.topMargin = Ui.dp(this, 7);
            fileHost.addView(row, p);
        }
    }

    /**
     * Checks the input on the UI thread, disables the button, then uploads and sends on the worker
     * thread. isShown is false while the loading or error state has replaced the form.
     */
    private void submit() {
        if (submit == null || !submit.isShown()) return;
        if (selectedIds.isEmpty()) { Ui.toast(this, "请至少选择一条对方私信"); return; }
        final String detail = customReason == null || customReason.getText() == null ? "" : customReason.getText().toString().trim();
        // Only the reason compared here requires the trimmed detail text; all other reasons accept
        // an empty detail.
        if ("其他".equals(reason) && detail.length() == 0) { Ui.toast(this, "请填写举报说明"); return; }
        // Disabling the button stops a second tap from queuing another submit while this one runs.
        submit.setEnabled(false);
        submit.setText("正在提交…");
        final List<EvidenceFile> pickedFiles = new ArrayList<EvidenceFile>(files);
        // The set is copied here, on the UI thread, so taps during the upload do not change what
        // is sent.
        final List<Integer> chosenIds = new ArrayList<Integer>(selectedIds);
        io.execute(new Runnable() { public void run() {
            ApiClient.Result result;
            try {
                JSONArray fileIds = new JSONArray();
                // Uploads run one at a time over a copy of the list taken before the task is queued.
                // The first failed upload throws, so no report is sent.
                for (EvidenceFile f : pickedFiles) {
                    ApiClient.Result uploaded = api.upload(f.uri, f.name, f.mime, 0L);
                    if (uploaded == null || !uploaded.ok || uploaded.data == null) throw new IllegalStateException(uploaded != null && uploaded.message != null ? uploaded.message : "证据上传失败");
                    fileIds.put(uploaded.data);
                }
                JSONArray ids = new JSONArray();
                for (Integer id : chosenIds) ids.put(id.intValue());
                final Map<String, String> params = new HashMap<String, String>();
                params.put("message_id", String.valueOf(messageId));
                params.put("reason", reason);
                params.put("custom_reason", detail);
                // Both id lists are sent as JSON array strings inside the string parameter map.
                params.put("selected_message_ids", ids.toString());
                params.put("evidence_upload_ids", fileIds.toString());
                result = api.nativeFeature("native_message_report_submit", params);
            } catch (Throwable e) {
                // Upload failures, the thrown IllegalStateException and any other exception all
                // become a failed Result carrying their message when there is one.
                result = ApiClient.Result.fail(e.getMessage() == null ? "举报提交失败" : e.getMessage());
            }
            final ApiClient.Result done = result;
            main.post(new Runnable() { public void run() {
                if (isFinishing()) return;
                // The button is restored for both outcomes so that a failure can be retried
                // straight away.
                submit.setEnabled(true);
                submit.setText("提交给管理员审核");
                if (done != null && done.ok && done.data != null) {
                    Ui.toast(NativeMessageReportActivity.this, ((JSONObject) done.data).optString("message", "举报已提交"));
                    // The 520 ms delay lets the success toast show before the screen closes, and
                    // the check avoids finishing twice if the user already left.
                    main.postDelayed(new Runnable() { public void run() { if (!isFinishing()) finish(); }}, 520);
                } else Ui.toast(NativeMessageReportActivity.this, done != null && done.message != null ? done.message : "举报提交失败");
            }});
        }});
    }

    @Override protected void onDestroy() {
        // Interrupts a running task and drops queued ones. Any result posted later is still caught
        // by the isFinishing checks.
        io.shutdownNow();
        super.onDestroy();
    }
}
