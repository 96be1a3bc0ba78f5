package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 原生版主界面：九个底部页面，默认进入首页。
public final class MainActivity extends Activity {
    /**
     * Tab ids run from 0 to 8 and do not follow the nav order, so look them up by name and not by
     * position.
     */
    private static final int TAB_HOME = 0;
    private static final int TAB_FORUM = 1;
    private static final int TAB_CARDS = 3;
    private static final int TAB_ASSETS = 2;
    private static final int TAB_GAMES = 7;
    private static final int TAB_ACCOUNT = 4;
    private static final int TAB_NOTICES = 5;
    private static final int TAB_SETTINGS = 6;
    private static final int TAB_DONATE = 8;
    /**
     * Submenu target ids are grouped by hundreds (cards 100s, assets 200s, mine 300s, games 400s)
     * so they never clash with the tab ids 0–8.
     */
    private static final int NAV_MINE_PROFILE = 300;
    private static final int NAV_MINE_FRIENDS = 301;
    private static final int NAV_MINE_MESSAGES = 302;
    private static final int NAV_MINE_BACK = 303;
    private static final int NAV_GAME_CITY = 400;
    private static final int NAV_GAME_IDENTITY = 401;
    private static final int NAV_GAME_ROULETTE = 402;
    private static final int NAV_GAME_CLEANING = 403;
    private static final int NAV_GAME_BATTLE = 404;
    private static final int NAV_GAME_ARCHIVE = 405;
    private static final int NAV_GAME_DIVINATION = 406;
    private static final int NAV_GAME_LIFE = 407;
    private static final int NAV_GAME_STORIES = 408;
    private static final int NAV_GAME_GUESS = 409;
    private static final int NAV_GAME_BACK = 410;
    private static final int NAV_ASSET_CURRENCY = 200;
    private static final int NAV_ASSET_TASKS = 201;
    private static final int NAV_ASSET_COLLECTION = 202;
    private static final int NAV_ASSET_SHOP = 203;
    private static final int NAV_ASSET_MARKET = 204;
    private static final int NAV_ASSET_BANK = 205;
    private static final int NAV_ASSET_PROFILE = 206;
    private static final int NAV_ASSET_FRIENDS = 207;
    private static final int NAV_ASSET_MESSAGES = 208;
    private static final int NAV_ASSET_BACK = 211;
    private static final int NAV_CARD_DRAW = 100;
    private static final int NAV_CARD_BACK = 101;
    /**
     * Activity and permission request codes share the 700 range and must stay distinct.
     */
    private static final int PICK_ATTACHMENTS = 701;
    private static final int PICK_AVATAR = 702;
    private static final int PICK_BACKGROUND = 703;
    private static final int PICK_GHOST_IMAGE = 704;
    private static final int PICK_CHAT_ATTACHMENTS = 706;
    private static final int LOCATION_PERMISSION_REQUEST = 705;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 707;
    static final String EXTRA_OPEN_SECTION = "open_section";
    private static final int NAV_CARD_ALBUM = 102;
    private static final int NAV_CARD_SCRATCH = 103;
    private static final int NAV_CARD_SYNTHESIS = 104;
    private static final int NAV_CARD_DECOMPOSE = 105;
    private static final int NAV_CARD_SKIN_SHOP = 106;
    private static final int NAV_CARD_SHARD_SHOP = 107;

