package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Screen host. Network calls run on the shared four-thread pool `io`, and every view update is
 * posted back through `main`.
 */
public final class MainActivity extends Activity {
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private ApiClient api;

    private EditText ghostNameInput;
    private EditText ghostThreatInput;
    private EditText ghostRuleInput;
    private TextView ghostLevelChoice;
    private TextView ghostImageStatus;
    private View composeOrb;
    private Uri selectedGhostImage;
    private String ghostSelectedLevel = "B";

    /**
     * Builds the archive page: a search box, the result list and a floating camera button that
     * opens the composer. The global composeOrb is hidden while this page is shown.
     */
    private void showGhostArchive() {
        composeOrb.setVisibility(View.GONE);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);

        LinearLayout content = standardContent();
        content.addView(backRow("厉鬼图鉴", new View.OnClickListener() {
            @Override public void onClick(View v) { showHome(); }
        }));
        content.addView(Ui.spacer(this, 14));
        final EditText search = Ui.input(this, "搜索档案", false);
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        content.addView(search, new LinearLayout.LayoutParams(-1, Ui.dp(this, 54)));
        content.addView(Ui.spacer(this, 13));
        final LinearLayout list = Ui.column(this);
        content.addView(list);
        root.addView(pageScroll(content), new FrameLayout.LayoutParams(-1, -1));

