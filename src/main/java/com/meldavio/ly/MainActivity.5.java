package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private ApiClient api;
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private View currentPage;
    private View pageBeforeCardMenu;

    private View composeOrb;
    private boolean cardMenu;
    private boolean cardDrawing;
    private int cardPageGeneration;
    private int activeTab = 0;
    private int tabBeforeCardMenu = 0;

    private void showCardAlbum() {
        if (!api.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        if (!cardMenu) {
            // Tab and page are saved only when first entering the card menu. If tab 3 was already
            // active, the return target falls back to tab 0 so leaving the album never lands back
            // on the card tab.
            tabBeforeCardMenu = activeTab == 3 ? 0 : activeTab;
            pageBeforeCardMenu = currentPage;
            // The card navigation is rebuilt only on entry. Later calls while the menu is open
            // just move the selection.
            rebuildCardNavigation(102);
        }
        activeTab = 3;
        composeOrb.setVisibility(View.GONE);
        updateNavigationSelection(102, true);
        // Each entry bumps the generation, and every async callback below compares its captured
        // value against it, so a reply for an older card page is dropped instead of writing into
        // views that are no longer shown.
        final int generation = ++cardPageGeneration;
        cardDrawing = false;
        final ListView list = new ListView(this);
        list.setBackgroundColor(Ui.BG);
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(0);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setVerticalScrollBarEnabled(false);
        list.setClipChildren(false);
        list.setClipToPadding(false);
        list.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), Ui.dp(this, 124));
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setScrollingCacheEnabled(false);

        LinearLayout head = Ui.column(this);
        head.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 10));
        LinearLayout titleLine = Ui.row(this);
        titleLine.setGravity(Gravity.CENTER_VERTICAL);
        TextView albumTitle = Ui.text(this, "卡册", 25, Ui.TEXT);
        albumTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleLine.addView(albumTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView status = Ui.text(this, "", 11, Ui.MUTED);
        status.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        status.setVisibility(View.GONE);
        titleLine.addView(status);
        head.addView(titleLine);
        head.addView(Ui.spacer(this, 10));
        final NativeViews.SlidingSegmentedControl cardFilters = new NativeViews.SlidingSegmentedControl(this);
        head.addView(cardFilters, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 52)));
        final LinearLayout decomposeTopBar = Ui.row(this);
        decomposeTopBar.setGravity(Gravity.CENTER_VERTICAL);
        decomposeTopBar.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 6), 0);
        decomposeTopBar.setBackground(Ui.bordered(Color.rgb(15, 16, 22),
                Color.argb(78, 255, 255, 255), 14, this));
        final TextView shardBalance = Ui.text(this, "灵异碎片 —", 12, Ui.TEXT);
        shardBalance.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        decomposeTopBar.addView(shardBalance, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final Button decomposeToggle = Ui.button(this, "分解", false);
        decomposeToggle.setTextSize(12);
        decomposeToggle.setEnabled(false);
        decomposeTopBar.addView(decomposeToggle, new LinearLayout.LayoutParams(Ui.dp(this, 84), Ui.dp(this, 36)));
        LinearLayout.LayoutParams decomposeTopLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 44));
        decomposeTopLp.topMargin = Ui.dp(this, 9);
        head.addView(decomposeTopBar, decomposeTopLp);
        final LinearLayout decomposeBar = Ui.column(this);
        decomposeBar.setVisibility(View.GONE);
        decomposeBar.setPadding(0, Ui.dp(this, 8), 0, 0);
        final TextView decomposeEstimate = Ui.text(this, "已选 0 张 · 预计 0 碎片", 11.5f, Ui.MUTED);
        decomposeEstimate.setGravity(Gravity.CENTER);
        decomposeBar.addView(decomposeEstimate);
        final LinearLayout decomposeButtons = Ui.row(this);
        final Button selectAll = Ui.button(this, "全选当前", false);
        final Button clearSelected = Ui.button(this, "清空", false);
        final Button confirmDecompose = Ui.button(this, "确认分解", true);
        selectAll.setTextSize(12);
        clearSelected.setTextSize(12);
        confirmDecompose.setTextSize(12);
        decomposeButtons.addView(selectAll, new LinearLayout.LayoutParams(0, Ui.dp(this, 39), 1));
        LinearLayout.LayoutParams clearLp = new LinearLayout.LayoutParams(0, Ui.dp(this, 39), 0.72f);
        clearLp.leftMargin = Ui.dp(this, 6);
        decomposeButtons.addView(clearSelected, clearLp);
        LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(0, Ui.dp(this, 39), 1);
        confirmLp.leftMargin = Ui.dp(this, 6);
        decomposeButtons.addView(confirmDecompose, confirmLp);
        LinearLayout.LayoutParams decomposeButtonsLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 39));
        decomposeButtonsLp.topMargin = Ui.dp(this, 7);
        decomposeBar.addView(decomposeButtons, decomposeButtonsLp);
        head.addView(decomposeBar);
        // The header is added as not selectable, so taps on the filter and decompose bar are not
        // list item clicks.
        list.addHeaderView(head, null, false);

        // The cached album is shown at once. The state load below replaces it with the cards
        // returned by decomposeState.
        ApiClient.Result cached = api.cachedCardAlbum();
        final CardAlbumAdapter adapter = new CardAlbumAdapter(
                cached.ok && cached.data != null ? (List) cached.data : new ArrayList<Models.CardItem>());
        adapter.setFilter("ghost");
        list.setAdapter(adapter);
        replacePage(list);

        final String[] filters = {"ghost", "scene", "collab", "item"};
        final String[] filterLabels = {"鬼卡", "场景卡", "纪念卡", "道具卡"};
        // Single-element arrays let the anonymous listeners below share and mutate this state,
        // which Java captures only as effectively final locals.
        final String[] activeDecomposeToken = {""};
        final int[] decomposeShardBalance = {0};
        final boolean[] decomposeSubmitting = {false};
        final Runnable refreshDecomposeState = new Runnable() {
            @Override
            public void run() {
                final int selected = adapter.selectedCount();
                final int predicted = adapter.selectedShardGain();
                decomposeEstimate.setText("已选 " + selected + " 张 · 预计 "
                        + predicted + " 碎片");
                decomposeBar.setVisibility(adapter.isDecomposeMode() ? View.VISIBLE : View.GONE);
                decomposeBar.requestLayout();
                list.requestLayout();
                decomposeToggle.setText(adapter.isDecomposeMode() ? "完成" : "分解");
                // Decompose actions need a non-empty token from decomposeState and no request in
                // flight. Until the first state load succeeds, the token stays empty and every
                // decompose button stays disabled.
                decomposeToggle.setEnabled(!decomposeSubmitting[0] && activeDecomposeToken[0].length() > 0);
                selectAll.setEnabled(!decomposeSubmitting[0] && adapter.eligibleVisibleCount() > 0);
                clearSelected.setEnabled(!decomposeSubmitting[0] && selected > 0);
                confirmDecompose.setEnabled(!decomposeSubmitting[0] && selected > 0
                        && activeDecomposeToken[0].length() > 0);
            }
        };
        // Select-all and clear do not refresh the bar themselves. They rely on the adapter calling
        // this callback when the selection changes.
        adapter.setSelectionChanged(refreshDecomposeState);
        cardFilters.setItems(filterLabels, new NativeViews.SlidingSegmentedControl.Listener() {
            @Override
            public void onSelected(int index) {
                // The eligible count depends on the filter, so the buttons are refreshed after
                // each switch.
                adapter.setFilter(filters[index]);
                refreshDecomposeState.run();
            }
        });
        decomposeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (decomposeSubmitting[0] || activeDecomposeToken[0].length() == 0) return;
                adapter.setDecomposeMode(!adapter.isDecomposeMode());
                refreshDecomposeState.run();
            }
        });
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.selectAllVisible();
            }
        });
        clearSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.clearSelection();
            }
        });

        // The array holder lets the confirm callback re-run this loader after a successful
        // decompose.
        final Runnable[] loadAlbum = new Runnable[1];
        loadAlbum[0] = new Runnable() {
            @Override
            public void run() {
                io.execute(new Runnable() {
                    @Override
                    public void run() {
                        final ApiClient.Result stateResult = api.decomposeState();
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                // Ignore results that arrive after the user left this card page.
                                if (generation != cardPageGeneration
                                        || activeTab != 3 || !cardMenu) return;
                                // Cleared on both success and failure, so a failed load re-enables
                                // the buttons its token allows. The token keeps its previous
                                // value, which is empty on the first load.
                                decomposeSubmitting[0] = false;
                                if (!stateResult.ok || stateResult.data == null) {
                                    status.setVisibility(View.VISIBLE);
                                    status.setText(stateResult.message);
                                    refreshDecomposeState.run();
                                    return;
                                }
                                activeDecomposeToken[0] = ((Models.DecomposeState) stateResult.data).token;
                                decomposeShardBalance[0] = ((Models.DecomposeState) stateResult.data).shards;
                                shardBalance.setText("灵异碎片 " + decomposeShardBalance[0]);
                                adapter.replaceAll(((Models.DecomposeState) stateResult.data).cards);
                                status.setText("");
                                status.setVisibility(View.GONE);
                                refreshDecomposeState.run();
                            }
                        });
                    }
                });
            }
        };
        confirmDecompose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (decomposeSubmitting[0] || adapter.selectedCount() <= 0
                        || activeDecomposeToken[0].length() == 0) return;
                decomposeSubmitting[0] = true;
                status.setVisibility(View.VISIBLE);
                status.setText("分解中…");
                refreshDecomposeState.run();
                // The request is built on the main thread before the background call. The
                // selection is cleared only after a successful reply.
                final Map request = adapter.selectedSnapshot();
                io.execute(new Runnable() {
                    @Override
                    public void run() {
                        final ApiClient.Result result =
                                api.bulkDecompose(request, activeDecomposeToken[0]);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                // The same stale-page check as the loader. Without it, a slow
                                // reply could update a page that has been replaced.
                                if (generation != cardPageGeneration
                                        || activeTab != 3 || !cardMenu) return;
                                if (!result.ok || result.data == null) {
                                    // Only the failure path clears the submitting flag here. On
                                    // success it stays set until the reload below returns, keeping
                                    // the buttons disabled in between.
                                    decomposeSubmitting[0] = false;
                                    status.setText(result.message);
                                    refreshDecomposeState.run();
                                    return;
                                }
                                // The balance is bumped locally by the reported gain for immediate
                                // feedback. The reload then overwrites it with the shard count
                                // from decomposeState.
                                decomposeShardBalance[0] += ((Models.DecomposeResult) result.data).shardGain;
                                shardBalance.setText("灵异碎片 " + decomposeShardBalance[0]);
                                adapter.clearSelection();
                                status.setText(((Models.DecomposeResult) result.data).message);
                                loadAlbum[0].run();
                            }
                        });
                    }
                });
            }
        });
        // Marked as submitting before the first load so every decompose button starts disabled
        // until the state arrives.
        decomposeSubmitting[0] = true;
        refreshDecomposeState.run();
        loadAlbum[0].run();
    }

    private void styleCardAlbumFilter(Button button, boolean on) {
        // A null button is ignored.
        if (button == null) return;
        button.setTextColor(on ? Ui.BLACK : Ui.TEXT);
        button.setBackground(Ui.bordered(on ? Ui.WHITE : Ui.CARD, on ? Color.WHITE : Ui.LINE, 14, this));
    }

    private int cardAlbumCellHeight() {
        // Cells use a 2:3 card plus 34dp for the text below. For a 103px card: round(154.5) = 155,
        // plus 34dp.
        return Math.round(cardAlbumCardWidth() * 1.5f) + Ui.dp(this, 34);
    }

    private int cardAlbumCardWidth() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Three columns across the screen minus 28dp, matching the list's 14dp side padding.
        // Math.max keeps the width at least 1 on tiny screens.
        int columnWidth = Math.max(1, (screenWidth - Ui.dp(this, 28)) / 3);
        // Each card is its column width minus a 7dp gap, clamped to 84..106dp. At density 1 on a
        // 360px screen: (360 - 28) / 3 = 110, minus 7 = 103, which is within range.
        return Math.max(Ui.dp(this, 84), Math.min(Ui.dp(this, 106), columnWidth - Ui.dp(this, 7)));
    }

    private void showCardSkinViewer(final Models.CardItem card, final CardAlbumAdapter adapter) {
        // Without skins there is no viewer. A card with a non-empty image opens its media
        // directly, and a null card does nothing.
        if (card == null || card.skins.isEmpty()) {
            if (card != null && card.image.length() > 0) openCardMedia(card);
            return;
        }
        final Dialog d = Ui.dialog(MainActivity.this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout content = Ui.column(MainActivity.this);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        content.setBackgroundColor(Color.TRANSPARENT);
        Ui.prepareDialogEnter(content);
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // At density 1 on a 360px screen: min(226, 238) = 226 wide, 339 tall, pages 268 wide.
        final int cardWidth = Math.min(Ui.dp(this, 226), screenWidth - Ui.dp(this, 122));
        final int cardHeight = Math.round(cardWidth * 1.5f);
        final int pageWidth = cardWidth + Ui.dp(this, 42);
        final HorizontalScrollView rail = new HorizontalScrollView(MainActivity.this);
        rail.setHorizontalScrollBarEnabled(false);
        rail.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rail.setFillViewport(false);
        rail.setClipChildren(false);
        rail.setClipToPadding(false);
        final LinearLayout track = Ui.row(MainActivity.this);
        track.setGravity(Gravity.TOP);
        track.setClipChildren(false);
        track.setClipToPadding(false);
        // Equal side padding centres the first and last page, so page i is centred at scrollX = i
        // * pageWidth. The snap and the initial scroll rely on this. With the example above, (360
        // - 268) / 2 = 46.
        final int sidePadding = Math.max(0, (screenWidth - pageWidth) / 2);
        track.setPadding(sidePadding, Ui.dp(this, 8), sidePadding, Ui.dp(this, 8));
        rail.addView(track, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(rail, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 66) + cardHeight));
        final Button equip = Ui.button(MainActivity.this, "装配皮肤", true);
        LinearLayout.LayoutParams equipLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 46));
        equipLp.leftMargin = equipLp.rightMargin = Ui.dp(this, 23);
        equipLp.topMargin = Ui.dp(this, 10);
        content.addView(equip, equipLp);
        // Opens on the equipped skin, or on the first skin if none is equipped.
        int index = 0;
        for (int i = 0; i < card.skins.size(); i++) {
            if (card.skins.get(i).equipped) {
                index = i;
                break;
            }
        }
        final int[] selectedIndex = new int[]{index};
        final List<NativeViews.CardMediaView> medias = new ArrayList<NativeViews.CardMediaView>();
        final List<NativeViews.RarityFrameLayout> pages = new ArrayList<NativeViews.RarityFrameLayout>();
        final List<TextView> nameLabels = new ArrayList<TextView>();
        for (int i = 0; i < card.skins.size(); i++) {
            final Models.CardSkin skin = card.skins.get(i);
            LinearLayout page = Ui.column(MainActivity.this);
            page.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // Unnamed skins are labelled by position, with the first treated as the base skin and
            // the rest numbered from 2.
            final String text = skin.name.length() > 0 ? skin.name
                    : i == 0 ? "原皮" : "皮肤 " + (i + 1);
            TextView skinName = Ui.text(MainActivity.this, text, 13.5f, Ui.TEXT);
            skinName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            skinName.setGravity(Gravity.CENTER);
            skinName.setSingleLine(true);
            nameLabels.add(skinName);
            page.addView(skinName, new LinearLayout.LayoutParams(cardWidth, Ui.dp(this, 36)));
            final NativeViews.RarityFrameLayout frame = new NativeViews.RarityFrameLayout(MainActivity.this);
            frame.setRarity(card.rarity);
            frame.setPadding(Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2));
            frame.setElevation(Ui.dp(this, isHighRarity(card.rarity) ? 12 : 5));
            pages.add(frame);
            NativeViews.CardMediaView media = new NativeViews.CardMediaView(MainActivity.this, 13);
            // Skins the user does not own are dimmed to 30%.
            media.setAlpha(skin.owned ? 1f : .30f);
            media.bind(skin.image, skin.mediaType, skin.animated, 1_080, false);
            medias.add(media);
            frame.addView(media, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            frame.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A throwaway item carries this skin's media into the viewer, so the album
                    // card itself is left unchanged.
                    Models.CardItem shown = new Models.CardItem();
                    shown.id = card.id; shown.name = skin.name.length() > 0 ? skin.name : card.name;
                    shown.rarity = card.rarity; shown.image = skin.image;
                    shown.mediaType = skin.mediaType; shown.animated = skin.animated;
                    openCardMedia(shown);
                }
            });
            page.addView(frame, new LinearLayout.LayoutParams(cardWidth, cardHeight));
            track.addView(page, new LinearLayout.LayoutParams(
                    pageWidth, Ui.dp(this, 46) + cardHeight));
        }
        final Runnable[] scaleRail = new Runnable[1];
        scaleRail[0] = new Runnable() {
            @Override public void run() {
                // Before layout the rail has no width, and every distance would be meaningless.
                if (rail.getWidth() <= 0) return;
                float viewportCenter = rail.getScrollX() + rail.getWidth() * .5f;
                for (int i = 0; i < pages.size(); i++) {
                    View page = track.getChildAt(i);
                    // If a page view is missing, its centre is derived from the padding and the
                    // page index.
                    float pageCenter = page == null
                            ? sidePadding + pageWidth * i + pageWidth * .5f
                            : page.getLeft() + page.getWidth() * .5f;
                    float distance = Math.abs(pageCenter - viewportCenter);
                    // Focus is 1 when a page sits in the centre and falls linearly to 0 at one
                    // page width away. At half a page off, focus is 0.5, giving scale 0.96 and
                    // alpha 0.82.
                    float focus = 1f - Math.min(1f, distance / Math.max(1f, pageWidth));
                    float scale = .86f + .20f * focus;
                    NativeViews.RarityFrameLayout face = pages.get(i);
                    face.setScaleX(scale); face.setScaleY(scale);
                    face.setAlpha(.64f + .36f * focus);
                    face.setTranslationZ(Ui.dp(MainActivity.this, 3 + focus * 13));
                    nameLabels.get(i).setAlpha(.52f + .48f * focus);
                }
            }
        };
        final Runnable[] render = new Runnable[1];
        render[0] = new Runnable() {
            @Override public void run() {
                // Rebinds every skin, passing the last flag as true only for the selected one,
                // then sets the equip button from ownership and equip state.
                Models.CardSkin selected = card.skins.get(selectedIndex[0]);
                for (int i = 0; i < medias.size(); i++) {
                    Models.CardSkin item = card.skins.get(i);
                    medias.get(i).bind(item.image, item.mediaType,
                            item.animated, 1_080, i == selectedIndex[0]);
                    medias.get(i).setAlpha(item.owned ? 1f : .30f);
                }
                if (!card.owned || !selected.owned) {
                    equip.setText("未拥有"); equip.setEnabled(false);
                } else if (selected.equipped) {
                    equip.setText("已装配"); equip.setEnabled(false);
                } else { equip.setText("装配皮肤"); equip.setEnabled(true); }
                scaleRail[0].run();
            }
        };
        rail.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // Pages are rescaled on every move so the focus effect follows the finger.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
                    rail.post(scaleRail[0]);
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                    rail.postDelayed(new Runnable() {
                        @Override public void run() {
                            // Snap to the nearest skin page once the touch ends.
                            int settled = Math.round(rail.getScrollX() / (float) pageWidth);
                            selectedIndex[0] = Math.max(0, Math.min(card.skins.size() - 1, settled));
                            rail.smoothScrollTo(selectedIndex[0] * pageWidth, 0);
                            render[0].run();
                            rail.postDelayed(scaleRail[0], 72);
                        }
                    }, 105);
                // Returning false leaves the scroll view to handle the touch itself.
                return false;
            }
        });
        equip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final Models.CardSkin selected = card.skins.get(selectedIndex[0]);
                // The same conditions that disable the button, checked again because the button
                // can still be tapped before render runs.
                if (!card.owned || !selected.owned || selected.equipped) return;
                equip.setEnabled(false);
                io.execute(new Runnable() { @Override public void run() {
                    final ApiClient.Result r = api.equipCardSkin(card.id, selected.id);
                    main.post(new Runnable() { @Override public void run() {
                        // On failure, render restores the button from the unchanged skin state.
                        if (!r.ok) { Ui.toast(MainActivity.this, r.message); render[0].run(); return; }
                        // Exactly the chosen skin is marked equipped. The card mirrors its media,
                        // and the adapter is notified so the album cell shows it.
                        for (Models.CardSkin item : card.skins) item.equipped = item.id == selected.id;
                        card.equippedSkinId = selected.id;
                        card.image = selected.image; card.mediaType = selected.mediaType;
                        card.animated = selected.animated; adapter.notifyDataSetChanged();
                        render[0].run();
                    }}); }});
            }
        });
        d.setContentView(content);
        d.setCanceledOnTouchOutside(true);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The system window animation is turned off. The content is animated by Ui.dialogEnter
            // after show instead.
            w.setWindowAnimations(0);
            w.setDimAmount(.82f);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {
                Window dialogWindow = d.getWindow();
                // The dialog is widened to the full screen width, because the side padding was
                // computed from that width to centre pages.
                if (dialogWindow != null) dialogWindow.setLayout(
                        getResources().getDisplayMetrics().widthPixels,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Scrolls to the selected page once shown. Scaling is posted so it runs after the
                // rail has a width.
                rail.scrollTo(selectedIndex[0] * pageWidth, 0);
                rail.post(scaleRail[0]);
                Ui.dialogEnter(content);
            }
        });
        // Render runs before showing so the equip button and media start in the right state.
        render[0].run();
        d.show();
    }

    /**
     * Returns the new page generation, or -1 after redirecting to login. Unlike the album, the
     * saved tab here is taken as-is.
     */
    private int beginNativeCardPage(int navId) {
        if (!api.isLoggedIn()) {
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
            return -1;
        }
        if (!cardMenu) {
            tabBeforeCardMenu = activeTab;
            pageBeforeCardMenu = currentPage;
            rebuildCardNavigation(navId);
        }
        activeTab = 3;
        composeOrb.setVisibility(View.GONE);
        updateNavigationSelection(navId, true);
        cardDrawing = false;
        return ++cardPageGeneration;
    }
}
