package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the card-battle screens: deck editor, lobby, matchmaking, friend room and the catalog
 * dialog. The draft holds one entry per card copy, so its length is the deck size, checked against
 * 38.
 */
final class NativeCardBattlePage {
    private static final int FRIENDLY = Color.rgb(111, 225, 160);
    private static final int WARNING = Color.rgb(244, 194, 82);
    public final Activity activity;
    private LinearLayout body;
    int browserPage;
    private Dialog catalogDialog;

    public int catalogPage;

    private boolean decksReady;
    public JSONArray draft = new JSONArray();

    private Dialog editorDialog;
    public String editorName = "";
    private EditText editorNameInput;
    private boolean editorCatalogTab;
    public int editorSlot;
    public JSONObject lobby = new JSONObject();
    private JSONObject profile = new JSONObject();

    public boolean roomOpen;
    private boolean matchPageOpen;
    private int matchingIndex;
    private int matchingTicks;

    private FrameLayout matchingOpponentAvatar;


    private TextView matchingOpponentName;


    private void renderEditor() {
        LinearLayout toolbar = row();
        addButton(toolbar, "返回", false, new View.OnClickListener() {
            public void onClick(View view) {
                // Leaving discards the unsaved draft name and slot without sending anything.
                editorNameInput = null;
                editorSlot = 0;
                if (editorDialog != null) {
                    editorDialog.dismiss();
                    editorDialog = null;
                }
                if (editorDialog != null) {
                    rebuildEditorDialog();
                } else {
                    render();
                }
            }
        });
        addButton(toolbar, "保存卡组", true, new View.OnClickListener() {
            public void onClick(View view) {
                // Reads the typed name before the fields are built and before editorNameInput is
                // cleared below. Otherwise the save would send a stale name.
                captureEditorName();
                HashMap<String, String> fields = new HashMap<String, String>();
                fields.put("slot", String.valueOf(editorSlot));
                fields.put("name", editorName);
                fields.put("cards_json", draft.toString());
                // The slot is copied into fields first, then editor state is reset and the dialog
                // dismissed before the save command is sent.
                editorSlot = 0;
                if (editorDialog != null) {
                    editorDialog.dismiss();
                    editorDialog = null;
                }
                editorNameInput = null;
                command("save_deck", fields);
            }
        });
        body.addView(toolbar, matchWrap());

        section("卡组编辑 · " + cleanDeckName(editorName, editorSlot));
        body.addView(label("卡组昵称", 10.5f, Ui.MUTED), matchWrap());
        editorNameInput = Ui.input(activity, "输入卡组昵称", false);
        editorNameInput.setText(editorName);
        editorNameInput.setSingleLine(true);
        editorNameInput.setContentDescription("卡组昵称");
        LinearLayout.LayoutParams nameParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 52));
        nameParams.topMargin = Ui.dp(activity, 7);
        nameParams.bottomMargin = Ui.dp(activity, 10);
        body.addView(editorNameInput, nameParams);

        // Deck size status; highlighted once the deck holds exactly 38 cards.
        body.addView(label("当前 " + draft.length() + "/38 张 · 点击卡面查看完整效果", 12.0f,
                draft.length() == 38 ? FRIENDLY : WARNING), matchWrap());

        LinearLayout tabs = row();
        tabs.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 18, activity));
        int inset = Ui.dp(activity, 4);
        tabs.setPadding(inset, inset, inset, inset);
        addButton(tabs, "已选卡牌 " + draft.length(), !editorCatalogTab, new View.OnClickListener() {
            public void onClick(View view) {
                editorCatalogTab = false;
                catalogPage = 0;
                rebuildEditorDialog();
            }
        });
        addButton(tabs, "加入卡牌", editorCatalogTab, new View.OnClickListener() {
            public void onClick(View view) {
                editorCatalogTab = true;
                catalogPage = 0;
                rebuildEditorDialog();
            }
        });
        LinearLayout.LayoutParams tabParams = matchWrap();
        tabParams.topMargin = Ui.dp(activity, 14);
        tabParams.bottomMargin = Ui.dp(activity, 12);
        body.addView(tabs, tabParams);

        if (editorCatalogTab) {
            renderEditorCatalog();
        } else {
            renderEditorSelected();
        }
    }

    private void renderEditorSelected() {
        // Each distinct card appears once, with its copy count on the tile.
        final List<String> keys = uniqueSortedKeys(draft);
        if (keys.isEmpty()) {
            TextView empty = label("还没有选择卡牌，点击上方“加入卡牌”开始。", 13.0f, Ui.MUTED);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, Ui.dp(activity, 36), 0, Ui.dp(activity, 36));
            body.addView(empty, matchWrap());
            return;
        }
        final int selectedPageSize = 12;
        // Ceiling division with a floor of one page: 25 distinct cards at 12 per page give 3
        // pages.
        final int pageCount = Math.max(1, (keys.size() + selectedPageSize - 1) / selectedPageSize);
        // catalogPage is shared by both tabs and may point past the end after cards are removed,
        // so it is clamped before use.
        catalogPage = Math.max(0, Math.min(catalogPage, pageCount - 1));
        if (pageCount > 1) {
            LinearLayout nav = row();
            addButton(nav, "上一页", false, new View.OnClickListener() {
                public void onClick(View view) {
                    catalogPage = Math.max(0, catalogPage - 1);
                    rebuildEditorDialog();
                }
            }).setEnabled(catalogPage > 0);
            TextView pageLabel = label((catalogPage + 1) + " / " + pageCount, 12.0f, Ui.MUTED);
            pageLabel.setGravity(Gravity.CENTER);
            nav.addView(pageLabel, weightedWrap(0.72f));
            addButton(nav, "下一页", false, new View.OnClickListener() {
                public void onClick(View view) {
                    catalogPage = Math.min(pageCount - 1, catalogPage + 1);
                    rebuildEditorDialog();
                }
            }).setEnabled(catalogPage + 1 < pageCount);
            body.addView(nav, matchWrap());
        }
        // Page index 1 covers keys 12 to 23. The last page may be shorter.
        int start = catalogPage * selectedPageSize;
        int end = Math.min(keys.size(), start + selectedPageSize);
        LinearLayout selectedGrid = null;
        for (int i = start; i < end; i++) {
            final String key = keys.get(i);
            int count = countKey(draft, key);
            // A new row every three tiles, counted from the page start, so each page begins a
            // fresh row.
            if ((i - start) % 3 == 0) {
                selectedGrid = row();
                selectedGrid.setGravity(Gravity.TOP);
                body.addView(selectedGrid, matchWrap());
            }
            LinearLayout tile = cardTile(key, "已选 ×" + count, true);
            tile.setOnClickListener(safeClick(new View.OnClickListener() {
                public void onClick(View view) {
                    showEditorCardDialog(key, true, true);
                }
            }));
            addGridTile(selectedGrid, tile);
        }
    }

    private void renderEditorCatalog() {
        final List<String> keys = playableCatalogKeys();
        if (keys.isEmpty()) {
            TextView empty = label("卡牌目录正在通过实时连接同步…", 13.0f, Ui.MUTED);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, Ui.dp(activity, 36), 0, Ui.dp(activity, 36));
            body.addView(empty, matchWrap());
            // While the catalog is empty, a placeholder is shown and battle bootstrap data is
            // requested again on every render.
            requestBattleBootstrap();
            return;
        }
        final int pageSize = 12;
        final int pages = Math.max(1, (keys.size() + pageSize - 1) / pageSize);
        catalogPage = Math.max(0, Math.min(catalogPage, pages - 1));
        LinearLayout nav = row();
        addButton(nav, "上一页", false, new View.OnClickListener() {
            public void onClick(View view) {
                catalogPage = Math.max(0, catalogPage - 1);
                // Inside the editor dialog only the dialog is rebuilt. Otherwise the whole page
                // renders again.
                if (editorDialog != null) rebuildEditorDialog(); else render();
            }
        }).setEnabled(catalogPage > 0);
        TextView pageText = label((catalogPage + 1) + " / " + pages, 12.0f, Ui.MUTED);
        pageText.setGravity(Gravity.CENTER);
        nav.addView(pageText, weightedWrap(0.72f));
        addButton(nav, "下一页", false, new View.OnClickListener() {
            public void onClick(View view) {
                // Recomputes the last page index from keys. This gives the same value as pages.
                catalogPage = Math.min(Math.max(0, (keys.size() + pageSize - 1) / pageSize - 1), catalogPage + 1);
                if (editorDialog != null) rebuildEditorDialog(); else render();
            }
        }).setEnabled(catalogPage + 1 < pages);
        body.addView(nav, matchWrap());

        int start = catalogPage * pageSize;
        int end = Math.min(keys.size(), start + pageSize);
        LinearLayout pageGrid = null;
        for (int i = start; i < end; i++) {
            final String key = keys.get(i);
            JSONObject definition = cardDefinition(key);
            // Keys with no card definition produce no tile.
            if (definition == null) continue;
            int owned = definition.optInt("owned_quantity", 0);
            int limit = definition.optInt("copy_limit", 0);
            int selectedCount = countKey(draft, key);
            int maxAllowed = Math.min(owned, limit);
            // A card can be added only while the deck is under 38 and its count is below
            // min(owned, copy_limit). Owned 3 and limit 2 allow 2. Missing fields default to 0, so
            // such a card is never addable.
            final boolean enabled = draft.length() < 38 && selectedCount < maxAllowed;
            if ((i - start) % 3 == 0) {
                pageGrid = row();
                pageGrid.setGravity(Gravity.TOP);
                body.addView(pageGrid, matchWrap());
            }
            LinearLayout tile = cardTile(key, definition.optInt("cost", 0) + "费 · " + selectedCount + "/" + maxAllowed, enabled);
            tile.setAlpha(enabled ? 1.0f : 0.58f);
            // Disabled tiles stay clickable. The enabled flag goes to the detail dialog instead.
            tile.setOnClickListener(safeClick(new View.OnClickListener() {
                public void onClick(View view) {
                    showEditorCardDialog(key, false, enabled);
                }
            }));
            addGridTile(pageGrid, tile);
        }
    }

    private void renderLobby() {
        String stage = lobby.optString("stage", "idle");
        if (roomOpen) {
            renderRoomScreen();
        } else if ("invite".equals(stage)) {
            renderInvite();
        } else if ("match".equals(stage)) {
            renderMatch(lobby.optJSONObject("match"));
        } else if ("queue".equals(stage) || matchPageOpen) {
            renderMatchmakingScreen("queue".equals(stage));
        } else if (!decksReady) {
        } else {
            LinearLayout battleActions = row();
            Button match = Ui.button(activity, "匹配", true);
            match.setTextSize(15.0f);
            match.setOnClickListener(safeClick(new View.OnClickListener() {
                public void onClick(View view) {
                    // The flag is set and the page rendered before queue_join, so "正在进入匹配" shows
                    // until the lobby stage becomes "queue".
                    matchPageOpen = true;
                    render();
                    command("queue_join", new HashMap<String, String>());
                }
            }));
            Button room = Ui.button(activity, "创建房间", false);
            room.setTextSize(15.0f);
            room.setOnClickListener(safeClick(new View.OnClickListener() {
                public void onClick(View view) {
                    roomOpen = true;
                    render();
                }
            }));
            battleActions.addView(match, weightedHeight(1.0f, 56));
            battleActions.addView(room, weightedHeight(1.0f, 56));
            body.addView(battleActions, matchWrap());
            addBodyButton("查看卡牌", false, new View.OnClickListener() {
                public void onClick(View view) {
                    showCatalogDialog();
                }
            });
        }
    }

    private void renderMatchmakingScreen(final boolean matching) {
        LinearLayout header = row();
        Button back = Ui.button(activity, "返回", false);
        back.setOnClickListener(safeClick(new View.OnClickListener() {
            public void onClick(View view) {
                matchPageOpen = false;
                // While queued, only queue_leave is sent. Re-rendering now would still show this
                // screen, because the stage is still "queue".
                if (matching) {
                    command("queue_leave", new HashMap<String, String>());
                } else {
                    render();
                }
            }
        }));
        header.addView(back, new LinearLayout.LayoutParams(Ui.dp(activity, 92), Ui.dp(activity, 46)));
        TextView title = label("实时匹配", 21.0f, Ui.TEXT);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        header.addView(title, weightedWrap(1.0f));
        body.addView(header, matchWrap());

        spacer(18);
        body.addView(matchingPair(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(activity, 178)));
        TextView state = label(matching ? "正在匹配" : "正在进入匹配", 14.0f, FRIENDLY);
        state.setGravity(Gravity.CENTER);
        state.setPadding(0, Ui.dp(activity, 18), 0, Ui.dp(activity, 18));
        body.addView(state, matchWrap());
        addBodyButton(matching ? "取消匹配" : "返回", false, new View.OnClickListener() {
            public void onClick(View view) {
                matchPageOpen = false;
                if (matching) {
                    command("queue_leave", new HashMap<String, String>());
                } else {
                    render();
                }
            }
        });
    }

    public void showCatalogDialog() {
        showCatalogDialog(browserPage);
    }

    private void showCatalogDialog(int requestedPage) {
        if (catalogDialog != null) {
            // Any dismiss failure is ignored, so a new dialog can always open and only one catalog
            // dialog is kept.
            try { catalogDialog.dismiss(); } catch (Throwable ignored) {}
            catalogDialog = null;
        }

        List<String> keys = playableCatalogKeys();
        int pageSize = 12;
        int pages = Math.max(1, (keys.size() + pageSize - 1) / pageSize);
        browserPage = Math.max(0, Math.min(requestedPage, pages - 1));
        // The catalog lists every card in one vertically scrolling grid, always from the top.
        browserPage = 0;
        LinearLayout dialog = dialogShell("卡牌图鉴 · 下滑查看全部");

        LinearLayout listBody = Ui.column(activity);
        int start = 0;
        int end = keys.size();
        LinearLayout row = null;
        for (int i = start; i < end; i++) {
            final String key = keys.get(i);
            if ((i - start) % 3 == 0) {
                row = row();
                row.setGravity(Gravity.TOP);
                listBody.addView(row, matchWrap());
            }
            LinearLayout tile = cardTile(key, "点击查看能力", true);
            tile.setOnClickListener(safeClick(new View.OnClickListener() {
                public void onClick(View view) {
                    showEditorCardDialog(key, false, false);
                }
            }));
            addDialogGridTile(row, tile);
        }
        // start is always 0 here, so this holds only when there are no playable cards.
        if (start >= end) {
            TextView emptyText = label("暂无可用卡牌", 13.0f, Ui.MUTED);
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setPadding(0, Ui.dp(activity, 36), 0, Ui.dp(activity, 36));
            listBody.addView(emptyText, matchWrap());
        }

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(listBody, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(activity, 430)));

        // The dialog is created before the footer so the close button can dismiss this exact
        // instance.
        final Dialog modal = createDialog(dialog);
        catalogDialog = modal;
        LinearLayout footer = row();
        addCloseButton(footer, modal);
        dialog.addView(footer, matchWrap());
        showDialog(modal, dialog);
    }

    private LinearLayout matchingPair() {
        LinearLayout contest = row();
        contest.setGravity(Gravity.CENTER);
        contest.setBackgroundColor(Color.TRANSPARENT);
        contest.setPadding(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 8));
        contest.addView(avatarSeat(profile, "我方", false), weightedWrap(1.0f));
        TextView vs = label("对战", 18.0f, WARNING);
        vs.setGravity(Gravity.CENTER);
        contest.addView(vs, new LinearLayout.LayoutParams(Ui.dp(activity, 62), ViewGroup.LayoutParams.WRAP_CONTENT));
        // Seeds the opponent seat with the candidate at the current matchingIndex. animateMatching
        // then rotates it.
        JSONObject firstCandidate = currentMatchCandidate();
        LinearLayout opponent = Ui.column(activity);
        opponent.setGravity(Gravity.CENTER);
        matchingOpponentAvatar = exactAvatar(firstCandidate);
        // INVISIBLE rather than GONE keeps the 70dp slot, so the name label does not shift when a
        // later tick shows an avatar.
        if (firstCandidate.optString("avatar", "").trim().length() == 0) matchingOpponentAvatar.setVisibility(View.INVISIBLE);
        opponent.addView(matchingOpponentAvatar, new LinearLayout.LayoutParams(Ui.dp(activity, 70),
                Ui.dp(activity, 70)));
        matchingOpponentName = label(firstCandidate.optString("name", "等待正在匹配的玩家"), 12.0f, Ui.TEXT);
        matchingOpponentName.setGravity(Gravity.CENTER);
        opponent.addView(matchingOpponentName, matchWrap());
        contest.addView(opponent, weightedWrap(1.0f));
        return contest;
    }

    private JSONObject currentMatchCandidate() {
        JSONArray source = lobby.optJSONArray("candidates");
        // "candidates" takes precedence. "matchmaking_candidates" is read only when the first is
        // missing or empty. With neither, an empty object makes callers show the placeholder name
        // and hide the avatar.
        if (source == null || source.length() == 0) source = lobby.optJSONArray("matchmaking_candidates");
        if (source == null || source.length() == 0) return new JSONObject();
        // The modulo lets matchingIndex grow without bound: with 5 candidates, index 7 shows slot
        // 2. If the counter ever wraps negative, Math.max clamps it to slot 0. Null entries come
        // back as an empty object, so callers can use optString without checks.
        return source.optJSONObject(Math.max(0, matchingIndex % source.length())) == null
                ? new JSONObject() : source.optJSONObject(Math.max(0, matchingIndex % source.length()));
    }

    public void animateMatching() {
        // Outside the "queue" stage the tick counter and candidate index stay frozen.
        if (!"queue".equals(lobby.optString("stage", ""))) return;
        matchingTicks++;
        // Advance to the next candidate every second tick.
        if ((matchingTicks & 1) == 0) matchingIndex++;
        JSONObject candidate = currentMatchCandidate();
        String avatar = candidate.optString("avatar", "").trim();
        // Both views are null until matchingPair has built the matchmaking screen.
        if (matchingOpponentAvatar != null) {
            // Only an AvatarView can be rebound to a new image. With no avatar URL, or any other
            // view type, the seat is hidden.
            if (avatar.length() > 0 && matchingOpponentAvatar instanceof NativeViews.AvatarView) {
                NativeViews.AvatarView avatarView = (NativeViews.AvatarView) matchingOpponentAvatar;
                avatarView.bind(avatar, candidate.optString("avatar_frame", ""));
                avatarView.setContentDescription(candidate.optString("name", "正在匹配") + "的头像");
                avatarView.setVisibility(View.VISIBLE);
            } else {
                matchingOpponentAvatar.setVisibility(View.INVISIBLE);
            }
        }
        if (matchingOpponentName != null) {
            String name = candidate.optString("name", "").trim();
            if (name.length() > 0) {
                matchingOpponentName.setText(name);
            } else {
                // The dots cycle every two ticks: ticks 0–1 give one dot, 2–3 two, 4–5 three, and
                // tick 6 starts over.
                int phase = (matchingTicks / 2) % 3 + 1;
                String dots = phase == 1 ? "·" : phase == 2 ? "··" : "···";
                matchingOpponentName.setText("等待正在匹配的玩家" + dots);
            }
        }
    }

    private void renderRoomScreen() {
        LinearLayout header = row();
        Button back = Ui.button(activity, "返回", false);
        back.setOnClickListener(safeClick(new View.OnClickListener() {
            public void onClick(View view) {
                roomOpen = false;
                render();
            }
        }));
        header.addView(back, new LinearLayout.LayoutParams(Ui.dp(activity, 92), Ui.dp(activity, 46)));
        TextView title = label("好友房间", 21.0f, Ui.TEXT);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        header.addView(title, weightedWrap(1.0f));
        body.addView(header, matchWrap());
        spacer(18);
        body.addView(lobbyPair(profile, (JSONObject) null, true), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 190)));
        spacer(14);
        addBodyButton("选择好友", true, new View.OnClickListener() {
            public void onClick(View view) {
                showFriendPickerDialog();
            }
        });
    }

}