        FrameLayout compose = new FrameLayout(this);
        compose.setBackground(Ui.bordered(Color.argb(248, 250, 250, 252), Color.argb(130, 255, 255, 255), 29, this));
        NativeViews.VectorIconView icon = new NativeViews.VectorIconView(this, "camera");
        icon.setIconColor(Ui.BLACK);
        compose.addView(icon, new FrameLayout.LayoutParams(Ui.dp(this, 27), Ui.dp(this, 27), Gravity.CENTER));
        compose.setContentDescription("上传厉鬼图鉴");
        compose.setOnTouchListener(NativeViews.pressScale(0.86f));
        compose.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showGhostComposer(); }
        });
        FrameLayout.LayoutParams composeParams = new FrameLayout.LayoutParams(Ui.dp(this, 58), Ui.dp(this, 58), Gravity.END | Gravity.BOTTOM);
        composeParams.rightMargin = Ui.dp(this, 20);
        // Lifts the button 88 dp above the bottom edge.
        composeParams.bottomMargin = Ui.dp(this, 88);
        root.addView(compose, composeParams);

        replacePage(root);
        final Runnable load = new Runnable() {
            @Override public void run() {
                loadGhosts(list, search.getText().toString().trim());
            }
        };
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Returns true so the search action is consumed here.
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { load.run(); return true; }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Loads only on an empty box (full list) or two or more characters, so a lone first
            // keystroke triggers no request. Length is taken before the trim that load applies.
            @Override public void afterTextChanged(Editable s) { if (s.length() == 0 || s.length() >= 2) load.run(); }
        });
        load.run();
    }

    /**
     * Shows a spinner, then replaces the list contents with results, the error message or an empty
     * notice. `list` is touched only on the main thread.
     */
    private void loadGhosts(final LinearLayout list, final String query) {
        list.removeAllViews();
        list.addView(Ui.centerProgress(this));
        io.execute(new Runnable() {
            @Override public void run() {
                final ApiClient.Result result = api.ghostsAll(query);
                main.post(new Runnable() {
                    @Override public void run() {
                        list.removeAllViews();
                        // A failed call, or one without data, shows the API's message, or the
                        // generic fallback when that message is null or empty.
                        if (!result.ok || result.data == null) { list.addView(emptyText(result.message)); return; }
                        Models.GhostPage page = (Models.GhostPage) result.data;
                        if (page.items.isEmpty()) { list.addView(emptyText("没有找到相关档案")); return; }
                        for (int i = 0; i < page.items.size(); i++) {
                            final Models.Ghost ghost = page.items.get(i);
                            View card = ghostCard(ghost);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                            if (i > 0) lp.topMargin = Ui.dp(MainActivity.this, 10);
                            list.addView(card, lp);
                        }
                    }
                });
            }
        });
    }

    private View ghostCard(final Models.Ghost ghost) {
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.TOP);
        row.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        row.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 22, this));
        NativeViews.RoundedImageView image = new NativeViews.RoundedImageView(this, 16);
        // Falls back to the full image when no thumbnail is set. thumb and level must be non-null,
        // as length() is called on them.
        image.bind(ghost.thumb.length() > 0 ? ghost.thumb : ghost.image);
        row.addView(image, new LinearLayout.LayoutParams(Ui.dp(this, 88), Ui.dp(this, 88)));

        LinearLayout meta = Ui.column(this);
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(0, -2, 1);
        metaParams.leftMargin = Ui.dp(this, 13);
        row.addView(meta, metaParams);
        TextView name = Ui.text(this, ghost.name, 16, Ui.TEXT);
        name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        meta.addView(name);
        String levelText = ghost.level.length() > 0 ? "危险等级: " + ghost.level : "档案";
        TextView level = Ui.text(this, levelText, 10.5f, Ui.MUTED);
        if (ghost.level.length() > 0) {
            SpannableString text = new SpannableString(levelText);
            // Colours only the trailing level, not the label. Example: "危险等级: S+" is 8 chars and
            // the level is 2, so the span covers 6..8.
            text.setSpan(new ForegroundColorSpan(ghostLevelColor(ghost.level)), levelText.length() - ghost.level.length(), levelText.length(), 0);
            level.setText(text);
        }
        LinearLayout.LayoutParams levelParams = new LinearLayout.LayoutParams(-1, -2);
        levelParams.topMargin = Ui.dp(this, 4);
        meta.addView(level, levelParams);
        TextView summary = Ui.text(this, ghost.summary, 12, Color.rgb(201, 203, 214));
        summary.setMaxLines(3);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(-1, -2);
        summaryParams.topMargin = Ui.dp(this, 7);
        meta.addView(summary, summaryParams);
        row.setOnTouchListener(NativeViews.pressScale(0.985f));
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, GhostDetailActivity.class);
                intent.putExtra("ghost_id", ghost.id);
                startActivity(intent);
            }
        });
        return row;
    }

    private int ghostLevelColor(String level) {
        // Uppercased with Locale.US so "s+" matches "S+" whatever the device locale. Null or
        // unknown levels get the pale fallback colour.
        String value = level == null ? "" : level.toUpperCase(Locale.US);
        if ("C".equals(value)) return Color.rgb(76, 205, 143);
        if ("B".equals(value)) return Color.rgb(92, 163, 255);
        if ("A".equals(value)) return Color.rgb(176, 112, 255);
        if ("S".equals(value)) return Color.rgb(245, 190, 65);
        if ("S+".equals(value)) return Color.rgb(239, 75, 88);
        if ("X".equals(value)) return Color.rgb(70, 238, 207);
        return Color.rgb(190, 220, 240);
    }

    /**
     * Ignores null ghosts and ids of zero or below; otherwise opens the detail screen.
     */
    private void showGhostDialog(Models.Ghost ghost) {
        if (ghost == null || ghost.id <= 0) return;
        Intent intent = new Intent(this, GhostDetailActivity.class);
        intent.putExtra("ghost_id", ghost.id);
        startActivity(intent);
    }

    /**
     * Requires login first. The level and picked image are reset each time the composer opens, so
     * a previous draft's choices never carry over.
     */
    private void showGhostComposer() {
        if (!api.isLoggedIn()) { startActivity(new Intent(this, LoginActivity.class)); return; }
        selectedGhostImage = null;
        ghostSelectedLevel = "B";
        final Dialog dialog = Ui.dialog(this);
        // Must be requested before setContentView, as Android requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        final LinearLayout box = Ui.column(this);
        box.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 20));
        box.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 26, this));
        // Prepares the box for the entrance animation that Ui.dialogEnter plays once the dialog is
        // shown.
        Ui.prepareDialogEnter(box);
        TextView title = Ui.text(this, "上传厉鬼图鉴", 20, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        box.addView(title);
        box.addView(Ui.spacer(this, 12));
        ghostNameInput = Ui.input(this, "厉鬼名称", false);
        box.addView(ghostNameInput, new LinearLayout.LayoutParams(-1, Ui.dp(this, 54)));
        box.addView(Ui.spacer(this, 9));
        ghostLevelChoice = Ui.text(this, "危险等级: B", 14, Ui.TEXT);
        ghostLevelChoice.setGravity(Gravity.CENTER_VERTICAL);
        ghostLevelChoice.setPadding(Ui.dp(this, 15), 0, Ui.dp(this, 15), 0);
        ghostLevelChoice.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 16, this));
        box.addView(ghostLevelChoice, new LinearLayout.LayoutParams(-1, Ui.dp(this, 52)));
        ghostLevelChoice.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String[] values = new String[]{"C", "B", "A", "S", "S+", "X"};
                int index = 0;
                // An unrecognised current value leaves index at 0, so the next pick is "B".
                // Otherwise the order cycles C→B→A→S→S+→X and back to C.
                for (int i = 0; i < values.length; i++) if (values[i].equals(ghostSelectedLevel)) index = i;
                ghostSelectedLevel = values[(index + 1) % values.length];
                ghostLevelChoice.setText("危险等级: " + ghostSelectedLevel);
                ghostLevelChoice.setTextColor(ghostLevelColor(ghostSelectedLevel));
            }
        });
        box.addView(Ui.spacer(this, 9));
        ghostThreatInput = Ui.input(this, "威胁描述", false);
        ghostThreatInput.setSingleLine(false);
        ghostThreatInput.setGravity(Gravity.TOP);
        ghostThreatInput.setMinLines(4);
        box.addView(ghostThreatInput, new LinearLayout.LayoutParams(-1, Ui.dp(this, 112)));
        box.addView(Ui.spacer(this, 9));
        ghostRuleInput = Ui.input(this, "杀人规律", false);
        ghostRuleInput.setSingleLine(false);
        ghostRuleInput.setGravity(Gravity.TOP);
        ghostRuleInput.setMinLines(4);
        box.addView(ghostRuleInput, new LinearLayout.LayoutParams(-1, Ui.dp(this, 112)));
        box.addView(Ui.spacer(this, 9));
        final Button image = Ui.button(this, "选择图鉴图片", false);
        box.addView(image, new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)));
        ghostImageStatus = Ui.text(this, "", 11, Ui.MUTED);
        ghostImageStatus.setPadding(0, Ui.dp(this, 8), 0, 0);
        ghostImageStatus.setVisibility(View.GONE);
        box.addView(ghostImageStatus);
        box.addView(Ui.spacer(this, 11));
        final Button publish = Ui.button(this, "提交审核", true);
        box.addView(publish, new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)));
        final TextView status = Ui.text(this, "", 12, Ui.MUTED);
        status.setPadding(0, Ui.dp(this, 8), 0, 0);
        box.addView(status);
        scroll.addView(box);
        dialog.setContentView(scroll);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the box's rounded bordered drawable define the
            // visible shape. Window animations are off and the entrance comes from Ui.dialogEnter.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(0);
            window.setDimAmount(0.72f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        image.setOnClickListener(new View.OnClickListener() {
            // 704 is the request code for this picker.
            @Override public void onClick(View v) { pickImage(704); }
        });
        publish.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Image is checked before name. Threat and rules may be empty.
                if (selectedGhostImage == null) { status.setText("请先选择图鉴图片"); return; }
                final String name = ghostNameInput.getText().toString().trim();
                if (name.length() == 0) { status.setText("请填写厉鬼名称"); return; }
                // Locks the dialog and every input while the upload runs, so nothing can be
                // edited, re-submitted or dismissed in flight. The failure branch below must
                // unlock exactly the same set.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                publish.setEnabled(false);
                publish.setText("审核中…");
                image.setEnabled(false);
                ghostNameInput.setEnabled(false);
                ghostLevelChoice.setEnabled(false);
                ghostThreatInput.setEnabled(false);
                ghostRuleInput.setEnabled(false);
                final String threat = ghostThreatInput.getText().toString().trim();
                final String rules = ghostRuleInput.getText().toString().trim();
                // Display name and MIME type are resolved here on the main thread, before the
                // background task runs.
                final String imageName = queryDisplayName(selectedGhostImage);
                final String mime = getContentResolver().getType(selectedGhostImage);
                io.execute(new Runnable() {
                    @Override public void run() {
                        // ghostSelectedLevel is read on the pool thread. The level control is
                        // disabled above, so the value cannot change meanwhile.
                        final ApiClient.Result result = api.createGhost(selectedGhostImage, imageName, mime, name, ghostSelectedLevel, threat, rules, "无");
                        main.post(new Runnable() {
                            @Override public void run() {
                                // Restores the same controls locked before the upload and shows
                                // the server message.
                                if (!result.ok) {
                                    dialog.setCancelable(true);
                                    dialog.setCanceledOnTouchOutside(true);
                                    publish.setEnabled(true);
                                    publish.setText("提交审核");
                                    image.setEnabled(true);
                                    ghostNameInput.setEnabled(true);
                                    ghostLevelChoice.setEnabled(true);
                                    ghostThreatInput.setEnabled(true);
                                    ghostRuleInput.setEnabled(true);
                                    status.setText(result.message);
                                    return;
                                }
                                // On success the archive page is rebuilt, which runs a fresh load
                                // of the list.
                                Ui.dismissDialog(dialog);
                                Ui.toast(MainActivity.this, "档案已提交");
                                showGhostArchive();
                            }
                        });
                    }
                });
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface ignored) {
                Window shown = dialog.getWindow();
                if (shown != null) {
                    // Width is 94% of the screen. Height wraps the content unless the measured box
                    // is taller than 84% of the screen, and then it is capped so the ScrollView
                    // scrolls. Example: on a 2400 px tall screen the cap is 2016 px.
                    int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.84f);
                    int height = box.getMeasuredHeight();
                    int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.94f);
                    shown.setLayout(width, height <= maxHeight ? -2 : maxHeight);
                }
                Ui.dialogEnter(box);
            }
        });
        dialog.show();
    }

    private void renderGhostImagePick() {
        // Does nothing until a composer has built the status label. With no image it hides the
        // label and clears its text.
        if (ghostImageStatus == null) return;
        ghostImageStatus.setVisibility(selectedGhostImage == null ? View.GONE : View.VISIBLE);
        ghostImageStatus.setText(selectedGhostImage == null ? "" : queryDisplayName(selectedGhostImage));
    }

    private View backRow(String title, View.OnClickListener back) {
        LinearLayout row = Ui.row(this);
        FrameLayout button = new FrameLayout(this);
        button.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 22, this));
        NativeViews.VectorIconView icon = new NativeViews.VectorIconView(this, "back");
        icon.setIconColor(Ui.TEXT);
        button.addView(icon, new FrameLayout.LayoutParams(Ui.dp(this, 23), Ui.dp(this, 23), Gravity.CENTER));
        row.addView(button, new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 46)));
        TextView text = Ui.text(this, title, 23, Ui.TEXT);
        text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.leftMargin = Ui.dp(this, 13);
        row.addView(text, textParams);
        button.setOnTouchListener(NativeViews.pressScale(0.92f));
        button.setOnClickListener(back);
        return row;
    }

    private View emptyText(String text) {
        // A null or empty message falls back to "暂无内容".
        TextView label = Ui.text(this, text == null || text.length() == 0 ? "暂无内容" : text, 13, Ui.MUTED);
        label.setGravity(Gravity.CENTER);
        label.setPadding(Ui.dp(this, 15), Ui.dp(this, 38), Ui.dp(this, 15), Ui.dp(this, 38));
        return label;
    }

    private static String formatNumber(long value) {
        // Locale.US keeps '.' as the decimal separator. Examples: 123456 → "12.3万", 150000000 →
        // "1.5亿", 9999 → "9999". %.1f rounds, so 99995 gives "10.0万".
        if (value >= 100000000L) return String.format(Locale.US, "%.1f亿", value / 100000000.0);
        if (value >= 10000L) return String.format(Locale.US, "%.1f万", value / 10000.0);
        return String.valueOf(value);
    }

}
