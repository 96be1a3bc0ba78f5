package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCardBattlePage {

    private static final int ACCENT_SOFT = Color.rgb(92, 39, 52);
    private static final int FRIENDLY = Color.rgb(111, 225, 160);
    private static final int WARNING = Color.rgb(244, 194, 82);

    private ScrollView battleScroll;
    private LinearLayout body;
    public boolean busy;
    public int catalogPage;
    private boolean catalogReady;
    private TextView concedeFab;
    private boolean decksReady;
    private boolean editorCatalogTab;
    private Dialog editorDialog;
    private EditText editorNameInput;
    public int editorSlot;
    private ImageView emoteFab;
    private boolean emoteOpen;
    private LinearLayout emoteTray;
    private TextView endTurnFab;
    private boolean localDragActive;
    private boolean matchPageOpen;
    private boolean realtimeWanted;
    private boolean renderDeferredForDrag;
    private int renderFailureCount;
    private boolean renderRetryPending;
    public boolean roomOpen;
    public LinearLayout root;
    private TextView selectedTargetText;
    private String chooserType = "";
    private JSONArray decks = initialDeckPlaceholders();
    public JSONArray draft = new JSONArray();
    public String editorName = "";
    public JSONObject lobby = new JSONObject();
    public final Activity activity;
    public final Handler main;

    /**
     * Every redraw goes through here. While a local drag is in progress the redraw is only flagged
     * as deferred, so the dragged view is not torn out of the hierarchy mid-gesture.
     */
    public void render() {
        if (body == null) return;
        if (localDragActive) {
            renderDeferredForDrag = true;
            return;
        }
        // With the deck editor dialog showing, only the dialog is rebuilt and the page body is
        // left alone. A failed rebuild is retried through the bounded recovery path.
        if (editorSlot > 0 && editorDialog != null && editorDialog.isShowing()) {
            try {
                rebuildEditorDialog();
                renderFailureCount = 0;
            } catch (Throwable e) {
                scheduleRenderRecovery();
            }
            return;
        }
        // The next frame is built off-screen so a failed render keeps the visible frame.
        LinearLayout visibleBody = body;
        // body is pointed at the off-screen column so renderFrame and its helpers, which all
        // append to body, fill nextFrame. It is restored before any branch below uses it.
        LinearLayout nextFrame = Ui.column(activity);
        body = nextFrame;
        boolean rendered;
        try {
            renderFrame();
            rendered = true;
        } catch (Throwable e) {
            rendered = false;
        }
        body = visibleBody;
        if (rendered) {
            renderFailureCount = 0;
            int scrollY = 0;
            try {
                if (battleScroll != null) scrollY = battleScroll.getScrollY();
                int height = visibleBody.getHeight();
                // Pinning the current height keeps the ScrollView from collapsing while old and
                // new frames are swapped, which would clamp the scroll offset.
                if (height > 0) visibleBody.setMinimumHeight(height);
                // The new frame goes in at index 0, so the loop below removes every older child,
                // leaving exactly one frame.
                visibleBody.addView(nextFrame, 0, matchWrap());
                while (visibleBody.getChildCount() > 1) {
                    visibleBody.removeViewAt(visibleBody.getChildCount() - 1);
                }
                if (battleScroll != null) battleScroll.scrollTo(0, Math.max(0, scrollY));
                final int retainedScrollY = scrollY;
                // After the next layout pass the height pin is released and the saved offset is
                // reapplied, since the scroll taken before layout may be clamped to the old
                // content height.
                visibleBody.post(() -> {
                    visibleBody.setMinimumHeight(0);
                    if (battleScroll != null) battleScroll.scrollTo(0, Math.max(0, retainedScrollY));
                });
            } catch (Throwable e) {
                // If attaching the frame failed after the old children were already removed, a
                // placeholder keeps the body from being blank.
                if (visibleBody.getChildCount() == 0) {
                    TextView waiting = label("正在同步实时对局…", 13f, Ui.MUTED);
                    waiting.setGravity(Gravity.CENTER);
                    visibleBody.addView(waiting, matchWrap());
                }
            }
        } else {
            // Counts consecutive failures. Any successful render resets it to 0, and
            // scheduleRenderRecovery stops retrying once it reaches 3.
            renderFailureCount++;
            try {
                renderEssentialLobbyFallback(visibleBody);
                scheduleRenderRecovery();
            } catch (Throwable ignored) { }
        }
    }

    /**
     * A minimal page built only from lobby data, used when the full frame fails to build. Each
     * branch mirrors a lobby stage: confirm, deck selection, live match, or anything else, which
     * offers a manual resync.
     */
    private void renderEssentialLobbyFallback(LinearLayout layout) {
        if (layout == null) return;
        layout.removeAllViews();
        JSONObject match = lobby == null ? null : lobby.optJSONObject("match");
        String stage = lobby == null ? "idle" : lobby.optString("stage", "idle");
        String status = match == null ? "" : match.optString("status", "");
        if ("match".equals(stage) && "confirm".equals(status)) {
            layout.addView(label("确认对战", 20f, Ui.TEXT), matchWrap());
            layout.addView(safeLobbyPair(match.optJSONObject("player_one"), match.optJSONObject("player_two"), false), matchWrap());
            if (!match.optBoolean("viewer_confirmed", false)) {
                addBodyButton("确认对战", true, v -> {
                    JSONObject current = lobby.optJSONObject("match");
                    if (current != null) {
                        HashMap<String, String> fields = new HashMap<>();
                        // The match id is read again at click time, not when the button is built.
                        // It falls back to 0 when the match has no id.
                        fields.put("match_id", String.valueOf(current.optInt("id", 0)));
                        command("confirm_match", fields);
                    }
                });
            } else {
                layout.addView(label("已确认，等待对方确认…", 13f, FRIENDLY), matchWrap());
            }
        } else if ("match".equals(stage) && "deck_select".equals(status)) {
            layout.addView(label("选择本局卡组", 20f, Ui.TEXT), matchWrap());
            layout.addView(safeLobbyPair(match.optJSONObject("player_one"), match.optJSONObject("player_two"), false), matchWrap());
            renderInlineDeckChoices(match);
        } else if ("match".equals(stage) && match != null) {
            renderMinimalLiveMatch(layout, match, match.optJSONObject("state"));
        } else {
            TextView refreshing = label("实时数据正在刷新…", 13f, Ui.MUTED);
            refreshing.setGravity(Gravity.CENTER);
            refreshing.setPadding(0, Ui.dp(activity, 30), 0, Ui.dp(activity, 16));
            layout.addView(refreshing, matchWrap());
            addBodyButton("重新同步", true, v -> {
                HashMap<String, String> fields = new HashMap<>();
                fields.put("need_catalog", "1");
                command("refresh", fields);
            });
        }
    }

    private void scheduleRenderRecovery() {
        // At most one retry is queued at a time, none after three consecutive failures, and none
        // without a Handler.
        if (renderRetryPending || renderFailureCount >= 3 || main == null) return;
        renderRetryPending = true;
        main.postDelayed(() -> {
            renderRetryPending = false;
            // The retry is dropped if realtime updates are no longer wanted or the root view is
            // gone by the time it fires.
            if (realtimeWanted && root != null) render();
        }, 180L);
    }

    private void renderFrame() {
        JSONObject state = currentState();
        if (selectedTargetText != null) {
            selectedTargetText.setText("第 " + (state == null ? 1 : state.optInt("turn", 1)) + " 回合");
        }
        // The chooser and then the editor take over the whole frame, so the lobby and deck grid
        // are not drawn while either is active.
        if (chooserType.length() > 0) {
            renderChooser();
            return;
        }
        if (editorSlot > 0) {
            renderEditor();
            return;
        }
        String stage = lobby.optString("stage", "idle");
        JSONObject match = lobby.optJSONObject("match");
        boolean live = "match".equals(stage) && match != null && match.optJSONObject("state") != null;
        selectedTargetText.setVisibility(live ? View.VISIBLE : View.GONE);
        if (emoteFab != null) emoteFab.setVisibility(live ? View.VISIBLE : View.GONE);
        if (endTurnFab != null) {
            boolean canEndTurn = live && isMyTurn() && !busy;
            endTurnFab.setVisibility(live ? View.VISIBLE : View.GONE);
            endTurnFab.setEnabled(canEndTurn);
            endTurnFab.setAlpha(canEndTurn ? 1f : 0.36f);
            endTurnFab.setContentDescription(canEndTurn ? "结束回合" : "等待对方回合");
        }
        if (concedeFab != null) concedeFab.setVisibility(live ? View.VISIBLE : View.GONE);
        if (!live && emoteTray != null) {
            emoteOpen = false;
            emoteTray.setVisibility(View.GONE);
        }
        // The deck selection dialog is only valid during the deck_select status. Any other stage
        // or status closes it.
        if (!"match".equals(stage) || match == null || !"deck_select".equals(match.optString("status", ""))) {
            closeDeckSelectionDialog();
        }
        // The deck grid is shown only while idle with neither a room nor the match page open.
        // renderLobby runs in every case.
        if ("idle".equals(stage) && !roomOpen && !matchPageOpen) {
            renderDeckGrid();
        }
        renderLobby();
    }

    private void renderDeckGrid() {
        // Until decks are synced only a waiting notice and a resync button are shown, and no tiles
        // are drawn.
        if (!decksReady) {
            LinearLayout waiting = Ui.column(activity);
            waiting.setGravity(Gravity.CENTER);
            waiting.setPadding(0, Ui.dp(activity, 34), 0, Ui.dp(activity, 34));
            TextView title = label("正在同步卡牌与卡组…", 14f, Ui.TEXT);
            title.setGravity(Gravity.CENTER);
            waiting.addView(title, matchWrap());
            TextView hint = label("实时连接会自动补全卡牌，不会生成占位卡组。", 11f, Ui.MUTED);
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(0, Ui.dp(activity, 8), 0, 0);
            waiting.addView(hint, matchWrap());
            body.addView(waiting, matchWrap());
            addBodyButton("重新同步", true, v -> {
                HashMap<String, String> fields = new HashMap<>();
                fields.put("need_catalog", "1");
                command("refresh", fields);
            });
            return;
        }
        if (!catalogReady) {
            TextView notice = label("卡牌图鉴仍在后台同步；已有卡组与匹配功能可正常使用。", 11f, WARNING);
            notice.setPadding(0, 0, 0, Ui.dp(activity, 10));
            body.addView(notice, matchWrap());
        }
        LinearLayout grid = row();
        grid.setGravity(Gravity.TOP);
        LinearLayout repairRow = row();
        boolean hasInvalidDeck = false;
        // The grid shows at most the first three decks. A deck without slot_no takes its 1-based
        // position, so index 0 shows as slot 1.
        int count = Math.min(3, decks.length());
        for (int i = 0; i < count; i++) {
            JSONObject deck = decks.optJSONObject(i);
            if (deck == null) continue;
            int slotNo = deck.optInt("slot_no", i + 1);
            int deckId = deck.optInt("id", 0);
            JSONArray cards = deck.optJSONArray("cards");
            int cardCount = cards == null ? 0 : cards.length();
            boolean valid = deck.optBoolean("valid", false);
            String name = deck.optString("name", "卡组 " + slotNo);
            LinearLayout tile = Ui.column(activity);
            tile.setGravity(Gravity.LEFT);
            tile.setBackground(Ui.bordered(valid ? Ui.CARD : ACCENT_SOFT, valid ? Ui.LINE : WARNING, 22, activity));
            int pad = Ui.dp(activity, 12);
            tile.setPadding(pad, pad, pad, pad);
            tile.addView(label("卡组 " + slotNo, 11f, Ui.MUTED), matchWrap());
            TextView nameText = label(cleanDeckName(name, slotNo), 14f, valid ? Ui.TEXT : WARNING);
            nameText.setPadding(0, Ui.dp(activity, 13), 0, Ui.dp(activity, 4));
            tile.addView(nameText, matchWrap());
            tile.addView(label(cardCount + " / 38", 12f, Ui.MUTED), matchWrap());
            tile.addView(deckBars(cardCount), matchWrap());
            JSONObject match = lobby.optJSONObject("match");
            // Tapping a tile selects that deck for the match only when the deck is valid and the
            // match is in deck_select. Otherwise, including invalid decks during deck_select, it
            // opens the editor.
            if (valid && "match".equals(lobby.optString("stage")) && match != null
                    && "deck_select".equals(match.optString("status"))) {
                tile.setOnClickListener(safeClick(v -> {
                    JSONObject current = lobby.optJSONObject("match");
                    if (current != null) {
                        HashMap<String, String> fields = new HashMap<>();
                        fields.put("match_id", String.valueOf(current.optInt("id")));
                        fields.put("deck_id", String.valueOf(deckId));
                        command("select_deck", fields);
                    }
                }));
            } else {
                tile.setOnClickListener(safeClick(v -> openEditor(deck, slotNo)));
            }
            // Zero width with weight 1 gives every tile an equal share of the row, whether one,
            // two or three tiles are present.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Ui.dp(activity, 138), 1f);
            params.leftMargin = Ui.dp(activity, 4);
            params.rightMargin = Ui.dp(activity, 4);
            grid.addView(tile, params);
            if (!valid) {
                hasInvalidDeck = true;
                addButton(repairRow, "修复卡组 " + slotNo, false, v -> {
                    HashMap<String, String> fields = new HashMap<>();
                    fields.put("slot", String.valueOf(slotNo));
                    command("repair_deck", fields);
                });
            }
        }
        body.addView(grid, matchWrap());
        addBodyButton("卡组管理", true, new NativeDeckManagerDialog.OpenClick(this, activity, decks));
        if (hasInvalidDeck) body.addView(repairRow, matchWrap());
    }

    /**
     * Unlike the grid, this list covers every deck, not just the first three.
     */
    private void renderDecks() {
        section("我的卡组");
        for (int i = 0; i < decks.length(); i++) {
            JSONObject deck = decks.optJSONObject(i);
            if (deck == null) continue;
            int slotNo = deck.optInt("slot_no", i + 1);
            int deckId = deck.optInt("id", 0);
            JSONArray cards = deck.optJSONArray("cards");
            int cardCount = cards == null ? 0 : cards.length();
            boolean valid = deck.optBoolean("valid", false);
            String summary = deck.optString("name", "卡组" + slotNo) + " · " + cardCount + "/38"
                    + (valid ? " · 可匹配" : " · 需调整");
            body.addView(label(summary, 15f, valid ? Ui.TEXT : Color.rgb(244, 171, 76)), matchWrap());
            String message = deck.optString("message", "");
            if (!valid && message.length() > 0) {
                body.addView(label(message, 11f, Ui.MUTED), matchWrap());
            }
            LinearLayout actions = row();
            addButton(actions, "编辑", false, v -> openEditor(deck, slotNo));
            addButton(actions, "自动修复", false, v -> {
                HashMap<String, String> fields = new HashMap<>();
                fields.put("slot", String.valueOf(slotNo));
                command("repair_deck", fields);
            });
            JSONObject match = lobby.optJSONObject("match");
            if ("match".equals(lobby.optString("stage")) && match != null
                    && "deck_select".equals(match.optString("status")) && valid) {
                addButton(actions, "选择上阵", true, v -> {
                    JSONObject current = lobby.optJSONObject("match");
                    if (current != null) {
                        HashMap<String, String> fields = new HashMap<>();
                        fields.put("match_id", String.valueOf(current.optInt("id")));
                        fields.put("deck_id", String.valueOf(deckId));
                        command("select_deck", fields);
                    }
                });
            }
            body.addView(actions, matchWrap());
            spacer(6);
        }
    }

    public void openEditor(JSONObject deck, int slot) {
        // A deck without a positive server id cannot be edited. The user is told to wait and a
        // bootstrap is requested instead.
        if (!battleDataReady() || deck == null || deck.optInt("id", 0) <= 0) {
            showTransient("卡牌与卡组正在实时同步，请稍候");
            requestBattleBootstrap();
            return;
        }
        // Editor state is reset on every open: name, catalog page and tab. The old name input is
        // dropped so captureEditorName does not read a stale view.
        editorSlot = slot;
        editorName = deck.optString("name", "卡组" + slot);
        editorNameInput = null;
        catalogPage = 0;
        editorCatalogTab = false;
        draft = cloneArray(deck.optJSONArray("cards"));
        editorDialog = Ui.dialog(activity);
        editorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editorDialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = editorDialog.getWindow();
        // The transparent background is set before show. After show the window is repainted with
        // the page color, dimmed fully and stretched to full screen.
        if (dialogWindow != null) dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rebuildEditorDialog();
        editorDialog.show();
        Window window = editorDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Ui.BG));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(1f);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
        }
    }

    public void rebuildEditorDialog() {
        if (editorDialog == null) return;
        // The typed name is saved before the content view is replaced, so a rebuild does not lose
        // unsaved input.
        captureEditorName();
        LinearLayout savedBody = body;
        LinearLayout page = Ui.column(activity);
        page.setBackgroundColor(Ui.BG);
        page.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 20), Ui.dp(activity, 14), Ui.dp(activity, 40));
        // The minimum height equals the display height, so short editor content still fills the
        // full-screen dialog.
        page.setMinimumHeight(activity.getResources().getDisplayMetrics().heightPixels);
        // As in render, body is pointed at the dialog page so renderEditor appends there. It is
        // then restored to the page body.
        body = page;
        renderEditor();
        body = savedBody;
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(Ui.BG);
        scroll.setFillViewport(true);
        scroll.setMinimumHeight(activity.getResources().getDisplayMetrics().heightPixels);
        scroll.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editorDialog.setContentView(scroll);
    }

    private void captureEditorName() {
        if (editorNameInput == null) return;
        try {
            String value = ((TextView) editorNameInput).getText().toString().trim();
            // Blank or whitespace-only input keeps the previous name rather than clearing it.
            if (value.length() > 0) editorName = value;
        } catch (Throwable ignored) { }
    }

}
