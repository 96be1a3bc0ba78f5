package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private FrameLayout root;

    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private ApiClient api;
    private final List<Models.Post> posts = new ArrayList<Models.Post>();
    private final Set<Integer> animatedPosts = new HashSet<Integer>();
    private String homeGreetingName = "";
    private ListView list;
    private LinearLayout loadingFooter;
    private EditText searchInput;
    private PostAdapter adapter;
    private int cursor;
    private int feedGeneration;
    private long feedCacheAt;
    private boolean loading;
    private boolean hasMore = true;
    private boolean bootShown;
    private String activeSearch = "";
    private int activeTab = 0;

    // -------------------- home --------------------

    private void showAccessSequence() {
        // The flag is set before any view is built, so the sequence runs at most once per activity
        // instance.
        if (bootShown || root == null) return;
        bootShown = true;
        final FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundResource(R.drawable.home_background);
        final TextView status = Ui.text(this, "正在进入驭鬼者论坛…", 15f, Ui.TEXT);
        status.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        status.setGravity(Gravity.CENTER);
        overlay.addView(status, new FrameLayout.LayoutParams(-1, -1));
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        final String chars = "0123456789ABCDEF/\\\\|-=+_";
        final Runnable decode = new Runnable() {
            private int frame;
            public void run() {
                // The fade-out removes the overlay after about 860 ms. From then on, the next
                // frame finds it detached and the chain stops.
                if (!overlay.isAttachedToWindow()) return;
                StringBuilder line = new StringBuilder();
                // chars has 24 characters, so each frame shifts the pattern by 7 and each column
                // by 13. For example, at frame 1 and column 2, (7 + 26) % 24 = 9 picks '9'.
                for (int i = 0; i < 22; i++) line.append(chars.charAt((frame * 7 + i * 13) % chars.length()));
                status.setText(line.toString());
                frame++;
                // 16 frames 72 ms apart take about 1.15 s after the first frame at 640 ms.
                if (frame < 16) main.postDelayed(this, 72);
                else {
                    status.setText("检测成功，正在接入权限");
                    status.setAlpha(0f);
                    status.animate().alpha(1f).setDuration(220).start();
                }
            }
        };
        main.postDelayed(decode, 640);
        // The fade starts at 500 ms, which is before the first decode frame at 640 ms, and lasts
        // 360 ms.
        main.postDelayed(new Runnable() {
            public void run() {
                overlay.animate().alpha(0f).setDuration(360).withEndAction(new Runnable() {
                    public void run() { root.removeView(overlay); }
                }).start();
            }
        }, 500);
    }

    final void performLogout() {
        // Logging out when no one is logged in only shows a toast. No dialog is opened.
        if (!api.isLoggedIn()) {
            Ui.toast(this, "当前未登录");
            return;
        }
        final Dialog dialog = Ui.dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout wrap = Ui.column(this);
        wrap.setPadding(Ui.dp(this, 22), Ui.dp(this, 20), Ui.dp(this, 22), Ui.dp(this, 20));
        wrap.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        Ui.prepareDialogEnter(wrap);
        TextView title = Ui.text(this, "退出登录", 20f, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        wrap.addView(title);
        TextView message = Ui.text(this, "确定退出当前账号？", 14f, Ui.MUTED);
        LinearLayout.LayoutParams messageLp = new LinearLayout.LayoutParams(-1, -2);
        messageLp.topMargin = Ui.dp(this, 10);
        wrap.addView(message, messageLp);
        LinearLayout actions = Ui.row(this);
        LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48));
        actionsLp.topMargin = Ui.dp(this, 22);
        Button cancel = Ui.button(this, "取消", false);
        final Button confirm = Ui.button(this, "退出", true);
        actions.addView(cancel, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
        LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1);
        confirmLp.leftMargin = Ui.dp(this, 10);
        actions.addView(confirm, confirmLp);
        wrap.addView(actions, actionsLp);
        dialog.setContentView(wrap);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window's own animation is turned off because the content is animated by
            // Ui.dialogEnter when the dialog is shown.
            window.setWindowAnimations(0);
            window.setDimAmount(0.86f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { Ui.dismissDialog(dialog); }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabling the button stops a second tap from queuing another logout while the
                // first is running.
                confirm.setEnabled(false);
                confirm.setText("退出中…");
                io.execute(new Runnable() {
                    public void run() {
                        // logout runs on the worker pool. All view and field updates are posted
                        // back to the main thread.
                        api.logout();
                        main.post(new Runnable() {
                            public void run() {
                                // The cached greeting is cleared before showHome so the home page
                                // does not show the previous account's name.
                                homeGreetingName = "";
                                Ui.dismissDialog(dialog);
                                Ui.toast(MainActivity.this, "已退出登录");
                                showHome();
                            }
                        });
                    }
                });
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {
                Window w = dialog.getWindow();
                if (w != null) {
                    // The width is set after the dialog is shown, at 86% of the screen. For
                    // example, 1080 px gives 928 px, since the fraction is truncated.
                    w.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.86f), WindowManager.LayoutParams.WRAP_CONTENT);
                }
                Ui.dialogEnter(wrap);
            }
        });
        dialog.show();
    }

    private TextView statCard(LinearLayout row, String label, String value) {
        LinearLayout item = Ui.column(this);
        item.setGravity(Gravity.CENTER);
        item.setPadding(Ui.dp(this, 6), Ui.dp(this, 15), Ui.dp(this, 6), Ui.dp(this, 14));
        item.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 21, this));
        TextView number = Ui.text(this, value, 19f, Ui.TEXT);
        number.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        number.setGravity(Gravity.CENTER);
        item.addView(number);
        TextView caption = Ui.text(this, label, 10.5f, Ui.MUTED);
        caption.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams captionLp = new LinearLayout.LayoutParams(-1, -2);
        captionLp.topMargin = Ui.dp(this, 4);
        item.addView(caption, captionLp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 76), 1);
        // Only cards after the first get a left margin, so the gaps fall between cards and not at
        // the row edge.
        if (row.getChildCount() > 0) lp.leftMargin = Ui.dp(this, 8);
        row.addView(item, lp);
        // The value view is returned so the caller can update the number later.
        return number;
    }

    private View shortcutCard(String title, String body, String icon) {
        LinearLayout item = Ui.column(this);
        item.setPadding(Ui.dp(this, 15), Ui.dp(this, 14), Ui.dp(this, 15), Ui.dp(this, 13));
        item.setBackground(Ui.glass(this, 22));
        item.setOnTouchListener(NativeViews.pressScale(0.97f));
        NativeViews.VectorIconView iconView = new NativeViews.VectorIconView(this, icon);
        iconView.setIconColor(Ui.TEXT);
        item.addView(iconView, new LinearLayout.LayoutParams(Ui.dp(this, 25), Ui.dp(this, 25)));
        TextView name = Ui.text(this, title, 15f, Ui.TEXT);
        name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(-1, -2);
        nameLp.topMargin = Ui.dp(this, 10);
        item.addView(name, nameLp);
        TextView summary = Ui.text(this, body, 10.5f, Ui.MUTED);
        summary.setMaxLines(2);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        item.addView(summary);
        return item;
    }

    private View lawCard(String badge, String title, String body) {
        LinearLayout item = Ui.row(this);
        item.setGravity(Gravity.TOP);
        item.setPadding(Ui.dp(this, 16), Ui.dp(this, 15), Ui.dp(this, 16), Ui.dp(this, 15));
        item.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 20, this));
        TextView mark = Ui.text(this, badge, 12f, Ui.TEXT);
        mark.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(Ui.bordered(Ui.CARD_3, Ui.LINE, 14, this));
        item.addView(mark, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        LinearLayout texts = Ui.column(this);
        LinearLayout.LayoutParams textsLp = new LinearLayout.LayoutParams(0, -2, 1);
        textsLp.leftMargin = Ui.dp(this, 13);
        item.addView(texts, textsLp);
        TextView heading = Ui.text(this, title, 14.5f, Ui.TEXT);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        texts.addView(heading);
        TextView summary = Ui.text(this, body, 12f, Ui.MUTED);
        LinearLayout.LayoutParams summaryLp = new LinearLayout.LayoutParams(-1, -2);
        summaryLp.topMargin = Ui.dp(this, 5);
        texts.addView(summary, summaryLp);
        return item;
    }

    // -------------------- forum --------------------

    private void showForum(boolean reload) {
        setActiveTab(1);
        FrameLayout page = new FrameLayout(this);
        page.setBackgroundColor(Ui.BG);

        list = new ListView(this);
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(Ui.dp(this, 14));
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setClipToPadding(false);
        // The top padding of 82 dp clears the search bar, which floats over the list (60 dp tall
        // with a 10 dp top margin). With clipToPadding off, rows scroll under the bar.
        list.setPadding(Ui.dp(this, 13), Ui.dp(this, 82), Ui.dp(this, 13), Ui.dp(this, 124));
        list.setOverScrollMode(AbsListView.OVER_SCROLL_NEVER);
        loadingFooter = Ui.row(this);
        loadingFooter.setGravity(Gravity.CENTER);
        loadingFooter.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 24));
        ProgressBar footerSpinner = new ProgressBar(this);
        loadingFooter.addView(footerSpinner, new LinearLayout.LayoutParams(Ui.dp(this, 25), Ui.dp(this, 25)));
        loadingFooter.setVisibility(View.GONE);
        // The footer is added as non-selectable. It is only made visible while a page request is
        // pending.
        list.addFooterView(loadingFooter, null, false);
        adapter = new PostAdapter();
        list.setAdapter(adapter);
        page.addView(list, new FrameLayout.LayoutParams(-1, -1));
        // The list is passed as the backdrop source so the bar blurs whatever content scrolls
        // beneath it.
        page.addView(buildSearchBar(list), searchBarParams());
        if (searchInput != null && activeSearch.length() > 0) searchInput.setText(activeSearch);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // This fires once the last visible row is within 3 rows of the end, and total
                // includes the footer. For example, with total 20, first 12 and visible 6, 18 >=
                // 17 triggers a load. Repeated scroll events are absorbed by the loading flag.
                if (total > 0 && first + visible >= total - 3) loadFeed(false);
            }
        });
        replacePage(page);

        // Clearing loading and bumping feedGeneration here allows a fresh first-page request even
        // while an older one is running. That older response is then discarded.
        if (reload) {
            activeSearch = "";
            posts.clear();
            animatedPosts.clear();
            cursor = 0;
            hasMore = true;
            loading = false;
            feedGeneration++;
            adapter.notifyDataSetChanged();
            loadFeed(true);
        } else if (posts.isEmpty()) loadFeed(true);
        else if (System.currentTimeMillis() - feedCacheAt > 15000) loadFeed(false);
    }

    private FrameLayout.LayoutParams searchBarParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, Ui.dp(this, 60), Gravity.TOP);
        lp.leftMargin = Ui.dp(this, 10);
        lp.rightMargin = Ui.dp(this, 10);
        lp.topMargin = Ui.dp(this, 10);
        return lp;
    }

    private View buildSearchBar(View backdropSource) {
        FrameLayout bar = new FrameLayout(this);
        // The fill is almost fully transparent, so the blur view underneath gives the bar its
        // look. clipToOutline keeps that blur inside the pill shape.
        bar.setBackground(Ui.pill(Color.argb(1, 10, 11, 16), Color.argb(42, 152, 156, 170), this));
        bar.setClipChildren(true);
        bar.setClipToPadding(true);
        bar.setClipToOutline(true);
        bar.addView(new NativeViews.BackdropBlurView(this, backdropSource, 29),
                new FrameLayout.LayoutParams(-1, -1));

        LinearLayout row = Ui.row(this);
        row.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 9), 0);
        row.setBackgroundColor(Color.TRANSPARENT);

        searchInput = new EditText(this);
        searchInput.setHint("搜索帖子");
        searchInput.setHintTextColor(Ui.DIM);
        searchInput.setTextColor(Ui.TEXT);
        searchInput.setTextSize(15);
        searchInput.setSingleLine(true);
        searchInput.setBackgroundColor(Color.TRANSPARENT);
        searchInput.setPadding(0, 0, 0, 0);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        row.addView(searchInput, new LinearLayout.LayoutParams(0, -1, 1));

        FrameLayout iconButton = new FrameLayout(this);
        NativeViews.VectorIconView icon = new NativeViews.VectorIconView(this, "search");
        icon.setIconColor(Ui.TEXT);
        iconButton.addView(icon, new FrameLayout.LayoutParams(Ui.dp(this, 25),
                Ui.dp(this, 25), Gravity.CENTER));
        row.addView(iconButton, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        iconButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { submitSearch(searchInput.getText().toString()); }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                submitSearch(view.getText().toString());
                // Every editor action, not only IME_ACTION_SEARCH, submits and is consumed.
                return true;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence ignored, int start, int before, int after) {}
            public void onTextChanged(CharSequence ignored, int start, int before, int count) {}
            public void afterTextChanged(Editable editable) {
                // Emptying the box clears an active search. No loop occurs, because submitSearch
                // returns early once activeSearch is already empty.
                if (editable.length() == 0 && activeSearch.length() > 0) submitSearch("");
            }
        });

        bar.addView(row, new FrameLayout.LayoutParams(-1, -1));
        return bar;
    }

    private void submitSearch(String query) {
        String normalized = query == null ? "" : query.trim();
        // The comparison uses the trimmed text, so resubmitting the same query or adding only
        // spaces does not reload.
        if (normalized.equals(activeSearch)) return;
        activeSearch = normalized;
        posts.clear();
        animatedPosts.clear();
        cursor = 0;
        hasMore = true;
        loading = false;
        feedGeneration++;
        adapter.notifyDataSetChanged();
        loadFeed(true);
    }

    private void loadFeed(final boolean replace) {
        // This guard keeps one request in flight at a time. It also stops paging after the last
        // page and ignores calls made before the forum list exists.
        if (loading || !hasMore || adapter == null) return;
        loading = true;
        if (loadingFooter != null) loadingFooter.setVisibility(View.VISIBLE);
        // Each reset bumps feedGeneration. Capturing it here lets the callback tell whether the
        // feed was cleared while this request was in flight.
        final int token = feedGeneration;
        final int requestCursor = cursor;
        io.execute(new Runnable() {
            public void run() {
                // activeSearch is read on the worker thread when the request runs, not when it is
                // queued. If the search changes in between, feedGeneration has also changed, so
                // the result is dropped.
                final ApiClient.Result<Models.Feed> result = api.feed(activeSearch, requestCursor, "latest");
                main.post(new Runnable() {
                    public void run() {
                        // Drop responses from an outdated search or when the forum tab is no longer shown.
                        if (token != feedGeneration || activeTab != 1) return;
                        loading = false;
                        if (loadingFooter != null) loadingFooter.setVisibility(View.GONE);
                        if (result.ok && result.data != null) {
                            int before = posts.size();
                            posts.addAll(result.data.posts);
                            feedCacheAt = System.currentTimeMillis();
                            cursor = result.data.nextCursor;
                            // A cursor of 0 would fetch the first page again, so the feed is
                            // treated as finished unless the server also sends a positive cursor.
                            hasMore = result.data.hasMore && cursor > 0;
                            adapter.notifyDataSetChanged();
                            // posts was empty before and is still empty after, so the first page
                            // came back with nothing. The placeholder replaces the blank list.
                            if (before == 0 && posts.isEmpty()) {
                                String empty = activeSearch.length() > 0 ? "没有找到相关帖子" : "暂无帖子";
                                showFeedError(empty);
                            }
                        } else if (replace && posts.isEmpty()) {
                            showFeedError(result.message);
                        }
                    }
                });
            }
        });
    }

    private void showFeedError(String message) {
        posts.clear();
        Models.Post error = new Models.Post();
        // An id of -1 marks this entry as a message row rather than a real post. Afterwards posts
        // holds only this entry, so it is no longer empty.
        error.id = -1;
        // A null or empty message falls back to a generic failure text.
        error.title = message == null || message.length() == 0 ? "加载失败" : message;
        posts.add(error);
        adapter.notifyDataSetChanged();
    }
}