    /**
     * Network, upload and sync work runs on these four threads. Results are posted back to main
     * before any view is touched.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private ApiClient api;
    private FrameLayout root;
    FrameLayout pageHost;
    private View currentPage;
    private ListView list;
    private boolean bootShown;
    private PostAdapter adapter;
    private EditText searchInput, composerContent, composerTitle;
    private EditText composerRedTotal, composerRedCount, composerRedMessage, composerRedExpire;
    private Dialog composerDialog;
    private View composerClose, composeOrb;
    private TextView composerHeading;
    private LinearLayout composerPostFields, composerRedFields;
    private NativeViews.VectorIconView composerModeToggle;
    private boolean composerRedMode;
    private String composerRedCurrency = "points";
    private Button composerAttach, composerPublish;
    private LinearLayout attachmentPreview;
    private TextView composerStatus;
    private boolean composerUploading;
    private final List<Models.Post> posts = new ArrayList<>();
    private final Set<Integer> animatedPosts = new HashSet<>();
    private final List<AttachmentPick> picked = new ArrayList<>();
    private View bottomNav;
    private View archiveOrb;
    private TextView homeClockText, homeIdText;
    private String homeGreetingName = "";
    private View cardIntroBlock;
    private LinearLayout cardResultHost, cardPityHost;
    private TextView cardBalanceValue, cardTicketValue, cardSValue, cardSPlusValue, cardTicketLabel;
    private TextView cardPoolSubtitle, cardDrawStatus;
    private Button cardPoolButton, cardSingleButton, cardMultiButton, cardExchangeTicketButton;
    private ScrollView cardDrawScroll;
    private LinearLayout cardDrawContent;
    private NativeViews.FadingCandleImageView cardCandlePhoto;
    private NativeViews.CandleEffectView cardCandleEffect;
    private View cardCandleStage;
    private boolean cardDrawing;
    private Dialog cardFlipDialog;
    private boolean cardFlipPaused;
    private Dialog profileDialog;
    private TextView profileUploadStatus;
    private Button profileAvatarButton, profileSave;
    private View profileBackgroundButton;
    private NativeViews.AvatarView editingAvatarPreview;
    private NativeViews.RoundedImageView editingBackgroundPreview;
    private LinearLayout loadingFooter;
    private View pageBeforeCardMenu;
    private View pageBeforeAssetMenu;
    private View pageBeforeMineMenu;
    private View pageBeforeGameMenu;
    private AppUpdateManager appUpdater;
    private boolean automaticUpdateChecked;
    private NativeChatScreen activeChatScreen;
    private EditText ghostNameInput, ghostThreatInput, ghostRuleInput;
    private TextView ghostLevelChoice, ghostImageStatus;
    private String ghostSelectedLevel = "B";
    private Uri selectedGhostImage;
    private boolean profileImageUploading;
    private int feedGeneration, assetPageGeneration, cardPageGeneration, socialPageGeneration, nativeMineTarget;
    private boolean nativeConversationOpen;
    private int nativeConversationUserId;
    private long feedCacheAt;
    private int cursor;
    private boolean hasMore = true, loading;
    private String activeSearch = "";
    private int activeTab = TAB_HOME;
    private TextView[] navLabels = new TextView[0];
    private View[] navIndicators = new View[0], navSlots = new View[0];
    private int[] navTargets = new int[0];
    private int tabBeforeCardMenu = TAB_HOME;
    private int tabBeforeAssetMenu = TAB_HOME;
    private int tabBeforeMineMenu = TAB_HOME;
    private int tabBeforeGameMenu = TAB_HOME;
    private Models.User editingUser;
    private Models.CardState currentCardState;
    private HorizontalScrollView navScroller;
    private LinearLayout navTrack;
    private boolean notificationPolling;
    private boolean ipSyncing;
    private boolean locationSyncing;
    private NativeFeaturePages nativeFeatures;
    private NativeGamePages nativeGames;
    private boolean mineMenu, assetMenu, cardMenu, gameMenu;
    private final Runnable notificationTick = new Runnable() {
        @Override public void run() {
            // The poll reschedules itself only after the previous one finishes, 30 s later, so
            // polls never overlap. Clearing notificationPolling or logging out ends the chain.
            if (!notificationPolling || api == null || !api.isLoggedIn()) return;
            io.execute(new Runnable() { @Override public void run() {
                NotificationCenter.poll(getApplicationContext(), true);
                main.post(new Runnable() { @Override public void run() {
                    if (notificationPolling) main.postDelayed(notificationTick, 30_000L);
                } });
            } });
        }
    };
    private final Runnable homeClockTicker = new Runnable() {
        @Override public void run() {
            if (homeClockText == null || activeTab != TAB_HOME) return;
            homeClockText.setText(formatHomeClock());
            // 对齐到下一整秒刷新。
            long delay = 1000L - System.currentTimeMillis() % 1000L;
            // The 80 ms floor stops a burst of near-zero delays just before a second boundary. For
            // example, .995 s would otherwise wait only 5 ms.
            main.postDelayed(this, Math.max(80L, delay));
        }
    };

    private static final class AttachmentPick {
        Uri uri;
        String name = "附件", mime = "application/octet-stream";
        long size;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Immersive.apply(this);
        NetworkCache.install(this);
        api = ApiClient.get(this);
        nativeGames = new NativeGamePages(this, api, io, main);
        nativeFeatures = new NativeFeaturePages(this, api, io, main);
        appUpdater = new AppUpdateManager(this);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
        buildShell();
        // 立即进入首页。
        showHome();
        // 在最上层叠加启动故障动画。
        StartupGlitchView glitchOverlay = new StartupGlitchView(this);
        root.addView(glitchOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // This is posted so it runs after onCreate finishes, once the shell and home page exist.
        main.post(new Runnable() { @Override public void run() { openRequestedSection(getIntent()); } });
        io.execute(new Runnable() { @Override public void run() { api.prewarm(); } });
        if (!api.isLoggedIn()) showAccessSequence();
        else startNotificationServices();
        // The automatic update check is delayed 900 ms, until after the first frame and the
        // startup overlay have begun.
        main.postDelayed(new Runnable() { @Override public void run() {
            checkAppUpdate(null, true);
        } }, 900L);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent);
        openRequestedSection(intent);
    }

    private void openRequestedSection(Intent intent) {
        if (intent == null) return;
        String section = intent.getStringExtra(EXTRA_OPEN_SECTION);
        if (section == null || section.length() == 0) return;
        // The extra is removed before dispatch, so the same intent does not reopen the section
        // when it is handled again. Unknown values are ignored, and a missing user_id is passed as
        // 0.
        intent.removeExtra(EXTRA_OPEN_SECTION);
        if ("home".equals(section)) showHome();
        else if ("forum".equals(section)) showForum(false);
        else if ("cards".equals(section)) enterCardMenu();
        else if ("assets".equals(section)) enterAssetMenu();
        else if ("games".equals(section)) enterGameMenu();
        else if ("messages".equals(section)) showNativeMessages();
        else if ("conversation".equals(section)) showNativeConversation(intent.getIntExtra("user_id", 0));
    }

    @Override protected void onResume() {
        super.onResume();
        Immersive.apply(this);
        getWindow().getDecorView().setSystemUiVisibility(0);
        if (appUpdater != null) appUpdater.resumePendingInstall();
        if (!cardMenu && !assetMenu && !mineMenu && !gameMenu) {
            if (activeTab == TAB_ACCOUNT && nativeMineTarget == 0) showAccount();
            else if (activeTab == TAB_SETTINGS) showSettings();
            // 回到首页时刷新用户ID。
            else if (activeTab == TAB_HOME) refreshHomeId();
        }
        if (api == null || !api.isLoggedIn()) return;
        startNotificationServices();
        // While the notification permission request is pending, location sync waits.
        // onRequestPermissionsResult starts it once that request finishes.
        if (!NotificationCenter.isPermissionRequestInFlight()) requestLocationSync();
    }

    @Override protected void onPause() {
        // Clearing the flag also stops a poll that is already running from rescheduling, because
        // the reschedule checks the flag.
        notificationPolling = false;
        main.removeCallbacks(notificationTick);
        super.onPause();
    }

    private void startNotificationServices() {
        if (api == null || !api.isLoggedIn()) return;
        NotificationCenter.ensureChannel(this);
        NotificationCenter.schedule(this);
        NotificationCenter.requestPermissionIfNeeded(this, NOTIFICATION_PERMISSION_REQUEST);
        // The flag keeps repeated resumes from starting a second polling chain. removeCallbacks
        // drops any tick still queued.
        if (!notificationPolling) {
            notificationPolling = true;
            main.removeCallbacks(notificationTick);
            main.post(notificationTick);
        }
    }

    private void requestLocationSync() {
        if (!api.isLoggedIn()) return;
        SharedPreferences preferences = getSharedPreferences(
                "ygz_native_session", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // IP 每 10 分钟最多同步一次，位置每 6 小时最多同步一次。
        if (!ipSyncing && (preferences.getLong("ip_sync_at", 0L) <= 0L
                || now - preferences.getLong("ip_sync_at", 0L) >= 10L * 60L * 1000L)) syncIpOnly();
        // 6 hours is 21,600,000 ms. The location_sync_at timestamp is written only on success, so
        // a failed attempt does not start this wait.
        if (locationSyncing || now - preferences.getLong("location_sync_at", 0L)
                < 6L * 60L * 60L * 1000L) return;
        if (Build.VERSION.SDK_INT >= 23) {
            boolean fine = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            boolean coarse = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            if (!fine && !coarse) {
                // location_prompted is set before the request, so the system location prompt is
                // shown at most once per install. After a denial, every later call returns here
                // without syncing.
                if (!preferences.getBoolean("location_prompted", false)) {
                    preferences.edit().putBoolean("location_prompted", true).apply();
                    requestPermissions(new String[]{
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION
                    }, LOCATION_PERMISSION_REQUEST);
                }
                return;
            }
        }
        startLocationSync();
    }

    // 上报 IP；与位置权限无关。
    private void syncIpOnly() {
        if (ipSyncing || !api.isLoggedIn()) return;
        ipSyncing = true;
        io.execute(new Runnable() { @Override public void run() {
            final ApiClient.Result result = api.syncIp();
            main.post(new Runnable() { @Override public void run() {
                ipSyncing = false;
                // The timestamp is saved only on success, so a failed IP sync is retried on the
                // next resume and not after 10 minutes. The account page is redrawn only if it is
                // the active screen.
                if (result.ok) {
                    getSharedPreferences("ygz_native_session", Context.MODE_PRIVATE).edit()
                            .putLong("ip_sync_at", System.currentTimeMillis()).apply();
                    if (!cardMenu && !assetMenu && !mineMenu && activeTab == TAB_ACCOUNT)
                        showAccount();
                }
            } });
        } });
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            boolean granted = false;
            // Either coarse or fine counts as granted. An empty grantResults, as from a cancelled
            // request, leaves granted false.
            for (int result : grantResults) if (result == PackageManager.PERMISSION_GRANTED) granted = true;
            if (granted) startLocationSync();
            return;
        }
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            // 通知权限请求结束后，再继续位置/IP 同步。
            NotificationCenter.finishPermissionRequest();
            requestLocationSync();
        }
    }

    // 取得当前位置并上报。
    private void startLocationSync() {
        if (locationSyncing || !api.isLoggedIn()) return;
        final LocationManager manager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return;
        locationSyncing = true;
        // The delivered flag lets only the first fix be uploaded, whether it comes from the cached
        // location or from either provider. Updates are registered on the main looper, so these
        // callbacks and the flag stay on the main thread.
        final LocationListener listener = new LocationListener() {
            private boolean delivered;
            private void deliver(Location location) {
                if (delivered || location == null) return;
                delivered = true;
                try { manager.removeUpdates(this); }
                catch (SecurityException ignored) {}
                final double lat = location.getLatitude();
                final double lon = location.getLongitude();
                // A missing accuracy is sent as -1, and a null provider is sent as an empty
                // string.
                final float accuracy = location.hasAccuracy() ? location.getAccuracy() : -1f;
                final String provider = location.getProvider() == null ? "" : location.getProvider();
                io.execute(new Runnable() { @Override public void run() {
                    final ApiClient.Result result =
                            api.syncLocation(lat, lon, accuracy, provider);
                    main.post(new Runnable() { @Override public void run() {
                        locationSyncing = false;
                        if (result.ok && !cardMenu && !assetMenu && !mineMenu
                                && activeTab == TAB_ACCOUNT) showAccount();
                    } });
                    // The timestamp is written only after a successful upload, so a failed upload
                    // is retried on the next resume and is not held back 6 hours.
                    if (result.ok) {
                        getSharedPreferences("ygz_native_session", Context.MODE_PRIVATE)
                                .edit().putLong("location_sync_at", System.currentTimeMillis())
                                .apply();
                    }
                } });
            }
            @Override public void onLocationChanged(Location location) { deliver(location); }
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
        try {
            boolean allowed = Build.VERSION.SDK_INT < 23
                    || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            Location lastLocation = null;
            if (allowed) {
                String[] providers = new String[] {
                        LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER
                };
                // The network provider is tried before GPS. Of the cached fixes, the newest by
                // getTime wins, and both enabled providers are still asked for live updates with a
                // 0 ms interval and 0 m distance.
                for (String provider : providers) {
                    try {
                        if (!manager.isProviderEnabled(provider)) continue;
                        Location cached = manager.getLastKnownLocation(provider);
                        if (cached != null && (lastLocation == null
                                || cached.getTime() > lastLocation.getTime())) {
                            lastLocation = cached;
                        }
                        manager.requestLocationUpdates(provider, 0L, 0f, listener,
                                Looper.getMainLooper());
                    } catch (SecurityException ignored) {}
                }
            }
            // 有缓存位置时直接上报，否则最多等待 9 秒后放弃。
            if (lastLocation != null) listener.onLocationChanged(lastLocation);
            else main.postDelayed(new Runnable() { @Override public void run() {
                if (locationSyncing) {
                    try { manager.removeUpdates(listener); }
                    catch (SecurityException ignored) {}
                    locationSyncing = false;
                }
            } }, 9000L);
        } catch (Throwable ignored) { locationSyncing = false; }
    }

    // 外壳：页面宿主、底部导航与发帖按钮。
    private void buildShell() {
        root = new FrameLayout(this); root.setBackgroundColor(Ui.BG);
        // Clipping is turned off on the root and the page host so their children can draw past
        // their own bounds.
        root.setClipChildren(false); root.setClipToPadding(false);
        // pageHost must exist before buildBottomNav, because the nav's blur view samples it. The
        // nav is added after it so that it draws on top.
        pageHost = new FrameLayout(this);
        pageHost.setClipChildren(false); pageHost.setClipToPadding(false);
        root.addView(pageHost, new FrameLayout.LayoutParams(-1, -1));
        // 模糊采样仅来自内容宿主，导航自身不进入其中。
        bottomNav = buildBottomNav();
        root.addView(bottomNav, bottomNavParams());
        composeOrb = buildComposeOrb(); root.addView(composeOrb, composeOrbParams());
        composeOrb.setVisibility(View.GONE);
        setContentView(root);
    }

    private FrameLayout.LayoutParams bottomNavParams() {
        // 导航高 64dp，宽度不超过 448dp。
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 12),
                Ui.dp(this, 448));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width, Ui.dp(this, 64), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        params.bottomMargin = Ui.dp(this, 12);
        return params;
    }

    private FrameLayout.LayoutParams composeOrbParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Ui.dp(this, 58), Ui.dp(this, 58), Gravity.END | Gravity.BOTTOM);
        // The 88 dp bottom margin is the nav's 64 dp height plus its 12 dp margin plus a 12 dp
        // gap, which keeps the orb above the nav.
        params.rightMargin = Ui.dp(this, 20); params.bottomMargin = Ui.dp(this, 88);
        return params;
    }

    private View buildBottomNav() {
        FrameLayout nav = new FrameLayout(this);
        nav.setBackground(Ui.pill(Color.argb(1, 10, 11, 16), Color.argb(42, 152, 156, 170), this));
        nav.setClipChildren(true); nav.setClipToPadding(true);
        nav.setClipToOutline(true);
        nav.addView(new NativeViews.BackdropBlurView(this, pageHost, 30), new FrameLayout.LayoutParams(-1, -1));
        navScroller = new HorizontalScrollView(this);
        navScroller.setHorizontalScrollBarEnabled(false); navScroller.setFillViewport(false);
        navScroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        navScroller.setClipChildren(true);
        navScroller.setClipToPadding(true);
        navScroller.setPadding(Ui.dp(this, 5), 0, Ui.dp(this, 5), 0);
        navTrack = Ui.row(this); navTrack.setBackgroundColor(Color.TRANSPARENT);
        navTrack.setGravity(Gravity.CENTER_VERTICAL);
        navTrack.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        navScroller.addView(navTrack, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        nav.addView(navScroller, new FrameLayout.LayoutParams(-1, -1));
        rebuildPrimaryNavigation(TAB_HOME);
        return nav;
    }

    private void setBottomNavigationVisible(boolean visible) {
        if (bottomNav == null) return;
        // Cancelling first drops the end action of an earlier hide, so it cannot act after a quick
        // show.
        bottomNav.animate().cancel();
        if (visible) {
            bottomNav.setVisibility(View.VISIBLE); bottomNav.setAlpha(0f);
            bottomNav.setTranslationY(Ui.dp(this, 18));
            bottomNav.animate().alpha(1f).translationY(0f).setDuration(220L).start();
        } else bottomNav.animate().alpha(0f).translationY(Ui.dp(this, 18)).setDuration(170L)
                .withEndAction(new Runnable() { @Override public void run() {
                    // At the end of the hide, the nav is set to GONE only while a conversation is
                    // open. Otherwise it stays VISIBLE at zero alpha.
                    if (nativeConversationOpen) bottomNav.setVisibility(View.GONE);
                } }).start();
    }

    /**
     * Returning to the primary tabs clears every submenu flag. Labels and targets are parallel
     * arrays and must keep the same length and order.
     */
    private void rebuildPrimaryNavigation(int selected) {
        cardMenu = false;
        assetMenu = false;
        mineMenu = false;
        gameMenu = false;
        rebuildNavigation(new String[] { "首页", "论坛", "卡牌", "资产", "游戏",
                "我的", "公告", "打赏", "设置" }, new int[] {
                TAB_HOME, TAB_FORUM, TAB_CARDS, TAB_ASSETS, TAB_GAMES, TAB_ACCOUNT,
                TAB_NOTICES, TAB_DONATE, TAB_SETTINGS }, selected,
                Ui.dp(this, 72));
    }
}
