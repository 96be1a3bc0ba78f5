package com.meldavio.ly;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Size;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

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
    /**
     * All view updates from background results are posted here, because views may only be touched
     * on the UI thread.
     */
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
    /**
     * Holds the keys of cards that have already played their entry animation. It is shared by post
     * cards (keyed by post id) and red packet cards (keyed by an offset packet id).
     */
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
    /**
     * While true, pending flips of other tiles re-post themselves every 90 ms instead of
     * animating. Only the premium reveal callback clears it.
     */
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
    /**
     * Set by the first startup update check so later startup calls return at once. Manual checks
     * ignore it.
     */
    private boolean automaticUpdateChecked;
    private NativeChatScreen activeChatScreen;
    private EditText ghostNameInput, ghostThreatInput, ghostRuleInput;
    private TextView ghostLevelChoice, ghostImageStatus;
    private String ghostSelectedLevel = "B";
    private Uri selectedGhostImage;
    private boolean profileImageUploading;
    private int feedGeneration, socialPageGeneration, nativeMineTarget;
    /**
     * Each wallet screen stores the value current when it was created. A load result is applied
     * only while the two still match.
     */
    private int assetPageGeneration;
    /**
     * Async callbacks capture the generation they started with and drop their result when it no
     * longer matches, so replies for a page that has since been rebuilt are ignored.
     */
    private int cardPageGeneration;
    private boolean nativeConversationOpen;
    private int nativeConversationUserId;
    private long feedCacheAt;
    private int cursor;
    private boolean hasMore = true, loading;
    private String activeSearch = "";
    private int activeTab = TAB_HOME;
    /** The navigation target last highlighted, which refreshCurrentPage selects again. */
    private int shownTarget = TAB_HOME;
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

    /**
     * Defaults stand when the provider gives no name, type or size.
     */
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
        // The music orb sits on the root, over the page host the shell just built.
        YgzAudio.installEdge(this, root);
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
        // WebFeatureActivity hands card_battle.php back as "battle": the native battle page, shown
        // like the other game pages under the games menu.
        else if ("battle".equals(section)) {
            enterGameMenu();
            if (gameMenu) { activeTab = TAB_GAMES; updateNavigationSelection(NAV_GAME_BATTLE, true);
                composeOrb.setVisibility(View.GONE); replacePage(nativeGames.cardBattle()); }
        }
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
            else if (activeTab == TAB_HOME) { refreshHomeId(); NativeAdminEntry.bind(this, homeClockText); }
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

    private void enterCardMenu(){
        // Every submenu requires a login. Otherwise the login screen opens and the menu state is
        // untouched.
        if(!api.isLoggedIn()){startActivity(new Intent(this,LoginActivity.class));
            return;}
        // Re-entry is ignored so the saved tab and page are not overwritten with submenu state.
        if(cardMenu)return;tabBeforeCardMenu=activeTab;
        pageBeforeCardMenu=currentPage;rebuildCardNavigation(-1);
    }
    // Navigation targets: 100-107 card menu, 200-211 asset menu, 300-303 mine menu, 400-410 game menu.
    private void rebuildCardNavigation(int selected){
        // Labels and targets are parallel arrays, so display order is set here, not by the numeric
        // order of the targets.
        cardMenu=true;assetMenu=false;mineMenu=false;gameMenu=false;rebuildNavigation(new String[]{"抽卡","刮刮乐","合成","皮肤商店","碎片商店","卡册","返回"},new int[]{NAV_CARD_DRAW,NAV_CARD_SCRATCH,NAV_CARD_SYNTHESIS,NAV_CARD_SKIN_SHOP,NAV_CARD_SHARD_SHOP,NAV_CARD_ALBUM,NAV_CARD_BACK},selected,Ui.dp(this,82));
    }
    private void enterAssetMenu(){
        if(!api.isLoggedIn()){startActivity(new Intent(this,LoginActivity.class));
            return;}
        if(assetMenu)return;tabBeforeAssetMenu=activeTab;
        pageBeforeAssetMenu=currentPage;rebuildAssetNavigation(-1);
    }
    private void leaveAssetMenu(){
        // If another page was opened while the asset menu was up, returning lands on the asset tab
        // (2) rather than the tab saved on entry.
        if(!assetMenu)return;boolean changedPage=pageBeforeAssetMenu!=null&&currentPage!=pageBeforeAssetMenu;
        int next=changedPage?TAB_ASSETS:tabBeforeAssetMenu;
        // The compose orb is shown only on TAB_FORUM.
        assetMenu=false;activeTab=next;pageBeforeAssetMenu=null;composeOrb.setVisibility(next==TAB_FORUM?View.VISIBLE:View.GONE);
        rebuildPrimaryNavigation(next);
    }
    private void rebuildAssetNavigation(int selected){
        assetMenu=true;cardMenu=false;mineMenu=false;gameMenu=false;rebuildNavigation(new String[]{"货币","任务","图鉴","商店","市场","银行","返回"},new int[]{NAV_ASSET_CURRENCY,NAV_ASSET_TASKS,NAV_ASSET_COLLECTION,NAV_ASSET_SHOP,NAV_ASSET_MARKET,NAV_ASSET_BANK,NAV_ASSET_BACK},selected,Ui.dp(this,82));
    }
    private void enterMineMenu(){
        if(!api.isLoggedIn()){startActivity(new Intent(this,LoginActivity.class));
            return;}
        if(mineMenu)return;tabBeforeMineMenu=activeTab;
        pageBeforeMineMenu=currentPage;rebuildMineNavigation(-1);
    }
    private void leaveMineMenu(){
        // Same rule as the asset menu. A page opened inside the mine menu makes the return TAB_ACCOUNT.
        if(!mineMenu)return;boolean changedPage=pageBeforeMineMenu!=null&&currentPage!=pageBeforeMineMenu;
        int next=changedPage?TAB_ACCOUNT:tabBeforeMineMenu;
        mineMenu=false;activeTab=next;pageBeforeMineMenu=null;composeOrb.setVisibility(next==TAB_FORUM?View.VISIBLE:View.GONE);
        rebuildPrimaryNavigation(next);
    }
    private void rebuildMineNavigation(int selected){
        mineMenu=true;cardMenu=false;assetMenu=false;gameMenu=false;rebuildNavigation(new String[]{"个人主页","好友","消息","返回"},new int[]{NAV_MINE_PROFILE,NAV_MINE_FRIENDS,NAV_MINE_MESSAGES,NAV_MINE_BACK},selected,Ui.dp(this,88));
    }
    private void enterGameMenu(){
        if(!api.isLoggedIn()){startActivity(new Intent(this,LoginActivity.class));
            return;}
        if(gameMenu)return;tabBeforeGameMenu=activeTab;
        pageBeforeGameMenu=currentPage;rebuildGameNavigation(-1);
    }
    private void leaveGameMenu(){
        // The game menu always returns to the tab saved on entry, whatever page is showing.
        if(!gameMenu)return;gameMenu=false;activeTab=tabBeforeGameMenu;
        pageBeforeGameMenu=null;composeOrb.setVisibility(activeTab==TAB_FORUM?View.VISIBLE:View.GONE);
        rebuildPrimaryNavigation(activeTab);
    }
    private void rebuildGameNavigation(int selected){
        gameMenu=true;cardMenu=false;assetMenu=false;mineMenu=false;
        rebuildNavigation(new String[]{"城市养成","身份转盘","轮盘赌","灵异清扫","卡牌对战","AI档案","每日一卦","人生模拟","故事集","角色猜谜","返回"},new int[]{NAV_GAME_CITY,NAV_GAME_IDENTITY,NAV_GAME_ROULETTE,NAV_GAME_CLEANING,NAV_GAME_BATTLE,NAV_GAME_ARCHIVE,NAV_GAME_DIVINATION,NAV_GAME_LIFE,NAV_GAME_STORIES,NAV_GAME_GUESS,NAV_GAME_BACK},selected,Ui.dp(this,92));
    }
    private void rebuildNavigation(String[] labels,int[] navigationTargets,int selected,int slotWidth){
        // The track may not exist yet, so nothing is built then. Any running fade is cancelled
        // before the slots are replaced.
        if(navTrack==null)return;navTrack.animate().cancel();navTrack.removeAllViews();navTargets=navigationTargets;
        navLabels=new TextView[labels.length];navIndicators=new View[labels.length];navSlots=new View[labels.length];
        for(int i=0;i<labels.length;i++){
            final int slot=i;final int target=navigationTargets[i];
            FrameLayout button=new FrameLayout(this);navSlots[slot]=button;
            navTrack.addView(button,new LinearLayout.LayoutParams(slotWidth,LinearLayout.LayoutParams.MATCH_PARENT));
            TextView label=Ui.text(this,labels[i],14.5f,Ui.MUTED);label.setGravity(Gravity.CENTER);
            label.setIncludeFontPadding(false);label.setTypeface(Typeface.DEFAULT,Typeface.BOLD);navLabels[slot]=label;
            FrameLayout.LayoutParams labelParams=new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER);
            labelParams.bottomMargin=Ui.dp(this,2);button.addView(label,labelParams);
            View indicator=new View(this);indicator.setBackground(Ui.rounded(Ui.WHITE,2,this));indicator.setAlpha(0f);indicator.setScaleX(.25f);navIndicators[slot]=indicator;
            FrameLayout.LayoutParams indicatorParams=new FrameLayout.LayoutParams(Ui.dp(this,20),Ui.dp(this,2),Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
            indicatorParams.bottomMargin=Ui.dp(this,3);button.addView(indicator,indicatorParams);
            button.setOnTouchListener(NativeViews.pressScale(.96f));
            button.setOnClickListener(new View.OnClickListener(){public void onClick(View v){selectNavigationTarget(target);}});
        }
        // Submenus slide in from 6dp below, and the primary bar from 4dp above.
        updateNavigationSelection(selected,false);navTrack.setAlpha(0f);navTrack.setTranslationY(Ui.dp(this,(cardMenu||assetMenu||mineMenu||gameMenu)?6:-4));navTrack.setTranslationX(0f);
        navTrack.animate().alpha(1f).translationY(0f).setDuration(260).setInterpolator(new DecelerateInterpolator(1.8f)).start();
        // With nothing selected, no slot triggers centring, so the bar is reset to its start.
        if(selected<0)navScroller.post(new Runnable(){public void run(){navScroller.scrollTo(0,0);}});
    }
    private void selectNavigationTarget(final int target){
        if(target==NAV_CARD_DRAW){showCardDraw();return;}if(target==NAV_CARD_ALBUM){showCardAlbum();return;}
        if(target==NAV_CARD_SCRATCH){showNativeScratch();return;}if(target==NAV_CARD_SYNTHESIS){showNativeSynthesis();return;}
        if(target==NAV_CARD_SKIN_SHOP){showNativeSkinShop();return;}if(target==NAV_CARD_SHARD_SHOP){showNativeShardShop();return;}
        if(target==NAV_CARD_BACK){leaveCardMenu();return;}if(target==NAV_ASSET_BACK){leaveAssetMenu();return;}
        // The exit targets are checked before the 400-409 range, so 410 never reaches
        // showNativeGame.
        if(target==NAV_MINE_BACK){leaveMineMenu();return;}if(target==NAV_GAME_BACK){leaveGameMenu();return;}
        if(target>=NAV_GAME_CITY&&target<=NAV_GAME_GUESS){showNativeGame(target);return;}
        // The tab and highlight are set before the account page is shown.
        if(target==NAV_MINE_PROFILE){activeTab=TAB_ACCOUNT;updateNavigationSelection(NAV_MINE_PROFILE,true);showAccount();return;}
        if(target==NAV_ASSET_CURRENCY){showNativeWallet();return;}if(target==NAV_ASSET_TASKS){showNativeTasks();return;}
        if(target==NAV_ASSET_COLLECTION){showNativeAsset("collection","图鉴",target);return;}if(target==NAV_ASSET_SHOP){showNativeAsset("shop","商店",target);return;}
        if(target==NAV_ASSET_MARKET){showNativeAsset("market","市场",target);return;}if(target==NAV_ASSET_BANK){showNativeAsset("bank","银行",target);return;}
        if(target==NAV_MINE_FRIENDS){showNativeFriends();return;}if(target==NAV_MINE_MESSAGES){showNativeMessages();return;}
        // Anything not matched above is treated as a primary tab id.
        selectTab(target);
    }
    private View buildComposeOrb(){
        FrameLayout orb=new FrameLayout(this);
        orb.setBackground(Ui.bordered(Color.argb(248,250,250,252),Color.argb(130,255,255,255),29,this));
        orb.setElevation(Ui.dp(this,18));
        NativeViews.VectorIconView icon=new NativeViews.VectorIconView(this,"pen");icon.setIconColor(Ui.BLACK);
        orb.addView(icon,new FrameLayout.LayoutParams(Ui.dp(this,27),Ui.dp(this,27),Gravity.CENTER));
        orb.setContentDescription("发布帖子");orb.setOnTouchListener(NativeViews.pressScale(.86f));
        // The composer opens at once. The rotation nudge and its reset to 0 play independently.
        orb.setOnClickListener(new View.OnClickListener(){public void onClick(final View v){v.animate().rotationBy(12f).setDuration(150).withEndAction(new Runnable(){public void run(){v.animate().rotation(0).setDuration(220).start();}}).start();showComposer();}});
        return orb;
    }
    /**
     * Any id not listed, for example 6, opens settings.
     */
    private void selectTab(int target){ if(target==TAB_HOME)showHome(); else if(target==TAB_FORUM)showForum(false); else if(target==TAB_ASSETS)enterAssetMenu(); else if(target==TAB_CARDS)enterCardMenu(); else if(target==TAB_GAMES)enterGameMenu(); else if(target==TAB_ACCOUNT)enterMineMenu(); else if(target==TAB_NOTICES)showNotices(); else if(target==TAB_DONATE)showDonation(); else showSettings(); }
    /**
     * If a submenu is open and the new tab is not its own, the primary bar is rebuilt. With no
     * submenu open, only the highlight moves. With the owning submenu open, the bar is left alone.
     */
    private void setActiveTab(int id){ activeTab=id; composeOrb.setVisibility(id==TAB_FORUM?View.VISIBLE:View.GONE); if(id!=TAB_HOME)stopHomeClock(); if((id!=TAB_CARDS&&cardMenu)||(id!=TAB_ASSETS&&assetMenu)||(id!=TAB_ACCOUNT&&mineMenu)||(id!=TAB_GAMES&&gameMenu))rebuildPrimaryNavigation(id); else if(!cardMenu&&!assetMenu&&!mineMenu&&!gameMenu)updateNavigationSelection(id,true); }
    private void updateNavigationSelection(int selected,boolean animate){
        if(selected>=0)shownTarget=selected;
        for(int i=0;i<navLabels.length;i++){
            // The length check keeps a label without a matching target unselected.
            boolean active=i<navTargets.length&&navTargets[i]==selected; navLabels[i].setTextColor(active?Ui.TEXT:Ui.MUTED);
            if(animate){navLabels[i].animate().translationY(active?-Ui.dp(this,2):0f).setDuration(240).start();navIndicators[i].animate().alpha(active?1f:0f).scaleX(active?1f:.25f).setDuration(260).start();}
            else{navLabels[i].setTranslationY(active?-Ui.dp(this,2):0f);navIndicators[i].setAlpha(active?1f:0f);navIndicators[i].setScaleX(active?1f:.25f);}
            // Posted so the slot has been laid out before it is measured. This scrolls so the
            // active slot sits centred, clamped at 0. Example: slot left 300, scroller width 400,
            // slot width 82 gives (400-82)/2=159, so it scrolls to 141.
            if(active&&navScroller!=null&&i<navSlots.length){final View activeSlot=navSlots[i];navScroller.post(new Runnable(){public void run(){int scrollX=Math.max(0,activeSlot.getLeft()-Math.max(0,(navScroller.getWidth()-activeSlot.getWidth())/2));if(animate)navScroller.smoothScrollTo(scrollX,0);else navScroller.scrollTo(scrollX,0);}});}
        }
    }
    private void replacePage(View page){
        View old=currentPage;
        // Leaving a native game page releases the game resources.
        if(old!=null&&"ygz-native-game-page-v154".equals(old.getTag())&&!"ygz-native-game-page-v154".equals(page.getTag())&&nativeGames!=null)nativeGames.dispose();
        currentPage=page;
        // The new page is added before the old one is removed, so the host is never left empty.
        // The old page's pending animation is cancelled before removal.
        pageHost.addView(page,new FrameLayout.LayoutParams(-1,-1));
        page.setAlpha(1f);
        page.setTranslationY(0f);
        if(old!=null){old.animate().cancel();pageHost.removeView(old);}
    }
    private ScrollView pageScroll(LinearLayout content){
        ScrollView page=new ScrollView(this);
        page.setFillViewport(true);
        page.setClipChildren(false);
        page.setClipToPadding(false);
        page.setOverScrollMode(View.OVER_SCROLL_NEVER);
        page.setBackgroundColor(Ui.BG);
        page.addView(content,new FrameLayout.LayoutParams(-1,-2));
        return page;
    }
    private LinearLayout standardContent(){
        LinearLayout content=Ui.column(this);
        content.setClipChildren(false);
        content.setClipToPadding(false);
        content.setPadding(Ui.dp(this,18),Ui.dp(this,22),Ui.dp(this,18),Ui.dp(this,112));
        return content;
    }
    private void showNativeGame(int target){
        // Targets 400-408 are matched in turn. Anything else, including 409, falls through to the
        // guessing page at the end.
        if(target==NAV_GAME_CITY){activeTab=TAB_GAMES;updateNavigationSelection(target,true);
            composeOrb.setVisibility(View.GONE);replacePage(nativeGames.city());return;}
        if(target==NAV_GAME_IDENTITY){activeTab=TAB_GAMES;updateNavigationSelection(target,true);
            composeOrb.setVisibility(View.GONE);replacePage(nativeGames.identity());return;}
        if(target==NAV_GAME_ROULETTE){activeTab=TAB_GAMES;updateNavigationSelection(target,true);
            composeOrb.setVisibility(View.GONE);replacePage(nativeGames.roulette());return;}
        if(target==NAV_GAME_CLEANING){activeTab=TAB_GAMES;updateNavigationSelection(target,true);
            composeOrb.setVisibility(View.GONE);replacePage(nativeGames.cleaning());return;}
        if(target==NAV_GAME_BATTLE){activeTab=TAB_GAMES;updateNavigationSelection(target,true);
            // The card battle opens in a separate activity, so the current page and compose orb
            // are left unchanged.
            openWebFeature("卡牌对战","card_battle.php");return;}
        if(target==NAV_GAME_ARCHIVE){activeTab=TAB_GAMES;updateNavigationSelection(target,true);
            composeOrb.setVisibility(View.GONE);replacePage(nativeFeatures.aiArchive());return;}
        if(target==NAV_GAME_DIVINATION){activeTab=TAB_GAMES;updateNavigationSelection(target,true);
            composeOrb.setVisibility(View.GONE);replacePage(nativeFeatures.divination());return;}
        if(target==NAV_GAME_LIFE){activeTab=TAB_GAMES;updateNavigationSelection(target,true);
            composeOrb.setVisibility(View.GONE);replacePage(nativeFeatures.lifeSimulation());return;}
        if(target==NAV_GAME_STORIES){activeTab=TAB_GAMES;updateNavigationSelection(target,true);
            composeOrb.setVisibility(View.GONE);replacePage(nativeFeatures.stories());return;}
        activeTab=TAB_GAMES;updateNavigationSelection(target,true);
        composeOrb.setVisibility(View.GONE);replacePage(nativeFeatures.guess());
    }
    private void openWebFeature(String title,String route){
        if(!api.isLoggedIn()){startActivity(new Intent(this,LoginActivity.class));return;}
        Intent intent=new Intent(this,WebFeatureActivity.class);
        intent.putExtra("title",title==null?"":title);
        // A null title becomes empty and a null route becomes index.php.
        intent.putExtra("route",route==null?"index.php":route);
        startActivity(intent);
    }
    private int beginNativeMinePage(int target){if(!api.isLoggedIn()){startActivity(new Intent(this,LoginActivity.class));
        // On first entry from outside the mine menu, the return tab and page are recorded, and the
        // bar is built with the target already selected.
        return -1;}if(!mineMenu){tabBeforeMineMenu=activeTab;pageBeforeMineMenu=currentPage;
        rebuildMineNavigation(target);}activeTab=TAB_ACCOUNT;composeOrb.setVisibility(View.GONE);
        updateNavigationSelection(target,true);nativeMineTarget=target;nativeConversationOpen=false;
        // Each call returns a new, larger generation number, which is handed to the screen being
        // built. A return of -1 means the login screen was started instead.
        nativeConversationUserId=0;activeChatScreen=null;setBottomNavigationVisible(true);return ++socialPageGeneration;}
    private void showNativeFriends(){int generation=beginNativeMinePage(NAV_MINE_FRIENDS);if(generation<0)return;NativeSocialScreen screen=new NativeSocialScreen(generation,true);replacePage(screen.build());screen.load();}
    private void showNativeMessages(){int generation=beginNativeMinePage(NAV_MINE_MESSAGES);if(generation<0)return;NativeSocialScreen screen=new NativeSocialScreen(generation,false);replacePage(screen.build());screen.load();}
    /**
     * A user id of zero or less falls back to the message list. An open chat hides the bottom
     * navigation.
     */
    private void showNativeConversation(int userId){if(userId<=0){showNativeMessages();return;}int generation=beginNativeMinePage(NAV_MINE_MESSAGES);if(generation<0)return;nativeConversationOpen=true;nativeConversationUserId=userId;NativeChatScreen screen=new NativeChatScreen(generation,userId);activeChatScreen=screen;setBottomNavigationVisible(false);replacePage(screen.build());screen.load();}

    private void showCardDraw() {
        if (!api.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // Save the return target only on the first entry into the card menu. Re-entering while
        // already in it would otherwise save the card page itself as the page to go back to.
        if (!cardMenu) {
            tabBeforeCardMenu = activeTab;
            pageBeforeCardMenu = currentPage;
            rebuildCardNavigation(NAV_CARD_DRAW);
        }
        activeTab = TAB_CARDS;
        composeOrb.setVisibility(View.GONE);
        updateNavigationSelection(NAV_CARD_DRAW, true);

        // Each visit bumps the generation. The click listeners and loadCardState capture it, so
        // work started for an earlier build of this page can tell it is stale and drop its result.
        final int generation = ++cardPageGeneration;
        cardDrawing = false;
        cardFlipPaused = false;
        // A flip dialog left over from an earlier visit is closed before the page is rebuilt.
        if (cardFlipDialog != null) {
            Ui.dismissDialog(cardFlipDialog);
            cardFlipDialog = null;
        }
        // Clear the state so nothing renders from the previous visit's data before the new load
        // arrives.
        currentCardState = null;
        cardDrawContent = standardContent();
        cardDrawContent.setClipChildren(false);
        cardDrawContent.setClipToPadding(false);
        cardDrawContent.setPadding(
                Ui.dp(this, 12),
                Ui.dp(this, 11),
                Ui.dp(this, 12),
                Ui.dp(this, 116)
        );

        LinearLayout intro = Ui.column(this);
        TextView title = Ui.text(this, "\u62bd\u5361", 25, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        intro.addView(title);
        cardPoolSubtitle = Ui.text(this, "\u5e38\u89c4\u5361\u6c60", 12, Ui.MUTED);
        cardPoolSubtitle.setPadding(0, Ui.dp(this, 3), 0, 0);
        intro.addView(cardPoolSubtitle);
        intro.addView(Ui.spacer(this, 7));
        cardIntroBlock = intro;
        cardDrawContent.addView(intro);

        LinearLayout balanceRow = Ui.row(this);
        balanceRow.setGravity(Gravity.CENTER);
        cardBalanceValue = Ui.text(this, "\u2014", 16, Ui.TEXT);
        cardTicketValue = Ui.text(this, "\u2014", 16, Ui.TEXT);
        LinearLayout balanceItem = cardWalletItem("\u9b3c\u94b1", cardBalanceValue, false);
        LinearLayout ticketItem = cardWalletItem("\u5e38\u9a7b\u5238", cardTicketValue, true);
        balanceRow.addView(balanceItem, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
        LinearLayout.LayoutParams ticketLp = new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1);
        ticketLp.leftMargin = Ui.dp(this, 8);
        balanceRow.addView(ticketItem, ticketLp);
        cardDrawContent.addView(balanceRow, new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));
        cardDrawContent.addView(Ui.spacer(this, 5));

        cardDrawContent.addView(buildCardCandleStage(), new LinearLayout.LayoutParams(-1, cardCandleStageHeight()));

        cardDrawStatus = Ui.text(this, "", 11.5f, Ui.MUTED);
        cardDrawStatus.setGravity(Gravity.CENTER);
        cardDrawStatus.setMaxLines(3);
        cardDrawStatus.setVisibility(View.GONE);
        cardDrawStatus.setPadding(Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 4));
        cardDrawContent.addView(cardDrawStatus);

        cardResultHost = Ui.column(this);
        cardResultHost.setClipChildren(false);
        cardResultHost.setClipToPadding(false);
        cardResultHost.setVisibility(View.GONE);
        cardDrawContent.addView(cardResultHost);

        LinearLayout drawRow = Ui.row(this);
        // Both draw buttons, the pool button and the exchange button start disabled. Only
        // renderCardState enables them, once a state has loaded.
        cardSingleButton = Ui.button(this, "\u52a0\u8f7d\u4e2d", false);
        cardMultiButton = Ui.button(this, "\u52a0\u8f7d\u4e2d", true);
        cardSingleButton.setEnabled(false);
        cardMultiButton.setEnabled(false);
        drawRow.addView(cardSingleButton, new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
        LinearLayout.LayoutParams multiLp = new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1);
        multiLp.leftMargin = Ui.dp(this, 8);
        drawRow.addView(cardMultiButton, multiLp);
        cardDrawContent.addView(drawRow);
        cardDrawContent.addView(Ui.spacer(this, 6));

        cardPityHost = Ui.row(this);
        cardPityHost.setGravity(Gravity.CENTER);
        cardDrawContent.addView(cardPityHost);
        cardDrawContent.addView(Ui.spacer(this, 6));

        cardPoolButton = Ui.button(this, "\u5207\u6362\u5361\u6c60", false);
        cardPoolButton.setEnabled(false);
        cardPoolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                showCardPoolDialog();
            }
        });
        cardDrawContent.addView(cardPoolButton, new LinearLayout.LayoutParams(-1, Ui.dp(this, 44)));

        cardExchangeTicketButton = Ui.button(this, "\u5151\u6362\u9650\u5b9a\u5238", false);
        cardExchangeTicketButton.setEnabled(false);
        LinearLayout.LayoutParams exchangeLp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 44));
        exchangeLp.topMargin = Ui.dp(this, 7);
        cardDrawContent.addView(cardExchangeTicketButton, exchangeLp);
        cardExchangeTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                showLimitedTicketExchangeDialog(generation);
            }
        });
        cardSingleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                // One draw for the single button.
                performCardDraw(1, generation);
            }
        });
        cardMultiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                // Nine draws for the multi button.
                performCardDraw(9, generation);
            }
        });

        cardDrawScroll = pageScroll(cardDrawContent);
        replacePage(cardDrawScroll);
        // The load starts after the page is in place, so its posted result finds the views built
        // above.
        loadCardState(generation);
    }

    private LinearLayout cardWalletItem(String labelText, TextView value, boolean ticket) {
        LinearLayout item = Ui.row(this);
        item.setGravity(Gravity.CENTER);
        item.setPadding(Ui.dp(this, 7), 0, Ui.dp(this, 7), 0);
        item.setBackground(Ui.bordered(Color.argb(236, 21, 22, 29), Color.argb(86, 184, 187, 204), 13, this));
        value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        item.addView(value);
        TextView label = Ui.text(this, labelText, 10.5f, Ui.MUTED);
        // Only the ticket item's label is kept, so renderCardState can relabel it for the pool's
        // ticket mode.
        if (ticket) {
            cardTicketLabel = label;
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = Ui.dp(this, 5);
        item.addView(label, lp);
        return item;
    }

    private LinearLayout cardPityItem(String labelText, TextView value) {
        LinearLayout item = Ui.row(this);
        item.setGravity(Gravity.CENTER);
        item.setPadding(Ui.dp(this, 5), 0, Ui.dp(this, 5), 0);
        item.setBackground(Ui.bordered(Color.argb(218, 18, 19, 25), Color.argb(70, 255, 255, 255), 12, this));
        value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        item.addView(value);
        TextView label = Ui.text(this, labelText, 10, Ui.MUTED);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = Ui.dp(this, 4);
        item.addView(label, lp);
        return item;
    }

    private FrameLayout buildCardCandleStage() {
        FrameLayout stage = new FrameLayout(this);
        stage.setBackgroundColor(Ui.BG);
        // The stage must not clip its children. The effect layer added below uses negative margins
        // to draw outside the stage, while photoClip keeps the photo itself inside the stage
        // bounds.
        stage.setClipChildren(false);
        stage.setClipToPadding(false);
        cardCandlePhoto = new NativeViews.FadingCandleImageView(this);
        NativeViews.bindAsset(cardCandlePhoto, "card_candle_real_v126.jpg");
        cardCandlePhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cardCandlePhoto.setAdjustViewBounds(false);
        FrameLayout photoClip = new FrameLayout(this);
        photoClip.setBackgroundColor(Ui.BG);
        photoClip.setClipChildren(true);
        photoClip.setClipToPadding(true);
        photoClip.addView(cardCandlePhoto, new FrameLayout.LayoutParams(-1, -1));
        stage.addView(photoClip, new FrameLayout.LayoutParams(-1, -1));
        cardCandleEffect = new NativeViews.CandleEffectView(this);
        cardCandleEffect.setCandleImage(cardCandlePhoto);
        // The effect layer overflows the stage on every side.
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-1, -1);
        fp.leftMargin = fp.rightMargin = -Ui.dp(this, 58);
        fp.topMargin = -Ui.dp(this, 46);
        fp.bottomMargin = -Ui.dp(this, 72);
        stage.addView(cardCandleEffect, fp);
        cardCandleStage = stage;
        return stage;
    }

    // Stage height: aspect 1.34 of the padded width, capped by screen height and 480dp, at least 350dp.
    private int cardCandleStageHeight() {
        int paddedWidth = getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 24);
        int availableHeight = getResources().getDisplayMetrics().heightPixels;
        int aspectCap = Math.round(paddedWidth * 1.34f);
        // At density 1 with a 360x740 screen: padded width 336, aspectCap 450, heightCap max(350,
        // 482) = 482, then min(480, 482, 450) = 450. The 350dp floor applies last, so it wins even
        // when the aspect or screen cap is smaller.
        int heightCap = Math.max(Ui.dp(this, 350), availableHeight - Ui.dp(this, 258));
        return Math.max(
                Ui.dp(this, 350),
                Math.min(Math.min(Ui.dp(this, 480), heightCap), aspectCap)
        );
    }

    private void prepareCardDrawStage() {
        if (cardResultHost != null) {
            cardResultHost.removeAllViews();
            cardResultHost.setVisibility(View.GONE);
        }
        if (cardCandleStage != null) {
            // Cancel any running fade before forcing alpha to 1, or the animation would keep
            // overwriting it.
            cardCandleStage.animate().cancel();
            cardCandleStage.setAlpha(1f);
            cardCandleStage.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = cardCandleStage.getLayoutParams();
            if (lp != null) {
                // The height is recomputed from the current display metrics rather than reusing
                // the value set when the page was built.
                lp.height = cardCandleStageHeight();
                cardCandleStage.setLayoutParams(lp);
            }
        }
        if (cardIntroBlock != null) {
            cardIntroBlock.setVisibility(View.VISIBLE);
        }
        if (cardDrawScroll != null) {
            cardDrawScroll.smoothScrollTo(0, 0);
        }
    }

    private void showCardResultsMode() {
        if (cardIntroBlock != null) {
            cardIntroBlock.setVisibility(View.GONE);
        }
        if (cardCandleStage != null) {
            cardCandleStage.animate().cancel();
            cardCandleStage.setVisibility(View.GONE);
        }
        // Results mode reduces the top padding from 11dp to 8dp. The 116dp bottom padding stays
        // the same.
        if (cardDrawContent != null) {
            cardDrawContent.setPadding(
                    Ui.dp(this, 12),
                    Ui.dp(this, 8),
                    Ui.dp(this, 12),
                    Ui.dp(this, 116)
            );
        }
        if (cardResultHost != null) {
            cardResultHost.setVisibility(View.VISIBLE);
        }
        if (cardDrawScroll != null) {
            // The jump to the top is instant here, while prepareCardDrawStage scrolls there
            // smoothly.
            cardDrawScroll.scrollTo(0, 0);
        }
    }

    private int cardGridTileHeight() {
        int gridWidth = getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 24);
        // Three columns with 10dp of gaps in total. At density 1 and width 360: grid 336, tile
        // (336 - 10) / 3 = 108, height 162. The max(1, ...) keeps the width positive on very
        // narrow screens.
        int tileWidth = Math.max(1, (gridWidth - Ui.dp(this, 10)) / 3);
        return Math.round(tileWidth * 1.50f);
    }

    private void leaveCardMenu() {
        if (!cardMenu) {
            return;
        }
        // If the shown page is no longer the one saved on entry, the target is TAB_CARDS. Otherwise
        // the tab saved on entry is restored.
        boolean returningFromCardPage = pageBeforeCardMenu != null && currentPage != pageBeforeCardMenu;
        final int targetTab = returningFromCardPage ? TAB_CARDS : tabBeforeCardMenu;
        cardMenu = false;
        activeTab = targetTab;
        pageBeforeCardMenu = null;
        // The compose orb is shown only for TAB_FORUM.
        composeOrb.setVisibility(targetTab == TAB_FORUM ? View.VISIBLE : View.GONE);
        rebuildPrimaryNavigation(targetTab);
    }

    /**
     * Tabs without their own branch, including 2 and 3, fall back to the home page.
     */
    private void restorePrimaryPage(int tab) {
        if (tab == TAB_HOME) {
            showHome();
        } else if (tab == TAB_FORUM) {
            showForum(false);
        } else if (tab == TAB_ACCOUNT) {
            showAccount();
        } else if (tab == TAB_NOTICES) {
            showNotices();
        } else if (tab == TAB_SETTINGS) {
            showSettings();
        } else {
            showHome();
        }
    }

    private void loadCardState(final int generation) {
        io.execute(new Runnable() {
            @Override
            public void run() {
                final ApiClient.Result result = api.cardState();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drop the result if the page was rebuilt (generation changed), the user
                        // left the card tab, or the views are gone. Any one of these means the
                        // posted result is for views that are no longer current.
                        if (generation != cardPageGeneration || activeTab != TAB_CARDS || cardDrawStatus == null) {
                            return;
                        }
                        if (result.ok && result.data != null) {
                            // On success, result.data is expected to be a Models.CardState.
                            currentCardState = (Models.CardState) result.data;
                            renderCardState();
                            cardDrawStatus.setText("");
                            cardDrawStatus.setVisibility(View.GONE);
                        } else {
                            cardDrawStatus.setVisibility(View.VISIBLE);
                            // On failure the status line shows the message from the result, and
                            // the buttons keep whatever state they had.
                            cardDrawStatus.setText(result.message);
                        }
                    }
                });
            }
        });
    }

    private Models.CardPool currentCardPool() {
        // Returns null when no state has loaded or the state has no pools. Callers skip rendering
        // in that case.
        if (currentCardState == null || currentCardState.pools.isEmpty()) {
            return null;
        }
        // A null selected key is compared as an empty string.
        String selectedKey = currentCardState.selectedPoolKey == null ? "" : currentCardState.selectedPoolKey;
        for (Models.CardPool pool : currentCardState.pools) {
            if (pool != null && pool.key.equals(selectedKey)) {
                return pool;
            }
        }
        // With no matching key, the first pool becomes the selection, and its key is written back
        // so later calls return the same pool.
        Models.CardPool first = currentCardState.pools.get(0);
        currentCardState.selectedPoolKey = first.key;
        return first;
    }

    private void renderCardState() {
        if (currentCardState == null) {
            return;
        }
        Models.CardPool pool = currentCardPool();
        if (pool == null) {
            return;
        }
        boolean regular = "regular".equals(pool.mode);
        boolean roulette = "roulette".equals(pool.mode);
        // Regular pools draw from the shared regularTickets count. Every other pool uses its own
        // ticket count.
        int normalTickets = regular ? currentCardState.regularTickets : pool.tickets;
        if (cardBalanceValue != null) {
            cardBalanceValue.setText(String.valueOf(currentCardState.balance));
        }
        if (cardTicketValue != null) {
            cardTicketValue.setText(String.valueOf(normalTickets));
        }
        if (cardTicketLabel != null) {
            // The ticket label follows the pool: one text for regular pools, and for others a
            // choice based on ticketMode.
            cardTicketLabel.setText(regular ? "常驻券" : ("exclusive".equals(pool.ticketMode) ? "专属券" : "限定券"));
        }
        if (cardPoolSubtitle != null) {
            cardPoolSubtitle.setText(pool.name);
        }
        if (cardCandleEffect != null) {
            // The candle effect speed comes from the state's flipSpeed on every render.
            cardCandleEffect.setSpeedMs(currentCardState.flipSpeed);
        }
        renderCardPity(pool);

        // Readiness is judged against the ticket count chosen above, so it follows the pool mode.
        boolean singleReady = normalTickets >= pool.singleTicketNeed;
        boolean multiReady = normalTickets >= pool.multiTicketNeed;
        if (cardSingleButton != null) {
            if (roulette) {
                // 大转盘不使用单抽/九抽按钮。
                cardSingleButton.setText("\u5355\u62bd");
                cardSingleButton.setEnabled(false);
            } else if (regular) {
                cardSingleButton.setText(singleReady
                        ? "\u5355\u62bd \u00b7 " + pool.singleTicketNeed + "\u5238"
                        : "\u5355\u62bd \u00b7 " + pool.singleCost + "\u9b3c\u94b1");
                // A regular pool can be drawn with tickets or, failing that, with balance. Either
                // way the button stays disabled while a draw is running.
                cardSingleButton.setEnabled(!cardDrawing && (singleReady || currentCardState.balance >= pool.singleCost));
            } else {
                cardSingleButton.setText("\u5355\u62bd \u00b7 " + pool.singleTicketNeed + ("exclusive".equals(pool.ticketMode) ? "\u4e13\u5c5e\u5238" : "\u9650\u5b9a\u5238"));
                // Non-regular pools accept only tickets, with no balance fallback.
                cardSingleButton.setEnabled(!cardDrawing && singleReady);
            }
        }
        if (cardMultiButton != null) {
            if (roulette) {
                cardMultiButton.setText("\u4e5d\u62bd");
                cardMultiButton.setEnabled(false);
            } else if (regular) {
                cardMultiButton.setText(multiReady
                        ? "\u4e5d\u62bd \u00b7 " + pool.multiTicketNeed + "\u5238"
                        : "\u4e5d\u62bd \u00b7 " + pool.multiCost + "\u9b3c\u94b1");
                cardMultiButton.setEnabled(!cardDrawing && (multiReady || currentCardState.balance >= pool.multiCost));
            } else {
                cardMultiButton.setText("\u4e5d\u62bd \u00b7 " + pool.multiTicketNeed + ("exclusive".equals(pool.ticketMode) ? "\u4e13\u5c5e\u5238" : "\u9650\u5b9a\u5238"));
                cardMultiButton.setEnabled(!cardDrawing && multiReady);
            }
        }
        if (cardPoolButton != null) {
            cardPoolButton.setText("\u5207\u6362\u5361\u6c60 \u00b7 " + pool.name);
            cardPoolButton.setEnabled(!cardDrawing && !currentCardState.pools.isEmpty());
        }
        if (cardExchangeTicketButton != null) {
            cardExchangeTicketButton.setEnabled(!cardDrawing && currentCardState != null && currentCardState.token.length() > 0);
        }
    }

    private void renderCardPity(Models.CardPool pool) {
        if (cardPityHost == null || pool == null) {
            return;
        }
        // Called on every render, so the old pity items are removed and the value fields are
        // rebuilt each time.
        cardPityHost.removeAllViews();
        if ("roulette".equals(pool.mode)) {
            // 大转盘不展示保底容器。
            cardPityHost.setVisibility(View.GONE);
            return;
        }
        cardPityHost.setVisibility(View.VISIBLE);
        // Regular pools show two counters, sPlusRemaining and sRemaining. Other non-roulette pools
        // show only limitedPity.
        if ("regular".equals(pool.mode)) {
            cardSPlusValue = Ui.text(this, String.valueOf(pool.sPlusRemaining), 12.5f, Color.rgb(239, 75, 88));
            cardSValue = Ui.text(this, String.valueOf(pool.sRemaining), 12.5f, Color.rgb(245, 190, 65));
            cardPityHost.addView(
                    cardPityItem("S+\u4fdd\u5e95", cardSPlusValue),
                    new LinearLayout.LayoutParams(0, Ui.dp(this, 36), 1)
            );
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 36), 1);
            lp.leftMargin = Ui.dp(this, 8);
            cardPityHost.addView(cardPityItem("S\u4fdd\u5e95", cardSValue), lp);
        } else {
            // Non-regular pools have no S+ counter. The field is nulled so it never points at a
            // view that was just removed.
            cardSPlusValue = null;
            cardSValue = Ui.text(this, String.valueOf(pool.limitedPity), 12.5f, Color.rgb(245, 190, 65));
            cardPityHost.addView(
                    cardPityItem("\u9650\u5b9aSS\u4fdd\u5e95", cardSValue),
                    new LinearLayout.LayoutParams(-1, Ui.dp(this, 36))
            );
        }
    }

    private void showCardPoolDialog() {
        // The dialog is not opened without pools or during a draw.
        if (currentCardState == null || currentCardState.pools.isEmpty() || cardDrawing) return;
        final Dialog dialog = Ui.dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout panel = Ui.column(this);
        panel.setPadding(Ui.dp(this, 18), Ui.dp(this, 17), Ui.dp(this, 18), Ui.dp(this, 17));
        panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 22, this));
        Ui.prepareDialogEnter(panel);
        TextView title = Ui.text(this, "切换卡池", 19, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        panel.addView(title);
        for (final Models.CardPool pool : currentCardState.pools) {
            if (pool == null) continue;
            // pool.key must be non-null. The selected pool is marked as highlighted.
            Button choice = Ui.button(this, pool.name, pool.key.equals(currentCardState.selectedPoolKey));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46));
            params.topMargin = Ui.dp(this, 9);
            panel.addView(choice, params);
            choice.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The roulette pool is a separate game page
                    if ("roulette".equals(pool.mode)) {
                        Ui.dismissDialog(dialog);
                        rebuildGameNavigation(NAV_GAME_ROULETTE);
                        showNativeGame(402);
                        return;
                    }
                    // Switching pools clears the previous draw stage and status before
                    // re-rendering.
                    currentCardState.selectedPoolKey = pool.key;
                    prepareCardDrawStage();
                    if (cardCandleEffect != null) cardCandleEffect.reset();
                    if (cardDrawStatus != null) {
                        cardDrawStatus.setText("");
                        cardDrawStatus.setVisibility(View.GONE);
                    }
                    renderCardState();
                    Ui.dismissDialog(dialog);
                }
            });
        }
        dialog.setContentView(panel);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setWindowAnimations(0);
                window.setDimAmount(0.74f);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface ignored) {
                Window dialogWindow = dialog.getWindow();
                if (dialogWindow != null) {
                    // The dialog is 15 dp from each screen edge, capped at 410 dp. On a 360 dp
                    // screen it is 330 dp wide. Height wraps content.
                    int width = getResources().getDisplayMetrics().widthPixels - Ui.dp(MainActivity.this, 30);
                    dialogWindow.setLayout(Math.min(width, Ui.dp(MainActivity.this, 410)), -2);
                }
                Ui.dialogEnter(panel);
                }
            });
        dialog.show();
    }

    private void showLimitedTicketExchangeDialog(int generation) {
        // Exchange needs a token and is blocked while a draw runs.
        if (currentCardState == null || currentCardState.token.length() == 0 || cardDrawing) return;
        final Dialog dialog = Ui.dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout box = Ui.column(this);
        box.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 19));
        box.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 24, this));
        Ui.prepareDialogEnter(box);
        TextView title = Ui.text(this, "兑换限定券", 20, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout top = Ui.row(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // The price is shown as at least 1 even when the cost is zero or negative. The server
        // still sets the real charge.
        TextView price = Ui.text(this, "1券＝" + Math.max(1, currentCardState.limitedTicketGoldCost) + "黄金", 12, Ui.MUTED);
        price.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        top.addView(price, new LinearLayout.LayoutParams(-2, -2));
        box.addView(top);
        TextView note = Ui.text(this, "使用黄金兑换，实际单价与扣款由服务端事务确认。", 12, Ui.MUTED);
        note.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 10));
        box.addView(note);
        final EditText input = Ui.input(this, "兑换数量", false);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText("1");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(this, 49));
        params.topMargin = Ui.dp(this, 18);
        box.addView(input, params);
        final TextView status = Ui.text(this, "", 11.5f, Ui.MUTED);
        status.setPadding(0, Ui.dp(this, 8), 0, 0);
        box.addView(status);
        final Button submit = Ui.button(this, "确认兑换", true);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, Ui.dp(this, 49));
        buttonParams.topMargin = Ui.dp(this, 10);
        box.addView(submit, buttonParams);
        dialog.setContentView(box);
        prepareCompactDialog(dialog, box);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View ignored) {
                int count;
                // Non-numeric or overflowing input becomes 0, which the range check rejects.
                try { count = Integer.parseInt(input.getText().toString().trim()); } catch (Throwable ignoredError) { count = 0; }
                if (count <= 0 || count > 9999) { status.setText("数量需为 1–9999"); return; }
                submit.setEnabled(false);
                submit.setText("兑换中…");
                // The dialog cannot be cancelled during the request, so the reply can still
                // restore the button or close it.
                dialog.setCancelable(false);
                final int exchangeCount = count;
                // The token is read on the main thread before the worker runs.
                final String requestToken = currentCardState == null ? "" : currentCardState.token;
                io.execute(new Runnable() {
                    @Override public void run() {
                        final ApiClient.Result result = api.exchangeLimitedTickets(exchangeCount, requestToken);
                        main.post(new Runnable() {
                            @Override public void run() {
                                // On a stale page only the dialog is closed, and the state is left
                                // untouched.
                                if (generation != cardPageGeneration) { Ui.dismissDialog(dialog); return; }
                                if (result.ok && result.data != null) {
                                    if (currentCardState != null) {
                                        // The previous ticket count is kept when the reply omits
                                        // the field.
                                        currentCardState.limitedTickets = ((JSONObject) result.data).optInt("limited_tickets", currentCardState.limitedTickets);
                                    }
                                    renderCardState();
                                    Ui.toast(MainActivity.this, ((JSONObject) result.data).optString("message", "兑换成功"));
                                    Ui.dismissDialog(dialog);
                                    // The local count is shown at once, then the full state is
                                    // reloaded from the server.
                                    loadCardState(generation);
                                    return;
                                }
                                // On failure the dialog becomes usable again and shows the server
                                // message.
                                dialog.setCancelable(true);
                                submit.setEnabled(true); submit.setText("确认兑换"); status.setText(result.message);
                            }
                        });
                    }
                });
            }
        });
        dialog.show();
    }
    private void performCardDraw(final int times, final int generation) {
        // Only one draw can run at a time, and a token is required.
        if (cardDrawing || currentCardState == null || currentCardState.token.length() == 0) return;
        final Models.CardPool pool = currentCardPool();
        if (pool == null || "roulette".equals(pool.mode)) return;
        cardDrawing = true;
        prepareCardDrawStage();
        if (cardCandleEffect != null) cardCandleEffect.beginDraw(times);
        renderCardState();
        if (cardSingleButton != null) cardSingleButton.setEnabled(false);
        if (cardMultiButton != null) cardMultiButton.setEnabled(false);
        if (cardPoolButton != null) cardPoolButton.setEnabled(false);
        if (cardDrawStatus != null) { cardDrawStatus.setText(""); cardDrawStatus.setVisibility(View.GONE); }
        // The token is captured now, because the state may change before the worker runs.
        final String token = currentCardState.token;
        io.execute(new Runnable() {
            @Override public void run() {
                final ApiClient.Result result = api.drawCards(times, token, pool.key);
                main.post(new Runnable() {
                    @Override public void run() {
                        // The result is discarded when the page generation has changed or the user
                        // has left TAB_CARDS, so stale draws never touch the current state.
                        if (generation != cardPageGeneration || activeTab != TAB_CARDS) return;
                        cardDrawing = false;
                        if (result.ok && result.data != null) {
                            Models.CardDraw draw = (Models.CardDraw) result.data;
                            // Each draw returns a fresh token, and the next draw or exchange must
                            // send it.
                            currentCardState.token = draw.token;
                            currentCardState.balance = draw.balance;
                            currentCardState.regularTickets = draw.regularTickets;
                            // Exclusive pools keep their own ticket count, so the shared
                            // limited-ticket total is left as it was.
                            if (!"exclusive".equals(pool.ticketMode)) currentCardState.limitedTickets = draw.limitedTickets;
                            currentCardState.sPlusRemaining = draw.sPlusRemaining;
                            currentCardState.sRemaining = draw.sRemaining;
                            // The pool is looked up again because the selection may have changed.
                            // Regular pools track regular tickets and S counters, and every other
                            // mode tracks limited tickets and pity.
                            Models.CardPool currentPool = currentCardPool();
                            if (currentPool != null) {
                                if ("regular".equals(currentPool.mode)) {
                                    currentPool.tickets = draw.regularTickets;
                                    currentPool.sPlusRemaining = draw.sPlusRemaining;
                                    currentPool.sRemaining = draw.sRemaining;
                                } else {
                                    currentPool.tickets = draw.limitedTickets;
                                    currentPool.limitedPity = draw.limitedPity;
                                }
                            }
                            renderCardState();
                            if (cardDrawStatus != null) {
                                cardDrawStatus.setText("");
                                cardDrawStatus.setVisibility(View.GONE);
                            }
                            boolean premium = containsSPlusOrAbove(draw.cards);
                            // S+/SS/X results are revealed after a shorter wait
                            if (cardCandleEffect != null) cardCandleEffect.completeDraw(premium);
                            final List<Models.CardItem> drawnCards = draw.cards;
                            long revealDelay = premium ? 1220L : 1880L;
                            main.postDelayed(new Runnable() {
                                @Override public void run() {
                                    // The reveal fires well after the reply, so generation and tab
                                    // are checked again before the cards are drawn.
                                    if (generation == cardPageGeneration && activeTab == TAB_CARDS) renderCardResults(drawnCards);
                                }
                            }, revealDelay);
                            return;
                        }
                        // On failure the candle effect is cancelled, the error is shown and the
                        // state is reloaded from the server.
                        if (cardCandleEffect != null) cardCandleEffect.cancelDraw();
                        renderCardState();
                        if (cardDrawStatus != null) { cardDrawStatus.setText(result.message); cardDrawStatus.setVisibility(View.VISIBLE); }
                        loadCardState(generation);
                    }
                });
            }
        });
    }

    /**
     * Case-insensitive match. A null list or null cards count as not premium. Plain S is not
     * included here, unlike isHighRarity.
     */
    private boolean containsSPlusOrAbove(List<Models.CardItem> cards) {
        if (cards == null) return false;
        for (Models.CardItem card : cards) {
            String rarity = card == null || card.rarity == null ? "" : card.rarity.toUpperCase(Locale.US);
            if ("S+".equals(rarity) || "SS".equals(rarity) || "X".equals(rarity)) return true;
        }
        return false;
    }

    /**
     * One card is shown large and centered, and more cards go in rows of three. A short last row
     * is padded with spacers so all tiles keep equal width.
     */
    private void renderCardResults(List<Models.CardItem> cards) {
        if (cardResultHost == null) return;
        cardResultHost.removeAllViews();
        if (cards == null || cards.isEmpty()) {
            showCardResultsMode();
            cardResultHost.addView(emptyText("没有返回卡牌"));
            return;
        }
        showCardResultsMode();
        cardResultHost.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 6));
        final int tileHeight = cardGridTileHeight();
        if (cards.size() == 1) {
            LinearLayout center = Ui.row(this);
            center.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            center.setClipChildren(false);
            center.setClipToPadding(false);
            int availableWidth = getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 24);
            // Width is the smaller of 210 dp and 56% of the screen minus 24 dp, with a 3:2 height.
            // At 1080 px and density 3: available 1008, 1008·0.56 ≈ 564 < 630, so 564×846 px.
            int width = Math.min(Ui.dp(this, 210), Math.round(availableWidth * 0.56f));
            int height = Math.round(width * 1.50f);
            center.addView(cardResultView(cards.get(0), 0), new LinearLayout.LayoutParams(width, height));
            cardResultHost.addView(center);
            return;
        }
        for (int start = 0; start < cards.size(); start += 3) {
            LinearLayout row = Ui.row(this);
            row.setGravity(Gravity.TOP);
            row.setClipChildren(false);
            row.setClipToPadding(false);
            for (int column = 0; column < 3; column += 1) {
                int index = start + column;
                if (index >= cards.size()) {
                    View spacer = new View(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, tileHeight, 1);
                    if (column > 0) params.leftMargin = Ui.dp(this, 5);
                    row.addView(spacer, params);
                    continue;
                }
                View tile = cardResultView(cards.get(index), index);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    tileHeight,
                    1
                );
                if (column > 0) params.leftMargin = Ui.dp(this, 5);
                row.addView(tile, params);
            }
            cardResultHost.addView(row);
            // The gap goes only between rows, never after the last one.
            if (start + 3 < cards.size()) cardResultHost.addView(Ui.spacer(this, 5));
        }
    }

    private View cardResultView(final Models.CardItem card, int index) {
        NativeViews.RarityFrameLayout shell = new NativeViews.RarityFrameLayout(this);
        shell.setClipChildren(false);
        shell.setClipToPadding(false);
        shell.setPadding(Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2));
        int rarityColor = cardRarityColor(card.rarity);
        shell.setRarity(card.rarity);
        // Camera distance scales with density so the 3D rotation distorts the same amount on every
        // screen.
        shell.setCameraDistance(getResources().getDisplayMetrics().density * 8000f);
        shell.setElevation(Ui.dp(this, isHighRarity(card.rarity) ? 9 : 2));

        NativeViews.RoundedImageView back = new NativeViews.RoundedImageView(this, 10);
        NativeViews.bindAsset(back, "card_back.jpg");
        back.setScaleType(ImageView.ScaleType.CENTER_CROP);
        shell.addView(back, new FrameLayout.LayoutParams(-1, -1));

        FrameLayout front = new FrameLayout(this);
        // The front stays hidden until the flip passes 90 degrees.
        front.setVisibility(View.INVISIBLE);
        front.setBackgroundColor(Ui.CARD_3);
        NativeViews.VectorIconView fire = new NativeViews.VectorIconView(this, "fire");
        fire.setIconColor(Color.argb(180, Color.red(rarityColor), Color.green(rarityColor), Color.blue(rarityColor)));
        front.addView(fire, new FrameLayout.LayoutParams(Ui.dp(this, 26), Ui.dp(this, 26), Gravity.CENTER));
        NativeViews.CardMediaView media = new NativeViews.CardMediaView(this, 10);
        media.bind(card.image, card.mediaType, card.animated, 720, true);
        front.addView(media, new FrameLayout.LayoutParams(-1, -1));
        shell.addView(front, new FrameLayout.LayoutParams(-1, -1));
        shell.setContentDescription(card.name + "，" + card.rarity + "级卡牌");
        // Tap-to-open is attached only when there is an image to show, and card.image must be
        // non-null.
        if (card.image.length() > 0) {
            shell.setOnTouchListener(NativeViews.pressScale(0.98f));
            shell.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View ignored) {
                openCardMedia(card);
            }});
        }
        startCardFlip(shell, back, front, card, index);
        return shell;
    }

    private void startCardFlip(final View shell, final View back, final View front, final Models.CardItem card, int index) {
        // A null card counts as non-premium and is flipped normally.
        final boolean premium = isHighRarity(card == null ? "C" : card.rarity);
        // Flip speed is clamped to 120–2400 ms, with 480 when no state exists. At 480: firstHalf =
        // round(182.4) = 182, secondHalf = 298, stagger = 80, baseDelay = 120, so the tile at
        // index 2 starts after 120 + 2·80 = 280 ms.
        int speed = Math.max(120, Math.min(2400, currentCardState == null ? 480 : currentCardState.flipSpeed));
        final long firstHalf = Math.max(70, Math.round(speed * 0.38f));
        final long secondHalf = Math.max(85, speed - firstHalf);
        final long lift = Math.max(105, Math.min(260, speed / 3));
        final long sink = Math.max(135, Math.min(340, speed / 2));
        long stagger = Math.max(34, Math.min(108, speed / 6));
        final long baseDelay = Math.max(75, Math.min(240, speed / 4));
        // The index is capped at 8, so tiles from the ninth on all start together instead of
        // waiting ever longer.
        long delay = baseDelay + (long) Math.min(index, 8) * stagger;
        // The hardware layer is used only while rotating and is released when the flip or reveal
        // ends.
        shell.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        shell.setRotationX(-3.5f);
        shell.setTranslationZ(Ui.dp(this, premium ? 12 : 5));
        shell.postDelayed(new Runnable() { @Override public void run() {
            // A tile detached before its delay runs is skipped.
            if (shell.getWindowToken() == null) return;
            // Wait while a reveal overlay is showing
            if (cardFlipPaused) { shell.postDelayed(this, 90); return; }
            if (premium) {
                // Premium cards skip the flip animation. This sets the shared pause flag so every
                // other tile's pending flip waits, and the overlay's callback shows the front
                // directly and clears the flag. If the callback never runs, the remaining tiles
                // never flip.
                cardFlipPaused = true;
                showCardRevealOverlay(card, shell, new Runnable() { @Override public void run() {
                    back.setVisibility(View.INVISIBLE);
                    front.setVisibility(View.VISIBLE);
                    shell.setRotationY(0f);
                    shell.setRotationX(0f);
                    shell.setScaleX(1f);
                    shell.setScaleY(1f);
                    shell.setTranslationZ(Ui.dp(MainActivity.this, 14));
                    shell.setLayerType(View.LAYER_TYPE_NONE, null);
                    cardFlipPaused = false;
                }}, true);
                return;
            }
            // Cancelling first keeps a leftover animation from fighting the new one.
            shell.animate().cancel();
            shell.animate()
                .rotationY(90f)
                .rotationX(5f)
                .scaleX(0.955f)
                .scaleY(0.955f)
                .translationZ(Ui.dp(MainActivity.this, premium ? 22 : 10))
                .setDuration(firstHalf)
                .setInterpolator(new AccelerateInterpolator(1.55f))
                .withEndAction(new Runnable() { @Override public void run() {
                back.setVisibility(View.INVISIBLE);
                front.setVisibility(View.VISIBLE);
                // The second half starts edge-on from the opposite side, so the front appears to
                // continue the same turn.
                shell.setRotationY(-90f);
                shell.setRotationX(-4f);
                shell.animate()
                    .rotationY(0f)
                    .rotationX(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationZ(Ui.dp(MainActivity.this, premium ? 14 : 4))
                    .setDuration(secondHalf)
                    .setInterpolator(new DecelerateInterpolator(1.7f))
                    .withEndAction(new Runnable() { @Override public void run() {
                        shell.setLayerType(View.LAYER_TYPE_NONE, null);
                    }})
                    .start();
                }})
                .start();
        }}, delay);
    }

    /**
     * Case-insensitive. Includes plain S, so S cards get the overlay reveal but the longer result
     * wait.
     */
    private boolean isHighRarity(String rarity) {
        String value = rarity == null ? "" : rarity.toUpperCase(Locale.US);
        return "S".equals(value) || "S+".equals(value) || "SS".equals(value) || "X".equals(value);
    }

    private void showCardAlbum() {
        if (!api.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        if (!cardMenu) {
            // Tab and page are saved only when first entering the card menu. If TAB_CARDS was
            // already active, the return target falls back to TAB_HOME so leaving the album never
            // lands back on the card tab.
            tabBeforeCardMenu = activeTab == TAB_CARDS ? TAB_HOME : activeTab;
            pageBeforeCardMenu = currentPage;
            // The card navigation is rebuilt only on entry. Later calls while the menu is open
            // just move the selection.
            rebuildCardNavigation(NAV_CARD_ALBUM);
        }
        activeTab = TAB_CARDS;
        composeOrb.setVisibility(View.GONE);
        updateNavigationSelection(NAV_CARD_ALBUM, true);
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
                                        || activeTab != TAB_CARDS || !cardMenu) return;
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
                                        || activeTab != TAB_CARDS || !cardMenu) return;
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
        final List<NativeViews.RarityFrameLayout> frames = new ArrayList<NativeViews.RarityFrameLayout>();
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
            frames.add(frame);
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
                for (int i = 0; i < frames.size(); i++) {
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
                    NativeViews.RarityFrameLayout face = frames.get(i);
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
        activeTab = TAB_CARDS;
        composeOrb.setVisibility(View.GONE);
        updateNavigationSelection(navId, true);
        cardDrawing = false;
        return ++cardPageGeneration;
    }

    /**
     * Returns -1 and opens LoginActivity when logged out, without touching navigation state.
     * Otherwise it returns a fresh generation number for the new screen.
     */
    private int beginNativeAssetPage(int tab) {
        if (!api.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return -1;
        }
        // The tab and page to return to are saved only when assetMenu is false. Moving between
        // asset pages therefore keeps the page that was open before the asset menu.
        if (!assetMenu) {
            tabBeforeAssetMenu = activeTab;
            pageBeforeAssetMenu = currentPage;
            rebuildAssetNavigation(tab);
        }
        // The active tab becomes 2 whatever tab number was passed in. The tab argument only picks
        // the highlighted navigation entry.
        activeTab = TAB_ASSETS;
        composeOrb.setVisibility(View.GONE);
        updateNavigationSelection(tab, true);
        // The counter is pre-incremented, so the first page gets 1 and a real generation is never
        // negative. Callers treat any negative value as "not logged in, do nothing".
        return ++assetPageGeneration;
    }

    private void showNativeWallet() {
        // Tab 200 marks the wallet entry in the asset navigation.
        int generation = beginNativeAssetPage(NAV_ASSET_CURRENCY);
        if (generation < 0) {
            return;
        }
        NativeWalletScreen screen = new NativeWalletScreen(generation);
        // The page is built and attached before loading, so the loaders have views to fill.
        // loadCached runs before load, so cached content is in place first.
        replacePage(screen.build());
        screen.loadCached();
        screen.load();
    }

    private void showNativeTasks() {
        int generation = beginNativeAssetPage(NAV_ASSET_TASKS);
        if (generation < 0) {
            return;
        }
        NativeTaskScreen screen = new NativeTaskScreen(generation);
        replacePage(screen.build());
        screen.load();
    }

    private void showNativeAsset(String path, String title, int tab) {
        int generation = beginNativeAssetPage(tab);
        if (generation < 0) {
            return;
        }
        NativeAssetScreen screen = new NativeAssetScreen(generation, path, title, tab);
        replacePage(screen.build());
        screen.loadCached();
        screen.load();
    }

    private LinearLayout assetPanel() {
        LinearLayout panel = Ui.column(this);
        panel.setPadding(Ui.dp(this, 13), Ui.dp(this, 13), Ui.dp(this, 13), Ui.dp(this, 13));
        panel.setBackground(
                Ui.bordered(Color.rgb(16, 17, 23), Color.argb(76, 255, 255, 255), 17, this));
        return panel;
    }

    private LinearLayout.LayoutParams spacedPanelParams() {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Ui.dp(this, 9);
        return params;
    }

    private void showNativeScratch() {
        int generation = beginNativeCardPage(NAV_CARD_SCRATCH);
        if (generation < 0) {
            return;
        }
        NativeScratchScreen screen = new NativeScratchScreen(generation);
        replacePage(screen.build());
        screen.load();
    }

    private void showNativeSynthesis() {
        int generation = beginNativeCardPage(NAV_CARD_SYNTHESIS);
        if (generation < 0) {
            return;
        }
        NativeSynthesisScreen screen = new NativeSynthesisScreen(generation);
        replacePage(screen.build());
        screen.load();
    }

    private void showNativeDecompose() {
        int generation = beginNativeCardPage(NAV_CARD_DECOMPOSE);
        if (generation < 0) {
            return;
        }
        NativeDecomposeScreen screen = new NativeDecomposeScreen(generation);
        replacePage(screen.build());
        screen.load();
    }

    private void showNativeSkinShop() {
        int generation = beginNativeCardPage(NAV_CARD_SKIN_SHOP);
        if (generation < 0) {
            return;
        }
        NativeSkinShopScreen screen = new NativeSkinShopScreen(generation);
        replacePage(screen.build());
        screen.load();
    }

    private void showNativeShardShop() {
        int generation = beginNativeCardPage(NAV_CARD_SHARD_SHOP);
        if (generation < 0) {
            return;
        }
        NativeShardShopScreen screen = new NativeShardShopScreen(generation);
        replacePage(screen.build());
        screen.load();
    }

    private LinearLayout shopBalanceBox(TextView balance) {
        LinearLayout box = Ui.row(this);
        box.setGravity(Gravity.CENTER);
        box.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        box.setBackground(
                Ui.bordered(Color.rgb(18, 19, 25), Color.argb(82, 255, 255, 255), 14, this));
        balance.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        box.addView(balance);
        TextView label = Ui.text(this, "灵异碎片", 11f, Ui.MUTED);
        LinearLayout.LayoutParams labelParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = Ui.dp(this, 7);
        box.addView(label, labelParams);
        return box;
    }

    private LinearLayout shopPanel() {
        LinearLayout panel = Ui.column(this);
        panel.setPadding(Ui.dp(this, 13), Ui.dp(this, 13), Ui.dp(this, 13), Ui.dp(this, 13));
        panel.setBackground(
                Ui.bordered(Color.rgb(16, 17, 23), Color.argb(78, 255, 255, 255), 17, this));
        return panel;
    }

    private void showSkinReward(Models.SkinShopPreview skin, String actionText) {
        if (skin == null) {
            return;
        }
        Models.CardItem card = new Models.CardItem();
        card.id = skin.cardId;
        card.name = skin.cardName + " · " + skin.name;
        // "普通" maps to C and "稀有" maps to A. Any other grade, including null, maps to S+.
        card.rarity = "普通".equals(skin.grade) ? "C" : "稀有".equals(skin.grade) ? "A" : "S+";
        card.image = skin.image;
        card.mediaType = skin.mediaType;
        card.animated = skin.animated;
        showObtainedCard(card, actionText);
    }

    /**
     * This always shows the card with no target, so closing collapses it in place to 0.18 scale.
     * No callback is passed and the flip queue is not released.
     */
    private void showObtainedCard(Models.CardItem card, String actionText) {
        showCardRevealOverlay(card, null, null, false);
    }

    /**
     * A null card returns before any dialog exists, so afterClose never runs and cardFlipPaused is
     * left as it was.
     */
    private void showCardRevealOverlay(
            Models.CardItem card, View target, Runnable afterClose, boolean releaseHomeFlipQueue) {
        if (card == null) {
            return;
        }
        Dialog dialog = Ui.dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.TRANSPARENT);
        root.setClipChildren(false);
        root.setClipToPadding(false);

        // The card is 262dp wide unless the screen leaves less than that after 64dp of margin. On
        // a 300dp-wide screen it is 236dp. Height is always 1.5x width, so 262dp becomes 393dp.
        final int cardWidth = Math.min(Ui.dp(this, 262), getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 64));

        NativeViews.RarityFrameLayout cardHost = new NativeViews.RarityFrameLayout(this);
        cardHost.setRarity(card.rarity);
        cardHost.setPadding(Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2));
        // Scaling camera distance by density keeps the perspective of the 90-degree flip similar
        // across screen densities.
        cardHost.setCameraDistance(getResources().getDisplayMetrics().density * 9000f);
        cardHost.setElevation(Ui.dp(this, 26));
        // The hardware layer is only for the animations and is released in onDismiss.
        cardHost.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        final NativeViews.RoundedImageView back = new NativeViews.RoundedImageView(this, 13);
        NativeViews.bindAsset(back, "card_back.jpg");
        back.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cardHost.addView(back, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final FrameLayout front = new FrameLayout(this);
        // The front stays invisible until the flip midpoint swaps it with the back.
        front.setVisibility(View.INVISIBLE);
        NativeViews.CardMediaView media = new NativeViews.CardMediaView(this, 13);
        media.bind(card.image, card.mediaType, card.animated, 960, true);
        front.addView(media, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        cardHost.addView(front, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        root.addView(cardHost, new FrameLayout.LayoutParams(
                cardWidth, Math.round(cardWidth * 1.5f), Gravity.CENTER));

        // A one-element array lets the anonymous listener set a flag. Root and cardHost share this
        // listener, so the flag keeps a second tap from starting another collapse.
        final boolean[] closed = {false};
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (closed[0]) {
                    return;
                }
                closed[0] = true;
                // Cancelling drops any pending withEndAction of the reveal, so no later flip stage
                // starts once closing has begun. If the user taps before the swap, the front is
                // never shown.
                cardHost.animate().cancel();
                float translationX = 0f;
                float translationY = 0f;
                float collapsedScale = 0.18f;
                // Shrink back towards the target view when it is on screen and laid out.
                if (target != null
                        && target.isShown()
                        && target.getWidth() > 0
                        && target.getHeight() > 0
                        && cardHost.getWidth() > 0
                        && cardHost.getHeight() > 0) {
                    int[] targetLocation = new int[2];
                    int[] cardLocation = new int[2];
                    target.getLocationOnScreen(targetLocation);
                    cardHost.getLocationOnScreen(cardLocation);
                    float targetX = targetLocation[0] + target.getWidth() * 0.5f;
                    float targetY = targetLocation[1] + target.getHeight() * 0.5f;
                    float cardX = cardLocation[0] + cardHost.getWidth() * 0.5f;
                    float cardY = cardLocation[1] + cardHost.getHeight() * 0.5f;
                    translationX = targetX - cardX;
                    translationY = targetY - cardY;
                    // The card shrinks to the smaller of the two size ratios, floored at 0.08. For
                    // example, a 48x48 target and a 262x393 card give min(0.183, 0.122) = 0.122.
                    collapsedScale = Math.max(0.08f,
                            Math.min(target.getWidth() / (float) cardHost.getWidth(),
                                    target.getHeight() / (float) cardHost.getHeight()));
                }
                cardHost.animate()
                        .translationX(translationX)
                        .translationY(translationY)
                        .scaleX(collapsedScale)
                        .scaleY(collapsedScale)
                        .alpha(0.08f)
                        .rotationX(0f)
                        .rotationY(0f)
                        .setDuration(380)
                        .setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f))
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        })
                        .start();
            }
        };
        root.setOnClickListener(close);
        cardHost.setOnClickListener(close);
        dialog.setContentView(root);
        // Outside taps are not allowed to cancel the dialog. Taps land on root's listener instead,
        // which plays the collapse before dismissing.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface ignored) {
                cardHost.animate().cancel();
                cardHost.setLayerType(View.LAYER_TYPE_NONE, null);
                // Clears the field only if it still points at this dialog, so a newer overlay
                // shown meanwhile keeps its reference.
                if (cardFlipDialog == dialog) {
                    cardFlipDialog = null;
                }
                // afterClose takes precedence. When it is given, cardFlipPaused is not reset here
                // even if releaseHomeFlipQueue is true.
                if (afterClose != null) {
                    afterClose.run();
                } else if (releaseHomeFlipQueue) {
                    cardFlipPaused = false;
                }
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // With no window animation, the card's own animation is the only entry effect.
            window.setWindowAnimations(0);
            window.setDimAmount(0.88f);
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.show();
        cardFlipDialog = dialog;
        Window shownWindow = dialog.getWindow();
        if (shownWindow != null) {
            // The window is stretched to full screen so root covers the dimmed area and receives
            // taps anywhere.
            shownWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Fade in the card back, then flip it around the Y axis to reveal the front.
        cardHost.setScaleX(0.76f);
        cardHost.setScaleY(0.76f);
        cardHost.setRotationY(0f);
        cardHost.setRotationX(-3f);
        cardHost.setAlpha(0f);
        // The whole reveal takes 330 + 190 + 285 = 805 ms. Each stage starts only from the
        // previous stage's end action.
        cardHost.animate()
                .alpha(1f)
                .scaleX(1.08f)
                .scaleY(1.08f)
                .rotationX(0f)
                .setDuration(330)
                .setInterpolator(new DecelerateInterpolator(2f))
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        cardHost.animate()
                                .rotationY(90f)
                                .scaleX(1.02f)
                                .scaleY(1.02f)
                                .setDuration(190)
                                .setInterpolator(new AccelerateInterpolator(1.55f))
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The faces are swapped at 90 degrees, when the card is
                                        // edge-on, so the change is not seen. Restarting from -90
                                        // keeps the turn going in the same direction.
                                        back.setVisibility(View.INVISIBLE);
                                        front.setVisibility(View.VISIBLE);
                                        cardHost.setRotationY(-90f);
                                        cardHost.animate()
                                                .rotationY(0f)
                                                .scaleX(1.08f)
                                                .scaleY(1.08f)
                                                .setDuration(285)
                                                .setInterpolator(new DecelerateInterpolator(1.85f))
                                                .start();
                                    }
                                })
                                .start();
                    }
                })
                .start();
    }

    /**
     * NaN and infinity print as "0". Values within 0.005 of a whole number print without decimals,
     * so 3.004 gives "3" and 2.5 gives "2.50". Locale.US keeps the decimal separator a dot.
     */
    private String formatAmount(double amount) {
        if (Double.isNaN(amount) || Double.isInfinite(amount)) {
            return "0";
        }
        long rounded = Math.round(amount);
        if (Math.abs(amount - rounded) < 0.005d) {
            return String.valueOf(rounded);
        }
        return String.format(Locale.US, "%.2f", amount);
    }

    /**
     * Matching ignores case, so "s+" counts as S+. Null and unknown codes fall back to Ui.TEXT.
     */
    private int cardRarityColor(String rarity) {
        String value = rarity == null ? "" : rarity.toUpperCase(Locale.US);
        if ("C".equals(value)) {
            return Color.rgb(76, 205, 143);
        }
        if ("B".equals(value)) {
            return Color.rgb(92, 163, 255);
        }
        if ("A".equals(value)) {
            return Color.rgb(176, 112, 255);
        }
        if ("S".equals(value)) {
            return Color.rgb(245, 190, 65);
        }
        if ("S+".equals(value)) {
            return Color.rgb(239, 75, 88);
        }
        if ("X".equals(value)) {
            return Color.rgb(70, 238, 207);
        }
        if ("SS".equals(value)) {
            return Color.WHITE;
        }
        return Ui.TEXT;
    }

    private void showHome() {
        setActiveTab(TAB_HOME);

        FrameLayout home = new FrameLayout(this);
        home.setBackgroundColor(Ui.BG);
        home.setClipChildren(true);

        ImageView background = new ImageView(this);
        background.setImageResource(R.drawable.home_background);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setAlpha(0.72f);
        home.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View artworkScrim = new View(this);
        artworkScrim.setBackgroundColor(Color.argb(0, 0, 0, 0));
        home.addView(artworkScrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout ghostBtn = new FrameLayout(this);
        ghostBtn.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 22, this));
        NativeViews.VectorIconView ghostIcon = new NativeViews.VectorIconView(this, "fire");
        ghostIcon.setIconColor(Ui.TEXT);
        ghostBtn.addView(ghostIcon, new FrameLayout.LayoutParams(Ui.dp(this, 23), Ui.dp(this, 23), Gravity.CENTER));
        ghostBtn.setContentDescription("厉鬼图鉴");
        ghostBtn.setOnTouchListener(NativeViews.pressScale(0.88f));
        ghostBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGhostArchive();
            }
        });
        FrameLayout.LayoutParams ghostParams = new FrameLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48), Gravity.TOP | Gravity.END);
        ghostParams.rightMargin = Ui.dp(this, 18);
        ghostParams.topMargin = Ui.dp(this, 18);
        home.addView(ghostBtn, ghostParams);

        ImageView logoutBtn = new ImageView(this);
        logoutBtn.setImageResource(R.drawable.ic_logout);
        logoutBtn.setScaleType(ImageView.ScaleType.CENTER);
        logoutBtn.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 22, this));
        logoutBtn.setContentDescription("退出登录");
        logoutBtn.setOnTouchListener(NativeViews.pressScale(0.88f));
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(MainActivity.this, Ui.dialogTheme())
                        .setTitle("退出登录")
                        .setMessage("确认退出当前账号吗？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                api.logout();
                                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                finish();
                            }
                        })
                        .show();
            }
        });
        FrameLayout.LayoutParams logoutParams = new FrameLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48), Gravity.TOP | Gravity.END);
        logoutParams.rightMargin = Ui.dp(this, 18);
        logoutParams.topMargin = Ui.dp(this, 18);

        LinearLayout content = Ui.row(this);
        // Forcing left-to-right keeps the clock at the left edge under right-to-left locales.
        content.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        content.setGravity(Gravity.TOP);

        homeClockText = Ui.text(this, formatHomeClock(), 60f, Ui.TEXT);
        homeClockText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        homeClockText.setGravity(Gravity.START);
        homeClockText.setLetterSpacing(0.055f);
        // Multi-line mode is needed for the newlines in the clock text.
        homeClockText.setSingleLine(false);
        // For an admin, a tap on the clock opens the admin console.
        NativeAdminEntry.bind(this, homeClockText);
        content.addView(homeClockText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        content.addView(Ui.spacer(this, 10));
        // Newlines stack the characters to form vertical text.
        TextView forumText = Ui.text(this, "驭\n鬼\n者\n论\n坛", 16f, Ui.TEXT);
        forumText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        forumText.setVisibility(View.VISIBLE);
        forumText.setGravity(Gravity.CENTER);
        forumText.setLetterSpacing(0.04f);
        content.addView(forumText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        homeIdText = Ui.text(this, "恭喜你进入论坛", 13f, Color.argb(190, 236, 237, 242));
        homeIdText.setGravity(Gravity.CENTER);
        // The greeting starts hidden, but refreshHomeId still writes to it.
        homeIdText.setVisibility(View.GONE);
        homeIdText.setSingleLine(true);
        homeIdText.setLetterSpacing(0.04f);
        LinearLayout.LayoutParams idParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        idParams.topMargin = Ui.dp(this, 16);
        content.addView(homeIdText, idParams);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        contentParams.leftMargin = Ui.dp(this, 24);
        contentParams.topMargin = Ui.dp(this, 18);
        home.addView(content, contentParams);
        Ui.enter(content, 0);

        replacePage(home);
        startHomeClock();
        refreshHomeId();
    }

    private String formatHomeClock() {
        // Hours, minutes and seconds go on separate lines, so 09:05:07 shows as "09", "05", "07"
        // stacked.
        return new SimpleDateFormat("HH\nmm\nss", Locale.CHINA).format(new Date());
    }

    /**
     * Removing pending callbacks first means repeated showHome calls do not stack tickers. The
     * first tick runs at once.
     */
    private void startHomeClock() {
        main.removeCallbacks(homeClockTicker);
        homeClockTicker.run();
    }

    private void stopHomeClock() {
        main.removeCallbacks(homeClockTicker);
        // Clearing the view reference stops later updates from touching a page that is no longer
        // shown.
        homeClockText = null;
    }

    /**
     * Does nothing once the home text view is cleared. A cached name skips the network call. A
     * failed or null profile leaves the name empty, so the next call asks again.
     */
    private void refreshHomeId() {
        if (homeIdText == null) {
            return;
        }
        if (!api.isLoggedIn()) {
            homeIdText.setText("恭喜你进入驭鬼者论坛");
            return;
        }
        if (homeGreetingName.length() > 0) {
            homeIdText.setText("恭喜你进入论坛 · " + homeGreetingName);
            return;
        }
        // The profile request runs on the io pool, and the text is updated only through the
        // main-thread handler.
        io.execute(new Runnable() {
            @Override
            public void run() {
                final ApiClient.Result result = api.profile();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped if the user has left the home tab or the clock was
                        // stopped while the request ran.
                        if (activeTab != TAB_HOME || homeIdText == null) {
                            return;
                        }
                        if (result.ok && result.data != null) {
                            homeGreetingName = ((Models.User) result.data).username;
                            homeIdText.setText("恭喜你进入论坛 · " + homeGreetingName);
                        }
                    }
                });
            }
        });
    }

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
        setActiveTab(TAB_FORUM);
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
                        if (token != feedGeneration || activeTab != TAB_FORUM) return;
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
    /**
     * Builds a feed card for a red packet post. Tapping the packet claims it if it is unclaimed,
     * or opens its detail if it has been claimed. Tapping the header opens the author's profile.
     */
    private View redPacketCard(final Models.Post post, int index) {
        LinearLayout wrap = Ui.column(this);
        wrap.setPadding(0, 0, 0, Ui.dp(this, 4));
        final LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 14));
        card.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        wrap.addView(card);
        LinearLayout header = Ui.row(this);
        NativeViews.AvatarView avatar = new NativeViews.AvatarView(this);
        avatar.bind(post.avatar, post.avatarFrame);
        header.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        LinearLayout nameBox = Ui.column(this);
        nameBox.addView(NativeViews.identityLine(this, post.username, post.nicknameColor, post.activeTitle, post.titleStyle, 14.5f));
        TextView date = Ui.text(this, post.createdAt, 11, Ui.MUTED);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(-1, -2);
        dateParams.topMargin = Ui.dp(this, 4);
        nameBox.addView(date, dateParams);
        // Zero width with weight 1 lets the name column take whatever row width the avatar leaves.
        LinearLayout.LayoutParams namesParams = new LinearLayout.LayoutParams(0, -2, 1);
        namesParams.leftMargin = Ui.dp(this, 11);
        header.addView(nameBox, namesParams);
        card.addView(header);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserProfile(post.userId);
            }
        });

        LinearLayout packet = Ui.row(this);
        packet.setPadding(Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                Color.rgb(181, 42, 52),
                Color.rgb(91, 22, 32)
        });
        background.setCornerRadius(Ui.dp(this, 19));
        packet.setBackground(background);
        LinearLayout text = Ui.column(this);
        TextView title = Ui.text(this, post.packetClaimed ? "已领取 · 查看详情" : "发了一个红包", 18, Ui.WHITE);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        text.addView(title);
        TextView content = Ui.text(this, post.content, 13, Color.rgb(255, 223, 218));
        content.setMaxLines(2);
        content.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, -2);
        contentParams.topMargin = Ui.dp(this, 7);
        text.addView(content, contentParams);
        // Shown as remaining over total, e.g. "3 / 10 个".
        TextView states = Ui.text(this, post.packetRemainingCount + " / " + post.packetCount + " 个", 11, Color.rgb(238, 189, 184));
        LinearLayout.LayoutParams statesParams = new LinearLayout.LayoutParams(-1, -2);
        statesParams.topMargin = Ui.dp(this, 9);
        text.addView(states, statesParams);
        packet.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout coin = new FrameLayout(this);
        coin.setBackground(Ui.circle(Color.rgb(237, 186, 92), this));
        TextView open = Ui.text(this, post.packetClaimed ? "详" : "开", 17, Color.rgb(109, 28, 29));
        open.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        open.setGravity(Gravity.CENTER);
        coin.addView(open, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams coinParams = new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48));
        coinParams.leftMargin = Ui.dp(this, 14);
        packet.addView(coin, coinParams);
        LinearLayout.LayoutParams packetParams = new LinearLayout.LayoutParams(-1, -2);
        packetParams.topMargin = Ui.dp(this, 15);
        card.addView(packet, packetParams);
        packet.setOnTouchListener(NativeViews.pressScale(0.985f));
        packet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (post.packetClaimed) {
                    openRedPacketDetail(post.packetId);
                } else {
                    claimRedPacket(post);
                }
            }
        });
        // Entry animations share one set with post ids, so packet keys are shifted down by
        // 1,000,000,000 to stay apart from them while both stay below that value. The card
        // animates only the first time its key is added, so rebuilding the list does not replay
        // it. The delay is capped at index 8, e.g. index 3 → 84 ms and any index from 8 up → 224
        // ms.
        if (animatedPosts.add(post.packetId - 1000000000)) Ui.enter(card, Math.min(index, 8) * 28);
        return wrap;
    }

    private void claimRedPacket(final Models.Post post) {
        // Without a login the user is sent to the login screen and no claim request is made.
        if (!api.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        io.execute(new Runnable() {
            @Override
            public void run() {
                final ApiClient.Result result = api.claimRedPacket(post.packetId);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // On success the response data is read as a JSONObject.
                        if (result.ok && result.data != null) {
                            post.packetClaimed = true;
                            // If "remaining_count" is missing, the current count is kept. The
                            // result is clamped so it never goes below 0.
                            post.packetRemainingCount = Math.max(0, ((JSONObject) result.data).optInt("remaining_count", post.packetRemainingCount));
                            // The adapter may still be null here, so the list is refreshed only
                            // once it exists.
                            if (adapter != null) adapter.notifyDataSetChanged();
                            showRedPacketClaimResult(post.packetId, (JSONObject) result.data);
                        } else {
                            Ui.toast(MainActivity.this, result.message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the amount from a claim response. "already" is false when absent, and the amount falls
     * back to "0" and "鬼钱" when those fields are missing.
     */
    private void showRedPacketClaimResult(final int packetId, JSONObject claim) {
        final Dialog dialog = Ui.dialog(this);
        final LinearLayout panel = Ui.column(this);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(Ui.dp(this, 22), Ui.dp(this, 24), Ui.dp(this, 22), Ui.dp(this, 20));
        panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 27, this));
        Ui.prepareDialogEnter(panel);
        boolean already = claim.optBoolean("already");
        panel.addView(Ui.text(this, already ? "你已经领取过" : "你抢到", 13, Ui.MUTED));
        TextView amount = Ui.text(this, claim.optString("amount_text", "0") + " " + claim.optString("currency_label", "鬼钱"), 30, Color.rgb(255, 104, 96));
        amount.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(-2, -2);
        amountParams.topMargin = Ui.dp(this, 10);
        amountParams.bottomMargin = Ui.dp(this, 20);
        panel.addView(amount, amountParams);
        Button detail = Ui.button(this, "查看领取详情", true);
        panel.addView(detail, new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)));
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the panel's own rounded, bordered background
            // show, and 0.68 dims the screen behind the dialog.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.68f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Ui.dismissDialog(dialog);
                // The detail screen opens 230 ms after the dismissal starts rather than at the
                // same moment.
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openRedPacketDetail(packetId);
                    }
                }, 230L);
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Window activeWindow = dialog.getWindow();
                // The width is set once the dialog is showing, at 88% of the screen width, e.g.
                // 1080 px → 950 px. The height wraps the panel.
                if (activeWindow != null) activeWindow.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.88f), -2);
                Ui.dialogEnter(panel);
            }
        });
        dialog.show();
    }

    private void openRedPacketDetail(int packetId) {
        // Non-positive packet ids are ignored and nothing opens.
        if (packetId <= 0) return;
        Intent intent = new Intent(this, RedPacketDetailActivity.class);
        intent.putExtra("packet_id", packetId);
        startActivity(intent);
    }

    /**
     * Builds a feed card for a normal post. A tap opens the post, a long press opens the post
     * action dialog, and the header opens the author's profile.
     */
    private View postCard(final Models.Post post, int index) {
        LinearLayout wrap = Ui.column(this);
        wrap.setPadding(0, 0, 0, Ui.dp(this, 4));
        final LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 14));
        card.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        wrap.addView(card);

        LinearLayout header = Ui.row(this);
        NativeViews.AvatarView avatar = new NativeViews.AvatarView(this);
        avatar.bind(post.avatar, post.avatarFrame);
        header.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        LinearLayout names = Ui.column(this);
        LinearLayout.LayoutParams namesParams = new LinearLayout.LayoutParams(0, -2, 1);
        namesParams.leftMargin = Ui.dp(this, 11);
        header.addView(names, namesParams);
        names.addView(NativeViews.identityLine(this, post.username, post.nicknameColor, post.activeTitle, post.titleStyle, 14.5f));
        // The IP line is appended only when ipProvince is non-empty. ipProvince must not be null.
        TextView date = Ui.text(this, post.createdAt + (post.ipProvince.length() > 0 ? "   ·   IP: " + post.ipProvince : ""), 11, Ui.MUTED);
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(-1, -2);
        dateParams.topMargin = Ui.dp(this, 4);
        names.addView(date, dateParams);
        card.addView(header);
        header.setContentDescription("打开 " + post.username + " 的主页");
        header.setOnTouchListener(NativeViews.pressScale(0.985f));
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserProfile(post.userId);
            }
        });

        // Title and content must not be null. An empty title or empty content adds no view at all.
        if (post.title.length() > 0) {
            TextView title = Ui.text(this, post.title, 18, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = Ui.dp(this, 16);
            card.addView(title, params);
        }
        if (post.content.length() > 0) {
            TextView content = Ui.text(this, post.content, 14, Color.rgb(216, 217, 225));
            content.setMaxLines(4);
            content.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = Ui.dp(this, 8);
            card.addView(content, params);
        }
        if (!post.media.isEmpty()) card.addView(NativeViews.attachmentCount(this, post.media.size()));

        LinearLayout stats = Ui.row(this);
        stats.setPadding(0, Ui.dp(this, 15), 0, 0);
        LinearLayout metrics = Ui.row(this);
        metrics.addView(NativeViews.iconStat(this, "eye", post.views));
        LinearLayout.LayoutParams replyParams = new LinearLayout.LayoutParams(-2, -2);
        replyParams.leftMargin = Ui.dp(this, 15);
        metrics.addView(NativeViews.iconStat(this, "reply", post.replies), replyParams);
        stats.addView(metrics, new LinearLayout.LayoutParams(0, -2, 1));
        final NativeViews.IconActionView likeButton = new NativeViews.IconActionView(this, "heart");
        final NativeViews.IconActionView favoriteButton = new NativeViews.IconActionView(this, "bookmark");
        likeButton.setState(post.liked, post.likes);
        favoriteButton.setState(post.favorited, post.favorites);
        stats.addView(likeButton);
        stats.addView(favoriteButton);
        card.addView(stats);
        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPost(post.id);
            }
        };
        card.setOnTouchListener(NativeViews.pressScale(0.987f));
        card.setOnClickListener(open);
        // Returning true consumes the long press, so the card's click listener does not also fire.
        card.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                PostActionDialogs.show(MainActivity.this, api, io, main, post, new PostActionDialogs.Callback() {
                    @Override
                    public void onUpdated(String title, String content) {
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onDeleted() {
                        // Drops this exact post from the backing list before the list is redrawn.
                        posts.remove(post);
                        adapter.notifyDataSetChanged();
                    }
                });
                return true;
            }
        });
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                react(post, "like", likeButton, favoriteButton);
            }
        });
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                react(post, "favorite", likeButton, favoriteButton);
            }
        });
        // Same one-time entry animation as packet cards, keyed by the post id itself.
        if (animatedPosts.add(post.id)) Ui.enter(card, Math.min(index, 8) * 28);
        return wrap;
    }

    /**
     * Sends a "like" or "favorite" reaction. Only the pair of fields for that kind is copied from
     * the response. Both buttons are then reset from the post, so the other button keeps its
     * current state.
     */
    private void react(final Models.Post post, final String kind, final NativeViews.IconActionView likeButton, final NativeViews.IconActionView favoriteButton) {
        if (!api.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        io.execute(new Runnable() {
            @Override
            public void run() {
                final ApiClient.Result result = api.react(post.id, kind);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // On success the response data is read as a Models.Post.
                        if (result.ok && result.data != null) {
                            if ("like".equals(kind)) {
                                post.liked = ((Models.Post) result.data).liked;
                                post.likes = ((Models.Post) result.data).likes;
                            } else {
                                post.favorited = ((Models.Post) result.data).favorited;
                                post.favorites = ((Models.Post) result.data).favorites;
                            }
                            likeButton.setState(post.liked, post.likes);
                            favoriteButton.setState(post.favorited, post.favorites);
                        } else {
                            Ui.toast(MainActivity.this, result.message);
                        }
                    }
                });
            }
        });
    }

    private void openPost(int postId) {
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("post_id", postId);
        startActivity(intent);
    }

    private void openUserProfile(int userId) {
        // Non-positive user ids are ignored and no profile opens.
        if (userId <= 0) return;
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user_id", userId);
        startActivity(intent);
    }

    private void openImage(String url, String name) {
        // Null or blank URLs are ignored. A null name falls back to "图片".
        if (url == null || url.trim().length() == 0) return;
        Models.Media media = new Models.Media();
        media.type = "image";
        media.url = url;
        media.name = name == null ? "图片" : name;
        MediaViewerActivity.open(this, media);
    }

    private void openCardMedia(Models.CardItem cardItem) {
        if (cardItem == null || cardItem.image == null || cardItem.image.trim().length() == 0) return;
        Models.Media media = new Models.Media();
        // The extension check is case-insensitive and ignores the query string, e.g. "A.GIF?v=2" →
        // "a.gif".
        String path = cardItem.image.toLowerCase(Locale.US).split("\\?", 2)[0];
        // The "video" media type always wins. Otherwise the animated flag or a .gif, .webp or
        // .apng path makes the item "animated", and anything else is "image".
        media.type = "video".equalsIgnoreCase(cardItem.mediaType) ? "video" : (cardItem.animated || path.endsWith(".gif") || path.endsWith(".webp") || path.endsWith(".apng") ? "animated" : "image");
        media.url = cardItem.image;
        media.name = cardItem.name == null ? "卡牌" : cardItem.name;
        MediaViewerActivity.open(this, media);
    }

    private void showNotices() {
        // TAB_NOTICES marks the notices page. The async result below checks it before touching the page.
        setActiveTab(TAB_NOTICES);
        LinearLayout content = standardContent();
        TextView title = Ui.text(this, "公告", 28, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        content.addView(title);
        content.addView(Ui.spacer(this, 18));
        final LinearLayout host = Ui.column(this);
        host.addView(Ui.centerProgress(this));
        content.addView(host);
        replacePage(pageScroll(content));
        io.execute(new Runnable() {
            @Override
            public void run() {
                final ApiClient.Result result = api.notices();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped if the user switched tabs while the request was
                        // running, so it never draws into a page that is no longer shown.
                        if (activeTab != TAB_NOTICES) return;
                        host.removeAllViews();
                        if (result.ok && result.data != null) {
                            // An empty list shows a placeholder text, and a failed request shows
                            // the server's message instead.
                            if (((List<?>) result.data).isEmpty()) {
                                host.addView(emptyText("暂无公告"));
                                return;
                            }
                            for (int i = 0; i < ((List<?>) result.data).size(); i++) {
                                Models.Notice notice = (Models.Notice) ((List<?>) result.data).get(i);
                                View view = noticeCard(notice);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                                // The top margin is added only between cards, so the first card
                                // sits directly under the title spacer.
                                if (i > 0) params.topMargin = Ui.dp(MainActivity.this, 11);
                                host.addView(view, params);
                                // Notice entry animations are staggered 35 ms per card and capped
                                // at index 8, so the longest delay is 280 ms.
                                Ui.enter(view, Math.min(i, 8) * 35);
                            }
                        } else {
                            host.addView(emptyText(result.message));
                        }
                    }
                });
            }
        });
    }

    private void showDonation() {
        // Without a login, only the login screen is opened. The tab and page are left unchanged.
        if (!api.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        setActiveTab(TAB_DONATE);
        LinearLayout content = standardContent();
        content.setPadding(Ui.dp(this, 18), Ui.dp(this, 24), Ui.dp(this, 18), Ui.dp(this, 124));

        TextView title = Ui.text(this, "支持论坛", 28, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        content.addView(title);

        EditText amount = Ui.input(this, "自定义金额", false);
        amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setGravity(Gravity.CENTER);
        // Starts at 1 to match the first preset, which is the only button created in the selected
        // style (index == 0).
        amount.setText("1");
        LinearLayout presets = Ui.row(this);
        int[] values = {1, 5, 10, 50};
        for (int index = 0; index < values.length; index++) {
            final int value = values[index];
            Button option = Ui.button(this, "¥" + value, index == 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1f);
            if (index > 0) params.leftMargin = Ui.dp(this, 7);
            presets.addView(option, params);
            // Fills in the amount and restyles every Button in this row. The clicked one gets the
            // selected colours and all others go back to the normal style, so exactly one preset
            // looks selected.
            option.setOnClickListener(view -> {
                amount.setText(String.valueOf(value));
                // Moves the caret to the end of the new text.
                amount.setSelection(amount.length());
                ViewParent viewParent = view.getParent();
                if (viewParent instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) viewParent;
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View child = parent.getChildAt(i);
                        if (child instanceof Button) {
                            Button button = (Button) child;
                            if (button == view) {
                                button.setTextColor(Ui.BLACK);
                                button.setBackground(Ui.rounded(Ui.WHITE, 16, this));
                            } else {
                                button.setTextColor(Ui.TEXT);
                                button.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 16, this));
                            }
                        }
                    }
                }
            });
        }
        presets.setPadding(0, Ui.dp(this, 16), 0, 0);
        content.addView(presets);
        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(-1, Ui.dp(this, 56));
        amountParams.topMargin = Ui.dp(this, 10);
        content.addView(amount, amountParams);

        TextView hint = Ui.text(this, "", 11.5f, Ui.MUTED);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, Ui.dp(this, 8), 0, 0);
        content.addView(hint);
        Button action = Ui.button(this, "前往安全支付", true);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, Ui.dp(this, 56));
        actionParams.topMargin = Ui.dp(this, 18);
        content.addView(action, actionParams);
        action.setOnClickListener(view -> {
            String value = amount.getText().toString().trim();
            // Accepts plain digits with an optional one- or two-digit fraction. For example, "5",
            // "5.5" and "5.55" pass, while "5.", ".5", "5.555" and "-1" fail. The trimmed string
            // is sent as typed.
            if (!value.matches("\\d+(?:\\.\\d{1,2})?")) {
                hint.setText("请输入最低 1 元、最多两位小数的金额");
                return;
            }
            // Disabled while the order is being created so repeated taps cannot start more
            // requests. It is re-enabled on both success and failure.
            action.setEnabled(false);
            action.setText("正在创建订单…");
            hint.setText("");
            io.execute(() -> {
                ApiClient.Result result = api.createDonation(value);
                main.post(() -> {
                    action.setEnabled(true);
                    action.setText("前往安全支付");
                    // On success, the data is a PaymentOrder. Its submit URL and post data go to
                    // the in-app browser unchanged.
                    if (result.ok && result.data != null) {
                        Intent intent = new Intent(this, InAppBrowserActivity.class);
                        intent.putExtra("title", "安全支付");
                        intent.putExtra("url", ((Models.PaymentOrder) result.data).submitUrl);
                        intent.putExtra("post_data", ((Models.PaymentOrder) result.data).postData);
                        startActivity(intent);
                    } else {
                        hint.setText(result.message);
                    }
                });
            });
        });
        replacePage(pageScroll(content));
    }

    private void showSettings() {
        setActiveTab(TAB_SETTINGS);
        LinearLayout content = standardContent();
        TextView title = Ui.text(this, "设置", 28, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        content.addView(title);
        content.addView(Ui.spacer(this, 18));
        LinearLayout host = Ui.column(this);
        content.addView(host);
        // The page is shown before the login check, so both branches fill the same host column.
        replacePage(pageScroll(content));
        if (!api.isLoggedIn()) {
            host.addView(emptyText("登录后管理账号设置"));
            Button login = Ui.button(this, "登录账号", true);
            host.addView(login, new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)));
            login.setOnClickListener(view ->
                    startActivity(new Intent(this, LoginActivity.class)));
            return;
        }
        // A spinner shows until the request returns. removeAllViews clears it before either the
        // settings or the error text is added.
        host.addView(Ui.centerProgress(this));
        io.execute(() -> {
            ApiClient.Result r = api.settings();
            main.post(() -> {
                host.removeAllViews();
                if (r.ok && r.data != null) renderSettings(host, (Models.SettingsState) r.data);
                else host.addView(emptyText(r.message));
            });
        });
    }

    /**
     * Fills the host column with account, card, community and legal rows. The email dialog
     * receives the same SettingsState instance.
     */
    private void renderSettings(LinearLayout h, Models.SettingsState s) {
        TextView accountGroup = Ui.text(this, "账户", 12, Ui.MUTED);
        accountGroup.setPadding(Ui.dp(this, 4), 0, 0, Ui.dp(this, 8));
        h.addView(accountGroup);
        h.addView(Ui.spacer(this, 10));
        View password = settingCard("修改密码", "验证当前密码后修改", "settings");
        h.addView(password);
        password.setOnClickListener(v -> showPasswordDialog());
        h.addView(Ui.spacer(this, 10));
        View email = settingCard("邮箱", s.maskedEmail, "message");
        h.addView(email);
        email.setOnClickListener(v -> showEmailDialog(s));
        h.addView(Ui.spacer(this, 10));
        View exitAccount = settingCard("退出账号", "安全退出当前账号", "chevron");
        h.addView(exitAccount);
        exitAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs out first, then opens login. finish() removes this activity from the back
                // stack, so Back does not return to the old session's page.
                api.logout();
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }
        });
        h.addView(Ui.spacer(this, 10));
        View deleteAccount = settingCard("注销账号", "永久删除账号与关联数据", "trash");
        h.addView(deleteAccount);
        deleteAccount.setOnClickListener(v -> showDeleteAccountDialog());
        h.addView(Ui.spacer(this, 20));
        TextView app = Ui.text(this, "卡牌", 12, Ui.MUTED);
        app.setPadding(Ui.dp(this, 4), 0, 0, Ui.dp(this, 8));
        h.addView(app);
        LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 17), Ui.dp(this, 15), Ui.dp(this, 17), Ui.dp(this, 12));
        card.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 22, this));
        LinearLayout top = Ui.row(this);
        TextView flip = Ui.text(this, "卡牌与蜡烛速度", 15, Ui.TEXT);
        flip.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        top.addView(flip, new LinearLayout.LayoutParams(0, -2, 1));
        TextView value = Ui.text(this, s.cardFlipSpeed + "ms", 12, Ui.MUTED);
        top.addView(value);
        card.addView(top);
        // Progress is the speed minus its 120 ms floor, so the bar spans 120..2400 ms.
        SeekBar seek = new SeekBar(this);
        seek.setMax(2280);
        // Clamps the stored speed onto the bar. For example, 100 ms gives progress 0 and 3000 ms
        // gives 2280, which is 2400 ms.
        seek.setProgress(Math.max(0, Math.min(2280, s.cardFlipSpeed - 120)));
        card.addView(seek, new LinearLayout.LayoutParams(-1, Ui.dp(this, 42)));
        TextView savedHint = Ui.text(this, "", 10.5f, Ui.DIM);
        savedHint.setGravity(Gravity.END);
        card.addView(savedHint);
        h.addView(card);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int p, boolean u) {
                // Updates the label on every change. Saving waits until the touch ends.
                value.setText((120 + p) + "ms");
            }

            public void onStartTrackingTouch(SeekBar b) {
            }

            public void onStopTrackingTouch(SeekBar b) {
                // Sends one save per drag instead of one per step. For example, progress 380 is
                // saved as 500 ms.
                final int speed = 120 + b.getProgress();
                savedHint.setText("保存中");
                io.execute(() -> {
                    ApiClient.Result r = api.saveCardSpeed(speed);
                    main.post(() -> savedHint.setText(r.ok ? "已保存" : r.message));
                });
            }
        });
        h.addView(Ui.spacer(this, 20));
        TextView community = Ui.text(this, "社区", 12, Ui.MUTED);
        community.setPadding(Ui.dp(this, 4), 0, 0, Ui.dp(this, 8));
        h.addView(community);
        View website = settingCard("B站主页", "打开官方主页", "chevron");
        h.addView(website);
        website.setOnClickListener(v -> openExternal("https://home.example/official"));
        h.addView(Ui.spacer(this, 10));
        View updates = settingCard("检查更新", "当前版本 0.7.7", "chevron");
        h.addView(updates);
        updates.setOnClickListener(v -> checkAppUpdate(v));
        h.addView(Ui.spacer(this, 14));
        LinearLayout legal = Ui.row(this);
        legal.setGravity(Gravity.CENTER);
        String[] legalTitles = {"隐私政策", "用户协议", "免责声明"};
        String[] legalKeys = {"privacy", "terms", "disclaimer"};
        // legalTitles and legalKeys are parallel arrays read at the same index. A divider goes
        // only between links, so three links get two dividers.
        for (int i = 0; i < legalTitles.length; i++) {
            final String key = legalKeys[i];
            final String title = legalTitles[i];
            TextView link = Ui.text(this, title, 11, Ui.MUTED);
            link.setGravity(Gravity.CENTER);
            link.setContentDescription("打开" + title);
            link.setOnTouchListener(NativeViews.pressScale(.96f));
            link.setOnClickListener(v -> showPolicyDialog(key, title));
            legal.addView(link, new LinearLayout.LayoutParams(0, Ui.dp(this, 32), 1));
            if (i < legalTitles.length - 1) {
                TextView divider = Ui.text(this, "|", 10, Ui.DIM);
                divider.setGravity(Gravity.CENTER);
                legal.addView(divider, new LinearLayout.LayoutParams(Ui.dp(this, 12), Ui.dp(this, 32)));
            }
        }
        h.addView(legal, new LinearLayout.LayoutParams(-1, Ui.dp(this, 32)));
    }

    /**
     * Trims the name and requires at least 2 characters. On success it updates the username in the
     * given state and rebuilds the settings page.
     */
    final void showUsernameDialog(Models.SettingsState s) {
        Dialog d = Ui.dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout c = Ui.column(this);
        c.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 19));
        c.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        Ui.prepareDialogEnter(c);
        TextView t = Ui.text(this, "修改用户名", 20, Ui.TEXT);
        t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        c.addView(t);
        c.addView(Ui.spacer(this, 13));
        EditText name = Ui.input(this, "新用户名", false);
        name.setText(s.username);
        name.setSelection(name.getText().length());
        c.addView(name, new LinearLayout.LayoutParams(-1, Ui.dp(this, 52)));
        c.addView(Ui.spacer(this, 11));
        Button save = Ui.button(this, "保存", true);
        c.addView(save, new LinearLayout.LayoutParams(-1, Ui.dp(this, 49)));
        TextView msg = Ui.text(this, "", 11.5f, Ui.MUTED);
        msg.setPadding(0, Ui.dp(this, 8), 0, 0);
        c.addView(msg);
        d.setContentView(c);
        prepareCompactDialog(d, c);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String value = name.getText().toString().trim();
                if (value.length() < 2) {
                    msg.setText("用户名至少 2 位");
                    return;
                }
                save.setEnabled(false);
                save.setText("保存中…");
                // The dialog cannot be cancelled while the request runs. On failure, cancel and
                // outside-touch dismissal are turned back on along with the button.
                d.setCancelable(false);
                io.execute(() -> {
                    ApiClient.Result r = api.changeUsername(value);
                    main.post(() -> {
                        if (!r.ok) {
                            d.setCancelable(true);
                            d.setCanceledOnTouchOutside(true);
                            save.setEnabled(true);
                            save.setText("保存");
                            msg.setText(r.message);
                            return;
                        }
                        // Writes the new name into the caller's SettingsState before the dialog
                        // closes.
                        s.username = value;
                        Ui.dismissDialog(d);
                        Ui.toast(MainActivity.this, "用户名已修改");
                        showSettings();
                    });
                });
            }
        });
        d.show();
    }

    private void showPasswordDialog() {
        Dialog d = Ui.dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout c = Ui.column(this);
        c.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 19));
        c.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        Ui.prepareDialogEnter(c);
        TextView t = Ui.text(this, "修改密码", 20, Ui.TEXT);
        t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        c.addView(t);
        c.addView(Ui.spacer(this, 13));
        EditText old = Ui.input(this, "当前密码", true);
        c.addView(old, new LinearLayout.LayoutParams(-1, Ui.dp(this, 52)));
        c.addView(Ui.spacer(this, 9));
        EditText p1 = Ui.input(this, "新密码（至少 8 位）", true);
        c.addView(p1, new LinearLayout.LayoutParams(-1, Ui.dp(this, 52)));
        c.addView(Ui.spacer(this, 9));
        EditText p2 = Ui.input(this, "再次输入新密码", true);
        c.addView(p2, new LinearLayout.LayoutParams(-1, Ui.dp(this, 52)));
        c.addView(Ui.spacer(this, 11));
        Button save = Ui.button(this, "确认修改", true);
        c.addView(save, new LinearLayout.LayoutParams(-1, Ui.dp(this, 49)));
        TextView msg = Ui.text(this, "", 11.5f, Ui.MUTED);
        msg.setPadding(0, Ui.dp(this, 8), 0, 0);
        c.addView(msg);
        d.setContentView(c);
        prepareCompactDialog(d, c);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String oldPassword = old.getText().toString();
                final String newPassword = p1.getText().toString();
                final String confirm = p2.getText().toString();
                // Passwords are not trimmed. An empty current password or a new one under 8
                // characters is rejected before the confirmation is compared.
                if (oldPassword.length() == 0 || newPassword.length() < 8) {
                    msg.setText("请填写当前密码，新密码至少 8 位");
                    return;
                }
                if (!newPassword.equals(confirm)) {
                    msg.setText("两次输入的新密码不一致");
                    return;
                }
                save.setEnabled(false);
                save.setText("修改中…");
                d.setCancelable(false);
                io.execute(() -> {
                    // The confirmation is sent along with the new password even though it was
                    // already checked as equal.
                    ApiClient.Result r = api.changePassword(oldPassword, newPassword, confirm);
                    main.post(() -> {
                        if (!r.ok) {
                            d.setCancelable(true);
                            d.setCanceledOnTouchOutside(true);
                            save.setEnabled(true);
                            save.setText("确认修改");
                            msg.setText(r.message);
                            return;
                        }
                        // Success only closes the dialog and shows a toast. The settings page is
                        // not rebuilt.
                        Ui.dismissDialog(d);
                        Ui.toast(MainActivity.this, "密码已修改");
                    });
                });
            }
        });
        d.show();
    }

    private void checkAppUpdate(View view) {
        checkAppUpdate(view, false);
    }

    /**
     * With startup true, the check is silent: no toast on start, on failure or when already up to
     * date. Only an available update shows a dialog.
     */
    private void checkAppUpdate(View view, boolean startup) {
        if (startup && automaticUpdateChecked) return;
        if (startup) automaticUpdateChecked = true;
        // view may be null for startup checks. When given, it stays disabled until the result
        // arrives, which blocks repeat taps.
        if (view != null) view.setEnabled(false);
        if (!startup) Ui.toast(this, "正在检查更新");
        io.execute(() -> {
            // This version string must match the one shown on the update card in renderSettings.
            ApiClient.Result r = api.appUpdate("0.7.7");
            main.post(() -> {
                if (view != null) view.setEnabled(true);
                if (!r.ok || r.data == null) {
                    if (!startup) Ui.toast(this, r.message);
                } else if (!((Models.UpdateInfo) r.data).updateAvailable) {
                    if (!startup) Ui.toast(this, "已是最新版");
                } else {
                    showUpdateDialog((Models.UpdateInfo) r.data);
                }
            });
        });
    }

    /**
     * Builds the update prompt. A mandatory update cannot be cancelled by back or an outside tap,
     * has no "later" button, and stays open after the download starts.
     */
    private void showUpdateDialog(final Models.UpdateInfo info) {
        final Dialog dialog = Ui.dialog(this);
        dialog.setCancelable(!info.mandatory);
        dialog.setCanceledOnTouchOutside(!info.mandatory);
        // Must come before setContentView, which Android requires for window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout panel = Ui.column(this);
        panel.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 19));
        panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        Ui.prepareDialogEnter(panel);
        TextView title = Ui.text(this, "发现新版本 " + info.version, 20f, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        panel.addView(title);
        if (!info.changelog.isEmpty()) {
            final StringBuilder notes = new StringBuilder();
            for (final String item : info.changelog) {
                // A newline goes between items but not before the first, so two items give "· a\n·
                // b".
                if (notes.length() > 0) notes.append('\n');
                notes.append("· ").append(item);
            }
            final TextView changelog = Ui.text(this, notes.toString(), 12.5f, Ui.MUTED);
            changelog.setLineSpacing(Ui.dp(this, 4), 1.1f);
            changelog.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 14));
            panel.addView(changelog);
        }
        final LinearLayout buttons = Ui.row(this);
        final Button later = Ui.button(this, "稍后", false);
        final Button download = Ui.button(
                this,
                info.downloadAvailable ? "下载更新" : "安装包准备中",
                true
        );
        // The button stays disabled unless a download is available and the URL is non-empty, even
        // though the label already reflects availability.
        download.setEnabled(info.downloadAvailable && info.downloadUrl.length() > 0);
        if (!info.mandatory) {
            // Without the later button, the download button takes the whole row at weight 1.
            // Otherwise the row splits 0.38 to 0.62.
            buttons.addView(later, new LinearLayout.LayoutParams(0, Ui.dp(this, 49), 0.38f));
        }
        final LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(
                0,
                Ui.dp(this, 49),
                info.mandatory ? 1f : 0.62f
        );
        if (!info.mandatory) downloadParams.leftMargin = Ui.dp(this, 9);
        buttons.addView(download, downloadParams);
        panel.addView(buttons);
        dialog.setContentView(panel);
        prepareCompactDialog(dialog, panel);
        later.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Ui.dismissDialog(dialog);
            }
        });
        download.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (appUpdater == null) {
                    Ui.toast(MainActivity.this, "系统更新组件不可用");
                    return;
                }
                appUpdater.downloadAndInstall(info.downloadUrl, info.sha256);
                // For a mandatory update the dialog stays up, so the user cannot return to the app
                // while the download runs.
                if (!info.mandatory) Ui.dismissDialog(dialog);
            }
        });
        dialog.show();
    }

    /**
     * Shared window setup for the update dialog: transparent background so the rounded panel
     * shows, dimmed backdrop, and a width fixed once the dialog is showing.
     */
    private void prepareCompactDialog(final Dialog dialog, final LinearLayout panel) {
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The system window animation is turned off. The panel's own entry is started from
            // onShow, after prepareDialogEnter ran during construction.
            window.setWindowAnimations(0);
            window.setDimAmount(0.74f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(final DialogInterface ignored) {
                final Window current = dialog.getWindow();
                if (current != null) {
                    // The width is 92% of the screen and truncated, so a 1080 px wide screen gives
                    // 993 px. The height wraps the content.
                    final int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.92f);
                    current.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                Ui.dialogEnter(panel);
            }
        });
    }

    /**
     * Opens a fixed-size dialog showing placeholder text, then fills it with the policy text
     * fetched for key.
     */
    private void showPolicyDialog(final String key, final String title) {
        final Dialog dialog = Ui.dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout panel = Ui.column(this);
        panel.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 18));
        panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        Ui.prepareDialogEnter(panel);
        final TextView titleView = Ui.text(this, title, 20f, Ui.TEXT);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        panel.addView(titleView);
        final ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        final TextView body = Ui.text(this, "加载中…", 13f, Ui.MUTED);
        body.setLineSpacing(Ui.dp(this, 4), 1.15f);
        body.setPadding(0, Ui.dp(this, 13), 0, Ui.dp(this, 13));
        scroll.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Zero height with weight 1 lets the scroll take whatever the fixed window height leaves
        // after the title and close button, so a long policy scrolls instead of pushing the button
        // off screen.
        panel.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));
        final Button close = Ui.button(this, "关闭", false);
        panel.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 46)
        ));
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Ui.dismissDialog(dialog);
            }
        });
        dialog.setContentView(panel);
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(0);
            window.setDimAmount(0.76f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(final DialogInterface ignored) {
                final Window current = dialog.getWindow();
                if (current != null) {
                    // Unlike the other dialogs, the height is fixed at 78% of the screen. A 2400
                    // px tall screen gives 1872 px.
                    current.setLayout(
                            (int) (getResources().getDisplayMetrics().widthPixels * 0.92f),
                            (int) (getResources().getDisplayMetrics().heightPixels * 0.78f)
                    );
                }
                Ui.dialogEnter(panel);
            }
        });
        dialog.show();
        io.execute(new Runnable() {
            public void run() {
                final ApiClient.Result result = api.policy(key);
                main.post(new Runnable() {
                    public void run() {
                        // If the dialog was closed before the response arrived, the result is
                        // dropped.
                        if (!dialog.isShowing()) return;
                        // Non-empty policy data is shown first. Otherwise the server message is
                        // shown, and if that is null or empty, a generic unavailable text.
                        body.setText(
                                result.ok && result.data != null && ((String) result.data).length() > 0
                                        ? (CharSequence) result.data
                                        : result.message == null || result.message.length() == 0
                                        ? "内容暂不可用"
                                        : result.message
                        );
                    }
                });
            }
        });
    }

    /**
     * Builds a settings row with an icon, title, subtitle and chevron. Only the press-scale touch
     * effect is attached here; the click action is left to the caller.
     */
    private View settingCard(final String title, final String subtitle, final String iconName) {
        final LinearLayout card = Ui.row(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        card.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 22, this));
        final NativeViews.VectorIconView icon = new NativeViews.VectorIconView(this, iconName);
        icon.setIconColor(Ui.TEXT);
        card.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 23), Ui.dp(this, 23)));
        final LinearLayout text = Ui.column(this);
        final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        );
        textParams.leftMargin = Ui.dp(this, 12);
        card.addView(text, textParams);
        final TextView titleView = Ui.text(this, title, 15f, Ui.TEXT);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        text.addView(titleView);
        final TextView subtitleView = Ui.text(this, subtitle, 11f, Ui.MUTED);
        final LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        subtitleParams.topMargin = Ui.dp(this, 4);
        text.addView(subtitleView, subtitleParams);
        final NativeViews.VectorIconView arrow = new NativeViews.VectorIconView(this, "chevron");
        arrow.setIconColor(Ui.MUTED);
        card.addView(arrow, new LinearLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22)));
        card.setOnTouchListener(NativeViews.pressScale(0.985f));
        return card;
    }

    /**
     * Binds or changes the email after a code check. The title depends on whether settings.email
     * is already non-empty, so email must not be null.
     */
    private void showEmailDialog(final Models.SettingsState settings) {
        final Dialog dialog = Ui.dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout panel = Ui.column(this);
        panel.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 19));
        panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        Ui.prepareDialogEnter(panel);
        final TextView title = Ui.text(this, settings.email.length() > 0 ? "更换邮箱" : "绑定邮箱", 20f, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        panel.addView(title);
        panel.addView(Ui.spacer(this, 14));
        final EditText emailInput = Ui.input(this, "邮箱地址", false);
        panel.addView(emailInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 52)
        ));
        panel.addView(Ui.spacer(this, 9));
        final LinearLayout codeRow = Ui.row(this);
        final EditText codeInput = Ui.input(this, "验证码", false);
        codeRow.addView(codeInput, new LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1f));
        final Button send = Ui.button(this, "获取验证码", false);
        final LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(
                Ui.dp(this, 112),
                Ui.dp(this, 52)
        );
        sendParams.leftMargin = Ui.dp(this, 9);
        codeRow.addView(send, sendParams);
        panel.addView(codeRow);
        panel.addView(Ui.spacer(this, 12));
        final Button bind = Ui.button(this, "确定", true);
        panel.addView(bind, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 50)
        ));
        final TextView status = Ui.text(this, "", 12f, Ui.MUTED);
        status.setPadding(0, Ui.dp(this, 8), 0, 0);
        panel.addView(status);
        dialog.setContentView(panel);
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(0);
            window.setDimAmount(0.72f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final String email = emailInput.getText().toString().trim();
                if (email.length() == 0) {
                    status.setText("请输入邮箱");
                    return;
                }
                // Sending is disabled while a code request is in flight to avoid duplicate sends.
                // It is re-enabled whatever the outcome.
                send.setEnabled(false);
                status.setText("发送中");
                io.execute(new Runnable() {
                    public void run() {
                        final ApiClient.Result result = api.sendEmailCode(email);
                        main.post(new Runnable() {
                            public void run() {
                                send.setEnabled(true);
                                status.setText(result.ok ? "验证码已发送" : result.message);
                            }
                        });
                    }
                });
            }
        });
        bind.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final String email = emailInput.getText().toString().trim();
                final String code = codeInput.getText().toString().trim();
                // Both fields are trimmed before the check, so whitespace-only input counts as
                // empty.
                if (email.length() == 0 || code.length() == 0) {
                    status.setText("请填写邮箱和验证码");
                    return;
                }
                bind.setEnabled(false);
                status.setText("验证中");
                io.execute(new Runnable() {
                    public void run() {
                        final ApiClient.Result result = api.bindEmail(email, code);
                        main.post(new Runnable() {
                            public void run() {
                                bind.setEnabled(true);
                                if (result.ok) {
                                    Ui.dismissDialog(dialog);
                                    Ui.toast(MainActivity.this, (String) result.data);
                                    // Settings are rebuilt so the page reflects the newly bound
                                    // email.
                                    showSettings();
                                } else {
                                    status.setText(result.message);
                                }
                            }
                        });
                    }
                });
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(final DialogInterface ignored) {
                final Window current = dialog.getWindow();
                if (current != null) {
                    current.setLayout(
                            (int) (getResources().getDisplayMetrics().widthPixels * 0.92f),
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                }
                Ui.dialogEnter(panel);
            }
        });
        dialog.show();
    }

    /**
     * Permanent account deletion, confirmed by account name and current password.
     */
    private void showDeleteAccountDialog() {
        final Dialog dialog = Ui.dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout panel = Ui.column(this);
        panel.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 19));
        panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        Ui.prepareDialogEnter(panel);
        final TextView title = Ui.text(this, "注销账号", 20f, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        panel.addView(title);
        final TextView hint = Ui.text(
                this,
                "此操作不可恢复，请输入账号名称与当前密码确认。",
                12f,
                Ui.MUTED
        );
        hint.setPadding(0, Ui.dp(this, 9), 0, Ui.dp(this, 13));
        panel.addView(hint);
        final EditText nameInput = Ui.input(this, "账号名称", false);
        panel.addView(nameInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 52)
        ));
        panel.addView(Ui.spacer(this, 9));
        final EditText passwordInput = Ui.input(this, "当前密码", true);
        panel.addView(passwordInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 52)
        ));
        panel.addView(Ui.spacer(this, 12));
        final Button confirm = Ui.button(this, "永久注销", false);
        panel.addView(confirm, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 50)
        ));
        final TextView status = Ui.text(this, "", 12f, Ui.MUTED);
        status.setPadding(0, Ui.dp(this, 8), 0, 0);
        panel.addView(status);
        dialog.setContentView(panel);
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(0);
            window.setDimAmount(0.78f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The name is trimmed but the password is not. A password of only spaces passes
                // this check and is sent as typed.
                if (nameInput.getText().toString().trim().length() == 0
                        || passwordInput.getText().toString().length() == 0) {
                    status.setText("请完成确认");
                    return;
                }
                confirm.setEnabled(false);
                status.setText("处理中");
                io.execute(new Runnable() {
                    public void run() {
                        // Arguments go password first, then name.
                        final ApiClient.Result result = api.deleteAccount(
                                passwordInput.getText().toString(),
                                nameInput.getText().toString().trim()
                        );
                        main.post(new Runnable() {
                            public void run() {
                                // On success the confirm button is never re-enabled, so a second
                                // deletion cannot be submitted before the page changes to home.
                                if (result.ok) {
                                    Ui.dismissDialog(dialog);
                                    Ui.toast(MainActivity.this, "账号已注销");
                                    showHome();
                                } else {
                                    confirm.setEnabled(true);
                                    status.setText(result.message);
                                }
                            }
                        });
                    }
                });
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(final DialogInterface ignored) {
                final Window current = dialog.getWindow();
                if (current != null) {
                    current.setLayout(
                            (int) (getResources().getDisplayMetrics().widthPixels * 0.92f),
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                }
                Ui.dialogEnter(panel);
            }
        });
        dialog.show();
    }

    /**
     * Opens only http or https URLs that have a host, and opens them in the in-app browser.
     * Anything else, including null, which is treated as an empty string, raises an exception that
     * ends in the same toast as a failed launch.
     */
    private void openExternal(final String value) {
        try {
            final Uri uri = Uri.parse(value == null ? "" : value.trim());
            final String scheme = uri.getScheme();
            if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    || uri.getHost() == null) {
                throw new IllegalArgumentException();
            }
            final Intent browser = new Intent(this, InAppBrowserActivity.class);
            browser.putExtra("url", uri.toString());
            startActivity(browser);
        } catch (final Throwable throwable) {
            Ui.toast(this, "无法打开链接");
        }
    }

    /**
     * Opens the app's own notification settings on Android 8.0 (API 26) and later. Older versions
     * get the app details page instead, since the dedicated screen does not exist there.
     */
    final void openNotificationSettings() {
        try {
            final Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(
                        Settings.EXTRA_APP_PACKAGE,
                        getPackageName()
                );
            } else {
                intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())
                );
            }
            startActivity(intent);
        } catch (final Throwable throwable) {
            Ui.toast(this, "无法打开通知设置");
        }
    }

    /**
     * Notice list entry. The title is capped at two lines and the content at four, both
     * ellipsized; the full text is shown on the detail page.
     */
    private View noticeCard(final Models.Notice notice) {
        final LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 17), Ui.dp(this, 17), Ui.dp(this, 17), Ui.dp(this, 16));
        card.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 23, this));
        final TextView title = Ui.text(this, notice.title, 17f, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title);
        final TextView content = Ui.text(this, notice.content, 13f, Ui.MUTED);
        content.setMaxLines(4);
        content.setEllipsize(TextUtils.TruncateAt.END);
        final LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        contentParams.topMargin = Ui.dp(this, 8);
        card.addView(content, contentParams);
        final TextView time = Ui.text(this, notice.createdAt, 10.5f, Ui.DIM);
        final LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        timeParams.topMargin = Ui.dp(this, 12);
        card.addView(time, timeParams);
        card.setOnTouchListener(NativeViews.pressScale(0.985f));
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The list item is passed as the cached copy so the detail page can render at
                // once.
                showNoticeDetail(notice.id, notice);
            }
        });
        return card;
    }

    /**
     * Shows a notice, rendering cached immediately when given, or a spinner otherwise, and then
     * refreshing it from the server.
     */
    private void showNoticeDetail(final int noticeId, final Models.Notice cached) {
        // The compose button is hidden on the detail page; the pages that show it are expected to
        // restore it.
        composeOrb.setVisibility(View.GONE);
        final LinearLayout content = standardContent();
        content.addView(backRow("公告详情", new View.OnClickListener() {
            public void onClick(final View v) {
                showNotices();
            }
        }));
        content.addView(Ui.spacer(this, 18));
        final LinearLayout host = Ui.column(this);
        content.addView(host);
        if (cached != null) {
            renderNoticeDetail(host, cached);
        } else {
            host.addView(Ui.centerProgress(this));
        }
        replacePage(pageScroll(content));
        io.execute(new Runnable() {
            public void run() {
                final ApiClient.Result result = api.notice(noticeId);
                main.post(new Runnable() {
                    public void run() {
                        // A failed refresh keeps the cached copy on screen. Only when there was no
                        // cached copy is the spinner replaced by the error message.
                        if (!result.ok || result.data == null) {
                            if (cached == null) {
                                host.removeAllViews();
                                host.addView(emptyText(result.message));
                            }
                            return;
                        }
                        // A successful fetch replaces whatever is shown, cached copy or spinner,
                        // with the server version.
                        host.removeAllViews();
                        renderNoticeDetail(host, (Models.Notice) result.data);
                    }
                });
            }
        });
    }

    private void renderNoticeDetail(LinearLayout content, Models.Notice item) {
        LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 20), Ui.dp(this, 21), Ui.dp(this, 20), Ui.dp(this, 22));
        card.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));

        TextView title = Ui.text(this, item.title, 23, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        card.addView(title);

        String author = item.username;
        // username must be non-null. When it is empty, only the timestamp is shown, without the
        // separator.
        TextView meta = Ui.text(this, author.length() > 0 ? author + "   ·   " + item.createdAt : item.createdAt, 11.0f, Ui.MUTED);
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(-1, -2);
        metaParams.topMargin = Ui.dp(this, 10);
        card.addView(meta, metaParams);

        View line = new View(this);
        line.setBackgroundColor(Ui.LINE);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, 1);
        // The chained assignment gives the divider 18dp above and 18dp below.
        lineParams.topMargin = lineParams.bottomMargin = Ui.dp(this, 18);
        card.addView(line, lineParams);

        TextView body = Ui.text(this, item.content, 15, Color.rgb(222, 223, 230));
        body.setLineSpacing(Ui.dp(this, 4), 1.16f);
        card.addView(body);
        content.addView(card);
        Ui.enter(card, 0);
    }

    private void showAccount() {
        // Conversation and mine-target state is cleared whenever the account tab is shown.
        nativeMineTarget = 0;
        nativeConversationOpen = false;
        nativeConversationUserId = 0;
        socialPageGeneration++;
        setActiveTab(TAB_ACCOUNT);
        LinearLayout content = standardContent();
        LinearLayout host = Ui.column(this);
        content.addView(host);
        // The page is swapped in before the login check, so both branches fill the same host.
        replacePage(pageScroll(content));

        if (!api.isLoggedIn()) {
            LinearLayout notice = Ui.column(this);
            notice.setGravity(Gravity.CENTER);
            notice.setPadding(Ui.dp(this, 18), Ui.dp(this, 80), Ui.dp(this, 18), Ui.dp(this, 40));
            TextView title = Ui.text(this, "登录后查看主页", 24, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setGravity(Gravity.CENTER);
            notice.addView(title);
            TextView detail = Ui.text(this, "同步头像、背景图、动态、点赞与收藏", 13, Ui.MUTED);
            detail.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
            detailParams.topMargin = Ui.dp(this, 10);
            notice.addView(detail, detailParams);
            Button login = Ui.button(this, "登录账号", true);
            LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(-1, Ui.dp(this, 52));
            loginParams.topMargin = Ui.dp(this, 24);
            notice.addView(login, loginParams);
            login.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { startActivity(new Intent(MainActivity.this, LoginActivity.class)); }
            });
            host.addView(notice);
            // When logged out, no profile request is made.
            return;
        }

        host.addView(Ui.centerProgress(this));
        io.execute(new Runnable() {
            @Override public void run() {
                final ApiClient.Result result = api.profile();
                main.post(new Runnable() {
                    @Override public void run() {
                        // Ignore the result if the user has already left the account tab.
                        if (activeTab != TAB_ACCOUNT) return;
                        host.removeAllViews();
                        // A failed call and an ok call with null data both show the server
                        // message.
                        if (!result.ok || result.data == null) host.addView(emptyText(result.message));
                        else renderProfile(host, (Models.User) result.data);
                    }
                });
            }
        });
    }

    private void renderProfile(LinearLayout host, final Models.User user) {
        LinearLayout profile = Ui.column(this);
        profile.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 27, this));
        // The card does not clip its children, which leaves room for the avatar's negative top
        // margin.
        profile.setClipChildren(false);

        FrameLayout header = new FrameLayout(this);
        header.setClipToOutline(false);
        NativeViews.RoundedImageView background = new NativeViews.RoundedImageView(this, 27);
        background.setBackground(Ui.glassLight(this, 27));
        background.bind(user.background);
        background.setContentDescription("查看背景图");
        background.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { openImage(user.background, "背景图"); } });
        header.addView(background, new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(this);
        // Black at alpha 72 of 255 (about 28%) darkens the background image under the avatar and
        // text.
        shade.setBackgroundColor(Color.argb(72, 0, 0, 0));
        header.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        profile.addView(header, new LinearLayout.LayoutParams(-1, Ui.dp(this, 194)));

        FrameLayout body = new FrameLayout(this);
        LinearLayout info = Ui.column(this);
        info.setPadding(Ui.dp(this, 20), Ui.dp(this, 52), Ui.dp(this, 20), Ui.dp(this, 20));
        body.addView(info, new FrameLayout.LayoutParams(-1, -2));

        NativeViews.AvatarView avatar = new NativeViews.AvatarView(this);
        avatar.bind(user.avatar, user.avatarFrame);
        avatar.setContentDescription("查看头像");
        avatar.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { openImage(user.avatar, "头像"); } });
        // The avatar overlaps the bottom edge of the background header.
        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(Ui.dp(this, 104), Ui.dp(this, 104), Gravity.START | Gravity.TOP);
        avatarParams.leftMargin = Ui.dp(this, 19);
        // The avatar is 104dp tall and shifted up 53dp, so 53dp sits over the header and 51dp
        // reaches into the body. The info column's 52dp top padding starts the name just below the
        // avatar.
        avatarParams.topMargin = -Ui.dp(this, 53);
        body.addView(avatar, avatarParams);

        Button edit = Ui.button(this, "编辑", false);
        FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams(Ui.dp(this, 82), Ui.dp(this, 40), Gravity.END | Gravity.TOP);
        editParams.rightMargin = Ui.dp(this, 18);
        editParams.topMargin = Ui.dp(this, 15);
        body.addView(edit, editParams);
        edit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { showEditProfile(user); } });

        info.addView(NativeViews.identityLine(this, user.username, user.nicknameColor, user.activeTitle, user.titleStyle, 24));
        // ipProvince must be non-null. An empty value displays as 未知.
        TextView ip = Ui.text(this, "IP: " + (user.ipProvince.length() > 0 ? user.ipProvince : "未知"), 11.0f, Ui.MUTED);
        LinearLayout.LayoutParams ipParams = new LinearLayout.LayoutParams(-1, -2);
        ipParams.topMargin = Ui.dp(this, 5);
        info.addView(ip, ipParams);
        // bio must be non-null. An empty bio adds no view.
        if (user.bio.length() > 0) {
            TextView bio = Ui.text(this, user.bio, 13, Color.rgb(214, 215, 222));
            bio.setPadding(0, Ui.dp(this, 13), 0, 0);
            info.addView(bio);
        }
        info.addView(Ui.spacer(this, 19));

        LinearLayout counts = Ui.row(this);
        counts.addView(profileStat("动态", user.activity));
        counts.addView(profileStat("关注", user.following));
        counts.addView(profileStat("粉丝", user.followers));
        info.addView(counts);
        profile.addView(body);
        host.addView(profile);
        Ui.enter(profile, 0);

        host.addView(Ui.spacer(this, 14));
        // labels and sections are matched by index. The selected index picks the section key sent
        // to the server.
        final String[] labels = new String[]{"动态", "点赞", "收藏"};
        final String[] sections = new String[]{"activity", "likes", "favorites"};
        final LinearLayout feedHost = Ui.column(this);
        NativeViews.SlidingSegmentedControl tabs = new NativeViews.SlidingSegmentedControl(this);
        tabs.setItems(labels, new NativeViews.SlidingSegmentedControl.Listener() {
            @Override public void onSelected(int index) { loadProfileFeed(feedHost, sections[index]); }
        });
        host.addView(tabs);
        host.addView(Ui.spacer(this, 12));
        host.addView(feedHost);
        // The first section is loaded directly rather than through the selection listener.
        // "activity" matches index 0.
        loadProfileFeed(feedHost, "activity");
    }

    private View profileStat(String label, int value) {
        LinearLayout item = Ui.column(this);
        item.setGravity(Gravity.CENTER);
        TextView number = Ui.text(this, String.valueOf(value), 18, Ui.TEXT);
        number.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        number.setGravity(Gravity.CENTER);
        item.addView(number);
        TextView text = Ui.text(this, label, 10.5f, Ui.MUTED);
        text.setGravity(Gravity.CENTER);
        item.addView(text);
        // Zero width with weight 1 gives each of the three stats an equal share of the row.
        item.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        return item;
    }

    private void loadProfileFeed(LinearLayout host, String section) {
        // Any previous feed is replaced by a spinner until this request returns.
        host.removeAllViews();
        host.addView(Ui.centerProgress(this));
        io.execute(new Runnable() {
            @Override public void run() {
                final ApiClient.Result result = api.profileFeed(section);
                main.post(new Runnable() {
                    @Override public void run() {
                        host.removeAllViews();
                        if (!result.ok || result.data == null) { host.addView(emptyText(result.message)); return; }
                        // result.data is expected to be a List of ProfileEntry. An empty list
                        // shows a placeholder instead of nothing.
                        if (((List) result.data).isEmpty()) { host.addView(emptyText("暂无内容")); return; }
                        for (int index = 0; index < ((List) result.data).size(); index++) {
                            View card = profileEntryCard((Models.ProfileEntry) ((List) result.data).get(index));
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                            // Spacing goes only between cards, never above the first one.
                            if (index > 0) params.topMargin = Ui.dp(MainActivity.this, 18);
                            host.addView(card, params);
                        }
                    }
                });
            }
        });
    }

    private View profileEntryCard(final Models.ProfileEntry entry) {
        LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 15), Ui.dp(this, 14), Ui.dp(this, 15), Ui.dp(this, 14));
        card.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 21, this));
        TextView title = Ui.text(this, entry.title, 14, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title);
        if (entry.content.length() > 0) {
            TextView content = Ui.text(this, entry.content, 12.5f, Ui.MUTED);
            content.setMaxLines(3);
            content.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, -2);
            contentParams.topMargin = Ui.dp(this, 7);
            card.addView(content, contentParams);
        }
        if (!entry.media.isEmpty()) card.addView(NativeViews.attachmentCount(this, entry.media.size()));
        TextView time = Ui.text(this, entry.createdAt, 10.5f, Ui.DIM);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(-2, -2);
        timeParams.topMargin = Ui.dp(this, 10);
        card.addView(time, timeParams);
        card.setOnTouchListener(NativeViews.pressScale(0.985f));
        // Entries with a targetId of zero or less are not clickable targets, so the tap does
        // nothing.
        card.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { if (entry.targetId > 0) openPost(entry.targetId); } });
        return card;
    }

    private void showEditProfile(final Models.User user) {
        // Editing state is reset each time the dialog opens, so an upload flag left from an
        // earlier dialog cannot block saving.
        editingUser = user;
        profileImageUploading = false;
        profileDialog = Ui.dialog(this);
        // This must come before setContentView, which is later in this method. Android rejects
        // window features requested after content is set.
        profileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        LinearLayout panel = Ui.column(this);
        panel.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 20));
        panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        Ui.prepareDialogEnter(panel);

        TextView title = Ui.text(this, "编辑主页", 20, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        panel.addView(title);
        panel.addView(Ui.spacer(this, 14));

        FrameLayout backgroundButton = new FrameLayout(this);
        // The button is kept in a field so code outside this method can reach it after an image is
        // picked.
        profileBackgroundButton = backgroundButton;
        editingBackgroundPreview = new NativeViews.RoundedImageView(this, 18);
        editingBackgroundPreview.setBackground(Ui.glassLight(this, 18));
        editingBackgroundPreview.bind(user.background);
        backgroundButton.addView(editingBackgroundPreview, new FrameLayout.LayoutParams(-1, -1));
        // Request code PICK_BACKGROUND is used for the background pick. The avatar button uses PICK_AVATAR.
        backgroundButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { pickImage(PICK_BACKGROUND); } });
        panel.addView(backgroundButton, new LinearLayout.LayoutParams(-1, Ui.dp(this, 142)));
        TextView backgroundHint = Ui.text(this, "点击背景图直接从手机选择", 11.0f, Ui.MUTED);
        backgroundHint.setGravity(Gravity.CENTER);
        panel.addView(backgroundHint, new LinearLayout.LayoutParams(-1, Ui.dp(this, 34)));

        LinearLayout avatarRow = Ui.row(this);
        editingAvatarPreview = new NativeViews.AvatarView(this);
        editingAvatarPreview.bind(user.avatar, user.avatarFrame);
        avatarRow.addView(editingAvatarPreview, new LinearLayout.LayoutParams(Ui.dp(this, 76), Ui.dp(this, 76)));
        Button avatarButton = Ui.button(this, "更换头像", false);
        profileAvatarButton = avatarButton;
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1);
        avatarParams.leftMargin = Ui.dp(this, 14);
        avatarRow.addView(avatarButton, avatarParams);
        avatarButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { pickImage(PICK_AVATAR); } });
        panel.addView(avatarRow);

        panel.addView(Ui.spacer(this, 12));
        final EditText nickname = Ui.input(this, "昵称", false);
        nickname.setText(user.username);
        panel.addView(nickname, new LinearLayout.LayoutParams(-1, Ui.dp(this, 54)));
        panel.addView(Ui.spacer(this, 9));
        final EditText bio = Ui.input(this, "个人简介", false);
        // The bio allows multiple lines with at least three visible. The nickname stays
        // single-line.
        bio.setSingleLine(false);
        bio.setMinLines(3);
        bio.setText(user.bio);
        panel.addView(bio, new LinearLayout.LayoutParams(-1, Ui.dp(this, 92)));

        panel.addView(Ui.spacer(this, 10));
        TextView hint = Ui.text(this, "头像框与网站同步，不能自行上传", 12.0f, Ui.MUTED);
        hint.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 15, this));
        hint.setPadding(Ui.dp(this, 12), Ui.dp(this, 11), Ui.dp(this, 12), Ui.dp(this, 11));
        panel.addView(hint);

        panel.addView(Ui.spacer(this, 13));
        profileSave = Ui.button(this, "保存", true);
        panel.addView(profileSave, new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)));
        profileUploadStatus = Ui.text(this, "", 12.0f, Ui.MUTED);
        profileUploadStatus.setPadding(0, Ui.dp(this, 8), 0, 0);
        panel.addView(profileUploadStatus);

        scrollView.addView(panel);
        profileDialog.setContentView(scrollView);
        Window window = profileDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // System window animations are turned off because the panel runs its own entry
            // animation: prepared earlier, then started in onShow.
            window.setWindowAnimations(0);
            window.setDimAmount(0.70f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Resizing for the keyboard lets the ScrollView keep the nickname and bio fields
            // reachable while typing.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        profileSave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Saving is refused while an image upload is flagged as running.
                if (profileImageUploading) {
                    profileUploadStatus.setText("图片上传完成后才能保存");
                    return;
                }
                // The button is disabled so repeated taps cannot send duplicate updates. It is
                // re-enabled on both success and failure.
                profileSave.setEnabled(false);
                profileSave.setText("保存中…");
                io.execute(new Runnable() {
                    @Override public void run() {
                        // Both fields are trimmed before sending. profileCode comes from the User
                        // passed into this dialog, not from the form.
                        final ApiClient.Result result = api.updateProfile(nickname.getText().toString().trim(), bio.getText().toString().trim(), user.profileCode);
                        main.post(new Runnable() {
                            @Override public void run() {
                                profileSave.setEnabled(true);
                                profileSave.setText("保存");
                                if (!result.ok) {
                                    profileUploadStatus.setText(result.message);
                                    return;
                                }
                                Ui.dismissDialog(profileDialog);
                                Ui.toast(MainActivity.this, "资料已保存");
                                // Reloads the account page so the saved nickname and bio are
                                // fetched from the server again.
                                showAccount();
                            }
                        });
                    }
                });
            }
        });
        profileDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {
                Window window = profileDialog.getWindow();
                // Sizing happens in onShow, once the dialog window exists. For example, a
                // 1080x2400 screen gives a 1015x2016 dialog, since the int cast truncates 1015.2.
                if (window != null) window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.94f), (int) (getResources().getDisplayMetrics().heightPixels * 0.84f));
                Ui.dialogEnter(panel);
            }
        });
        profileDialog.show();
    }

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
        final Button pickImageButton = Ui.button(this, "选择图鉴图片", false);
        box.addView(pickImageButton, new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)));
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

        pickImageButton.setOnClickListener(new View.OnClickListener() {
            // PICK_GHOST_IMAGE is the request code for this picker.
            @Override public void onClick(View v) { pickImage(PICK_GHOST_IMAGE); }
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
                pickImageButton.setEnabled(false);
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
                                    pickImageButton.setEnabled(true);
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

    private void showComposer() {
        if (!api.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // Opening again while the composer is showing does nothing, which keeps the state below
        // intact.
        if (composerDialog != null && composerDialog.isShowing()) return;
        // Each new composer starts empty, in post mode, with points as the currency.
        picked.clear();
        composerUploading = false;
        composerRedMode = false;
        composerRedCurrency = "points";
        composerDialog = Ui.dialog(this);
        composerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout form = Ui.column(this);
        form.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 18));
        form.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 26, this));
        // Pairs with Ui.dialogEnter in the show listener.
        Ui.prepareDialogEnter(form);

        LinearLayout header = Ui.row(this);
        composerModeToggle = new NativeViews.VectorIconView(this, "swap");
        composerModeToggle.setIconColor(Ui.MUTED);
        composerModeToggle.setContentDescription("切换为发红包");
        header.addView(composerModeToggle, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        composerHeading = Ui.text(this, "发布帖子", 20, Ui.TEXT);
        composerHeading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        composerHeading.setGravity(Gravity.CENTER);
        header.addView(composerHeading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        FrameLayout closeButton = new FrameLayout(this);
        composerClose = closeButton;
        NativeViews.VectorIconView closeIcon = new NativeViews.VectorIconView(this, "close");
        closeIcon.setIconColor(Ui.MUTED);
        closeButton.addView(closeIcon, new FrameLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22), Gravity.CENTER));
        header.addView(closeButton, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        form.addView(header);
        form.addView(Ui.spacer(this, 12));

        composerPostFields = Ui.column(this);
        composerTitle = Ui.input(this, "标题", false);
        composerPostFields.addView(composerTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 54)));
        composerPostFields.addView(Ui.spacer(this, 10));
        composerContent = Ui.input(this, "内容", false);
        composerContent.setSingleLine(false);
        composerContent.setGravity(Gravity.TOP);
        composerContent.setMinLines(6);
        composerPostFields.addView(composerContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 178)));
        composerPostFields.addView(Ui.spacer(this, 10));
        attachmentPreview = Ui.column(this);
        composerPostFields.addView(attachmentPreview);
        composerAttach = Ui.button(this, "添加附件", false);
        composerPostFields.addView(composerAttach, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));
        form.addView(composerPostFields);

        composerRedFields = Ui.column(this);
        composerRedFields.setVisibility(View.GONE);
        TextView currencyLabel = Ui.text(this, "金额类型", 12, Ui.MUTED);
        composerRedFields.addView(currencyLabel);
        composerRedFields.addView(Ui.spacer(this, 8));
        LinearLayout currencyRow = Ui.row(this);
        Button points = Ui.button(this, "鬼钱", false);
        Button gold = Ui.button(this, "黄金", false);
        Button silver = Ui.button(this, "白银", false);
        Button[] currencyButtons = new Button[] {points, gold, silver};
        for (int i = 0; i < currencyButtons.length; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1);
            // Only the gaps between buttons get a margin, so the row lines up with the fields'
            // edges.
            if (i > 0) params.leftMargin = Ui.dp(this, 7);
            currencyRow.addView(currencyButtons[i], params);
        }
        composerRedFields.addView(currencyRow);
        composerRedFields.addView(Ui.spacer(this, 11));
        composerRedTotal = Ui.input(this, "红包总额（最低100）", false);
        composerRedTotal.setText("100");
        // The total accepts decimals; the count and expiry accept whole numbers only.
        composerRedTotal.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        addComposerField(composerRedFields, "红包总额", composerRedTotal);
        composerRedCount = Ui.input(this, "10–100个", false);
        composerRedCount.setText("10");
        composerRedCount.setInputType(InputType.TYPE_CLASS_NUMBER);
        addComposerField(composerRedFields, "红包数量", composerRedCount);
        composerRedExpire = Ui.input(this, "30–10080分钟", false);
        // The default is 1440 minutes, which is one day, inside the hinted 30–10080 minute range.
        composerRedExpire.setText("1440");
        composerRedExpire.setInputType(InputType.TYPE_CLASS_NUMBER);
        addComposerField(composerRedFields, "失效时间（分钟）", composerRedExpire);
        composerRedMessage = Ui.input(this, "红包留言", false);
        composerRedMessage.setText("恭喜发财，大吉大利！");
        addComposerField(composerRedFields, "红包留言", composerRedMessage);
        form.addView(composerRedFields);
        points.setOnClickListener(view -> selectComposerRedCurrency("points", currencyButtons));
        gold.setOnClickListener(view -> selectComposerRedCurrency("gold", currencyButtons));
        silver.setOnClickListener(view -> selectComposerRedCurrency("silver", currencyButtons));
        // Called once so the initial state is highlighted before the user touches anything.
        selectComposerRedCurrency("points", currencyButtons);

        form.addView(Ui.spacer(this, 10));
        composerPublish = Ui.button(this, "发布", true);
        form.addView(composerPublish, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 50)));
        composerStatus = Ui.text(this, "", 12, Ui.MUTED);
        composerStatus.setPadding(0, Ui.dp(this, 8), 0, 0);
        form.addView(composerStatus);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.addView(form, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        composerDialog.setContentView(scrollView);
        Window window = composerDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The inner panel owns the composer animation.
            window.setWindowAnimations(0);
            window.setDimAmount(0.68f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        closeButton.setOnClickListener(view -> {
            // Leaving is blocked while attachments upload.
            if (composerUploading) Ui.toast(this, "附件上传完成前不能退出");
            else Ui.dismissDialog(composerDialog);
        });
        composerModeToggle.setOnTouchListener(NativeViews.pressScale(0.88f));
        composerModeToggle.setOnClickListener(view -> {
            // The mode can't change mid-upload, so the field groups don't swap under an upload in
            // progress.
            if (!composerUploading) setComposerRedMode(!composerRedMode);
        });
        composerAttach.setOnClickListener(view -> {
            if (!composerUploading) pickAttachments();
        });
        composerPublish.setOnClickListener(view -> {
            if (composerRedMode) publishRedPacketFromDialog();
            else publishFromDialog();
        });
        composerDialog.setOnShowListener(dialog -> {
            Window created = composerDialog.getWindow();
            if (created != null) {
                // The dialog is 92% of the screen wide and wraps its content until the form is
                // taller than 84% of the screen. For example, a 1080×2400 screen gives 993 px wide
                // and a cap of 2016 px; a taller form scrolls inside the ScrollView.
                int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.84f);
                int contentHeight = form.getMeasuredHeight();
                created.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.92f),
                        contentHeight <= maxHeight ? ViewGroup.LayoutParams.WRAP_CONTENT : maxHeight);
            }
            // Runs once the dialog is shown, because the window animation is turned off and the
            // panel animates itself.
            Ui.dialogEnter(form);
        });
        composerDialog.show();
    }

    private void addComposerField(LinearLayout parent, String label, EditText input) {
        parent.addView(Ui.text(this, label, 12, Ui.MUTED));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 52));
        params.topMargin = Ui.dp(this, 7);
        params.bottomMargin = Ui.dp(this, 10);
        parent.addView(input, params);
    }

    private void selectComposerRedCurrency(String value, Button[] buttons) {
        // A null value falls back to points.
        composerRedCurrency = value == null ? "points" : value;
        // The order must match the button order built in showComposer (points, gold, silver).
        String[] values = {"points", "gold", "silver"};
        for (int i = 0; i < buttons.length && i < values.length; i++) {
            boolean selected = values[i].equals(composerRedCurrency);
            buttons[i].setTextColor(selected ? Ui.BLACK : Ui.TEXT);
            buttons[i].setBackground(selected ? Ui.rounded(Color.rgb(83, 225, 199), 15, this) :
                    Ui.bordered(Ui.CARD_2, Ui.LINE, 15, this));
        }
    }

    private void setComposerRedMode(boolean red) {
        // Does nothing until showComposer has built both field groups.
        if (composerPostFields == null || composerRedFields == null) return;
        final View outgoing = red ? composerPostFields : composerRedFields;
        final View incoming = red ? composerRedFields : composerPostFields;
        composerRedMode = red;
        composerHeading.setText(red ? "发布红包" : "发布帖子");
        composerPublish.setText(red ? "发布红包" : "发布");
        composerModeToggle.setIconColor(red ? Color.rgb(255, 112, 104) : Ui.MUTED);
        composerModeToggle.setContentDescription(red ? "切换为发帖" : "切换为发红包");

        // Stop any running transition, then place the incoming fields at their start state.
        outgoing.animate().cancel();
        incoming.animate().cancel();
        // The incoming view starts invisible and 12 dp low, so the first frame doesn't flash at
        // full opacity.
        incoming.setAlpha(0f);
        incoming.setTranslationY(Ui.dp(this, 12));
        incoming.setVisibility(View.VISIBLE);

        // Fade the outgoing fields out and hide and reset them at the end;
        // the incoming fields fade in after a short delay.
        outgoing.animate().alpha(0f)
                .translationY(-Ui.dp(this, 8))
                .setDuration(150)
                .withEndAction(() -> {
                    outgoing.setVisibility(View.GONE);
                    // Restored so the view is at its resting state the next time it becomes the
                    // incoming view.
                    outgoing.setAlpha(1f);
                    outgoing.setTranslationY(0f);
                }).start();
        incoming.animate().alpha(1f)
                .translationY(0f)
                .setStartDelay(70)
                .setDuration(260)
                .start();
    }

    private void pickAttachments() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Asks the picker for a grant that can be persisted, so takePersistableUriPermission can
        // succeed when the result comes back.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*", "audio/*", "application/pdf", "text/plain", "application/zip"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, PICK_ATTACHMENTS);
    }

    /**
     * The result comes back to onActivityResult, where PICK_AVATAR, PICK_BACKGROUND and
     * PICK_GHOST_IMAGE are each handled as a single image.
     */
    private void pickImage(int request) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp", "image/gif"});
        startActivityForResult(intent, request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Delegates get the result before the RESULT_OK and null checks, so they also see
        // cancelled picks. A code they consume never reaches the handlers below.
        if (PostActionDialogs.onActivityResult(this, requestCode, resultCode, data)) return;
        if (nativeGames != null && nativeGames.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // Cancelled or empty results end here for every code below.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        if (requestCode == PICK_CHAT_ATTACHMENTS) {
            // Files picked after the conversation has closed are dropped.
            if (activeChatScreen != null && nativeConversationOpen) {
                activeChatScreen.onFilesPicked(data);
            }
            return;
        }
        if (requestCode == PICK_AVATAR || requestCode == PICK_BACKGROUND) {
            if (data.getData() != null) {
                try {
                    // A failed persistable grant is ignored, and the upload still goes ahead with
                    // the grant from the picker result.
                    getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Throwable ignored) {}
                uploadProfileImage(requestCode, data.getData());
            }
            return;
        }
        if (requestCode == PICK_GHOST_IMAGE) {
            // Set even when the result carries no URI, so a result without data clears the earlier
            // ghost image.
            selectedGhostImage = data.getData();
            if (selectedGhostImage != null) {
                try { getContentResolver().takePersistableUriPermission(selectedGhostImage, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Throwable ignored) {}
            }
            renderGhostImagePick();
            return;
        }
        // Only PICK_ATTACHMENTS reaches the attachment path; any other code is ignored.
        if (requestCode != PICK_ATTACHMENTS) return;
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            // The cap counts attachments already picked, so a second pick can add only what is
            // left of the 10; extra items are dropped silently. Duplicates don't count, because
            // addPick returns before adding them.
            for (int i = 0; i < clipData.getItemCount() && picked.size() < 10; i++) {
                addPick(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            addPick(data.getData());
        }
        renderAttachmentPicks();
    }

    private void uploadProfileImage(final int request, final Uri uri) {
        // Only one profile image upload runs at a time. A missing user or URI is ignored without
        // changing the status.
        if (editingUser == null || uri == null || profileImageUploading) return;
        setProfileUploadLocked(true);
        if (profileUploadStatus != null) profileUploadStatus.setText(request == PICK_AVATAR ? "正在上传头像" : "正在上传背景图");
        final String type = request == PICK_AVATAR ? "avatar" : "background";
        // The name and MIME type are looked up here, on the main thread, before the work moves to
        // the pool.
        final String name = queryDisplayName(uri);
        final String mime = getContentResolver().getType(uri);
        // Read on the main thread before the upload starts, so it holds the frame from before the
        // change. An empty string means there was no frame.
        final String preservedFrame = editingUser.avatarFrame == null ? "" : editingUser.avatarFrame;
        io.execute(() -> {
            // Runs on the pool thread; everything that touches views is posted back to the main
            // looper.
            ApiClient.Result result = api.updateProfileImage(type, uri, name, mime);
            main.post(() -> {
                if (result.ok && result.data != null) {
                    Models.User user = (Models.User) result.data;
                    // Keep the previous avatar frame when the response carries none.
                    if (request == PICK_AVATAR
                            && (user.avatarFrame == null
                            || user.avatarFrame.trim().length() == 0)
                            && preservedFrame.length() > 0) {
                        user.avatarFrame = preservedFrame;
                    }
                    editingUser = user;
                    if (request == PICK_AVATAR && editingAvatarPreview != null)
                        editingAvatarPreview.bind(user.avatar, user.avatarFrame);
                    if (request == PICK_BACKGROUND && editingBackgroundPreview != null)
                        editingBackgroundPreview.bind(user.background);
                    if (profileUploadStatus != null) profileUploadStatus.setText("已同步网站");
                    // The lock is released on both paths, so a failed upload doesn't leave profile
                    // editing blocked.
                    setProfileUploadLocked(false);
                } else {
                    if (profileUploadStatus != null) profileUploadStatus.setText(result.message);
                    setProfileUploadLocked(false);
                }
            });
        });
    }

    /**
     * Returns "image.jpg" when there is no row, no name column, or the query throws.
     */
    private String queryDisplayName(Uri uri) {
        final String fallback = "image.jpg";
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // A null display name falls through to the fallback.
                if (index >= 0 && cursor.getString(index) != null) return cursor.getString(index);
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return fallback;
    }

    private void addPick(Uri uri) {
        if (uri == null) return;
        // Picking the same URI twice keeps the first entry.
        for (AttachmentPick pick : picked) if (uri.equals(pick.uri)) return;
        try {
            // A provider that refuses a persistable grant still gets the pick added.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Throwable ignored) {
        }
        AttachmentPick pick = new AttachmentPick();
        pick.uri = uri;
        // getType can return null, and that null replaces the field default.
        pick.mime = getContentResolver().getType(uri);
        pick.name = "附件";
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int size = cursor.getColumnIndex(OpenableColumns.SIZE);
                // A provider without a size column leaves size at 0.
                if (name >= 0) pick.name = cursor.getString(name);
                if (size >= 0) pick.size = cursor.getLong(size);
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        picked.add(pick);
    }

    /**
     * Rebuilds every row from picked, so the preview always matches the list.
     */
    private void renderAttachmentPicks() {
        if (attachmentPreview == null) return;
        attachmentPreview.removeAllViews();
        for (int i = 0; i < picked.size(); i++) {
            LinearLayout row = Ui.row(this);
            row.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 9), Ui.dp(this, 9));
            row.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 14, this));
            NativeViews.VectorIconView icon = new NativeViews.VectorIconView(this, "attach");
            icon.setIconColor(Ui.MUTED);
            row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 19), Ui.dp(this, 19)));
            TextView label = Ui.text(this, picked.get(i).name, 12, Ui.TEXT);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            labelLp.leftMargin = Ui.dp(this, 8);
            row.addView(label, labelLp);
            final int index = i;
            NativeViews.VectorIconView remove = new NativeViews.VectorIconView(this, "close");
            remove.setIconColor(Ui.MUTED);
            row.addView(remove, new LinearLayout.LayoutParams(Ui.dp(this, 28), Ui.dp(this, 28)));
            remove.setOnClickListener(view -> {
                // Attachments can't be removed while an upload is running.
                if (composerUploading) return;
                // The index is captured when the row is built. It stays valid because every
                // removal rebuilds all rows from the list at once.
                picked.remove(index);
                renderAttachmentPicks();
            });
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.bottomMargin = Ui.dp(this, 7);
            attachmentPreview.addView(row, rowLp);
        }
    }
    private final class PostAdapter extends BaseAdapter {
        public int getCount() { return posts.size(); }
        public Models.Post getItem(int i) { return posts.get(i); }
        public long getItemId(int i) { return getItem(i).id; }
        public View getView(int i, View v, ViewGroup p) {
            Models.Post item = getItem(i);
            if ("red_packet".equals(item.kind)) return redPacketCard(item, i);
            // Entries with a negative id are shown as a centred message using their title, not as
            // a post card.
            if (item.id < 0) { LinearLayout b=Ui.column(MainActivity.this); b.setGravity(Gravity.CENTER); b.setPadding(Ui.dp(MainActivity.this,22),Ui.dp(MainActivity.this,50),Ui.dp(MainActivity.this,22),Ui.dp(MainActivity.this,50)); TextView t=Ui.text(MainActivity.this,item.title,14,Ui.MUTED); t.setGravity(Gravity.CENTER); b.addView(t); return b; }
            return postCard(item,i);
        }
    }
    private void publishFromDialog() {
        if (composerUploading) return;
        final String title = composerTitle.getText().toString().trim(), body = composerContent.getText().toString().trim();
        if (title.length()==0 || body.length()==0) { Ui.toast(this,"标题和内容不能为空"); return; }
        setComposerUploadLocked(true); composerPublish.setText("发布中…"); composerStatus.setText(picked.isEmpty()?"正在发布":"正在上传附件");
        // Copies the picked attachments so the background loop works on a fixed list, whatever
        // changes in picked meanwhile.
        final List<AttachmentPick> files=new ArrayList<>(picked);
        // Runs off the main thread. Uploads go one at a time, with a 1-based "n / total" status
        // posted to the UI first. The first failed upload ends the run with that upload's message,
        // and no post is created.
        io.execute(new Runnable(){public void run(){List<String> urls=new ArrayList<>();for(int i=0;i<files.size();i++){AttachmentPick f=files.get(i);final int n=i+1;main.post(new Runnable(){public void run(){composerStatus.setText("正在上传附件 "+n+" / "+files.size());}});ApiClient.Result<String> up=api.upload(f.uri,f.name,f.mime,f.size);if(!up.ok){finishPublish(ApiClient.Result.fail(up.message));return;}urls.add(up.data);}finishPublish(api.createPost(title,body,urls));}});
    }
    private void publishRedPacketFromDialog() {
        if (composerUploading) return;
        final String total = composerRedTotal.getText().toString().trim(), msg = composerRedMessage.getText().toString().trim(); int count, expiry;
        // Any parse failure, including an empty field, ends in one toast. The total is only
        // checked numerically here and is sent on as the trimmed string.
        try { count = Integer.parseInt(composerRedCount.getText().toString().trim()); expiry = Integer.parseInt(composerRedExpire.getText().toString().trim()); if(Double.parseDouble(total) < 100){Ui.toast(this,"红包总额不能少于100"); return;} } catch(Throwable e){Ui.toast(this,"请填写正确的金额、数量和失效时间");return;}
        // Expiry is in minutes: 10080 = 7 × 24 × 60, so the range is 30 minutes to 7 days. Both
        // bounds are inclusive.
        if(count < 10 || count > 100){Ui.toast(this,"红包数量需为10至100个"); return;} if(expiry < 30 || expiry > 10080){Ui.toast(this,"失效时间需为30分钟至7天"); return;}
        // Captured now so that switching currency during the request does not change what is sent.
        final String currency = composerRedCurrency;
        setComposerUploadLocked(true); composerPublish.setText("托管中…"); composerStatus.setText("正在安全托管红包资产");
        // A "duplicate" flag in the response still counts as success; the toast then reports that
        // no second charge was made.
        io.execute(new Runnable(){public void run(){final ApiClient.Result<JSONObject> result=api.createRedPacket(currency,total,count,expiry,msg);main.post(new Runnable(){public void run(){setComposerUploadLocked(false);composerPublish.setText("发布红包");if(result.ok && result.data!=null){Ui.dismissDialog(composerDialog);Ui.toast(MainActivity.this,result.data.optBoolean("duplicate")?"红包已发布，无重复扣款":"红包发布成功");showForum(true);}else composerStatus.setText(result.message);}});}});
    }
    /**
     * Called from the io thread, so every view change is posted to the main looper. Success needs
     * ok, non-null data and an id above zero. That id is then opened.
     */
    private void finishPublish(final ApiClient.Result<Integer> result) { main.post(new Runnable(){public void run(){setComposerUploadLocked(false); composerPublish.setText("发布"); if(result.ok && result.data!=null && result.data>0){ Ui.dismissDialog(composerDialog); Ui.toast(MainActivity.this,"发布成功"); showForum(true); openPost(result.data);} else composerStatus.setText(result.message);} }); }

    /**
     * Same locking as the composer, applied to the profile dialog while an image upload runs.
     */
    private void setProfileUploadLocked(boolean locked) {
        profileImageUploading=locked;
        if(profileSave!=null)profileSave.setEnabled(!locked);
        if(profileAvatarButton!=null)profileAvatarButton.setEnabled(!locked);
        if(profileBackgroundButton!=null)profileBackgroundButton.setEnabled(!locked);
        if(profileDialog!=null){profileDialog.setCancelable(!locked);profileDialog.setCanceledOnTouchOutside(!locked);}
    }
    /**
     * While locked, every input, the close control and the mode toggle are disabled, and the
     * dialog cannot be cancelled. The composerUploading flag also turns away repeat publish calls.
     */
    private void setComposerUploadLocked(boolean locked) {
        composerUploading=locked;
        if(composerPublish!=null)composerPublish.setEnabled(!locked);
        if(composerAttach!=null)composerAttach.setEnabled(!locked);
        if(composerClose!=null)composerClose.setEnabled(!locked);
        if(composerModeToggle!=null)composerModeToggle.setEnabled(!locked);
        if(composerTitle!=null)composerTitle.setEnabled(!locked);
        if(composerContent!=null)composerContent.setEnabled(!locked);
        if(composerRedTotal!=null)composerRedTotal.setEnabled(!locked);
        if(composerRedCount!=null)composerRedCount.setEnabled(!locked);
        if(composerRedExpire!=null)composerRedExpire.setEnabled(!locked);
        if(composerRedMessage!=null)composerRedMessage.setEnabled(!locked);
        if(composerDialog!=null){composerDialog.setCancelable(!locked);composerDialog.setCanceledOnTouchOutside(!locked);}
    }
    @Override
    public void onBackPressed() {
        // An open conversation is handled first. Then game, card, asset and mine menus are left in
        // that order. Only when none is open does the default back behaviour run.
        if (nativeConversationOpen) {
            if (activeChatScreen != null && activeChatScreen.isBusy()) { Ui.toast(this,"文件或消息发送完成前不能退出"); return; }
            showNativeFriends(); return;
        }
        if (gameMenu) { leaveGameMenu(); return; }
        if (cardMenu) { leaveCardMenu(); return; }
        if (assetMenu) { leaveAssetMenu(); return; }
        if (mineMenu) { leaveMineMenu(); return; }
        super.onBackPressed();
    }
    /**
     * YgzPullRefresh calls this after a pull-down: the page now shown is built again, so it loads
     * afresh from the server (the forum skips its feed cache).
     */
    void refreshCurrentPage() {
        if (nativeConversationOpen) showNativeConversation(nativeConversationUserId);
        else if (activeTab == TAB_FORUM && !cardMenu && !assetMenu && !mineMenu && !gameMenu) showForum(true);
        else selectNavigationTarget(shownTarget);
    }
    /**
     * Every touch goes to the global observers first, as in the other activities, and is then
     * dispatched normally.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        NativeMusicOrb.onGlobalTouch(this, event);
        YgzPullRefresh.observe(this, event);
        return super.dispatchTouchEvent(event);
    }
    @Override
    protected void onDestroy() {
        stopHomeClock(); PostActionDialogs.release(this);
        if(nativeGames!=null)nativeGames.dispose();
        if(nativeFeatures!=null)nativeFeatures.dispose();
        if(appUpdater!=null)appUpdater.dispose();
        // Drops posted UI callbacks so no result touches views after destroy. shutdownNow
        // interrupts running uploads and requests.
        main.removeCallbacksAndMessages(null); io.shutdownNow();
        super.onDestroy();
    }
    private final class CardAlbumAdapter extends BaseAdapter {
        private final List<Models.CardItem> allItems=new ArrayList<>(), items=new ArrayList<>();
        /**
         * Maps userCardId to the count chosen for decomposition. Insertion order is kept in
         * snapshots.
         */
        private final Map<Integer,Integer> selected=new LinkedHashMap<>(); private String filter="ghost";
        private boolean decomposeMode; private Runnable selectionChanged;
        CardAlbumAdapter(List<Models.CardItem> source){replaceAll(source);}
        void replaceAll(List<Models.CardItem> source){allItems.clear();if(source!=null)allItems.addAll(source);applyFilter();}
        /**
         * A null filter falls back to "ghost".
         */
        void setFilter(String value){filter=value==null?"ghost":value;applyFilter();}
        void setSelectionChanged(Runnable changed){selectionChanged=changed;}
        boolean isDecomposeMode(){return decomposeMode;}
        /**
         * Leaving decompose mode discards every selection.
         */
        void setDecomposeMode(boolean enabled){decomposeMode=enabled;if(!enabled)selected.clear();notifyDataSetChanged();selectionChanged();}
        // Stepping past the maximum wraps the selection back to zero.
        void increment(Models.CardItem item,boolean max){if(!decomposeMode||item==null||item.userCardId<=0||item.maxDecompose<=0)return;int next=selected.containsKey(item.userCardId)?selected.get(item.userCardId):0;next=max?item.maxDecompose:next+1;next=next<=item.maxDecompose?next:0;if(next<=0)selected.remove(item.userCardId);else selected.put(item.userCardId,next);notifyDataSetChanged();selectionChanged();}
        /**
         * Only cards visible under the current filter are set to their maximum. Selections under
         * other filters are kept.
         */
        void selectAllVisible(){if(!decomposeMode)return;for(Models.CardItem item:items)if(item!=null&&item.userCardId>0&&item.maxDecompose>0)selected.put(item.userCardId,item.maxDecompose);notifyDataSetChanged();selectionChanged();}
        void clearSelection(){selected.clear();notifyDataSetChanged();selectionChanged();}
        /**
         * Clamps the stored count into 0..maxDecompose.
         */
        int selectedFor(Models.CardItem item){if(item==null||!selected.containsKey(item.userCardId))return 0;return Math.min(item.maxDecompose,Math.max(0,selected.get(item.userCardId)));}
        /**
         * Sums over all cards, not only the visible ones, so selections made under other filters
         * still count.
         */
        int selectedCount(){int total=0;for(Models.CardItem item:allItems)total+=selectedFor(item);return total;}
        int selectedShardGain(){int total=0;for(Models.CardItem item:allItems)if(item!=null)total+=selectedFor(item)*item.shardValue;return total;}
        int eligibleVisibleCount(){int total=0;for(Models.CardItem item:items)if(item!=null&&item.maxDecompose>0)total++;return total;}
        Map<Integer,Integer> selectedSnapshot(){return new LinkedHashMap<>(selected);}
        private void selectionChanged(){if(selectionChanged!=null)selectionChanged.run();}
        private void applyFilter(){items.clear();for(Models.CardItem item:allItems)if(item!=null&&filter.equals(item.type))items.add(item);notifyDataSetChanged();}
        // Each list row shows three cards.
        public int getCount(){return(items.size()+2)/3;}
        /**
         * Row i starts at card i*3. With 7 cards there are (7+2)/3 = 3 rows, and the last row
         * holds only card 6.
         */
        public Models.CardItem getItem(int index){int base=index*3;return base>=0&&base<items.size()?items.get(base):null;}
        /**
         * Falls back to the row index when the row has no first card.
         */
        public long getItemId(int index){Models.CardItem item=getItem(index);return item!=null?item.id:index;}
        public View getView(int index,View convert,ViewGroup parent){CardAlbumRow row=convert instanceof CardAlbumRow?(CardAlbumRow)convert:new CardAlbumRow(this);row.bind(index*3);return row;}
        Models.CardItem itemAt(int index){return index>=0&&index<items.size()?items.get(index):null;}
    }

    /**
     * One open private conversation. It is built once per open and tagged with the outer
     * socialPageGeneration value current at creation. Async responses compare that tag,
     * nativeConversationOpen and nativeConversationUserId so a screen that has been left stops
     * updating views and stops polling.
     */
    final class NativeChatScreen {
        private int lastMessageId; private boolean loading; boolean sending; private Models.ChatState state;
        private final LinearLayout messages = Ui.column(MainActivity.this);
        private final ScrollView scroll = new ScrollView(MainActivity.this);
        private final EditText input = Ui.input(MainActivity.this, "输入消息", false);
        private final Button send = Ui.button(MainActivity.this, "发送", true);
        private final NativeViews.AvatarView headerAvatar = new NativeViews.AvatarView(MainActivity.this);
        private final TextView headerName = Ui.text(MainActivity.this, "私信", 15, Ui.TEXT);
        private final TextView headerMeta = Ui.text(MainActivity.this, "正在连接…", 10, Ui.MUTED);
        private final TextView attachmentStatus = Ui.text(MainActivity.this, "", 10, Ui.MUTED);
        private final HorizontalScrollView attachmentStrip = new HorizontalScrollView(MainActivity.this);
        private final LinearLayout attachmentPreview = Ui.row(MainActivity.this);
        final List<AttachmentPick> files;
        private final Set<Integer> animatedMessageIds;
        private String lastDate;
        /**
         * A single Runnable instance is kept so schedulePoll can cancel it with removeCallbacks
         * before re-posting it.
         */
        private final Runnable poll;
        private final int generation;
        private final int otherId;

        NativeChatScreen(int generation, int otherId) {
            attachmentStrip.addView(attachmentPreview);
            files = new ArrayList<>();
            animatedMessageIds = new HashSet<>();
            lastDate = "";
            // Polls only while this conversation is still the one shown on the chat tab.
            poll = new Runnable() { public void run() {
                // A screen built under an older socialPageGeneration stops loading, even if the
                // same user is reopened later.
                if (NativeChatScreen.this.generation == socialPageGeneration && nativeConversationOpen
                        && nativeConversationUserId == NativeChatScreen.this.otherId && activeTab == TAB_ACCOUNT) {
                    NativeChatScreen.this.loadIncremental();
                }
            } };
            // Assigned after poll is built. This is valid because poll reads these fields only
            // when it runs.
            this.generation = generation;
            this.otherId = otherId;
        }

        View build() {
            FrameLayout page = new FrameLayout(MainActivity.this);
            page.setBackgroundColor(Ui.BG);

            LinearLayout header = Ui.row(MainActivity.this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(Ui.dp(MainActivity.this, 10), Ui.dp(MainActivity.this, 8), Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 8));
            header.setBackground(Ui.bordered(Color.rgb(12, 13, 18), Color.argb(48, 255, 255, 255), 20, MainActivity.this));
            FrameLayout back = new FrameLayout(MainActivity.this);
            back.setBackground(Ui.circle(Color.argb(90, 42, 44, 55), MainActivity.this));
            NativeViews.VectorIconView backIcon = new NativeViews.VectorIconView(MainActivity.this, "back");
            backIcon.setIconColor(Ui.TEXT);
            back.addView(backIcon, new FrameLayout.LayoutParams(Ui.dp(MainActivity.this, 22), Ui.dp(MainActivity.this, 22), Gravity.CENTER));
            back.setContentDescription("返回消息页");
            back.setOnTouchListener(NativeViews.pressScale(0.94f));
            header.addView(back, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 42), Ui.dp(MainActivity.this, 42)));
            LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 42), Ui.dp(MainActivity.this, 42));
            avatarLp.leftMargin = Ui.dp(MainActivity.this, 8);
            header.addView(headerAvatar, avatarLp);
            LinearLayout titleColumn = Ui.column(MainActivity.this);
            headerName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            headerName.setSingleLine(true);
            headerName.setEllipsize(TextUtils.TruncateAt.END);
            titleColumn.addView(headerName);
            headerMeta.setSingleLine(true);
            headerMeta.setEllipsize(TextUtils.TruncateAt.END);
            headerMeta.setPadding(0, Ui.dp(MainActivity.this, 2), 0, 0);
            titleColumn.addView(headerMeta);
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, -2, 1);
            titleLp.leftMargin = Ui.dp(MainActivity.this, 10);
            header.addView(titleColumn, titleLp);
            FrameLayout.LayoutParams headerLp = new FrameLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 62), Gravity.TOP);
            headerLp.leftMargin = headerLp.rightMargin = Ui.dp(MainActivity.this, 10);
            headerLp.topMargin = Ui.dp(MainActivity.this, 8);
            page.addView(header, headerLp);
            header.setElevation(Ui.dp(MainActivity.this, 10));
            View.OnClickListener openProfile = new View.OnClickListener() { @Override public void onClick(View view) { openUserProfile(otherId); } };
            headerAvatar.setOnTouchListener(NativeViews.pressScale(0.94f));
            titleColumn.setOnTouchListener(NativeViews.pressScale(0.98f));
            headerAvatar.setOnClickListener(openProfile);
            titleColumn.setOnClickListener(openProfile);
            back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { leaveConversation(); } });

            LinearLayout messageColumn = Ui.column(MainActivity.this);
            messageColumn.setPadding(Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 7), Ui.dp(MainActivity.this, 14), 0);
            messages.addView(Ui.centerProgress(MainActivity.this));
            messageColumn.addView(messages);
            scroll.setFillViewport(true);
            scroll.setClipToPadding(false);
            scroll.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
            scroll.addView(messageColumn, new FrameLayout.LayoutParams(-1, -2));
            FrameLayout.LayoutParams scrollLp = new FrameLayout.LayoutParams(-1, -1);
            // The 76 dp top margin clears the header, which is 62 dp tall plus an 8 dp top margin.
            // The 88 dp bottom margin keeps messages above the composer.
            scrollLp.topMargin = Ui.dp(MainActivity.this, 76);
            scrollLp.bottomMargin = Ui.dp(MainActivity.this, 88);
            page.addView(scroll, scrollLp);

            LinearLayout composer = Ui.column(MainActivity.this);
            composer.setPadding(Ui.dp(MainActivity.this, 8), Ui.dp(MainActivity.this, 6), Ui.dp(MainActivity.this, 7), Ui.dp(MainActivity.this, 7));
            composer.setBackground(Ui.bordered(Color.rgb(17, 18, 23), Color.argb(92, 255, 255, 255), 20, MainActivity.this));
            attachmentStrip.setHorizontalScrollBarEnabled(false);
            attachmentStrip.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
            attachmentStrip.setVisibility(android.view.View.GONE);
            attachmentPreview.setGravity(Gravity.CENTER_VERTICAL);
            composer.addView(attachmentStrip, new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 64)));

            attachmentStatus.setSingleLine(true);
            attachmentStatus.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            attachmentStatus.setGravity(Gravity.CENTER_VERTICAL);
            attachmentStatus.setPadding(Ui.dp(MainActivity.this, 9), 0, Ui.dp(MainActivity.this, 7), Ui.dp(MainActivity.this, 4));
            attachmentStatus.setVisibility(android.view.View.GONE);
            attachmentStatus.setContentDescription("已选择的私信图片，可逐张删除");
            composer.addView(attachmentStatus, new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 23)));
            LinearLayout inputRow = Ui.row(MainActivity.this);
            inputRow.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout attach = new FrameLayout(MainActivity.this);
            attach.setBackground(Ui.circle(Color.argb(120, 42, 44, 55), MainActivity.this));
            NativeViews.VectorIconView attachIcon = new NativeViews.VectorIconView(MainActivity.this, "attach");
            attachIcon.setIconColor(Ui.TEXT);
            attach.addView(attachIcon, new FrameLayout.LayoutParams(Ui.dp(MainActivity.this, 21), Ui.dp(MainActivity.this, 21), Gravity.CENTER));
            attach.setContentDescription("添加文件");
            attach.setOnTouchListener(NativeViews.pressScale(0.92f));
            inputRow.addView(attach, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 44), Ui.dp(MainActivity.this, 44)));
            input.setSingleLine(false);
            input.setMaxLines(3);
            // The input is multi-line, but the IME send action submits the message, as the send
            // button does.
            input.setImeOptions(EditorInfo.IME_ACTION_SEND);
            LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 48), 1);
            inputLp.leftMargin = Ui.dp(MainActivity.this, 7);
            inputRow.addView(input, inputLp);
            LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 78), Ui.dp(MainActivity.this, 46));
            sendLp.leftMargin = Ui.dp(MainActivity.this, 7);
            send.setSingleLine(true);
            send.setTextSize(11f);
            inputRow.addView(send, sendLp);
            composer.addView(inputRow);
            FrameLayout.LayoutParams composerLp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
            composerLp.leftMargin = composerLp.rightMargin = Ui.dp(MainActivity.this, 11);
            composerLp.bottomMargin = Ui.dp(MainActivity.this, 11);
            page.addView(composer, composerLp);
            composer.setElevation(Ui.dp(MainActivity.this, 16));
            send.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { submit(); } });
            attach.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { pickFiles(); } });
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) { submit(); return true; }
                    return false;
                }
            });
            // Controls start disabled. bindHeader enables them only after state arrives with
            // canSend.
            setControlsEnabled(false);
            Ui.enter(composer, 70);
            return page;
        }

        void load() { loadConversation(true); }
        private void loadIncremental() { loadConversation(false); }
        private void loadConversation(final boolean full) {
            // Any overlapping load, or any load while a send is in flight, is deferred by 1.8 s
            // rather than run. This keeps at most one conversation request per screen and avoids
            // merging a poll into state that a send is changing.
            if (loading || sending) { schedulePoll(1800); return; }
            loading = true;
            io.execute(new Runnable() {
                @Override public void run() {
                    // A full load passes 0 as the cursor. An incremental poll passes the highest
                    // message id this screen has accepted.
                    final ApiClient.Result result = api.conversation(otherId, full ? 0 : lastMessageId);
                    main.post(new Runnable() {
                        @Override public void run() {
                            // Drop the response if this chat screen is no longer the open one.
                            if (generation != socialPageGeneration || !nativeConversationOpen || nativeConversationUserId != otherId) { loading = false; return; }
                            loading = false;
                            if (result.ok && result.data != null) {
                                // If no state exists yet, an incremental result is treated as a
                                // full load. This covers a first full load that failed and was
                                // followed by a poll.
                                if (full || state == null) {
                                    state = (Models.ChatState) result.data;
                                    updateLastMessageId();
                                    bindHeader();
                                    renderMessages();
                                } else {
                                    Models.ChatState data = (Models.ChatState) result.data;
                                    // An incremental result only refreshes the header fields here.
                                    // Its messages are merged by id in appendIncoming rather than
                                    // replacing the list, so views already shown are kept.
                                    state.other = data.other;
                                    state.me = data.me;
                                    state.canSend = data.canSend;
                                    state.sendHint = data.sendHint;
                                    bindHeader();
                                    appendIncoming(data.messages);
                                }
                            } else {
                                headerMeta.setText(result.message);
                                // On failure with state already bound, the controls keep their
                                // current state. Only a screen that never loaded stays disabled.
                                if (state == null) setControlsEnabled(false);
                            }
                            // The next poll is scheduled after both success and failure, so
                            // polling survives errors. Only the stale-screen return above ends the
                            // chain.
                            schedulePoll(3200);
                        }
                    });
                }
            });
        }
        /**
         * The pending poll is removed first so at most one is queued. Without it, every load would
         * start another parallel chain.
         */
        private void schedulePoll(long delay) { main.removeCallbacks(poll); main.postDelayed(poll, delay); }
        private void bindHeader() {
            if (state == null) return;
            headerName.setText(state.other == null ? "私信" : state.other.name);
            headerAvatar.bind(state.other == null ? "" : state.other.avatar, "");
            String meta = "用户 ID #" + otherId;
            if (state.sendHint.length() > 0) meta += "  ·  " + state.sendHint;
            headerMeta.setText(meta);
            // The composer is usable only when the server allows sending and no send is in
            // progress.
            setControlsEnabled(state.canSend && !sending);
        }
        private void renderMessages() {
            // lastDate is reset so the first message of a fresh render always gets its date
            // separator.
            messages.removeAllViews(); lastDate = "";
            for (Models.ChatMessage item : state.messages) addMessageView(item, false);
            if (state.messages.isEmpty()) {
                TextView empty = Ui.text(MainActivity.this, "可以从这里开始对话", 12, Ui.MUTED);
                empty.setGravity(Gravity.CENTER); empty.setPadding(0, Ui.dp(MainActivity.this, 60), 0, 0);
                messages.addView(empty);
            }
            scrollToBottom();
        }
        private void appendIncoming(List<Models.ChatMessage> incoming) {
            if (incoming == null || incoming.isEmpty()) return;
            boolean wasEmpty = state.messages.isEmpty();
            // This is measured before any view is added, because new rows grow the content height
            // and would make the check fail.
            boolean shouldScroll = isNearBottom();
            Set<Integer> seen = new HashSet<>();
            for (Models.ChatMessage item : state.messages) seen.add(item.id);
            // When the list was empty, it shows the empty-state text or the progress view, which
            // must go before real rows are added.
            if (wasEmpty) { messages.removeAllViews(); lastDate = ""; }
            for (Models.ChatMessage item : incoming) {
                // Messages with non-positive ids and ids already present are skipped.
                // lastMessageId advances only for accepted messages.
                if (item.id <= 0 || seen.contains(item.id)) continue;
                state.messages.add(item); seen.add(item.id); lastMessageId = Math.max(lastMessageId, item.id);
                addMessageView(item, true);
            }
            if (shouldScroll || wasEmpty) scrollToBottom();
        }
        private void addMessageView(Models.ChatMessage item, boolean animate) {
            // A date separator is emitted only when the label differs from the previous message's
            // label. An empty label never emits one and leaves lastDate unchanged.
            if (item.dateLabel.length() > 0 && !item.dateLabel.equals(lastDate)) {
                lastDate = item.dateLabel;
                TextView date = Ui.text(MainActivity.this, lastDate, 9.5f, Ui.MUTED);
                date.setGravity(Gravity.CENTER); date.setPadding(0, Ui.dp(MainActivity.this, 10), 0, Ui.dp(MainActivity.this, 6)); messages.addView(date);
            }
            View row = messageBubble(item); messages.addView(row);
            // Each id animates at most once per screen. Full renders pass false and never animate.
            if (animate && !animatedMessageIds.contains(item.id)) { animatedMessageIds.add(item.id); Ui.enter(row, 0); }
        }
        /**
         * With no messages this stays 0, so the next incremental poll sends the same cursor as a
         * full load.
         */
        private void updateLastMessageId() {
            lastMessageId = 0;
            if (state == null) return;
            for (Models.ChatMessage item : state.messages) lastMessageId = Math.max(lastMessageId, item.id);
        }
        private boolean isNearBottom() {
            View child = scroll.getChildAt(0); if (child == null) return true;
            // The view counts as near the bottom within 110 dp of the end. Example at density 1:
            // content 2000 px and viewport 800 px gives a threshold of 1090 px for scrollY.
            return scroll.getScrollY() + scroll.getHeight() >= child.getHeight() - Ui.dp(MainActivity.this, 110);
        }
        /**
         * The scroll is posted so it runs after the newly added rows have been laid out. Otherwise
         * it would stop at the old bottom.
         */
        private void scrollToBottom() { scroll.post(new Runnable() { @Override public void run() { scroll.fullScroll(ScrollView.FOCUS_DOWN); } }); }
        private View messageBubble(Models.ChatMessage item) {
            LinearLayout row = Ui.row(MainActivity.this);
            // Own messages align to the end with the avatar after the bubble. Others align to the
            // start with the avatar before it.
            row.setGravity((item.mine ? Gravity.END : Gravity.START) | Gravity.TOP);
            final int profileId = item.senderId;
            NativeViews.AvatarView avatar = new NativeViews.AvatarView(MainActivity.this);
            Models.SocialPerson person = item.mine ? (state == null ? null : state.me) : (state == null ? null : state.other);
            avatar.bind(person == null ? "" : person.avatar, "");
            avatar.setContentDescription("查看" + (person == null ? "用户" : person.name) + "主页");
            avatar.setOnTouchListener(NativeViews.pressScale(0.92f));
            // Senders with non-positive ids do not open a profile.
            avatar.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { if (profileId > 0) openUserProfile(profileId); } });
            LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 34), Ui.dp(MainActivity.this, 34));
            if (!item.mine) {
                avatarLp.rightMargin = Ui.dp(MainActivity.this, 7);
                row.addView(avatar, avatarLp);
            }
            LinearLayout bubble = Ui.column(MainActivity.this);
            bubble.setPadding(Ui.dp(MainActivity.this, 11), Ui.dp(MainActivity.this, 8), Ui.dp(MainActivity.this, 11), Ui.dp(MainActivity.this, 8));
            bubble.setBackground(Ui.bordered(item.mine ? Color.rgb(36, 40, 51) : Color.rgb(22, 23, 29), Color.argb(item.mine ? 92 : 60, 255, 255, 255), 12, MainActivity.this));
            // A media gallery takes priority. The single image is shown only when the media list
            // is empty.
            if (!item.media.isEmpty()) {
                bubble.addView(NativeViews.chatMediaGallery(MainActivity.this, item.media));
            } else if (item.image.length() > 0) {
                NativeViews.RoundedImageView image = new NativeViews.RoundedImageView(MainActivity.this, 9);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.bind(item.image, 240);
                bubble.addView(image, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 68), Ui.dp(MainActivity.this, 68)));
            }
            // A message with only a video and no text shows the "[视频]" label instead.
            String content = item.content.length() > 0 ? item.content : (item.video.length() > 0 ? "[视频]" : "");
            if (content.length() > 0) {
                TextView text = Ui.text(MainActivity.this, content, 12.5f, Ui.TEXT);
                text.setMaxWidth(Ui.dp(MainActivity.this, 245)); text.setLineSpacing(0, 1.15f);
                bubble.addView(text);
                // The text is moved to index 0 so it sits above any gallery or image already added
                // to the bubble.
                bubble.removeView(text); bubble.addView(text, 0);
            }
            TextView status = Ui.text(MainActivity.this, item.mine ? (item.read ? "已读" : "已发送") : "", 8.5f, Ui.DIM);
            if (item.mine) { status.setGravity(Gravity.END); status.setPadding(0, Ui.dp(MainActivity.this, 4), 0, 0); bubble.addView(status); }
            // Text-only bubbles wrap their content. Media bubbles get min(250 dp, screen width −
            // 105 dp); at density 2 on a 600 px screen that is min(500, 390) = 390 px.
            row.addView(bubble, new LinearLayout.LayoutParams(
                    item.media.isEmpty() ? -2 : Math.min(Ui.dp(MainActivity.this, 250), getResources().getDisplayMetrics().widthPixels - Ui.dp(MainActivity.this, 105)), -2));
            if (item.mine) {
                avatarLp.leftMargin = Ui.dp(MainActivity.this, 7);
                row.addView(avatar, avatarLp);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = Ui.dp(MainActivity.this, 5); row.setLayoutParams(lp);
            return row;
        }
        private void pickFiles() {
            // The picker opens only when a conversation is loaded, sending is allowed and no send
            // is running.
            if (sending || state == null || !state.canSend) return;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*","video/*","audio/*","application/pdf","text/plain","application/zip","application/vnd.openxmlformats-officedocument.wordprocessingml.document","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"});
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, PICK_CHAT_ATTACHMENTS);
        }
        void onFilesPicked(Intent data) {
            // Picks that arrive while sending are dropped entirely.
            if (data == null || sending) return;
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                // Multiple selections arrive in ClipData, and a single selection arrives in
                // getData. Selection stops at 6 files in total, including ones already chosen, so
                // extra picks are ignored.
                for (int i = 0; i < clipData.getItemCount() && files.size() < 6; i++) addFile(clipData.getItemAt(i).getUri());
            } else if (data.getData() != null && files.size() < 6) {
                addFile(data.getData());
            }
            renderSelectedFiles();
        }

        private void addFile(Uri uri) {
            if (uri == null) return;
            // At most 6 attachments are allowed. A seventh pick gets a toast and is not added.
            if (files.size() >= 6) {
                Ui.toast(MainActivity.this, "一次最多选择 6 张图片");
                return;
            }
            for (AttachmentPick file : files) {
                // Picking a Uri that is already in the list is ignored without any message.
                if (uri.equals(file.uri)) return;
            }
            try {
                // This fails when the grant is not persistable. The pick still goes on, with read
                // access limited to what the picker granted.
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Throwable ignored) {
            }
            Cursor cursor = null;
            AttachmentPick file = new AttachmentPick();
            file.uri = uri;
            file.mime = getContentResolver().getType(uri);
            file.name = "附件";
            try {
                cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (nameIndex >= 0 && cursor.getString(nameIndex) != null) file.name = cursor.getString(nameIndex);
                    // Size stays 0 when the provider has no size column or the query fails.
                    if (sizeIndex >= 0) file.size = cursor.getLong(sizeIndex);
                }
            } catch (Throwable ignored) {
            } finally {
                if (cursor != null) cursor.close();
            }
            files.add(file);
        }

        private void submit() {
            final String content = input.getText().toString().trim();
            // Text is trimmed first, so a message of only spaces counts as empty. It can still be
            // sent if at least one attachment is picked.
            if (sending || state == null || !state.canSend || (content.length() == 0 && files.isEmpty())) return;
            sending = true;
            setControlsEnabled(false);
            send.setText("发送中…");
            // The upload loop works on this copy, not on files. The remove buttons also ignore
            // clicks while sending, so the list being sent cannot change during the upload.
            final List<AttachmentPick> selected = new ArrayList<>(files);
            io.execute(new Runnable() {
                @Override
                public void run() {
                    List<String> keys = new ArrayList<>();
                    for (int index = 0; index < selected.size(); index++) {
                        // The counter is 1-based, so the second of three files shows "正在上传 2 / 3".
                        // The text is posted to the main thread because views are changed only
                        // there.
                        final int progress = index + 1;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                attachmentStatus.setVisibility(View.VISIBLE);
                                attachmentStatus.setText("正在上传 " + progress + " / " + selected.size());
                            }
                        });
                        AttachmentPick file = selected.get(index);
                        ApiClient.Result<String> upload = api.upload(file.uri, file.name, file.mime, file.size);
                        // The first failed or empty upload ends the whole send. Keys already
                        // uploaded are not sent, and the selection stays in place so the user can
                        // try again.
                        if (!upload.ok || upload.data == null) {
                            finishSending(ApiClient.Result.fail(upload.message));
                            return;
                        }
                        keys.add(upload.data);
                    }
                    finishSending(api.sendMessage(otherId, content, keys));
                }
            });
        }

        private void finishSending(final ApiClient.Result<Models.ChatAction> response) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    // Results arriving after the page was rebuilt, the conversation was closed, or
                    // a different user's chat was opened are dropped here. This keeps a late send
                    // from writing into a screen that no longer shows this conversation.
                    if (generation != socialPageGeneration || !nativeConversationOpen || nativeConversationUserId != otherId) return;
                    sending = false;
                    send.setText("发送");
                    if (!response.ok || response.data == null || response.data.chat == null) {
                        headerMeta.setText(response.message);
                        renderSelectedFiles();
                        setControlsEnabled(state != null && state.canSend);
                        // After a failure, polling resumes sooner (2600 ms) than after a
                        // successful send (3200 ms).
                        schedulePoll(2600);
                        return;
                    }
                    input.setText("");
                    files.clear();
                    renderSelectedFiles();
                    state = response.data.chat;
                    updateLastMessageId();
                    bindHeader();
                    renderMessages();
                    schedulePoll(3200);
                }
            });
        }

        private void setControlsEnabled(boolean enabled) {
            input.setEnabled(enabled);
            send.setEnabled(enabled);
        }

        boolean isBusy() {
            return sending;
        }

        private void leaveConversation() {
            // The user cannot leave while an upload or send is running, because its result is
            // applied to this screen.
            if (sending) {
                Ui.toast(MainActivity.this, "文件或消息发送完成前不能退出");
                return;
            }
            showNativeFriends();
        }

        final void renderSelectedFiles() {
            attachmentPreview.removeAllViews();
            if (files.isEmpty()) {
                attachmentStatus.setText("");
                attachmentStatus.setVisibility(View.GONE);
                attachmentStrip.setVisibility(View.GONE);
                ViewGroup.LayoutParams scrollLoose = scroll.getLayoutParams();
                if (scrollLoose instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams scrollParams = (FrameLayout.LayoutParams) scrollLoose;
                    // 88 dp clears the input bar alone. The 156 dp below also leaves room for the
                    // attachment strip.
                    scrollParams.bottomMargin = Ui.dp(MainActivity.this, 88);
                    scroll.setLayoutParams(scrollParams);
                }
                return;
            }
            attachmentStrip.setVisibility(View.VISIBLE);
            attachmentStrip.scrollTo(0, 0);
            int count = files.size();
            for (int index = 0; index < count; index++) {
                final AttachmentPick file = files.get(index);
                FrameLayout frame = new FrameLayout(MainActivity.this);
                NativeViews.RoundedImageView preview = new NativeViews.RoundedImageView(MainActivity.this, 8);
                preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                try {
                    // loadThumbnail exists from API 29. Older versions load the full image through
                    // setImageURI. Any failure leaves the preview blank but keeps the entry.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        int size = Ui.dp(MainActivity.this, 52);
                        preview.setImageBitmap(getContentResolver().loadThumbnail(file.uri, new Size(size, size), null));
                    } else {
                        preview.setImageURI(file.uri);
                    }
                } catch (Throwable ignored) {
                }
                preview.setContentDescription("已选图片 " + (index + 1));
                frame.addView(preview, new FrameLayout.LayoutParams(Ui.dp(MainActivity.this, 52), Ui.dp(MainActivity.this, 52), Gravity.BOTTOM | Gravity.LEFT));
                TextView remove = Ui.text(MainActivity.this, "×", 12, Ui.WHITE);
                remove.setGravity(Gravity.CENTER);
                remove.setBackground(Ui.circle(Color.argb(232, 58, 24, 34), MainActivity.this));
                remove.setContentDescription("删除第 " + (index + 1) + " 张图片");
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (sending) return;
                        // AttachmentPick does not override equals, so this removes this exact pick
                        // even if two picks look alike.
                        if (files.remove(file)) renderSelectedFiles();
                    }
                });
                frame.addView(remove, new FrameLayout.LayoutParams(Ui.dp(MainActivity.this, 18), Ui.dp(MainActivity.this, 18), Gravity.TOP | Gravity.END));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 58), Ui.dp(MainActivity.this, 56));
                params.rightMargin = Ui.dp(MainActivity.this, 6);
                attachmentPreview.addView(frame, params);
            }
            attachmentStatus.setText("已选择 " + count + "/6 张图片");
            attachmentStatus.setVisibility(View.VISIBLE);
            attachmentStatus.setClickable(false);
            attachmentStatus.setContentDescription("已选择的图片，每张右上角按钮可单独删除");
            ViewGroup.LayoutParams scrollLoose = scroll.getLayoutParams();
            if (scrollLoose instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams scrollParams = (FrameLayout.LayoutParams) scrollLoose;
                scrollParams.bottomMargin = Ui.dp(MainActivity.this, 156);
                scroll.setLayoutParams(scrollParams);
            }
        }
    }

    /**
     * Friends or messages page, chosen by friendsMode. requestSerial tracks the newest load.
     */
    private final class NativeSocialScreen {
        private final int generation;
        private final boolean friendsMode;
        private final LinearLayout host = Ui.column(MainActivity.this);
        private final TextView status = Ui.text(MainActivity.this, "", 11, Ui.MUTED);
        private EditText search;
        private Models.SocialState state;
        private String query = "";
        private int requestSerial;
        private final Runnable searchRequest = new Runnable() {
            @Override
            public void run() {
                load();
            }
        };

        NativeSocialScreen(int generation, boolean friendsMode) {
            this.generation = generation;
            this.friendsMode = friendsMode;
            status.setGravity(Gravity.CENTER);
        }

        View build() {
            LinearLayout content = standardContent();
            // The large bottom padding keeps the last card from being covered.
            content.setPadding(Ui.dp(MainActivity.this, 15), Ui.dp(MainActivity.this, 18), Ui.dp(MainActivity.this, 15), Ui.dp(MainActivity.this, 124));
            TextView title = Ui.text(MainActivity.this, friendsMode ? "好友" : "消息", 27, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            content.addView(title);
            TextView caption = Ui.text(MainActivity.this, friendsMode ? "互相关注与即时用户搜索" : "点赞、收藏、关注与交易动态", 10.5f, Ui.MUTED);
            caption.setPadding(0, Ui.dp(MainActivity.this, 4), 0, Ui.dp(MainActivity.this, 11));
            content.addView(caption);
            if (friendsMode) {
                search = Ui.input(MainActivity.this, "输入昵称，自动查找", false);
                search.setSingleLine(true);
                search.setImeOptions(EditorInfo.IME_ACTION_DONE);
                content.addView(search, new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 46)));
                search.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                        String next = sequence == null ? "" : sequence.toString().trim();
                        // The text is trimmed, so edits that only add or remove surrounding spaces
                        // do not start a new search.
                        if (next.equals(query)) return;
                        query = next;
                        // Bumping the serial here makes any load already in flight stale. Its
                        // result is then dropped by the serial check when it comes back.
                        requestSerial++;
                        main.removeCallbacks(searchRequest);
                        // Typing is debounced by 65 ms. Clearing the box reloads at once so the
                        // friends list comes back without delay. searchRequest is a single
                        // instance, so removeCallbacks cancels the pending run.
                        main.postDelayed(searchRequest, next.length() == 0 ? 0 : 65);
                    }

                    @Override
                    public void afterTextChanged(Editable sequence) {
                    }
                });
            }
            status.setPadding(0, Ui.dp(MainActivity.this, 8), 0, Ui.dp(MainActivity.this, 4));
            content.addView(status);
            host.addView(Ui.centerProgress(MainActivity.this));
            content.addView(host);
            return pageScroll(content);
        }

        void load() {
            // "加载中…" shows only before the first result. Later loads keep the old list visible
            // until they finish.
            status.setText(state == null ? "加载中…" : "");
            final int serial = ++requestSerial;
            io.execute(new Runnable() {
                @Override
                public void run() {
                    final ApiClient.Result<Models.SocialState> loaded = api.socialState(query, friendsMode);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // A result is applied only if it is from the newest request and this
                            // page is still current. The page must also be on TAB_ACCOUNT with no
                            // conversation open.
                            if (generation != socialPageGeneration || activeTab != TAB_ACCOUNT || nativeConversationOpen || serial != requestSerial) return;
                            if (!loaded.ok || loaded.data == null) {
                                status.setText(loaded.message);
                                // On failure the host is emptied, which also removes the loading
                                // spinner. Only the error text stays.
                                host.removeAllViews();
                                return;
                            }
                            state = loaded.data;
                            status.setText("");
                            render();
                        }
                    });
                }
            });
        }

        private void render() {
            host.removeAllViews();
            if (state == null) return;
            if (friendsMode) {
                // A non-empty query shows search results. An empty query shows the friend list.
                List<Models.SocialPerson> people = query.length() > 0 ? state.searchResults : state.friends;
                int delay = 0;
                for (Models.SocialPerson person : people) {
                    View card = socialPersonCard(person, !friendsMode);
                    host.addView(card, spacedPanelParams());
                    // The entry stagger stops at the ninth card: cards 9 and later all wait 8 × 24
                    // = 192 ms.
                    Ui.enter(card, Math.min(delay, 8) * 24);
                    delay++;
                }
                if (people.isEmpty()) {
                    String text = query.length() > 0 ? "没有找到该用户" : "暂无互关好友";
                    TextView empty = Ui.text(MainActivity.this, text, 13, Ui.MUTED);
                    empty.setGravity(Gravity.CENTER);
                    empty.setPadding(0, Ui.dp(MainActivity.this, 54), 0, 0);
                    host.addView(empty);
                }
            } else {
                if (!state.notifications.isEmpty()) {
                    TextView heading = Ui.text(MainActivity.this, "互动通知", 12, Ui.MUTED);
                    heading.setPadding(Ui.dp(MainActivity.this, 4), Ui.dp(MainActivity.this, 3), 0, Ui.dp(MainActivity.this, 7));
                    host.addView(heading);
                }
                int delay = 0;
                for (final Models.ActivityNotice notice : state.notifications) {
                    View card = activityNoticeCard(notice);
                    host.addView(card, spacedPanelParams());
                    // Same cap with a 20 ms step, so no card waits longer than 160 ms.
                    Ui.enter(card, Math.min(delay, 8) * 20);
                    delay++;
                }
                if (state.notifications.isEmpty()) {
                    TextView empty = Ui.text(MainActivity.this, "暂无互动消息", 13, Ui.MUTED);
                    empty.setGravity(Gravity.CENTER);
                    empty.setPadding(0, Ui.dp(MainActivity.this, 54), 0, 0);
                    host.addView(empty);
                }
            }
        }

        private View activityNoticeCard(final Models.ActivityNotice notice) {
            LinearLayout card = Ui.row(MainActivity.this);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 13), Ui.dp(MainActivity.this, 12));
            int stroke = notice.unread ? Color.argb(125, 140, 174, 232) : Color.argb(60, 255, 255, 255);
            card.setBackground(Ui.bordered(Color.rgb(16, 17, 22), stroke, 18, MainActivity.this));
            // Notices with an actor show an avatar. Others show an icon picked from the type.
            if (notice.actorName.length() > 0) {
                NativeViews.AvatarView avatar = new NativeViews.AvatarView(MainActivity.this);
                avatar.bind(notice.avatar, "");
                // Only a positive actorId makes the avatar open a profile.
                if (notice.actorId > 0) {
                    avatar.setOnTouchListener(NativeViews.pressScale(0.94f));
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openUserProfile(notice.actorId);
                        }
                    });
                }
                card.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 46), Ui.dp(MainActivity.this, 46)));
            } else {
                FrameLayout icon = new FrameLayout(MainActivity.this);
                icon.setBackground(Ui.bordered(Color.rgb(25, 27, 35), Color.argb(78, 148, 177, 223), 14, MainActivity.this));
                // "favorite" is checked before "like", so a type containing both gets the bookmark
                // icon.
                String iconName = notice.type.contains("favorite") ? "bookmark" : (notice.type.contains("like") ? "heart" : "message");
                NativeViews.VectorIconView iconView = new NativeViews.VectorIconView(MainActivity.this, iconName);
                iconView.setIconColor(Color.rgb(190, 209, 239));
                icon.addView(iconView, new FrameLayout.LayoutParams(Ui.dp(MainActivity.this, 23), Ui.dp(MainActivity.this, 23), Gravity.CENTER));
                card.addView(icon, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 46), Ui.dp(MainActivity.this, 46)));
            }
            LinearLayout textColumn = Ui.column(MainActivity.this);
            if (notice.actorName.length() > 0) {
                View identity = NativeViews.identityLine(MainActivity.this, notice.actorName, notice.nicknameColor, notice.activeTitle, notice.titleStyle, 13.5f);
                if (notice.actorId > 0) {
                    identity.setOnTouchListener(NativeViews.pressScale(0.97f));
                    identity.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openUserProfile(notice.actorId);
                        }
                    });
                }
                textColumn.addView(identity);
            }
            // Without an actor line, the verb is the first line and takes the larger size.
            TextView verb = Ui.text(MainActivity.this, notice.verb, notice.actorName.length() > 0 ? 11.5f : 13.5f, Ui.TEXT);
            verb.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            verb.setPadding(0, notice.actorName.length() > 0 ? Ui.dp(MainActivity.this, 4) : 0, 0, 0);
            textColumn.addView(verb);
            if (notice.body.length() > 0) {
                TextView body = Ui.text(MainActivity.this, notice.body, 10.5f, Ui.MUTED);
                body.setMaxLines(2);
                body.setEllipsize(TextUtils.TruncateAt.END);
                body.setPadding(0, Ui.dp(MainActivity.this, 4), 0, 0);
                textColumn.addView(body);
            }
            if (notice.dateLabel.length() > 0) {
                TextView date = Ui.text(MainActivity.this, notice.dateLabel, 9.5f, Ui.DIM);
                date.setPadding(0, Ui.dp(MainActivity.this, 5), 0, 0);
                textColumn.addView(date);
            }
            // Zero width with weight 1 lets the text column take all space left between the icon
            // and the arrow.
            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, -2, 1);
            columnParams.leftMargin = Ui.dp(MainActivity.this, 11);
            card.addView(textColumn, columnParams);
            NativeViews.VectorIconView arrow = new NativeViews.VectorIconView(MainActivity.this, "chevron");
            arrow.setIconColor(Ui.DIM);
            card.addView(arrow, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 18), Ui.dp(MainActivity.this, 18)));
            card.setOnTouchListener(NativeViews.pressScale(0.985f));
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are routed in this order: a post with a positive id, market, bank,
                    // then the actor's profile. A notice that matches none of these does nothing.
                    if ("post".equals(notice.target) && notice.postId > 0) openPost(notice.postId);
                    else if ("market".equals(notice.target)) showNativeAsset("market", "市场", NAV_ASSET_MARKET);
                    else if ("bank".equals(notice.target)) showNativeAsset("bank", "银行", NAV_ASSET_BANK);
                    else if (notice.actorId > 0) openUserProfile(notice.actorId);
                }
            });
            return card;
        }

        /**
         * The row is wrapped in a FrameLayout so the unread dot can overlay its top-right corner.
         * friendActions only picks the button label; the button always opens the conversation.
         * Tapping the row itself depends on friendsMode.
         */
        private View socialPersonCard(final Models.SocialPerson person, boolean friendActions) {
            final FrameLayout slot = new FrameLayout(MainActivity.this);
            LinearLayout row = Ui.row(MainActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(MainActivity.this, 11), Ui.dp(MainActivity.this, 10),
                    Ui.dp(MainActivity.this, 10), Ui.dp(MainActivity.this, 10));
            row.setBackground(Ui.bordered(Color.rgb(16, 17, 22), Color.argb(68, 255, 255, 255),
                    13, MainActivity.this));
            NativeViews.AvatarView avatar = new NativeViews.AvatarView(MainActivity.this);
            avatar.bind(person.avatar, "");
            row.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 46), Ui.dp(MainActivity.this, 46)));
            LinearLayout copy = Ui.column(MainActivity.this);
            View name = NativeViews.identityLine(MainActivity.this, person.name, person.nicknameColor,
                    person.activeTitle, person.titleStyle, 13.5f);
            copy.addView(name);
            // A non-empty preview wins. Without one, the subtitle says whether the follow is
            // mutual or invites opening the profile.
            String subtitle = person.preview.length() > 0 ? person.preview
                    : (person.mutual ? "互相关注" : "查看个人主页");
            // The date is appended after a full-width space, and only when present.
            if (person.dateLabel.length() > 0) subtitle += "　" + person.dateLabel;
            TextView preview = Ui.text(MainActivity.this, subtitle, 10f, Ui.MUTED);
            preview.setSingleLine(true);
            preview.setEllipsize(TextUtils.TruncateAt.END);
            preview.setPadding(0, Ui.dp(MainActivity.this, 4), 0, 0);
            copy.addView(preview);
            // Width 0 with weight 1 gives the text whatever space is left between the 46dp avatar
            // and the 64dp button. Long previews are then ellipsized by the single-line setting.
            LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            copyParams.leftMargin = Ui.dp(MainActivity.this, 10);
            row.addView(copy, copyParams);
            Button action = Ui.button(MainActivity.this, friendActions ? "打开" : "私信", false);
            action.setTextSize(11);
            row.addView(action, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 64),
                    Ui.dp(MainActivity.this, 38)));
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNativeConversation(person.id);
                }
            });
            View.OnClickListener openProfile = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUserProfile(person.id);
                }
            };
            // The avatar and name always open the profile, whatever the row tap does.
            avatar.setOnClickListener(openProfile);
            name.setOnClickListener(openProfile);
            avatar.setOnTouchListener(NativeViews.pressScale(0.94f));
            name.setOnTouchListener(NativeViews.pressScale(0.97f));
            row.setOnTouchListener(NativeViews.pressScale(0.985f));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In friends mode a row tap opens the profile; otherwise it opens the
                    // conversation.
                    if (friendsMode) openUserProfile(person.id);
                    else showNativeConversation(person.id);
                }
            });
            slot.addView(row, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            // The dot is added only for a positive unread count. Its content description carries
            // the count for screen readers.
            if (person.unread > 0) {
                View dot = new View(MainActivity.this);
                dot.setBackground(Ui.circle(Color.rgb(239, 65, 82), MainActivity.this));
                dot.setContentDescription(person.unread + " 条未读私信");
                FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(Ui.dp(MainActivity.this, 10),
                        Ui.dp(MainActivity.this, 10), Gravity.TOP | Gravity.END);
                dotParams.topMargin = Ui.dp(MainActivity.this, 8);
                dotParams.rightMargin = Ui.dp(MainActivity.this, 8);
                slot.addView(dot, dotParams);
            }
            // The long-press menu is offered only for mutual follows in friends mode. The row
            // consumes its own touches, so it needs the listener as well as the slot.
            if (friendsMode && person.mutual) {
                View.OnLongClickListener friendActionMenu = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        showFriendActionMenu(person);
                        // Returning true consumes the long press, so the row's click does not also
                        // fire.
                        return true;
                    }
                };
                row.setOnLongClickListener(friendActionMenu);
                slot.setOnLongClickListener(friendActionMenu);
            }
            return slot;
        }

        /**
         * Each action dismisses this menu before opening its own dialog, so only one dialog is on
         * screen at a time.
         */
        private void showFriendActionMenu(final Models.SocialPerson person) {
            final Dialog dialog = Ui.dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = friendDialogPanel(person.name, "长按好友操作");
            Button transfer = Ui.button(MainActivity.this, "转账", false);
            Button giftCard = Ui.button(MainActivity.this, "转卡", false);
            Button deleteChat = Ui.button(MainActivity.this, "删除聊天记录", false);
            panel.addView(transfer, dialogActionParams());
            panel.addView(giftCard, dialogActionParams());
            panel.addView(deleteChat, dialogActionParams());
            dialog.setContentView(panel);
            prepareCompactDialog(dialog, panel);
            transfer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Ui.dismissDialog(dialog);
                    showFriendCurrencyDialog(person);
                }
            });
            giftCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Ui.dismissDialog(dialog);
                    showFriendCardPicker(person);
                }
            });
            deleteChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Ui.dismissDialog(dialog);
                    showFriendDeleteDialog(person);
                }
            });
            dialog.show();
        }

        private void showFriendCurrencyDialog(final Models.SocialPerson person) {
            final Dialog dialog = Ui.dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = friendDialogPanel("转账给 " + person.name, "资金变动由服务端事务与幂等锁确认");
            // A one-element array lets the anonymous tab listener change the chosen kind, since a
            // captured local cannot be reassigned. It starts as "points" to match the tab
            // preselected at index 0.
            final String[] kind = new String[]{"points"};
            NativeViews.UnderlineTabs tabs = new NativeViews.UnderlineTabs(MainActivity.this);
            tabs.setItems(new String[]{"鬼钱", "黄金", "白银"}, 0, new NativeViews.UnderlineTabs.Listener() {
                @Override
                public void onSelected(int index) {
                    // Index 1 maps to "gold" and index 2 to "silver". Any other index, including
                    // 0, maps to "points".
                    kind[0] = index == 1 ? "gold" : (index == 2 ? "silver" : "points");
                }
            });
            panel.addView(tabs, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 46)));
            final EditText amount = Ui.input(MainActivity.this, "转账数量", false);
            amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            panel.addView(amount, friendFieldParams());
            final EditText message = Ui.input(MainActivity.this, "留言（可选）", false);
            panel.addView(message, friendFieldParams());
            final TextView errorLabel = Ui.text(MainActivity.this, "", 11f, Ui.MUTED);
            errorLabel.setPadding(0, Ui.dp(MainActivity.this, 8), 0, 0);
            panel.addView(errorLabel);
            final Button confirm = Ui.button(MainActivity.this, "确认转账", true);
            panel.addView(confirm, dialogActionParams());
            dialog.setContentView(panel);
            prepareCompactDialog(dialog, panel);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String money = amount.getText().toString().trim();
                    // Only emptiness is checked locally and the amount is sent as typed text.
                    // Every other rejection comes back from the server as result.message.
                    if (money.length() == 0) {
                        errorLabel.setText("请输入转账数量");
                        return;
                    }
                    // The button and back/outside cancel are disabled before the request, so a
                    // second tap cannot send a second transfer while the first is pending. On
                    // failure both are restored so the user can correct the input and retry.
                    confirm.setEnabled(false);
                    confirm.setText("转账中…");
                    // Cancel stays off while the transfer is in flight.
                    dialog.setCancelable(false);
                    io.execute(new Runnable() {
                        @Override
                        public void run() {
                            final ApiClient.Result result = api.transferFriendCurrency(person.id,
                                    kind[0], money, message.getText().toString());
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!result.ok) {
                                        dialog.setCancelable(true);
                                        confirm.setEnabled(true);
                                        confirm.setText("确认转账");
                                        errorLabel.setText(result.message);
                                        return;
                                    }
                                    // On success, result.data is the text to show in the toast.
                                    Ui.toast(MainActivity.this, (String) result.data);
                                    Ui.dismissDialog(dialog);
                                    // The screen is reloaded only after a successful transfer. A
                                    // failure leaves it unchanged.
                                    load();
                                }
                            });
                        }
                    });
                }
            });
            dialog.show();
        }

        private void showFriendCardPicker(final Models.SocialPerson person) {
            final Dialog dialog = Ui.dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = friendDialogPanel("转卡给 " + person.name, "上阵或使用中的卡牌不可转出");
            final LinearLayout listHost = Ui.column(MainActivity.this);
            listHost.addView(Ui.centerProgress(MainActivity.this));
            ScrollView scroll = new ScrollView(MainActivity.this);
            scroll.setFillViewport(true);
            scroll.addView(listHost);
            panel.addView(scroll, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 320)));
            dialog.setContentView(panel);
            prepareCompactDialog(dialog, panel);
            // The dialog is shown before the fetch starts, so the spinner is visible while the
            // list loads.
            dialog.show();
            io.execute(new Runnable() {
                @Override
                public void run() {
                    final ApiClient.Result result = api.friendCards();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // The list can arrive after the user has closed the picker. In that
                            // case nothing is built into the dismissed dialog.
                            if (!dialog.isShowing()) return;
                            // This clears the progress spinner added before the fetch.
                            listHost.removeAllViews();
                            // Null data is handled as a failure and shows the server message in
                            // place of the list.
                            if (!result.ok || result.data == null) {
                                TextView error = Ui.text(MainActivity.this, result.message, 12f, Ui.MUTED);
                                error.setGravity(Gravity.CENTER);
                                listHost.addView(error, new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 100)));
                                return;
                            }
                            List<Models.FriendCard> cards = (List<Models.FriendCard>) result.data;
                            if (cards.isEmpty()) {
                                TextView empty = Ui.text(MainActivity.this, "暂无可转卡牌", 12f, Ui.MUTED);
                                empty.setGravity(Gravity.CENTER);
                                listHost.addView(empty, new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 100)));
                                return;
                            }
                            // Each row holds a thumbnail and a button. Tapping a row closes the
                            // picker and opens the quantity dialog for that card.
                            for (final Models.FriendCard card : cards) {
                                Button item = Ui.button(MainActivity.this, card.rarity + " · " + card.name
                                        + "　可转 " + card.tradable, false);
                                item.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                                LinearLayout row = new LinearLayout(MainActivity.this);
                                row.setGravity(Gravity.CENTER_VERTICAL);
                                NativeViews.RoundedImageView thumb = new NativeViews.RoundedImageView(MainActivity.this, 9);
                                thumb.bind(card.image, 360);
                                LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(
                                        Ui.dp(MainActivity.this, 44), Ui.dp(MainActivity.this, 44));
                                thumbParams.rightMargin = Ui.dp(MainActivity.this, 8);
                                row.addView(thumb, thumbParams);
                                row.addView(item, new LinearLayout.LayoutParams(0,
                                        Ui.dp(MainActivity.this, 48), 1));
                                listHost.addView(row, dialogActionParams());
                                item.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Ui.dismissDialog(dialog);
                                        showFriendCardQuantity(person, card);
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }

        private void showFriendCardQuantity(final Models.SocialPerson person, final Models.FriendCard card) {
            final Dialog dialog = Ui.dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = friendDialogPanel(card.rarity + " · " + card.name, "可转数量 " + card.tradable);
            final EditText quantity = Ui.input(MainActivity.this, "转出数量", false);
            quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
            quantity.setText("1");
            panel.addView(quantity, friendFieldParams());
            final EditText message = Ui.input(MainActivity.this, "留言（可选）", false);
            panel.addView(message, friendFieldParams());
            final TextView errorLabel = Ui.text(MainActivity.this, "", 11f, Ui.MUTED);
            errorLabel.setPadding(0, Ui.dp(MainActivity.this, 8), 0, 0);
            panel.addView(errorLabel);
            final Button confirm = Ui.button(MainActivity.this, "确认转卡", true);
            panel.addView(confirm, dialogActionParams());
            dialog.setContentView(panel);
            prepareCompactDialog(dialog, panel);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int count;
                    try {
                        // Empty text, non-digits and numbers beyond int range all throw. They
                        // become 0, which the range check below rejects.
                        count = Integer.parseInt(quantity.getText().toString().trim());
                    } catch (Throwable ignored) {
                        count = 0;
                    }
                    // The accepted range is 1 to card.tradable inclusive. With tradable 3, only 1,
                    // 2 and 3 pass. With tradable 0, no value passes.
                    if (count <= 0 || count > card.tradable) {
                        errorLabel.setText("请输入 1–" + card.tradable);
                        return;
                    }
                    confirm.setEnabled(false);
                    confirm.setText("转卡中…");
                    // Cancel stays off while the transfer is in flight and is restored only on
                    // failure.
                    dialog.setCancelable(false);
                    // The count is copied into a final local so the worker runnable can capture
                    // it.
                    final int selectedCount = count;
                    io.execute(new Runnable() {
                        @Override
                        public void run() {
                            final ApiClient.Result result = api.transferFriendCard(person.id, card.userCardId,
                                    selectedCount, message.getText().toString());
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!result.ok) {
                                        dialog.setCancelable(true);
                                        confirm.setEnabled(true);
                                        confirm.setText("确认转卡");
                                        errorLabel.setText(result.message);
                                        return;
                                    }
                                    Ui.toast(MainActivity.this, (String) result.data);
                                    Ui.dismissDialog(dialog);
                                }
                            });
                        }
                    });
                }
            });
            dialog.show();
        }

        private void showFriendDeleteDialog(final Models.SocialPerson person) {
            final Dialog dialog = Ui.dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            String title = "删除聊天记录";
            String detail = "只清除你这一端与 " + person.name + " 的记录，不影响对方";
            LinearLayout panel = friendDialogPanel(title, detail);
            final TextView status = Ui.text(MainActivity.this, "", 11f, Ui.MUTED);
            panel.addView(status);
            final Button confirm = Ui.button(MainActivity.this, "确认删除", true);
            panel.addView(confirm, dialogActionParams());
            dialog.setContentView(panel);
            prepareCompactDialog(dialog, panel);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirm.setEnabled(false);
                    confirm.setText("删除中…");
                    dialog.setCancelable(false);
                    io.execute(new Runnable() {
                        @Override
                        public void run() {
                            final ApiClient.Result result = api.deleteFriendChat(person.id);
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!result.ok) {
                                        dialog.setCancelable(true);
                                        confirm.setEnabled(true);
                                        confirm.setText("确认删除");
                                        status.setText(result.message);
                                        return;
                                    }
                                    Ui.toast(MainActivity.this, (String) result.data);
                                    Ui.dismissDialog(dialog);
                                    // The screen is reloaded after a successful delete so the list
                                    // reflects it.
                                    load();
                                }
                            });
                        }
                    });
                }
            });
            dialog.show();
        }

        /**
         * The detail line is added only when non-empty. Passing "" gives a panel with just the
         * heading.
         */
        private LinearLayout friendDialogPanel(String title, String detail) {
            LinearLayout panel = Ui.column(MainActivity.this);
            panel.setPadding(Ui.dp(MainActivity.this, 20), Ui.dp(MainActivity.this, 18),
                    Ui.dp(MainActivity.this, 20), Ui.dp(MainActivity.this, 19));
            panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 24, MainActivity.this));
            Ui.prepareDialogEnter(panel);
            TextView heading = Ui.text(MainActivity.this, title, 19f, Ui.TEXT);
            heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            panel.addView(heading);
            if (detail.length() > 0) {
                TextView description = Ui.text(MainActivity.this, detail, 11.5f, Ui.MUTED);
                description.setPadding(0, Ui.dp(MainActivity.this, 7), 0, Ui.dp(MainActivity.this, 8));
                panel.addView(description);
            }
            return panel;
        }

        private LinearLayout.LayoutParams dialogActionParams() {
            // -1 is MATCH_PARENT, so actions span the panel width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 48));
            params.topMargin = Ui.dp(MainActivity.this, 8);
            return params;
        }

        private LinearLayout.LayoutParams friendFieldParams() {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 48));
            params.topMargin = Ui.dp(MainActivity.this, 8);
            return params;
        }
    }

    /**
     * A wallet screen is tied to one generation value. Results arriving after the page was rebuilt
     * or the tab changed are discarded in load().
     */
    private final class NativeWalletScreen {
        private final int generation;
        private final LinearLayout host;
        private final TextView status;
        private Models.WalletState state;
        private boolean busy;

        NativeWalletScreen(int generation) {
            this.generation = generation;
            host = Ui.column(MainActivity.this);
            status = Ui.text(MainActivity.this, "", 11.5f, Ui.MUTED);
            status.setGravity(Gravity.CENTER);
        }

        View build() {
            LinearLayout content = standardContent();
            content.setPadding(Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 16),
                    Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 124));
            LinearLayout header = Ui.row(MainActivity.this);
            TextView title = Ui.text(MainActivity.this, "货币", 27f, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            header.addView(title, new LinearLayout.LayoutParams(0,
                    Ui.dp(MainActivity.this, 44), 1));
            NativeViews.VectorIconView invite = new NativeViews.VectorIconView(MainActivity.this, "invite");
            invite.setIconColor(Ui.WHITE);
            invite.setContentDescription("邀请码");
            invite.setOnTouchListener(NativeViews.pressScale(0.9f));
            header.addView(invite, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 44),
                    Ui.dp(MainActivity.this, 44)));
            content.addView(header);
            invite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The invite dialog needs loaded wallet state. Until then, a tap only shows a
                    // toast.
                    if (state == null) Ui.toast(MainActivity.this, "货币信息加载中");
                    else showInviteDialog();
                }
            });
            status.setPadding(0, Ui.dp(MainActivity.this, 8), 0, Ui.dp(MainActivity.this, 9));
            content.addView(status);
            // The spinner stays until render() or a failed load replaces the host's contents.
            host.addView(Ui.centerProgress(MainActivity.this));
            content.addView(host);
            return pageScroll(content);
        }

        /**
         * A cached state is used only if it has at least one balance. Otherwise the spinner
         * remains and load() fills the page.
         */
        void loadCached() {
            ApiClient.Result cached = api.cachedWalletState();
            if (cached.ok && cached.data != null && !((Models.WalletState) cached.data).balances.isEmpty()) {
                state = (Models.WalletState) cached.data;
                status.setText("");
                render();
            }
        }

        void load() {
            // The loading text appears only when nothing is shown yet. With cached state rendered,
            // the refresh runs silently.
            if (state == null) status.setText("加载中…");
            io.execute(new Runnable() {
                @Override
                public void run() {
                    final ApiClient.Result result = api.walletState();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // Drop results for a page that was rebuilt or left meanwhile.
                            if (generation != assetPageGeneration || activeTab != TAB_ASSETS) return;
                            if (!result.ok || result.data == null) {
                                status.setText(result.message);
                                // A failure clears the rendered content even if cached state was
                                // shown. state itself keeps its last value, so the invite button
                                // still works.
                                host.removeAllViews();
                                return;
                            }
                            state = (Models.WalletState) result.data;
                            status.setText("");
                            render();
                        }
                    });
                }
            });
        }

        private void render() {
            // Each call clears the host and rebuilds everything from state. If state is null, the
            // host stays empty.
            host.removeAllViews();
            if (state == null) return;
            LinearLayout balance = Ui.column(MainActivity.this);
            balance.setPadding(Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 13), Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 14));
            balance.setBackground(Ui.bordered(Color.rgb(17, 17, 21), Color.argb(100, 196, 177, 135), 16, MainActivity.this));
            LinearLayout header = Ui.row(MainActivity.this);
            TextView title = Ui.text(MainActivity.this, "\u8d27\u5e01\u8d26\u6237", 15, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            balance.addView(header);

            LinearLayout cards = Ui.row(MainActivity.this);
            cards.setGravity(Gravity.TOP);
            for (int i = 0; i < state.balances.size(); i++) {
                Models.WalletBalance item = state.balances.get(i);
                // Every balance card gets the same weight, so they share the row width equally,
                // with a 7dp gap before each card after the first.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 70), 1);
                if (i > 0) params.leftMargin = Ui.dp(MainActivity.this, 7);
                cards.addView(walletBalanceCard(item), params);
            }
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 70));
            cardParams.topMargin = Ui.dp(MainActivity.this, 11);
            balance.addView(cards, cardParams);
            Button exchange = Ui.button(MainActivity.this, "\u8d27\u5e01\u5151\u6362", true);
            // An exchange needs two distinct currencies, so the button stays disabled with fewer
            // than two balances or while a request is running.
            exchange.setEnabled(!busy && state.balances.size() > 1);
            LinearLayout.LayoutParams exchangeParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 42));
            exchangeParams.topMargin = Ui.dp(MainActivity.this, 10);
            balance.addView(exchange, exchangeParams);
            host.addView(balance);
            exchange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { showExchangeDialog(); }
            });

            PriceHistoryChartView chart = new PriceHistoryChartView(MainActivity.this, state.goldHistory, state.silverHistory);
            LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 184));
            chartParams.topMargin = Ui.dp(MainActivity.this, 11);
            host.addView(chart, chartParams);

            LinearLayout record = assetPanel();
            TextView recordTitle = Ui.text(MainActivity.this, "\u8d27\u5e01\u8bb0\u5f55 \u00b7 \u6700\u8fd1 " + state.recordDays + " \u5929", 15, Ui.TEXT);
            recordTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            record.addView(recordTitle);
            if (state.records.isEmpty()) {
                TextView empty = Ui.text(MainActivity.this, "\u6700\u8fd1\u4e03\u5929\u6682\u65e0\u8d27\u5e01\u53d8\u52a8", 12.5f, Ui.MUTED);
                empty.setPadding(0, Ui.dp(MainActivity.this, 13), 0, 0);
                record.addView(empty);
            } else {
                for (int i = 0; i < state.records.size(); i++) {
                    Models.WalletRecord item = state.records.get(i);
                    LinearLayout line = Ui.row(MainActivity.this);
                    line.setPadding(0, Ui.dp(MainActivity.this, 11), 0, Ui.dp(MainActivity.this, 10));
                    LinearLayout copy = Ui.column(MainActivity.this);
                    // Drop parenthesised notes (ASCII or full-width brackets) from the label
                    String cleanLabel = item.label.replaceAll("\\s*[\uff08(][^\uff09)]*[\uff09)]", "").trim();
                    TextView label = Ui.text(MainActivity.this, cleanLabel, 12.5f, Ui.TEXT);
                    label.setMaxLines(1);
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    copy.addView(label);
                    TextView time = Ui.text(MainActivity.this, item.createdAt, 10.5f, Ui.DIM);
                    time.setPadding(0, Ui.dp(MainActivity.this, 4), 0, 0);
                    copy.addView(time);
                    line.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    // Only positive records get a "+" prefix. All other amounts are shown exactly
                    // as they arrive.
                    String signed = item.positive ? "+" + item.amount : item.amount;
                    TextView amount = Ui.text(MainActivity.this, signed + " " + item.currency, 12.5f, item.positive ? Color.rgb(83, 226, 190) : Color.rgb(235, 126, 137));
                    amount.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    amount.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    line.addView(amount);
                    record.addView(line);
                }
            }
            LinearLayout.LayoutParams recordParams = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
            recordParams.topMargin = Ui.dp(MainActivity.this, 11);
            host.addView(record, recordParams);
        }

        /**
         * Does nothing until wallet state has loaded.
         */
        private void showInviteDialog() {
            if (state == null) return;
            final Dialog dialog = Ui.dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = Ui.column(MainActivity.this);
            panel.setPadding(Ui.dp(MainActivity.this, 20), Ui.dp(MainActivity.this, 18), Ui.dp(MainActivity.this, 20), Ui.dp(MainActivity.this, 19));
            panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 24, MainActivity.this));
            Ui.prepareDialogEnter(panel);
            TextView title = Ui.text(MainActivity.this, "\u9080\u8bf7\u7801", 20, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            panel.addView(title);
            // If there is no invite code, a dash is shown and the copy button below is disabled.
            TextView code = Ui.text(MainActivity.this, "\u6211\u7684\u9080\u8bf7\u7801  " + (state.inviteCode.length() == 0 ? "\u2014" : state.inviteCode), 13, Ui.MUTED);
            code.setPadding(0, Ui.dp(MainActivity.this, 10), 0, Ui.dp(MainActivity.this, 10));
            panel.addView(code);
            Button copy = Ui.button(MainActivity.this, "\u590d\u5236\u6211\u7684\u9080\u8bf7\u7801", false);
            copy.setEnabled(state.inviteCode.length() > 0);
            panel.addView(copy, new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 46)));
            copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If the clipboard service is unavailable, nothing is copied and no toast is
                    // shown.
                    ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (manager != null) {
                        manager.setPrimaryClip(ClipData.newPlainText("\u9a6d\u9b3c\u8005\u8bba\u575b\u9080\u8bf7\u7801", state.inviteCode));
                        Ui.toast(MainActivity.this, "\u5df2\u590d\u5236");
                    }
                }
            });
            // The entry field and bind button appear only while no code has been bound.
            // Afterwards, the bound code is shown read-only.
            if (state.boundInviteCode.length() == 0) {
                final EditText input = walletField(panel, "\u586b\u5199\u9080\u8bf7\u7801", false);
                Button bind = Ui.button(MainActivity.this, "\u786e\u8ba4\u586b\u5199", true);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 47));
                params.topMargin = Ui.dp(MainActivity.this, 9);
                panel.addView(bind, params);
                bind.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        String value = input.getText().toString();
                        // The dialog closes before the value is checked, so a rejected code only
                        // produces a toast.
                        Ui.dismissDialog(dialog);
                        bindInvite(value);
                    }
                });
            } else {
                TextView bound = Ui.text(MainActivity.this, "\u5df2\u586b\u5199\uff1a" + state.boundInviteCode, 12.5f, Ui.MUTED);
                bound.setGravity(Gravity.CENTER);
                bound.setPadding(0, Ui.dp(MainActivity.this, 13), 0, 0);
                panel.addView(bound);
            }
            dialog.setContentView(panel);
            prepareCompactDialog(dialog, panel);
            dialog.show();
        }

        /**
         * Adds a 44dp input to the panel and returns it. The numeric flag allows digits only, with
         * no decimal point.
         */
        private EditText walletField(LinearLayout panel, String hint, boolean numeric) {
            EditText input = Ui.input(MainActivity.this, hint, false);
            if (numeric) input.setInputType(InputType.TYPE_CLASS_NUMBER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 44));
            params.topMargin = Ui.dp(MainActivity.this, 8);
            panel.addView(input, params);
            return input;
        }

        private void bindInvite(final String inviteCode) {
            if (busy) return;
            // The trimmed length must be at least 4, but the value is sent as entered, without
            // trimming.
            if (inviteCode == null || inviteCode.trim().length() < 4) {
                Ui.toast(MainActivity.this, "\u9080\u8bf7\u7801\u65e0\u6548");
                return;
            }
            // busy is set before the re-render, so the rebuilt exchange button comes out disabled.
            busy = true;
            render();
            io.execute(new Runnable() {
                @Override public void run() {
                    final ApiClient.Result result = api.bindInviteCode(inviteCode);
                    main.post(new Runnable() {
                        @Override public void run() {
                            // Ignore results that arrive after the asset page was rebuilt or left
                            if (generation != assetPageGeneration || activeTab != TAB_ASSETS) return;
                            busy = false;
                            // Success needs ok, non-null data and a non-null wallet. In every
                            // other case the old state stays and the result message is shown.
                            if (result.ok && result.data != null && ((Models.WalletAction) result.data).wallet != null) {
                                state = ((Models.WalletAction) result.data).wallet;
                                Ui.toast(MainActivity.this, ((Models.WalletAction) result.data).message);
                                render();
                            } else {
                                Ui.toast(MainActivity.this, result.message);
                                render();
                            }
                        }
                    });
                }
            });
        }

        private View walletBalanceCard(Models.WalletBalance item) {
            LinearLayout card = Ui.column(MainActivity.this);
            card.setGravity(Gravity.CENTER);
            card.setPadding(Ui.dp(MainActivity.this, 4), 0, Ui.dp(MainActivity.this, 4), 0);
            card.setBackground(Ui.bordered(Color.rgb(13, 14, 18), Color.argb(54, 255, 255, 255), 10, MainActivity.this));

            TextView value = Ui.text(MainActivity.this, item.value, 15.5f, Ui.TEXT);
            value.setGravity(Gravity.CENTER);
            value.setSingleLine(true);
            value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            card.addView(value, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView label = Ui.text(MainActivity.this, item.label, 9.5f, Ui.MUTED);
            label.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = Ui.dp(MainActivity.this, 3);
            card.addView(label, labelParams);
            return card;
        }

        private void showExchangeDialog() {
            // The from and to picks must be able to differ, so at least two balances are required.
            if (state == null || state.balances.size() < 2 || busy) return;
            final Dialog dialog = Ui.dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = Ui.column(MainActivity.this);
            panel.setPadding(Ui.dp(MainActivity.this, 17), Ui.dp(MainActivity.this, 17), Ui.dp(MainActivity.this, 17), Ui.dp(MainActivity.this, 17));
            panel.setBackground(Ui.bordered(Color.rgb(15, 17, 23), Color.argb(120, 218, 181, 93), 23, MainActivity.this));
            Ui.prepareDialogEnter(panel);
            TextView title = Ui.text(MainActivity.this, "\u8d27\u5e01\u5151\u6362", 19, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            panel.addView(title);
            TextView hint = Ui.text(MainActivity.this, "\u6309\u5f53\u524d\u6c47\u7387\u7ed3\u7b97\uff0c\u786e\u8ba4\u524d\u4f1a\u663e\u793a\u9884\u8ba1\u5230\u8d26", 10.5f, Ui.MUTED);
            hint.setPadding(0, Ui.dp(MainActivity.this, 5), 0, Ui.dp(MainActivity.this, 12));
            panel.addView(hint);
            final int[] from = new int[] { 0 };
            // The from pick starts at index 0 and the to pick at index 1. The min keeps the index
            // in range.
            final int[] to = new int[] { Math.min(1, state.balances.size() - 1) };
            LinearLayout picks = Ui.row(MainActivity.this);
            final Button fromButton = Ui.button(MainActivity.this, state.balances.get(from[0]).label, false);
            final Button toButton = Ui.button(MainActivity.this, state.balances.get(to[0]).label, false);
            picks.addView(fromButton, new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 44), 1));
            TextView arrow = Ui.text(MainActivity.this, "\u2192", 18, Color.rgb(218, 181, 93));
            arrow.setGravity(Gravity.CENTER);
            picks.addView(arrow, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 44), Ui.dp(MainActivity.this, 44)));
            picks.addView(toButton, new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 44), 1));
            panel.addView(picks);
            final EditText amount = Ui.input(MainActivity.this, "\u5151\u6362\u6570\u91cf", false);
            amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 47));
            amountParams.topMargin = Ui.dp(MainActivity.this, 9);
            panel.addView(amount, amountParams);
            final TextView preview = Ui.text(MainActivity.this, "\u9884\u8ba1\u5230\u8d26 \u2014", 12f, Ui.TEXT);
            preview.setGravity(Gravity.CENTER);
            preview.setPadding(0, Ui.dp(MainActivity.this, 12), 0, Ui.dp(MainActivity.this, 4));
            panel.addView(preview);
            // Converts the entered amount through both rates; non-positive rates count as 1
            final Runnable update = new Runnable() {
                @Override public void run() {
                    Models.WalletBalance fromBalance = state.balances.get(from[0]);
                    Models.WalletBalance toBalance = state.balances.get(to[0]);
                    double value = 0;
                    // Text that cannot be parsed leaves value at 0, and the preview then shows a
                    // dash.
                    try { value = Double.parseDouble(amount.getText().toString().trim()); } catch (Throwable ignored) {}
                    double fromRate = fromBalance.rate > 0 ? fromBalance.rate : 1;
                    double toRate = toBalance.rate > 0 ? toBalance.rate : 1;
                    // Example: rates of 10 (from) and 2 (to) with an amount of 5 give 10 * 5 / 2 =
                    // 25 in the target currency.
                    double result = fromRate * value / toRate;
                    preview.setText(value <= 0 ? "\u9884\u8ba1\u5230\u8d26 \u2014" : "\u9884\u8ba1\u5230\u8d26 " + formatDecimal(result, toBalance.decimals) + " " + toBalance.label);
                }
            };
            fromButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Advances cyclically and skips the currency picked on the other side. With
                    // exactly two balances, from goes 0 → 1, collides with to, and wraps back to
                    // 0, so the pick never changes.
                    from[0] = (from[0] + 1) % state.balances.size();
                    if (from[0] == to[0]) from[0] = (from[0] + 1) % state.balances.size();
                    fromButton.setText(state.balances.get(from[0]).label);
                    update.run();
                }
            });
            toButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Same cycling as the from pick. It skips the current from index, so from and
                    // to never become equal.
                    to[0] = (to[0] + 1) % state.balances.size();
                    if (to[0] == from[0]) to[0] = (to[0] + 1) % state.balances.size();
                    toButton.setText(state.balances.get(to[0]).label);
                    update.run();
                }
            });
            amount.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
                // The preview is recomputed on every keystroke.
                public void onTextChanged(CharSequence value, int start, int before, int count) { update.run(); }
                public void afterTextChanged(Editable value) {}
            });
            Button confirm = Ui.button(MainActivity.this, "\u786e\u8ba4\u5151\u6362", true);
            LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 44));
            confirmParams.topMargin = Ui.dp(MainActivity.this, 10);
            panel.addView(confirm, confirmParams);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    String value = amount.getText().toString().trim();
                    // Only empty input is rejected, and the dialog stays open. Any other text,
                    // even if it is not a number, is passed to exchange as typed.
                    if (value.length() == 0) return;
                    Models.WalletBalance fromBalance = state.balances.get(from[0]);
                    Models.WalletBalance toBalance = state.balances.get(to[0]);
                    // The dialog closes before the request starts. Progress and errors then appear
                    // in the status line, not the dialog.
                    Ui.dismissDialog(dialog);
                    exchange(fromBalance.code, toBalance.code, value);
                }
            });
            showWalletDialog(dialog, panel);
        }

        private void exchange(final String from, final String to, final String amount) {
            if (busy) return;
            busy = true;
            // This text is cleared on success and replaced with the server message on failure.
            // When the result is discarded as stale, it is left unchanged.
            status.setText("\u5151\u6362\u4e2d\u2026");
            render();
            io.execute(new Runnable() {
                @Override public void run() {
                    final ApiClient.Result result = api.exchangeCurrency(from, to, amount);
                    main.post(new Runnable() {
                        @Override public void run() {
                            // Same staleness check as in bindInvite. A discarded result also
                            // leaves busy set to true on this screen.
                            if (generation != assetPageGeneration || activeTab != TAB_ASSETS) return;
                            busy = false;
                            if (result.ok && result.data != null && ((Models.WalletAction) result.data).wallet != null) {
                                state = ((Models.WalletAction) result.data).wallet;
                                status.setText("");
                                Ui.toast(MainActivity.this, ((Models.WalletAction) result.data).message);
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
         * The window background is made transparent so the panel's rounded, bordered background
         * shows. Window animations are turned off because the entrance animation runs on the panel
         * in onShow.
         */
        private void showWalletDialog(final Dialog dialog, final LinearLayout panel) {
            dialog.setContentView(panel);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setWindowAnimations(0);
                window.setDimAmount(0.78f);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override public void onShow(DialogInterface ignored) {
                    Window shown = dialog.getWindow();
                    if (shown != null) {
                        // The width is the screen width minus 30dp, capped at 390dp. Example: a
                        // 360dp-wide screen gives 330dp, and a 480dp-wide screen gives 390dp.
                        int max = Math.min(getResources().getDisplayMetrics().widthPixels - Ui.dp(MainActivity.this, 30), Ui.dp(MainActivity.this, 390));
                        shown.setLayout(max, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    Ui.dialogEnter(panel);
                }
            });
            dialog.show();
        }

        /**
         * NaN and infinity become "0". Decimals are clamped to 0–4, negatives print as zero, and
         * Locale.US keeps '.' as the separator. Examples: (12.34567, 6) gives "12.3457", and (-3,
         * 2) gives "0.00".
         */
        private String formatDecimal(double value, int decimals) {
            if (Double.isNaN(value) || Double.isInfinite(value)) return "0";
            int digits = Math.max(0, Math.min(4, decimals));
            return String.format(Locale.US, "%." + digits + "f", Math.max(0.0, value));
        }
    }

    /**
     * Task tab page. The generation taken at construction is compared with assetPageGeneration so
     * that replies meant for an older build of the page are ignored.
     */
    private final class NativeTaskScreen {
        private final int generation;
        private final LinearLayout host;
        private final TextView status;
        private Models.TaskState state;
        private boolean busy;

        NativeTaskScreen(int generation) {
            this.generation = generation;
            host = Ui.column(MainActivity.this);
            status = Ui.text(MainActivity.this, "", 11.5f, Ui.MUTED);
            status.setGravity(Gravity.CENTER);
        }

        View build() {
            LinearLayout body = standardContent();
            body.setPadding(Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 16),
                    Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 124));
            TextView title = Ui.text(MainActivity.this, "任务", 27, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            body.addView(title);
            status.setPadding(0, Ui.dp(MainActivity.this, 8), 0, Ui.dp(MainActivity.this, 9));
            body.addView(status);
            host.addView(Ui.centerProgress(MainActivity.this));
            body.addView(host);
            return pageScroll(body);
        }

        void load() {
            status.setText("加载中…");
            io.execute(new Runnable() {
                public void run() {
                    final ApiClient.Result r = api.taskState();
                    main.post(new Runnable() {
                        public void run() {
                            // Results are dropped if the page was rebuilt under a new generation
                            // or the user left TAB_ASSETS since the request started, so a late reply
                            // never writes into views that are no longer shown.
                            if (generation != assetPageGeneration || activeTab != TAB_ASSETS) return;
                            if (r.ok && r.data != null) {
                                state = (Models.TaskState) r.data;
                                status.setText("");
                                render();
                            } else {
                                status.setText(r.message);
                                // A failed task load clears the spinner and leaves only the error
                                // message. The task screen has no cached fallback.
                                host.removeAllViews();
                            }
                        }
                    });
                }
            });
        }

        private void render() {
            host.removeAllViews();
            // No state yet means nothing is drawn, including the spinner, which removeAllViews has
            // already cleared.
            if (state == null) return;
            LinearLayout stats = Ui.row(MainActivity.this);
            stats.addView(taskStat("鬼钱", state.points),
                    new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 70), 1));
            LinearLayout.LayoutParams spiritLp = new LinearLayout.LayoutParams(
                    0, Ui.dp(MainActivity.this, 70), 1);
            spiritLp.leftMargin = Ui.dp(MainActivity.this, 7);
            stats.addView(taskStat("灵异值", state.spirit), spiritLp);
            host.addView(stats);

            LinearLayout redeemStats = Ui.row(MainActivity.this);
            redeemStats.addView(taskStat("今日活跃", state.activity),
                    new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 70), 1));
            LinearLayout.LayoutParams ticketLp = new LinearLayout.LayoutParams(
                    0, Ui.dp(MainActivity.this, 70), 1);
            ticketLp.leftMargin = Ui.dp(MainActivity.this, 7);
            redeemStats.addView(taskStat("常驻券", state.tickets), ticketLp);
            LinearLayout.LayoutParams redeemStatsLp = new LinearLayout.LayoutParams(
                    -1, Ui.dp(MainActivity.this, 70));
            redeemStatsLp.topMargin = Ui.dp(MainActivity.this, 7);
            host.addView(redeemStats, redeemStatsLp);

            addTaskSectionTitle("每日任务");
            for (Models.TaskItem task : state.daily) host.addView(dailyTaskCard(task), spacedPanelParams());

            addTaskSectionTitle("活跃度奖励");
            LinearLayout activityPanel = assetPanel();
            LinearLayout head = Ui.row(MainActivity.this);
            TextView headName = Ui.text(MainActivity.this, "今日活跃度", 14, Ui.TEXT);
            headName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            head.addView(headName, new LinearLayout.LayoutParams(0, -2, 1));
            // The activity value is shown against a fixed ceiling of 100. The bar below clamps
            // anything above 100 to full.
            TextView headValue = Ui.text(MainActivity.this, state.activity + " / 100", 14, Ui.TEXT);
            headValue.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            head.addView(headValue);
            activityPanel.addView(head);
            ProgressBar bar = new ProgressBar(MainActivity.this, null,
                    android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100);
            bar.setProgress(state.activity);
            LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                    -1, Ui.dp(MainActivity.this, 6));
            barLp.topMargin = Ui.dp(MainActivity.this, 10);
            activityPanel.addView(bar, barLp);
            for (final Models.ActivityReward reward : state.activityRewards) {
                LinearLayout row = Ui.row(MainActivity.this);
                row.setPadding(0, Ui.dp(MainActivity.this, 10), 0, 0);
                LinearLayout text = Ui.column(MainActivity.this);
                TextView rewardTitle = Ui.text(MainActivity.this, reward.title, 12.5f, Ui.TEXT);
                rewardTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                text.addView(rewardTitle);
                TextView rewardDetail = Ui.text(MainActivity.this, reward.reward, 10, Ui.MUTED);
                rewardDetail.setPadding(0, Ui.dp(MainActivity.this, 3), 0, 0);
                text.addView(rewardDetail);
                row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
                // The label shows claimed first, then claimable, then the milestone still to be
                // reached, for example "40活跃". Only a claimable reward gets the primary style.
                Button claim = Ui.button(MainActivity.this, reward.claimed ? "已领取"
                        : reward.canClaim ? "领取" : reward.milestone + "活跃", reward.canClaim);
                claim.setTextSize(11.5f);
                // A claimable reward is still disabled while any claim is in flight.
                claim.setEnabled(!busy && reward.canClaim);
                row.addView(claim, new LinearLayout.LayoutParams(
                        Ui.dp(MainActivity.this, 82), Ui.dp(MainActivity.this, 38)));
                claim.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Activity rewards are identified by their milestone, passed in the
                        // milestone slot.
                        claim("activity", reward.milestone, 0, "");
                    }
                });
                activityPanel.addView(row);
            }
            host.addView(activityPanel, spacedPanelParams());

            if (!state.newbieRewards.isEmpty()) {
                addTaskSectionTitle("新手七天奖励");
                for (final Models.NewbieReward reward : state.newbieRewards) {
                    LinearLayout panel = assetPanel();
                    LinearLayout row = Ui.row(MainActivity.this);
                    LinearLayout text = Ui.column(MainActivity.this);
                    TextView title = Ui.text(MainActivity.this, "第 " + reward.day + " 天", 13, Ui.TEXT);
                    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    text.addView(title);
                    TextView detail = Ui.text(MainActivity.this,
                            reward.points + "鬼钱" + (reward.needsCard ? " · A级卡" : ""), 10.5f, Ui.MUTED);
                    detail.setPadding(0, Ui.dp(MainActivity.this, 4), 0, 0);
                    text.addView(detail);
                    row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
                    Button claim = Ui.button(MainActivity.this, reward.claimed ? "已领取" :
                            reward.available ? (reward.needsCard ? "领取随机A级卡" : "领取") : "未解锁", reward.available);
                    claim.setTextSize(11);
                    claim.setEnabled(!busy && reward.available);
                    row.addView(claim, new LinearLayout.LayoutParams(
                            Ui.dp(MainActivity.this, reward.needsCard ? 112 : 82), Ui.dp(MainActivity.this, 38)));
                    panel.addView(row);
                    claim.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Newbie rewards reuse the milestone slot to carry the day number. The
                            // card id and code stay zero and empty for every action except redeem.
                            claim("newbie", reward.day, 0, "");
                        }
                    });
                    host.addView(panel, spacedPanelParams());
                }
            }

            addTaskSectionTitle("兑换码");
            LinearLayout redeem = assetPanel();
            final EditText code = Ui.input(MainActivity.this, "输入兑换码", false);
            code.setSingleLine(true);
            redeem.addView(code, new LinearLayout.LayoutParams(
                    -1, Ui.dp(MainActivity.this, 46)));
            Button redeemButton = Ui.button(MainActivity.this, busy ? "兑换中…" : "兑换", true);
            redeemButton.setEnabled(!busy);
            LinearLayout.LayoutParams codeButtonLp = new LinearLayout.LayoutParams(
                    -1, Ui.dp(MainActivity.this, 42));
            codeButtonLp.topMargin = Ui.dp(MainActivity.this, 9);
            redeem.addView(redeemButton, codeButtonLp);
            redeemButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The input is trimmed first, so a code of only spaces is rejected locally and
                    // never sent.
                    String c = code.getText().toString().trim();
                    if (c.length() == 0) {
                        Ui.toast(MainActivity.this, "请输入兑换码");
                        return;
                    }
                    claim("redeem", 0, 0, c);
                }
            });
            host.addView(redeem, spacedPanelParams());
        }

        private View taskStat(String label, int value) {
            LinearLayout cell = Ui.column(MainActivity.this);
            cell.setGravity(Gravity.CENTER);
            cell.setBackground(Ui.bordered(Color.rgb(16, 17, 23), Color.argb(78, 255, 255, 255), 14, MainActivity.this));
            TextView number = Ui.text(MainActivity.this, String.valueOf(value), 17, Ui.TEXT);
            number.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            number.setGravity(Gravity.CENTER);
            cell.addView(number);
            TextView text = Ui.text(MainActivity.this, label, 10, Ui.MUTED);
            text.setPadding(0, Ui.dp(MainActivity.this, 4), 0, 0);
            text.setGravity(Gravity.CENTER);
            cell.addView(text);
            return cell;
        }

        private View dailyTaskCard(Models.TaskItem task) {
            LinearLayout panel = assetPanel();
            LinearLayout head = Ui.row(MainActivity.this);
            LinearLayout text = Ui.column(MainActivity.this);
            TextView title = Ui.text(MainActivity.this, task.title, 14, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            text.addView(title);
            TextView desc = Ui.text(MainActivity.this, task.desc, 10.5f, Ui.MUTED);
            desc.setPadding(0, Ui.dp(MainActivity.this, 4), 0, 0);
            text.addView(desc);
            head.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            TextView count = Ui.text(MainActivity.this, task.count + "/" + task.max, 11,
                    task.done ? Ui.TEXT : Ui.MUTED);
            count.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            head.addView(count);
            panel.addView(head);
            TextView reward = Ui.text(MainActivity.this, task.reward, 10.5f, Ui.TEXT);
            reward.setPadding(0, Ui.dp(MainActivity.this, 9), 0, 0);
            panel.addView(reward);
            // Only sign-in tasks get an action button. Other daily tasks just display their
            // progress and reward.
            if ("signin".equals(task.action)) {
                Button button = Ui.button(MainActivity.this, task.done ? "今日已打卡" : "打卡", !task.done);
                button.setEnabled(!busy && !task.done);
                button.setTextSize(13);
                LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
                        -1, Ui.dp(MainActivity.this, 40));
                buttonLp.topMargin = Ui.dp(MainActivity.this, 10);
                panel.addView(button, buttonLp);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        claim("signin", 0, 0, "");
                    }
                });
            }
            return panel;
        }

        private void addTaskSectionTitle(String value) {
            TextView title = Ui.text(MainActivity.this, value, 15, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setPadding(Ui.dp(MainActivity.this, 3), Ui.dp(MainActivity.this, 18),
                    0, Ui.dp(MainActivity.this, 2));
            host.addView(title);
        }

        private void claim(final String action, final int milestone, final int cardId, final String code) {
            // Guards against double submission. Only one claim of any kind may be in flight per
            // screen until the reply clears busy.
            if (busy) return;
            busy = true;
            status.setText("处理中…");
            // Re-rendering before the request starts redraws every claim and redeem button
            // disabled, because each one reads busy. It also rebuilds the redeem input empty, but
            // the code has already been captured as a string.
            render();
            io.execute(new Runnable() {
                public void run() {
                    final ApiClient.Result r = api.claimTask(action, milestone, cardId, code);
                    main.post(new Runnable() {
                        public void run() {
                            // A reply dropped here leaves busy set on this instance. That is
                            // harmless only because a mismatched generation or tab means this
                            // screen is no longer displayed.
                            if (generation != assetPageGeneration || activeTab != TAB_ASSETS) return;
                            // busy is cleared before either branch renders, so both success and
                            // failure re-enable the buttons.
                            busy = false;
                            // Success requires the returned action to carry a fresh task state.
                            // Otherwise the old state is re-rendered so the buttons become enabled
                            // again, and the server message is shown.
                            if (r.ok && r.data != null && ((Models.TaskAction) r.data).tasks != null) {
                                state = ((Models.TaskAction) r.data).tasks;
                                status.setText(((Models.TaskAction) r.data).message);
                                render();
                                // A redeemed code's reward comes with its popup.
                                if (((Models.TaskAction) r.data).redeemPopup) NativeRedeemDialog.show(MainActivity.this, (Models.TaskAction) r.data);
                            } else {
                                status.setText(r.message);
                                render();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Asset page for one section, which switches which controls and filters render() uses. It
     * shares the generation and tab check with the task screen.
     */
    final class NativeAssetScreen {
        private final int generation;
        private final String section;
        private final String title;
        private final int target;
        private final LinearLayout host;
        private final TextView status;
        private Models.AssetState state;
        private String collectionFilter = "title";
        private String shopFilter = "home";
        private String marketFilter = "home";
        String bankFilter = "overview";
        private boolean busy;

        NativeAssetScreen(int generation, String section, String title, int target) {
            this.generation = generation;
            this.section = section;
            this.title = title;
            this.target = target;
            host = Ui.column(MainActivity.this);
            status = Ui.text(MainActivity.this, "", 11.5f, Ui.MUTED);
            status.setGravity(Gravity.CENTER);
        }

        View build() {
            LinearLayout body = standardContent();
            body.setPadding(Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 16),
                    Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 124));
            TextView heading = Ui.text(MainActivity.this, title, 27, Ui.TEXT);
            heading.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
            body.addView(heading);
            status.setPadding(0, Ui.dp(MainActivity.this, 6), 0, Ui.dp(MainActivity.this, 8));
            body.addView(status);
            host.addView(Ui.centerProgress(MainActivity.this));
            body.addView(host);
            return pageScroll(body);
        }

        void loadCached() {
            ApiClient.Result r = api.cachedAssetSection(section);
            // Reads the cached section on the calling thread. A cache with no items is ignored so
            // the loading spinner stays in place.
            if (r.ok && r.data != null && !((Models.AssetState) r.data).items.isEmpty()) {
                state = (Models.AssetState) r.data;
                status.setText("");
                render();
            }
        }

        void load() {
            // When cached content is already rendered, no loading text is shown and the network
            // result replaces it silently.
            if (state == null) status.setText("加载中…");
            io.execute(new Runnable() {
                public void run() {
                    final ApiClient.Result r = api.assetSection(section);
                    main.post(new Runnable() {
                        public void run() {
                            if (generation != assetPageGeneration || activeTab != TAB_ASSETS) return;
                            if (r.ok && r.data != null) {
                                state = (Models.AssetState) r.data;
                                status.setText("");
                                render();
                            } else {
                                status.setText(r.message);
                                // On failure, cached content stays visible. The spinner is cleared
                                // only when there was nothing to show.
                                if (state == null) host.removeAllViews();
                            }
                        }
                    });
                }
            });
        }

        /**
         * Rebuilds the whole list from state on every call. Filters, busy flags and cached data
         * all take effect only through this method.
         */
        private void render() {
            host.removeAllViews();
            if (state == null) return;
            if ("collection".equals(section)) addCollectionFilters();
            else if ("shop".equals(section)) {
                addShopControls();
                // These shop filters show only the controls, so the item list and the empty
                // message are skipped.
                if ("home".equals(shopFilter) || "color".equals(shopFilter)
                        || "custom".equals(shopFilter)) return;
            } else if ("market".equals(section)) {
                addMarketControls();
                // The market home view likewise shows only its controls.
                if ("home".equals(marketFilter)) return;
            }
            else if ("bank".equals(section)) addBankControls();
            int shown = 0;
            for (Models.AssetItem item : state.items) {
                if ("collection".equals(section) && !collectionFilter.equals(item.type)) continue;
                if ("shop".equals(section) && !shopFilter.equals(item.type)) continue;
                if ("market".equals(section) && !marketFilter.equals(item.type)) continue;
                // The overview filter admits every item type. Any other bank filter must equal the
                // item type.
                if ("bank".equals(section) && !"overview".equals(bankFilter) && !bankFilter.equals(item.type)) continue;
                // The bank overview shows at most 8 cards of any type. Filtered bank views and the
                // other sections have no cap.
                if ("bank".equals(section) && "overview".equals(bankFilter) && shown >= 8) break;
                View card = assetItemCard(item);
                host.addView(card, spacedPanelParams());
                // The entry delay is staggered at 28 ms per card and stops growing after the
                // eighth. For example, card 3 waits 84 ms and every card from the ninth on waits
                // 224 ms.
                Ui.enter(card, Math.min(shown, 8) * 28);
                shown++;
            }
            // The empty text depends on section and filter. The market trend and inventory views
            // get their own wording, and bank gets a record-oriented message.
            if (shown == 0) {
                String text = "market".equals(section) && "trend".equals(marketFilter)
                        ? "暂无成交行情"
                        : "market".equals(section) && "inventory".equals(marketFilter)
                        ? "暂无可挂牌卡牌"
                        : "bank".equals(section) ? "暂无记录" : "暂无内容";
                TextView empty = Ui.text(MainActivity.this, text, 13, Ui.MUTED);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(0, Ui.dp(MainActivity.this, 46), 0, 0);
                host.addView(empty);
            }
        }

        private View assetStat(String label, String value) {
            LinearLayout cell = Ui.column(MainActivity.this);
            cell.setGravity(Gravity.CENTER);
            cell.setBackground(Ui.bordered(Color.rgb(16, 17, 23), Color.argb(82, 255, 255, 255), 15, MainActivity.this));
            TextView number = Ui.text(MainActivity.this, value, 18, Ui.TEXT);
            number.setGravity(Gravity.CENTER);
            number.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            cell.addView(number);
            TextView text = Ui.text(MainActivity.this, label, 10.5f, Ui.MUTED);
            text.setGravity(Gravity.CENTER);
            text.setPadding(0, Ui.dp(MainActivity.this, 4), 0, 0);
            cell.addView(text);
            return cell;
        }

        private void addCollectionFilters() {
            final NativeViews.UnderlineTabs filters = new NativeViews.UnderlineTabs(MainActivity.this);
            // Any filter other than "title" selects the second tab, which matches the "frame"
            // value set on selection.
            filters.setItems(new String[] { "称号", "头像框" },
                    "title".equals(collectionFilter) ? 0 : 1, new NativeViews.UnderlineTabs.Listener() {
                        public void onSelected(final int index) {
                            // Let the underline animation finish before rebuilding the list.
                            filters.postDelayed(new Runnable() {
                                public void run() {
                                    collectionFilter = index == 0 ? "title" : "frame";
                                    render();
                                }
                            }, 245);
                        }
                    });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    -1, Ui.dp(MainActivity.this, 44));
            lp.bottomMargin = Ui.dp(MainActivity.this, 4);
            host.addView(filters, lp);
        }

        /**
         * The private constructor limits subclasses to code inside MainActivity. Every use here
         * sets a filter field and then calls render().
         */
        abstract class AssetTabListener {
            private AssetTabListener() {}

            abstract void select(String value);
        }

        /**
         * Builds the shop header and tabs from shopFilter. Only "home", "color" and "custom" add
         * further content in this method. Reads state, so state must be set before the method is
         * called.
         */
        private void addShopControls() {
            LinearLayout shopHero = Ui.column(MainActivity.this);
            shopHero.setPadding(Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 15), Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 15));
            shopHero.setBackground(Ui.bordered(Color.rgb(18, 17, 24), Color.argb(130, 154, 112, 211), 20, MainActivity.this));
            LinearLayout shopTop = Ui.row(MainActivity.this);
            LinearLayout shopTitleWrap = Ui.column(MainActivity.this);
            TextView shopEyebrow = Ui.text(MainActivity.this, "IDENTITY BOUTIQUE", 9, Color.rgb(188, 158, 226));
            shopEyebrow.setLetterSpacing(0.12f);
            shopTitleWrap.addView(shopEyebrow);
            TextView shopTitle = Ui.text(MainActivity.this, "灵异身份商店", 18, Ui.TEXT);
            shopTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            shopTitle.setPadding(0, Ui.dp(MainActivity.this, 3), 0, 0);
            shopTitleWrap.addView(shopTitle);
            shopTop.addView(shopTitleWrap, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView shopPoints = Ui.text(MainActivity.this, formatAmount(state.points) + " 鬼钱", 14, Color.rgb(231, 205, 145));
            shopPoints.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            shopTop.addView(shopPoints);
            shopHero.addView(shopTop);
            host.addView(shopHero);
            addAssetTabs(new String[] {"home", "title", "custom", "frame", "color"}, new String[] {"概览", "称号", "自定义", "头像框", "昵称色"}, shopFilter, new AssetTabListener() {
                @Override
                void select(String value) {
                    shopFilter = value;
                    render();
                }
            });
            // Entry cards offer the same navigation as the tabs: each one sets shopFilter to a tab
            // value and calls render().
            if ("home".equals(shopFilter)) {
                addEntryCard(R.drawable.ic_shop_title, "称号馆", "购买稀有称号，并立即同步到社区身份", "进入", Color.rgb(139, 96, 201), new View.OnClickListener() { @Override public void onClick(View ignored) { shopFilter = "title"; render(); } });
                addEntryCard(R.drawable.ic_shop_custom, "自定义称号", "生成专属称号并使用网站同款三种样式", "定制", Color.rgb(159, 111, 131), new View.OnClickListener() { @Override public void onClick(View ignored) { shopFilter = "custom"; render(); } });
                addEntryCard(R.drawable.ic_shop_frame, "头像框陈列室", "为头像装备动态感更强的身份边框", "进入", Color.rgb(68, 143, 205), new View.OnClickListener() { @Override public void onClick(View ignored) { shopFilter = "frame"; render(); } });
                addEntryCard(R.drawable.ic_shop_color, "昵称配色工坊", "切换昵称颜色，帖子与评论全站互通", state.colorPrice + " 鬼钱", Color.rgb(203, 75, 119), new View.OnClickListener() { @Override public void onClick(View ignored) { shopFilter = "color"; render(); } });
            } else if ("color".equals(shopFilter)) addNicknameColorPanel();
            else if ("custom".equals(shopFilter)) addCustomTitlePanel();
        }

        /**
         * Builds the market header, balances and tabs. The metric rows and entry cards appear only
         * when marketFilter is "home".
         */
        private void addMarketControls() {
            LinearLayout marketHero = Ui.column(MainActivity.this);
            marketHero.setPadding(Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 15), Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 15));
            marketHero.setBackground(Ui.bordered(Color.rgb(15, 16, 20), Color.argb(84, 255, 255, 255), 16, MainActivity.this));
            TextView marketEyebrow = Ui.text(MainActivity.this, "MARKET TERMINAL", 9, Color.rgb(178, 180, 189));
            marketEyebrow.setLetterSpacing(0.13f);
            marketHero.addView(marketEyebrow);
            TextView marketTitle = Ui.text(MainActivity.this, "灵异交易市场", 19, Ui.TEXT);
            marketTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            marketTitle.setPadding(0, Ui.dp(MainActivity.this, 4), 0, Ui.dp(MainActivity.this, 12));
            marketHero.addView(marketTitle);
            LinearLayout marketBalances = Ui.row(MainActivity.this);
            // Width 0 with weight 1 splits the row into equal columns. Only the later columns get
            // a left margin, so the gaps stay between cells and not at the edges.
            marketBalances.addView(marketBalance("鬼钱", formatAmount(state.points)), new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 54), 1));
            LinearLayout.LayoutParams balanceGap = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 54), 1);
            balanceGap.leftMargin = Ui.dp(MainActivity.this, 6);
            marketBalances.addView(marketBalance("黄金", formatDecimalCompact(state.goldBalance)), balanceGap);
            LinearLayout.LayoutParams balanceGap2 = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 54), 1);
            balanceGap2.leftMargin = Ui.dp(MainActivity.this, 6);
            marketBalances.addView(marketBalance("白银", formatDecimalCompact(state.silverBalance)), balanceGap2);
            marketHero.addView(marketBalances);
            host.addView(marketHero);
            addAssetTabs(new String[] {"home", "trend", "fixed", "auction", "inventory"}, new String[] {"总览", "行情", "交易", "拍卖", "挂牌"}, marketFilter, new AssetTabListener() {
                @Override
                void select(String value) {
                    marketFilter = value;
                    render();
                }
            });
            if ("home".equals(marketFilter)) {
                LinearLayout stats = Ui.row(MainActivity.this);
                stats.addView(marketMetric("在售", state.marketActive), new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 66), 1));
                LinearLayout.LayoutParams statGap = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 66), 1);
                statGap.leftMargin = Ui.dp(MainActivity.this, 7);
                stats.addView(marketMetric("卡牌", state.marketCards), statGap);
                host.addView(stats, spacedPanelParams());
                LinearLayout statsSecond = Ui.row(MainActivity.this);
                statsSecond.addView(marketMetric("拍卖", state.marketAuctions), new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 66), 1));
                LinearLayout.LayoutParams secondGap = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 66), 1);
                secondGap.leftMargin = Ui.dp(MainActivity.this, 7);
                statsSecond.addView(marketMetric("累计成交", state.marketSold), secondGap);
                host.addView(statsSecond, spacedPanelParams());
                addEntryCard(R.drawable.ic_market_trend, "行情中心", "查看成交均价与成交笔数", "查看行情", Color.rgb(54, 174, 180), new View.OnClickListener() { @Override public void onClick(View ignored) { marketFilter = "trend"; render(); } });
                addEntryCard(R.drawable.ic_market_trade, "一口价交易", "浏览当前挂单，确认后即时交割", "开始交易", Color.rgb(71, 135, 203), new View.OnClickListener() { @Override public void onClick(View ignored) { marketFilter = "fixed"; render(); } });
                addEntryCard(R.drawable.ic_market_auction, "限时拍卖", "连续出价，可选择拍卖一口价买断", "参与竞拍", Color.rgb(179, 93, 203), new View.OnClickListener() { @Override public void onClick(View ignored) { marketFilter = "auction"; render(); } });
                addEntryCard(R.drawable.ic_market_listing, "挂牌出售", "从卡册库存选择卡牌、币种与价格", "创建挂单", Color.rgb(200, 124, 65), new View.OnClickListener() { @Override public void onClick(View ignored) { marketFilter = "inventory"; render(); } });
            }
        }

        /**
         * Builds the bank overview from state. It must be non-null here, along with
         * state.loanMessage, which is read with length().
         */
        private void addBankControls() {
            LinearLayout hero = Ui.column(MainActivity.this);
            hero.setPadding(Ui.dp(MainActivity.this, 17), Ui.dp(MainActivity.this, 17), Ui.dp(MainActivity.this, 17), Ui.dp(MainActivity.this, 17));
            hero.setBackground(Ui.bordered(Color.rgb(21, 18, 14), Color.argb(150, 213, 171, 83), 22, MainActivity.this));
            LinearLayout eyebrowRow = Ui.row(MainActivity.this);
            TextView eyebrow = Ui.text(MainActivity.this, "YGZ PRIVATE BANK", 9, Color.rgb(224, 189, 113));
            eyebrow.setLetterSpacing(0.15f);
            eyebrowRow.addView(eyebrow, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            hero.addView(eyebrowRow);

            TextView bankTitle = Ui.text(MainActivity.this, "鬼银行", 20, Ui.TEXT);
            bankTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            bankTitle.setPadding(0, Ui.dp(MainActivity.this, 5), 0, Ui.dp(MainActivity.this, 13));
            hero.addView(bankTitle);
            hero.addView(Ui.text(MainActivity.this, "银行总资产", 10, Ui.MUTED));
            TextView totalValue = Ui.text(MainActivity.this, formatChineseCompact(state.bankBalance), 27, Color.rgb(239, 211, 147));
            totalValue.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            totalValue.setPadding(0, Ui.dp(MainActivity.this, 2), 0, Ui.dp(MainActivity.this, 12));
            hero.addView(totalValue);
            LinearLayout flow = Ui.row(MainActivity.this);
            flow.addView(bankMiniStat("可用流动性", formatChineseCompact(state.bankAvailable)), new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 53), 1));
            LinearLayout.LayoutParams flowGap = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 53), 1);
            flowGap.leftMargin = Ui.dp(MainActivity.this, 7);
            flow.addView(bankMiniStat("我的鬼钱", formatChineseCompact(state.points)), flowGap);
            hero.addView(flow);
            host.addView(hero);

            LinearLayout stats = Ui.row(MainActivity.this);
            stats.addView(assetStat("黄金储备", formatChineseCompact(state.goldReserve)), new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 70), 1));
            LinearLayout.LayoutParams statGap = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 70), 1);
            statGap.leftMargin = Ui.dp(MainActivity.this, 7);
            stats.addView(assetStat("白银储备", formatChineseCompact(state.silverReserve)), statGap);
            host.addView(stats, spacedPanelParams());
            LinearLayout deposits = Ui.row(MainActivity.this);
            deposits.addView(assetStat("我的存款", formatChineseCompact(state.depositTotal)), new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 70), 1));
            LinearLayout.LayoutParams depositGap = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 70), 1);
            depositGap.leftMargin = Ui.dp(MainActivity.this, 7);
            deposits.addView(assetStat("待还贷款", formatChineseCompact(state.loanDue)), depositGap);
            host.addView(deposits, spacedPanelParams());
            LinearLayout rates = Ui.row(MainActivity.this);
            rates.addView(bankRate("存款日利率", state.depositDailyRate), new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 48), 1));
            LinearLayout.LayoutParams rateGap = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 48), 1);
            rateGap.leftMargin = Ui.dp(MainActivity.this, 7);
            rates.addView(bankRate("贷款日利率", state.loanDailyRate), rateGap);
            host.addView(rates, spacedPanelParams());

            LinearLayout actions = Ui.row(MainActivity.this);
            Button deposit = Ui.button(MainActivity.this, "办理存款", false);
            Button loan = Ui.button(MainActivity.this, "申请贷款", true);
            // Loans need both an idle screen and loanAllowed. Deposits only need the screen to be
            // idle. Both are set from busy as it stands at render time.
            loan.setEnabled(!busy && state.loanAllowed);
            deposit.setEnabled(!busy);
            actions.addView(deposit, new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 44), 1));
            LinearLayout.LayoutParams actionGap = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 44), 1);
            actionGap.leftMargin = Ui.dp(MainActivity.this, 8);
            actions.addView(loan, actionGap);
            host.addView(actions, spacedPanelParams());
            deposit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { showBankActionDialog(false); } });
            loan.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { showBankActionDialog(true); } });
            // The reason is shown only when a loan is blocked and the server gave a non-empty
            // message. Otherwise nothing is added under the buttons.
            if (!state.loanAllowed && state.loanMessage.length() > 0) {
                TextView message = Ui.text(MainActivity.this, state.loanMessage, 10, Ui.MUTED);
                message.setGravity(Gravity.CENTER);
                message.setPadding(0, Ui.dp(MainActivity.this, 7), 0, 0);
                host.addView(message);
            }
            // These tabs only change bankFilter and re-render. The sections above are drawn the
            // same for every bank tab in this method.
            addBankTextTabs(new String[] {"overview", "deposit", "loan", "flow"}, new String[] {"概览", "存款", "贷款", "流水"}, bankFilter, new AssetTabListener() {
                @Override void select(String value) { bankFilter = value; render(); }
            });
        }

        /**
         * Picks the tab whose value equals active. If none matches, the first tab is used. If
         * there are duplicates, the last match wins. The listener receives values[selected] rather
         * than the label, so values and labels must line up one to one.
         */
        private void addAssetTabs(String[] values, String[] labels, String active, final AssetTabListener listener) {
            int index = 0;
            for (int i = 0; i < values.length; i++) if (values[i].equals(active)) index = i;
            final NativeViews.UnderlineTabs tabs = new NativeViews.UnderlineTabs(MainActivity.this);
            tabs.setItems(labels, index, new NativeViews.UnderlineTabs.Listener() {
                @Override public void onSelected(final int selected) {
                    // The 245 ms delay postpones the selection callback, which rebuilds the
                    // screen, until after the tap is handled. It is the same delay the bank tabs
                    // use to match their slide.
                    tabs.postDelayed(new Runnable() { @Override public void run() { listener.select(values[selected]); } }, 245);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 48));
            params.topMargin = Ui.dp(MainActivity.this, 5);
            host.addView(tabs, params);
        }

        /**
         * Builds a text tab row with a sliding underline. Values and labels must have the same
         * length, since both are indexed by the same position. Selecting a tab recolours the
         * labels at once, slides the underline, and calls the listener 245 ms later.
         */
        private void addBankTextTabs(String[] values, String[] labels, String active, final AssetTabListener listener) {
            final FrameLayout tabRoot = new FrameLayout(MainActivity.this);
            LinearLayout row = Ui.row(MainActivity.this);
            row.setPadding(0, Ui.dp(MainActivity.this, 10), 0, Ui.dp(MainActivity.this, 1));
            final TextView[] labelViews = new TextView[values.length];
            final View[] indicatorHolder = new View[1];
            // Held in one-element arrays because the click listeners can only capture effectively
            // final locals but still need to change or read these values. The indicator itself is
            // created after the loop, so the listeners reach it through indicatorHolder.
            final boolean[] clicked = new boolean[] {false};
            int selected = 0;
            for (int i = 0; i < values.length; i++) {
                final String value = values[i];
                boolean isActive = value.equals(active);
                if (isActive) selected = i;
                FrameLayout cell = new FrameLayout(MainActivity.this);
                TextView label = Ui.text(MainActivity.this, labels[i], 12, isActive ? Color.rgb(235, 207, 145) : Ui.MUTED);
                labelViews[i] = label;
                label.setGravity(Gravity.CENTER);
                label.setTypeface(Typeface.DEFAULT, isActive ? Typeface.BOLD : Typeface.NORMAL);
                cell.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                cell.setOnTouchListener(NativeViews.pressScale(0.96f));
                final int displayIndex = i;
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // Each tab row accepts only one tap, since clicked is never reset here.
                        // Later taps are ignored until render() builds a new row with a fresh
                        // flag.
                        if (clicked[0]) return;
                        clicked[0] = true;
                        for (int k = 0; k < labelViews.length; k++) {
                            labelViews[k].setTextColor(k == displayIndex ? Color.rgb(235, 207, 145) : Ui.MUTED);
                            labelViews[k].setTypeface(Typeface.DEFAULT, k == displayIndex ? Typeface.BOLD : Typeface.NORMAL);
                        }
                        float cellWidth = tabRoot.getWidth() / (float) values.length;
                        View indicator = indicatorHolder[0];
                        // The indicator is centred in the tapped cell and rounded to whole pixels.
                        // For example, with tabRoot 400 px wide and 4 tabs, cellWidth is 100. With
                        // a 48 px indicator and displayIndex 2, the target is 200 + (100 - 48) / 2
                        // = 226.
                        float target = Math.round(displayIndex * cellWidth + (cellWidth - indicator.getWidth()) / 2f);
                        ValueAnimator slide = ValueAnimator.ofFloat(indicator.getTranslationX(), target);
                        slide.setDuration(245);
                        slide.setInterpolator(new DecelerateInterpolator());
                        slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override public void onAnimationUpdate(ValueAnimator animator) {
                                indicator.setTranslationX((Float) animator.getAnimatedValue());
                                indicator.invalidate();
                            }
                        });
                        slide.start();
                        // The delay equals the 245 ms slide duration, so the selection and the
                        // re-render it triggers run only after the indicator has finished moving.
                        tabRoot.postDelayed(new Runnable() { @Override public void run() { listener.select(value); } }, 245);
                    }
                });
                row.addView(cell, new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 42), 1));
            }
            tabRoot.addView(row, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 42)));
            View indicator = new View(MainActivity.this);
            indicatorHolder[0] = indicator;
            indicator.setBackground(Ui.pill(Color.rgb(225, 190, 111), 0, MainActivity.this));
            // Kept invisible until the post below has placed it. Before layout, getWidth() is 0,
            // so any position computed earlier would be wrong.
            indicator.setAlpha(0f);
            // Gives the indicator its own hardware layer, so that changing its translation each
            // frame does not redraw the labels behind it.
            indicator.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            tabRoot.addView(indicator, new FrameLayout.LayoutParams(Ui.dp(MainActivity.this, 24), Ui.dp(MainActivity.this, 3), Gravity.BOTTOM | Gravity.START));
            final int initialIndex = selected;
            // Place the indicator under the active tab once the row has been measured.
            tabRoot.post(new Runnable() {
                @Override public void run() {
                    float cellWidth = tabRoot.getWidth() / (float) values.length;
                    float x = Math.round(initialIndex * cellWidth + (cellWidth - indicator.getWidth()) / 2f);
                    indicator.setTranslationX(x);
                    indicator.setAlpha(1f);
                }
            });
            host.addView(tabRoot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 42)));
        }

        /**
         * A label on the left taking the spare width, with the bold formatted amount at the right.
         */
        private View marketMetric(String label, int value) {
            LinearLayout box = Ui.row(MainActivity.this);
            box.setGravity(Gravity.CENTER_VERTICAL);
            box.setPadding(Ui.dp(MainActivity.this, 13), 0, Ui.dp(MainActivity.this, 13), 0);
            box.setBackground(Ui.bordered(Color.rgb(15, 18, 23), Color.argb(62, 255, 255, 255), 12, MainActivity.this));
            box.addView(Ui.text(MainActivity.this, label, 10.5f, Ui.MUTED), new LinearLayout.LayoutParams(0, -2, 1));
            TextView v = Ui.text(MainActivity.this, formatAmount(value), 17, Ui.TEXT);
            v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            box.addView(v);
            return box;
        }

        private View marketBalance(String label, String value) {
            LinearLayout box = Ui.column(MainActivity.this);
            box.setGravity(Gravity.CENTER);
            box.setBackground(Ui.bordered(Color.argb(90, 11, 14, 18), Color.argb(52, 255, 255, 255), 12, MainActivity.this));
            TextView v = Ui.text(MainActivity.this, value, 13, Ui.TEXT);
            v.setSingleLine(true);
            v.setGravity(Gravity.CENTER);
            v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            box.addView(v);
            TextView l = Ui.text(MainActivity.this, label, 9, Ui.MUTED);
            l.setGravity(Gravity.CENTER);
            l.setPadding(0, Ui.dp(MainActivity.this, 3), 0, 0);
            box.addView(l);
            return box;
        }

        private View bankMiniStat(String label, String value) {
            LinearLayout box = Ui.column(MainActivity.this);
            box.setGravity(Gravity.CENTER_VERTICAL);
            box.setPadding(Ui.dp(MainActivity.this, 10), 0, Ui.dp(MainActivity.this, 10), 0);
            box.setBackground(Ui.bordered(Color.argb(70, 5, 5, 5), Color.argb(55, 231, 201, 138), 12, MainActivity.this));
            TextView labelView = Ui.text(MainActivity.this, label, 8.5f, Ui.MUTED);
            box.addView(labelView);
            TextView valueView = Ui.text(MainActivity.this, value, 12.5f, Ui.TEXT);
            valueView.setSingleLine(true);
            valueView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            valueView.setPadding(0, Ui.dp(MainActivity.this, 2), 0, 0);
            box.addView(valueView);
            return box;
        }

        private View bankRate(String label, double value) {
            LinearLayout row = Ui.row(MainActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(MainActivity.this, 12), 0, Ui.dp(MainActivity.this, 12), 0);
            row.setBackground(Ui.bordered(Color.rgb(18, 18, 20), Color.argb(65, 224, 189, 113), 13, MainActivity.this));
            row.addView(Ui.text(MainActivity.this, label, 9.5f, Ui.MUTED), new LinearLayout.LayoutParams(0, -2, 1));
            // The value is a fraction, so 0.0125 shows as "1.250%".
            TextView v = Ui.text(MainActivity.this, String.format(Locale.US, "%.3f%%", value * 100), 11.5f, Color.rgb(230, 198, 126));
            v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            row.addView(v);
            return row;
        }

        private String formatDecimalCompact(double value) {
            // NaN and infinities are shown as "0" instead of being formatted.
            if (Double.isNaN(value) || Double.isInfinite(value)) return "0";
            // Whole numbers use the shared amount format; others keep up to four decimals.
            if (Math.abs(value - Math.rint(value)) < 0.0001) return formatAmount(value);
            // Four decimals, then trailing zeros and a bare point are trimmed, e.g. 3.14159 gives
            // "3.1416" and 2.5 gives "2.5".
            return String.format(Locale.US, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
        }

        private String formatChineseCompact(double value) {
            if (Double.isNaN(value) || Double.isInfinite(value)) return "0";
            double abs = Math.abs(value);
            // 123456789 gives "1.23亿" and 25000 gives "2.5万". Rounding to two places can push a 万
            // value up, e.g. 99999999 shows as "10000万".
            if (abs >= 1E08) return trimCompactNumber(value / 1E08) + "亿";
            if (abs >= 10000.0) return trimCompactNumber(value / 10000.0) + "万";
            return formatDecimalCompact(value);
        }

        private String trimCompactNumber(double value) {
            // "%.2f" always writes a decimal point, so the first replace removes only fractional
            // zeros: "100.00" becomes "100." and then "100", and "2.50" becomes "2.5".
            return String.format(Locale.US, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
        }

        /**
         * A tappable row of tinted icon, title and chevron. The subtitle and action arguments are
         * not displayed.
         */
        private void addEntryCard(int iconAsset, String title, String subtitle, String action, int actionColor, final View.OnClickListener listener) {
            LinearLayout card = Ui.row(MainActivity.this);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(Ui.dp(MainActivity.this, 13), Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 11), Ui.dp(MainActivity.this, 12));
            card.setBackground(Ui.bordered(Color.rgb(16, 17, 23), Color.argb(48, 255, 255, 255), 10, MainActivity.this));
            ImageView icon = new ImageView(MainActivity.this);
            icon.setImageResource(iconAsset);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setColorFilter(actionColor);
            card.addView(icon, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 31), Ui.dp(MainActivity.this, 31)));
            TextView copy = Ui.text(MainActivity.this, title, 14, Ui.TEXT);
            copy.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.leftMargin = Ui.dp(MainActivity.this, 12);
            card.addView(copy, lp);
            NativeViews.VectorIconView arrow = new NativeViews.VectorIconView(MainActivity.this, "chevron");
            arrow.setIconColor(Ui.MUTED);
            card.addView(arrow, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 18), Ui.dp(MainActivity.this, 18)));
            card.setOnTouchListener(NativeViews.pressScale(0.985f));
            card.setOnClickListener(listener);
            host.addView(card, spacedPanelParams());
        }

        private void addCustomTitlePanel() {
            LinearLayout panel = assetPanel();
            // With no saved title, the preview shows a placeholder and the button offers generate
            // instead of regenerate.
            String title = state.customTitle.length() == 0 ? "专属称号" : state.customTitle;
            LinearLayout identity = NativeViews.identityLine(MainActivity.this, "昵称", state.nicknameColor, title, state.customTitleStyle, 19);
            identity.setGravity(Gravity.CENTER);
            identity.setPadding(0, Ui.dp(MainActivity.this, 15), 0, Ui.dp(MainActivity.this, 13));
            panel.addView(identity);
            final EditText input = Ui.input(MainActivity.this, state.customTitle.length() == 0 ? "输入 1—6 个字" : state.customTitle, false);
            input.setSingleLine(true);
            panel.addView(input, new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 45)));
            TextView price = Ui.text(MainActivity.this, state.customTitleUnitPrice + " 鬼钱/字\u3000·\u3000样式 " + state.customTitleStylePrice + " 鬼钱", 9.5f, Ui.MUTED);
            price.setPadding(0, Ui.dp(MainActivity.this, 7), 0, Ui.dp(MainActivity.this, 9));
            panel.addView(price);
            Button create = Ui.button(MainActivity.this, state.customTitle.length() == 0 ? "生成并佩戴" : "重新生成并佩戴", true);
            // Only the busy flag gates the button. Length and balance are checked on click.
            create.setEnabled(!busy);
            panel.addView(create, new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 42)));
            create.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    String value = input.getText().toString().trim();
                    // Counts Unicode code points rather than chars, so a character outside the BMP
                    // (a surrogate pair) counts as one of the six allowed.
                    int count = value.codePointCount(0, value.length());
                    if (count < 1 || count > 6) {
                        Ui.toast(MainActivity.this, "请输入 1—6 个字");
                        return;
                    }
                    // The cost covers characters only, e.g. 4 characters at a unit price of 20
                    // need 80 points. The style price shown beside it is not added here.
                    int need = count * state.customTitleUnitPrice;
                    if (state.points < need) {
                        Ui.toast(MainActivity.this, "鬼钱不足");
                        return;
                    }
                    performAssetAction("shop_custom_title", null, value);
                }
            });
            // Style tabs and the re-equip button appear only once a title exists.
            if (state.customTitle.length() > 0) {
                final String[] values = {"archive-seal", "candle-watch", "golden-containment"};
                final String[] texts = {"猩红灵印", "紫域回响", "黄金封锁"};
                int selected = 0;
                // Falls back to the first style when the saved style matches none of the values.
                for (int i = 0; i < values.length; i++) if (values[i].equals(state.customTitleStyle)) selected = i;
                final NativeViews.UnderlineTabs styles = new NativeViews.UnderlineTabs(MainActivity.this);
                styles.setItems(texts, selected, new NativeViews.UnderlineTabs.Listener() {
                    @Override public void onSelected(final int index) {
                        // The action runs 245 ms after the tab is selected rather than
                        // immediately.
                        styles.postDelayed(new Runnable() {
                            @Override public void run() {
                                String value = values[index];
                                // Re-selecting the style already worn skips the balance check but
                                // still sends shop_custom_style.
                                if (state.points < state.customTitleStylePrice && !value.equals(state.customTitleStyle)) {
                                    Ui.toast(MainActivity.this, "鬼钱不足");
                                    return;
                                }
                                performAssetAction("shop_custom_style", null, value);
                            }
                        }, 245);
                    }
                });
                LinearLayout.LayoutParams styleParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 46));
                styleParams.topMargin = Ui.dp(MainActivity.this, 9);
                panel.addView(styles, styleParams);
                Button save = Ui.button(MainActivity.this, "佩戴已保存称号", false);
                LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 40));
                saveParams.topMargin = Ui.dp(MainActivity.this, 7);
                panel.addView(save, saveParams);
                save.setOnClickListener(new View.OnClickListener() {
                    // Re-equipping the saved title sends an empty value.
                    @Override public void onClick(View v) { performAssetAction("shop_custom_equip", null, ""); }
                });
            }
            host.addView(panel, spacedPanelParams());
        }

        private void addNicknameColorPanel() {
            LinearLayout panel = assetPanel();
            panel.addView(Ui.text(MainActivity.this, "当前昵称效果", 10, Ui.MUTED));
            TextView preview = Ui.text(MainActivity.this, "驭鬼者", 24, safeColor(state.nicknameColor, Ui.TEXT));
            preview.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            preview.setGravity(Gravity.CENTER);
            preview.setPadding(0, Ui.dp(MainActivity.this, 16), 0, Ui.dp(MainActivity.this, 16));
            panel.addView(preview);
            TextView price = Ui.text(MainActivity.this, formatAmount(state.colorPrice) + " 鬼钱", 10.5f, Ui.MUTED);
            price.setGravity(Gravity.CENTER);
            panel.addView(price);
            Button action = Ui.button(MainActivity.this, "选择昵称颜色", true);
            // Disabled while busy or when points are below the colour price. The dialog itself
            // does not re-check the balance.
            action.setEnabled(!busy && state.points >= state.colorPrice);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 44));
            lp.topMargin = Ui.dp(MainActivity.this, 13);
            panel.addView(action, lp);
            action.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showNicknameColorDialog(); } });
            host.addView(panel, spacedPanelParams());
        }

        private void showNicknameColorDialog() {
            final Dialog dialog = Ui.dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = assetActionDialogPanel("切换昵称颜色");
            TextView hint = Ui.text(MainActivity.this, "选择预设色或输入 #RRGGBB；保存后帖子、评论与主页同步更新", 10.5f, Ui.MUTED);
            hint.setPadding(0, 0, 0, Ui.dp(MainActivity.this, 10));
            panel.addView(hint);
            final EditText color = Ui.input(MainActivity.this, state.nicknameColor, false);
            color.setSingleLine(true);
            panel.addView(color, new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 46)));
            final String[] presets = {"#F8F8FA", "#E0B95E", "#65B9E8", "#B78BE5", "#E57B9B", "#72D3A7"};
            LinearLayout row = Ui.row(MainActivity.this);
            row.setGravity(Gravity.CENTER);
            for (int i = 0; i < presets.length; i++) {
                final String preset = presets[i];
                TextView dot = Ui.text(MainActivity.this, "●", 22, Color.parseColor(preset));
                dot.setGravity(Gravity.CENTER);
                row.addView(dot, new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 42), 1));
                dot.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { color.setText(preset); }
                });
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 42));
            rowParams.topMargin = Ui.dp(MainActivity.this, 7);
            panel.addView(row, rowParams);
            Button apply = Ui.button(MainActivity.this, "支付 " + state.colorPrice + " 鬼钱并应用", true);
            LinearLayout.LayoutParams applyParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 44));
            applyParams.topMargin = Ui.dp(MainActivity.this, 9);
            panel.addView(apply, applyParams);
            apply.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Upper-casing before the match lets lower-case hex through, and what is sent
                    // is always the upper-case form.
                    String selected = color.getText().toString().trim().toUpperCase(Locale.US);
                    if (!selected.matches("^#[0-9A-F]{6}$")) {
                        Ui.toast(MainActivity.this, "请输入 #RRGGBB 格式颜色");
                        return;
                    }
                    // The dialog is closed before the purchase starts, so a failed action does not
                    // reopen it.
                    Ui.dismissDialog(dialog);
                    performAssetAction("shop_color", null, selected);
                }
            });
            showAssetActionDialog(dialog, panel);
        }

        private int safeColor(String value, int fallback) {
            try {
                // Only #RRGGBB is accepted. Null, colour names and #AARRGGBB all fall back, and
                // any parse error is swallowed so a bad stored colour cannot break rendering.
                if (value != null && value.matches("^#[0-9a-fA-F]{6}$")) return Color.parseColor(value);
            } catch (Throwable ignored) {
            }
            return fallback;
        }

        private View assetItemCard(final Models.AssetItem item) {
            // Deposit, loan and flow items get the bank artwork only inside the bank section.
            // Elsewhere the same types use the generic layouts below.
            boolean bankArtwork = "bank".equals(section) && ("deposit".equals(item.type) || "loan".equals(item.type) || "flow".equals(item.type));
            // Green for deposits and red only for active loans. Every other item gets the dark
            // neutral tone.
            int accent = "deposit".equals(item.type) ? Color.rgb(62, 184, 125)
                    : "loan".equals(item.type) && item.active ? Color.rgb(219, 78, 96) : Color.rgb(21, 23, 28);
            LinearLayout card = Ui.row(MainActivity.this);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 12));
            // Bank cards take their border from the accent at alpha 132. Other cards use a white
            // border that is stronger when the item is active.
            card.setBackground(Ui.bordered(Ui.CARD, bankArtwork ? Color.argb(132, Color.red(accent), Color.green(accent), Color.blue(accent)) : Color.argb(item.active ? 92 : 62, 255, 255, 255), 14, MainActivity.this));
            // Titles are drawn as badges only in the shop and collection sections.
            boolean titleShop = "title".equals(item.type) && ("shop".equals(section) || "collection".equals(section));
            if (bankArtwork) {
                card.addView(bankEntryArtwork(item, accent), new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 62), Ui.dp(MainActivity.this, 62)));
            } else if (titleShop) {
                FrameLayout visual = new FrameLayout(MainActivity.this);
                visual.setBackground(Ui.bordered(Color.rgb(21, 21, 27), Color.argb(item.active ? 104 : 58, 255, 255, 255), 13, MainActivity.this));
                View badge = NativeViews.titleBadge(MainActivity.this, item.title, "");
                badge.setScaleX(1.08f);
                badge.setScaleY(1.08f);
                visual.addView(badge, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
                card.addView(visual, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 108), Ui.dp(MainActivity.this, 58)));
            } else if (item.image.length() > 0) {
                NativeViews.RoundedImageView visual = new NativeViews.RoundedImageView(MainActivity.this, 13);
                visual.setScaleType(ImageView.ScaleType.CENTER_CROP);
                visual.bind(item.image, 260);
                card.addView(visual, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 66), Ui.dp(MainActivity.this, 66)));
            } else {
                // An empty title shows "·" so the swatch is never blank.
                TextView swatch = Ui.text(MainActivity.this, item.title.length() == 0 ? "·" : item.title.substring(0, 1), 18, Ui.TEXT);
                swatch.setGravity(Gravity.CENTER);
                swatch.setBackground(Ui.bordered(Ui.CARD_2, Color.argb(item.active ? 100 : 62, 255, 255, 255), 11, MainActivity.this));
                card.addView(swatch, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 58), Ui.dp(MainActivity.this, 58)));
            }
            LinearLayout textColumn = Ui.column(MainActivity.this);
            TextView title = Ui.text(MainActivity.this, item.title, 13.5f, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setMaxLines(2);
            textColumn.addView(title);
            if (item.subtitle.length() > 0) {
                TextView sub = Ui.text(MainActivity.this, item.subtitle, 10.5f, Ui.MUTED);
                sub.setMaxLines(2);
                sub.setEllipsize(TextUtils.TruncateAt.END);
                sub.setPadding(0, Ui.dp(MainActivity.this, 4), 0, 0);
                textColumn.addView(sub);
            }
            // Bank cards omit the value line, since their artwork already carries the figures.
            if (item.value.length() > 0 && !bankArtwork) {
                TextView meta = Ui.text(MainActivity.this, item.value, 10.5f, "market".equals(section) ? Color.rgb(204, 207, 215) : item.active ? Color.rgb(226, 177, 188) : Ui.TEXT);
                meta.setPadding(0, Ui.dp(MainActivity.this, 5), 0, 0);
                textColumn.addView(meta);
            }
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
            tp.leftMargin = Ui.dp(MainActivity.this, 11);
            card.addView(textColumn, tp);
            // An empty action means the card gets no button at all.
            final String action = actionForItem(item);
            if (action.length() > 0) {
                String label = actionLabel(item, action);
                // The button is drawn in the primary style only for items that are neither active
                // nor owned.
                Button button = Ui.button(MainActivity.this, label, !item.active && !item.owned);
                // Equipping is blocked for the item already worn.
                if ("collection_equip".equals(action)) {
                    button.setEnabled(!busy && !item.active);
                } else if ("shop_purchase".equals(action)) {
                    button.setEnabled(!busy && !item.owned);
                } else if ("market_create".equals(action) || "bank_withdraw".equals(action) || "bank_repay".equals(action)) {
                    button.setEnabled(!busy && item.active);
                } else {
                    button.setEnabled(!busy && !item.owned);
                }
                button.setTextSize(11.5f);
                card.addView(button, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 78), Ui.dp(MainActivity.this, 39)));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Bids, listings, repayments, buyouts and withdrawals first open a dialog.
                        // Every other action runs at once with an empty value.
                        if ("market_bid".equals(action)) showBidDialog(item);
                        else if ("market_create".equals(action)) showMarketListingDialog(item);
                        else if ("bank_repay".equals(action)) showBankRepayDialog(item);
                        else if ("market_buyout".equals(action)) showConfirmActionDialog("确认买入", "将支付 " + item.value + "，成交后卡牌立即进入卡册。", "market_buyout", item);
                        else if ("bank_withdraw".equals(action)) showConfirmActionDialog("确认取款", "未到期存款提前取出时，部分利息可能被扣除。", "bank_withdraw", item);
                        else performAssetAction(action, item, "");
                    }
                });
            }
            return card;
        }

		private View bankEntryArtwork(Models.AssetItem item, int accent) {
			FrameLayout art = new FrameLayout(MainActivity.this);
			art.setClipChildren(false);
			art.setClipToPadding(false);
			// The gradient runs from the accent colour lightened by 30 per channel (clamped at 255),
			// through the accent colour, to it darkened by 18 (clamped at 0). For example,
			// rgb(240,100,10) gives (255,130,40) and (222,82,0).
			GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
				Color.argb(255, Math.min(255, Color.red(accent)+30), Math.min(255, Color.green(accent)+30), Math.min(255, Color.blue(accent)+30)),
				accent,
				Color.rgb(Math.max(0, Color.red(accent)-18), Math.max(0, Color.green(accent)-18), Math.max(0, Color.blue(accent)-18))
			});
			fill.setCornerRadius(Ui.dp(MainActivity.this, 15));
			fill.setStroke(Ui.dp(MainActivity.this, 1), Color.argb(105, 255, 255, 255));
			art.setBackground(fill);
			art.setElevation(Ui.dp(MainActivity.this, 8));
			art.setTranslationZ(Ui.dp(MainActivity.this, 1));
			ImageView mark = new ImageView(MainActivity.this);
			// Deposits get the deposit mark and active loans get the loan mark. Inactive loans and
			// every other type fall back to the repay mark.
			mark.setImageResource("deposit".equals(item.type) ? R.drawable.ic_bank_deposit :
				("loan".equals(item.type) && item.active ? R.drawable.ic_bank_loan : R.drawable.ic_bank_repay));
			mark.setColorFilter(Ui.WHITE);
			mark.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			art.addView(mark, new FrameLayout.LayoutParams(Ui.dp(MainActivity.this, 34), Ui.dp(MainActivity.this, 34), Gravity.CENTER));
			View sheen = new View(MainActivity.this);
			GradientDrawable gloss = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.argb(74, 255, 255, 255), Color.TRANSPARENT, Color.argb(48, 0, 0, 0)});
			gloss.setCornerRadius(Ui.dp(MainActivity.this, 15));
			sheen.setBackground(gloss);
			art.addView(sheen, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			// A slight X/Y tilt gives the tile a 3D look. Clipping is off on the frame so the
			// raised tile is not clipped by its own bounds.
			art.setRotationX(2.2F);
			art.setRotationY(-2.2F);
			return art;
		}

		/**
		 * Maps an item to the action key sent to the server. The result is "" when nothing
		 * applies: unknown market types, inactive bank items, and any other section.
		 */
		private String actionForItem(Models.AssetItem item) {
			if ("collection".equals(section)) return "collection_equip";
			if ("shop".equals(section)) return "shop_purchase";
			if ("market".equals(section)) {
				if ("inventory".equals(item.type)) return "market_create";
				if ("fixed".equals(item.type)) return "market_buyout";
				if ("auction".equals(item.type)) return "market_bid";
			}
			// Bank actions exist only for active items. A finished deposit or loan has no button.
			if ("bank".equals(section) && item.active) {
				if ("deposit".equals(item.type)) return "bank_withdraw";
				if ("loan".equals(item.type)) return "bank_repay";
			}
			return "";
		}

		private String actionLabel(Models.AssetItem item, String action) {
			// An active item always reads as in use, whatever its type.
			if ("collection_equip".equals(action)) return item.active ? "使用中" : ("frame".equals(item.type) ? "装备" : "佩戴");
			if ("shop_purchase".equals(action)) return item.owned ? "已拥有" : "购买";
			if ("market_create".equals(action)) return "挂牌";
			if ("bank_withdraw".equals(action)) return "取出";
			if ("bank_repay".equals(action)) return "还款";
			// Owned items in the market show "mine" instead of a bid or buy label. Shop items are
			// handled above, so they never reach this line.
			if (item.owned) return "我的";
			return "market_bid".equals(action) ? "出价" : "买入";
		}

		private void performAssetAction(final String action, final Models.AssetItem item, final String amount) {
			// Only one asset request runs at a time. busy is set and rendered before the
			// background call, and cleared only in the main-thread callback. A screen whose result
			// is dropped by the generation check stays busy.
			if (busy) return;
			busy = true;
			render();
			io.execute(new Runnable() { public void run() {
				// The second id is the listing id when the item has one (listingId > 0), otherwise
				// the item id again. With no item, both ids are 0 and the type is empty.
				final ApiClient.Result result = api.assetAction(action, item == null ? 0 : item.id, item == null ? 0 : (item.listingId > 0 ? item.listingId : item.id), amount, 1, item == null ? "" : item.type);
				main.post(new Runnable() { public void run() {
					// Ignore results for a screen that is no longer shown.
					if (generation != assetPageGeneration || activeTab != TAB_ASSETS) return;
					busy = false;
					if (result.ok && result.data != null && ((Models.AssetAction) result.data).asset != null) {
						state = ((Models.AssetAction) result.data).asset;
						Ui.toast(MainActivity.this, ((Models.AssetAction) result.data).message);
						render();
					} else {
						Ui.toast(MainActivity.this, result.message);
						render();
					}
				} });
			} });
		}

		private void showMarketListingDialog(final Models.AssetItem item) {
			final Dialog dialog = Ui.dialog(MainActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout panel = assetActionDialogPanel("挂牌出售");
			// The available count shown is at least 1, matching the limit enforced on submit.
			TextView hint = Ui.text(MainActivity.this, item.title + " · 可用 " + Math.max(1, item.quantity), 11, Ui.MUTED);
			hint.setPadding(0, 0, 0, Ui.dp(MainActivity.this, 10));
			panel.addView(hint);
			// The allowed currencies depend on rarity: "SS" allows gold only, "X" allows silver
			// then gold, and everything else uses points. Index 0 is the default shown first.
			final String[] currencies = "SS".equals(item.rarity) ? new String[]{"gold"} : ("X".equals(item.rarity) ? new String[]{"silver", "gold"} : new String[]{"points"});
			final String[] listingType = new String[]{"fixed"};
			final int[] currencyIndex = new int[]{0};
			final Button typeButton = Ui.button(MainActivity.this, "交易方式：一口价", false);
			panel.addView(typeButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 44)));
			typeButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				listingType[0] = "fixed".equals(listingType[0]) ? "auction" : "fixed";
				typeButton.setText("交易方式：" + ("auction".equals(listingType[0]) ? "限时拍卖" : "一口价"));
			} });
			final Button currencyButton = Ui.button(MainActivity.this, "结算货币：" + marketCurrencyLabel(currencies[0]), false);
			LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 44));
			cp.topMargin = Ui.dp(MainActivity.this, 8);
			panel.addView(currencyButton, cp);
			currencyButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				// The button cycles through the allowed currencies and wraps around. With a single
				// currency, the index stays 0.
				currencyIndex[0] = (currencyIndex[0] + 1) % currencies.length;
				currencyButton.setText("结算货币：" + marketCurrencyLabel(currencies[currencyIndex[0]]));
			} });
			final EditText quantity = Ui.input(MainActivity.this, "数量（最多 " + Math.max(1, item.quantity) + "）", false);
			quantity.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			quantity.setText("1");
			final EditText price = Ui.input(MainActivity.this, "售价 / 起拍价", false);
			price.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			final EditText buyout = Ui.input(MainActivity.this, "拍卖一口价（可选）", false);
			buyout.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			final EditText duration = Ui.input(MainActivity.this, "有效时长（小时）", false);
			duration.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			duration.setText("24");
			for (EditText edit : new EditText[]{quantity, price, buyout, duration}) {
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 46));
				p.topMargin = Ui.dp(MainActivity.this, 8);
				panel.addView(edit, p);
			}
			TextView rule = Ui.text(MainActivity.this, "SS 仅黄金 · X 可选白银/黄金 · 其他卡牌使用鬼钱", 9.5f, Ui.MUTED);
			rule.setGravity(Gravity.CENTER);
			rule.setPadding(0, Ui.dp(MainActivity.this, 9), 0, 0);
			panel.addView(rule);
			Button submit = Ui.button(MainActivity.this, "确认挂牌", true);
			LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 44));
			sp.topMargin = Ui.dp(MainActivity.this, 9);
			panel.addView(submit, sp);
			submit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				int qty = 0, timeHours = 24;
				// If parsing fails (non-numeric or overflowing text), qty stays 0 and the check
				// below rejects it. A bad duration silently falls back to 24 hours.
				try { qty = Integer.parseInt(quantity.getText().toString().trim()); } catch (Throwable ignored) {}
				try { timeHours = Integer.parseInt(duration.getText().toString().trim()); } catch (Throwable ignored) {}
				// The cap is at least 1, so an item with quantity 0 still allows listing 1. The
				// price is only checked for being non-empty. The buyout may be empty and is passed
				// as typed.
				if (qty <= 0 || qty > Math.max(1, item.quantity) || price.getText().toString().trim().length() == 0) {
					Ui.toast(MainActivity.this, "请检查挂牌数量和价格");
					return;
				}
				Ui.dismissDialog(dialog);
				performMarketCreate(item, listingType[0], currencies[currencyIndex[0]], qty, price.getText().toString(), buyout.getText().toString(), timeHours);
			} });
			showAssetActionDialog(dialog, panel);
		}

		private void performMarketCreate(final Models.AssetItem item, final String listingType, final String currency, final int quantity, final String price, final String buyout, final int hours) {
			if (busy) return;
			busy = true;
			render();
			io.execute(new Runnable() { public void run() {
				final ApiClient.Result result = api.createMarketListing(item, listingType, currency, quantity, price, buyout, hours);
				main.post(new Runnable() { public void run() {
					// This uses the same stale-screen check as performAssetAction, so a result
					// never writes state into a screen that has been replaced or left.
					if (generation != assetPageGeneration || activeTab != TAB_ASSETS) return;
					busy = false;
					if (result.ok && result.data != null && ((Models.AssetAction) result.data).asset != null) {
						state = ((Models.AssetAction) result.data).asset;
						// After a listing is created, the market filter switches to the tab that
						// now holds it. Any type other than "fixed" counts as an auction.
						marketFilter = "fixed".equals(listingType) ? "fixed" : "auction";
						Ui.toast(MainActivity.this, ((Models.AssetAction) result.data).message);
						render();
					} else {
						Ui.toast(MainActivity.this, result.message);
						render();
					}
				} });
			} });
		}

		private String marketCurrencyLabel(String code) {
			if ("gold".equals(code)) return "黄金";
			if ("silver".equals(code)) return "白银";
			return "鬼钱";
		}

		private void showConfirmActionDialog(String heading, String message, final String action, final Models.AssetItem item) {
			final Dialog dialog = Ui.dialog(MainActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout panel = assetActionDialogPanel(heading);
			TextView copy = Ui.text(MainActivity.this, message, 11, Ui.MUTED);
			copy.setPadding(0, 0, 0, Ui.dp(MainActivity.this, 12));
			panel.addView(copy);
			Button confirm = Ui.button(MainActivity.this, "确认", true);
			panel.addView(confirm, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 44)));
			confirm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				Ui.dismissDialog(dialog);
				// Confirmed actions carry no amount, so an empty string is sent.
				performAssetAction(action, item, "");
			} });
			showAssetActionDialog(dialog, panel);
		}

		private void showBankRepayDialog(final Models.AssetItem item) {
			final Dialog dialog = Ui.dialog(MainActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout panel = assetActionDialogPanel("贷款还款");
			TextView hint = Ui.text(MainActivity.this, item.title + " · " + item.subtitle, 10.5f, Ui.MUTED);
			hint.setPadding(0, 0, 0, Ui.dp(MainActivity.this, 10));
			panel.addView(hint);
			final EditText amount = Ui.input(MainActivity.this, "还款金额", false);
			amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			panel.addView(amount, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 46)));
			Button confirm = Ui.button(MainActivity.this, "确认还款", true);
			LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 44));
			cp.topMargin = Ui.dp(MainActivity.this, 9);
			panel.addView(confirm, cp);
			confirm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				String value = amount.getText().toString().trim();
				// Empty input leaves the dialog open without feedback.
				if (value.length() == 0) return;
				Ui.dismissDialog(dialog);
				performAssetAction("bank_repay", item, value);
			} });
			showAssetActionDialog(dialog, panel);
		}

		private void showBidDialog(final Models.AssetItem item) {
			final Dialog dialog = Ui.dialog(MainActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout panel = assetActionDialogPanel("出价");
			TextView hint = Ui.text(MainActivity.this, "当前 " + MainActivity.this.formatAmount(item.currentPrice) + " " + marketCurrencyLabel(item.currency) + " · 最低 " + MainActivity.this.formatAmount(item.minBid), 10.5f, Ui.MUTED);
			hint.setPadding(0, 0, 0, Ui.dp(MainActivity.this, 10));
			panel.addView(hint);
			final EditText amount = Ui.input(MainActivity.this, "金额", false);
			amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			// The bid field is prefilled with the minimum bid only when one is set.
			if (item.minBid > 0) amount.setText(String.valueOf(item.minBid));
			panel.addView(amount, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 46)));
			Button bid = Ui.button(MainActivity.this, "确认", true);
			LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 43));
			bp.topMargin = Ui.dp(MainActivity.this, 9);
			panel.addView(bid, bp);
			bid.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				String value = amount.getText().toString().trim();
				if (value.length() == 0) return;
				Ui.dismissDialog(dialog);
				performAssetAction("market_bid", item, value);
			} });
			// The buyout button appears only when the auction has a buyout price. It sends no
			// amount.
			if (item.buyoutPrice > 0) {
				Button buyout = Ui.button(MainActivity.this, "一口价 " + MainActivity.this.formatAmount(item.buyoutPrice) + " " + marketCurrencyLabel(item.currency), false);
				LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 43));
				op.topMargin = Ui.dp(MainActivity.this, 8);
				panel.addView(buyout, op);
				buyout.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					Ui.dismissDialog(dialog);
					performAssetAction("market_buyout", item, "");
				} });
			}
			showAssetActionDialog(dialog, panel);
		}

		private void showBankActionDialog(final boolean loan) {
			final Dialog dialog = Ui.dialog(MainActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout panel = assetActionDialogPanel(loan ? "贷款" : "存款");
			// This reads state directly, so state must already be loaded. A cap of 0 or less shows
			// the bank-review text instead of a number.
			int cap = loan ? state.loanLimit : state.depositLimit;
			TextView hint = Ui.text(MainActivity.this, (loan ? "当前可贷上限 " : "账户存款上限 ") + (cap > 0 ? MainActivity.this.formatAmount(cap) + " 鬼钱" : "以银行审核为准"), 10.5f, Ui.MUTED);
			hint.setPadding(0, 0, 0, Ui.dp(MainActivity.this, 9));
			panel.addView(hint);
			final EditText amount = Ui.input(MainActivity.this, "金额", false);
			amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			panel.addView(amount, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 46)));
			final int[] term = new int[]{1};
			final Button termButton = Ui.button(MainActivity.this, "期限：1 天", false);
			LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 46));
			tp.topMargin = Ui.dp(MainActivity.this, 8);
			panel.addView(termButton, tp);
			termButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				// The term cycles 1 → 3 → 7 → 1 days. Any other value resets to 1.
				term[0] = term[0] == 1 ? 3 : (term[0] == 3 ? 7 : 1);
				termButton.setText("期限：" + term[0] + " 天");
			} });
			Button confirm = Ui.button(MainActivity.this, "确认", true);
			LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 43));
			cp.topMargin = Ui.dp(MainActivity.this, 9);
			panel.addView(confirm, cp);
			confirm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				String value = amount.getText().toString().trim();
				if (value.length() == 0) return;
				Ui.dismissDialog(dialog);
				performBankAction(loan ? "bank_loan" : "bank_deposit", value, term[0]);
			} });
			showAssetActionDialog(dialog, panel);
		}

		private LinearLayout assetActionDialogPanel(String heading) {
			LinearLayout panel = Ui.column(MainActivity.this);
			panel.setPadding(Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 16));
			panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 22, MainActivity.this));
			// The panel is prepared for the entrance animation before its content is added.
			// showAssetActionDialog starts the animation once the dialog is shown.
			Ui.prepareDialogEnter(panel);
			TextView title = Ui.text(MainActivity.this, heading, 18, Ui.TEXT);
			title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			title.setPadding(0, 0, 0, Ui.dp(MainActivity.this, 12));
			panel.addView(title);
			return panel;
		}

		private void showAssetActionDialog(final Dialog dialog, final LinearLayout panel) {
			dialog.setContentView(panel);
			Window window = dialog.getWindow();
			if (window != null) {
				// A transparent window background lets the panel's rounded bordered background
				// define the visible shape.
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				// The window animation is turned off, so only Ui.dialogEnter on the panel animates
				// the entrance.
				window.setWindowAnimations(0);
				window.setDimAmount(0.76f);
				window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
			dialog.setOnShowListener(new DialogInterface.OnShowListener() { public void onShow(DialogInterface d) {
				Window shown = dialog.getWindow();
				// The width is the screen width minus 30dp, capped at 390dp. For example, a
				// 360dp-wide screen gives 330dp, and a 480dp screen gives 390dp. Height wraps the
				// panel.
				if (shown != null) shown.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - Ui.dp(MainActivity.this, 30), Ui.dp(MainActivity.this, 390)), LinearLayout.LayoutParams.WRAP_CONTENT);
				Ui.dialogEnter(panel);
			} });
			dialog.show();
		}

        /**
         * The busy flag allows one bank action at a time. render() runs before the request so the
         * screen can show the busy state. A dropped result leaves busy set on this instance, so it
         * accepts no further actions.
         */
        private void performBankAction(String kind, String amount, int term) {
            if (busy) {
                return;
            }
            busy = true;
            render();
            io.execute(() -> {
                ApiClient.Result result = api.assetAction(kind, 0, 0, amount, term, "");
                main.post(() -> {
                    // Drop results that arrive after the asset page was rebuilt or left.
                    if (generation != assetPageGeneration || activeTab != TAB_ASSETS) {
                        return;
                    }
                    busy = false;
                    // Success needs ok, non-null data and a non-null asset. Any other outcome
                    // keeps the old state and shows the result's message.
                    if (result.ok && result.data != null && ((Models.AssetAction) result.data).asset != null) {
                        state = ((Models.AssetAction) result.data).asset;
                        Ui.toast(MainActivity.this, ((Models.AssetAction) result.data).message);
                    } else {
                        Ui.toast(MainActivity.this, result.message);
                    }
                    render();
                });
            });
        }
    }

    /**
     * Scratch-card screen for TAB_CARDS. Token and costs start empty or at defaults and are replaced
     * by load(); both purchase buttons stay disabled until a load succeeds.
     */
    private final class NativeScratchScreen {
        private final int generation;
        private String token = "";
        private int normalCost = 10;
        private int deluxeCost = 25;
        private boolean busy;private final TextView silver;
        private final TextView luck;
        /**
         * The max is 1000, so the bar resolves tenths of a percent; see updateScratchStats.
         */
        private final ProgressBar luckBar;
        private final TextView status;
        private final Button normal;
        private final Button deluxe;
        private final NativeViews.OriginPyramidView originPyramid;
        private final TextView originState;

        NativeScratchScreen(int generation) { this.generation = generation;silver = Ui.text(MainActivity.this, "\u2014", 16, Ui.TEXT);luck = Ui.text(MainActivity.this, "\u2014", 16, Ui.TEXT);luckBar = new ProgressBar(MainActivity.this, null, android.R.attr.progressBarStyleHorizontal);luckBar.setMax(1000);status = Ui.text(MainActivity.this, "", 12, Ui.MUTED);status.setGravity(Gravity.CENTER);normal = Ui.button(MainActivity.this, "\u666e\u901a\u522e\u522e\u4e50", false);deluxe = Ui.button(MainActivity.this, "\u8c6a\u534e\u522e\u522e\u4e50", true);originPyramid = new NativeViews.OriginPyramidView(MainActivity.this);originState = Ui.text(MainActivity.this, "\u672c\u6e90 0/3", 11, Color.rgb(216, 183, 255));originState.setGravity(Gravity.CENTER);originState.setTypeface(Typeface.DEFAULT_BOLD);
        }

        View build() {
            LinearLayout layout = standardContent();
            layout.setPadding(Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 124));
            TextView title = Ui.text(MainActivity.this, "\u522e\u522e\u4e50", 27, Ui.TEXT);title.setTypeface(Typeface.DEFAULT_BOLD);layout.addView(title);
            layout.addView(Ui.spacer(MainActivity.this, 12));
            LinearLayout stats = Ui.row(MainActivity.this);stats.addView(scratchStat("\u767d\u94f6", silver), new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 72), 1f));LinearLayout.LayoutParams luckParams =
                    new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 72), 1f);luckParams.leftMargin = Ui.dp(MainActivity.this, 8);stats.addView(scratchStat("\u5e78\u8fd0\u503c", luck), luckParams);layout.addView(stats);         LinearLayout.LayoutParams luckBarParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 5));luckBarParams.topMargin = Ui.dp(MainActivity.this, 8);layout.addView(luckBar, luckBarParams);
            layout.addView(Ui.spacer(MainActivity.this, 16));
            // The buttons are disabled here and enabled only by a successful load(), so no
            // purchase can run before the token and costs arrive.
            LinearLayout purchaseRow = Ui.row(MainActivity.this);normal.setEnabled(false);deluxe.setEnabled(false);purchaseRow.addView(normal, new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 48), 1f));LinearLayout.LayoutParams deluxeParams =
                    new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 48), 1f);deluxeParams.leftMargin = Ui.dp(MainActivity.this, 8);purchaseRow.addView(deluxe, deluxeParams);layout.addView(purchaseRow);status.setPadding(0, Ui.dp(MainActivity.this, 8), 0, 0);layout.addView(status);LinearLayout originPanel = Ui.column(MainActivity.this);originPanel.setPadding(Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 13), Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 13));originPanel.setBackground(Ui.bordered(Color.rgb(13, 9, 19), Color.argb(92, 181, 121, 255), 19, MainActivity.this));LinearLayout originHeader = Ui.row(MainActivity.this);originHeader.setGravity(Gravity.CENTER_VERTICAL);LinearLayout originText = Ui.column(MainActivity.this);TextView originTitle = Ui.text(MainActivity.this, "\u7075\u5f02\u672c\u6e90", 14, Ui.TEXT);originTitle.setTypeface(Typeface.DEFAULT_BOLD);originText.addView(originTitle);originHeader.addView(originText, new LinearLayout.LayoutParams(0, -2, 1f));originState.setPadding(Ui.dp(MainActivity.this, 9), Ui.dp(MainActivity.this, 5), Ui.dp(MainActivity.this, 9), Ui.dp(MainActivity.this, 5));originState.setBackground(Ui.bordered(Color.argb(160, 10, 5, 17), Color.argb(80, 203, 151, 255), 13, MainActivity.this));originHeader.addView(originState);originPanel.addView(originHeader);LinearLayout.LayoutParams originParams =
                    new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 154));originParams.topMargin = Ui.dp(MainActivity.this, 10);originPanel.addView(originPyramid, originParams);LinearLayout.LayoutParams originPanelParams =
                    new LinearLayout.LayoutParams(-1, -2);originPanelParams.topMargin = Ui.dp(MainActivity.this, 16);layout.addView(originPanel, originPanelParams);normal.setOnClickListener(v -> buy("normal"));deluxe.setOnClickListener(v -> buy("deluxe"));
            return pageScroll(layout);
        }

        private LinearLayout scratchStat(String label, TextView value) {
            LinearLayout stat = Ui.column(MainActivity.this);
            stat.setGravity(Gravity.CENTER);
            stat.setBackground(Ui.bordered(Color.rgb(19, 21, 28), Color.argb(94, 210, 216, 230), 12, MainActivity.this));value.setGravity(Gravity.CENTER);
            value.setSingleLine(true);value.setIncludeFontPadding(false);value.setTypeface(Typeface.DEFAULT_BOLD);stat.addView(value, new LinearLayout.LayoutParams(-1, -2));TextView name = Ui.text(MainActivity.this, label, 10.5f, Ui.MUTED);name.setGravity(Gravity.CENTER);LinearLayout.LayoutParams nameParams =
                    new LinearLayout.LayoutParams(-1, -2);nameParams.topMargin = Ui.dp(MainActivity.this, 5);stat.addView(name, nameParams);
            return stat;
        }

        /**
         * On failure the buttons stay disabled and only the status text changes; load() must run
         * again to enable purchases.
         */
        void load() {io.execute(() -> {
                ApiClient.Result result = api.scratchState();
                // Drop results that arrive after the card page was rebuilt or left.
                main.post(() -> { if (generation != cardPageGeneration || activeTab != TAB_CARDS) return;
                    if (result.ok && result.data != null) {
                        Models.ScratchState state = (Models.ScratchState) result.data;
                        token = state.token;
                        normalCost = state.normalCost;
                        deluxeCost = state.deluxeCost;
                        updateScratchStats(state.silver, state.luck, state.luckCap, state.luckPercent, state.originLevel);
                        normal.setText("\u666e\u901a \u00b7 " + normalCost + "\u767d\u94f6");deluxe.setText("\u8c6a\u534e \u00b7 " + deluxeCost + "\u767d\u94f6");normal.setEnabled(true);deluxe.setEnabled(true);status.setText("");
                } else {
                        status.setText(result.message);
                    }
                });
            });
        }

        /**
         * Refuses while a purchase is pending or before a token exists. A stale result is dropped
         * without clearing busy, so that instance stays locked.
         */
        private void buy(String type) { if (busy || token.length() == 0) return;busy = true;normal.setEnabled(false);deluxe.setEnabled(false);status.setText("\u51fa\u7968\u4e2d\u2026");io.execute(() -> {
                ApiClient.Result result = api.buyScratch(type, token);
                // Both buttons are re-enabled after any applied result, success or failure.
                main.post(() -> { if (generation != cardPageGeneration || activeTab != TAB_CARDS) return;busy = false;normal.setEnabled(true);deluxe.setEnabled(true);
                    if (result.ok && result.data != null) { Models.ScratchResult ticket = (Models.ScratchResult) result.data;
                        // The token is replaced only when the response carries a non-empty one;
                        // otherwise the previous token is used for the next purchase.
                        if (ticket.token.length() > 0) token = ticket.token;
                        updateScratchStats(ticket.silver, ticket.luck, ticket.luckCap, ticket.luckPercent, ticket.originLevel);status.setText("");
                        showScratchDialog(ticket);
                    } else {
                    status.setText(result.message);
                    }
                });
            });
        }

        /**
         * Percent times 10 is rounded and clamped to the bar's 0..1000 range, e.g. 37.45 gives 375
         * and 120 gives 1000. The level is clamped to 0..3, so 5 shows as 3 and -1 as 0. Level 3
         * switches the label text instead of showing the n/3 count.
         */
        private void updateScratchStats(double nextSilver, float nextLuck, float nextLuckCap, float nextLuckPercent, int level) {silver.setText(formatAmount(nextSilver));luck.setText(formatAmount(nextLuck) + " / " + formatAmount(nextLuckCap));luckBar.setProgress(Math.max(0, Math.min(1000, Math.round(nextLuckPercent * 10f))));int safeLevel = Math.max(0, Math.min(3, level));originPyramid.setLevel(safeLevel);originState.setText(safeLevel >= 3 ? "\u4e0b\u6b21\u5fc5\u4e2d S+" : "\u672c\u6e90 " + safeLevel + "/3");
        }

        /**
         * The grid is always 2x2. Cell i goes to row i/2, column i%2. Missing cells render as
         * empty frames, and cells past the fourth are ignored.
         */
        private void renderScratchRewards(LinearLayout grid, List<Models.ScratchCell> cells) {
            grid.removeAllViews();
            for (int row = 0; row < 2; row += 1) {
                LinearLayout line = Ui.row(MainActivity.this);
                for (int column = 0; column < 2; column += 1) {
                    int index = row * 2 + column;
                    View item = scratchRewardView(index < cells.size() ? cells.get(index) : null);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1f);
                    if (column > 0) params.leftMargin = Ui.dp(MainActivity.this, 7);
                    line.addView(item, params);
                }
                // A height of 0 with weight 1 splits the grid height evenly between the two rows.
                // The spacer is added only between them.
                grid.addView(line, new LinearLayout.LayoutParams(-1, 0, 1f));
                if (row == 0) grid.addView(Ui.spacer(MainActivity.this, 7));
            }
        }

        /**
         * Result dialog. The coating sits over the reward grid, and the two buy buttons close the
         * dialog and start another purchase.
         */
        private void showScratchDialog(Models.ScratchResult ticket) {
            Dialog dialog = Ui.dialog(MainActivity.this);dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            FrameLayout modalRoot = new FrameLayout(MainActivity.this);
            modalRoot.setBackgroundColor(Color.TRANSPARENT);LinearLayout panel = Ui.column(MainActivity.this);panel.setPadding(Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 12));panel.setBackground(Ui.bordered(Color.rgb(14, 15, 21), Color.argb(104, 255, 255, 255), 24, MainActivity.this));Ui.prepareDialogEnter(panel);LinearLayout header = Ui.row(MainActivity.this);header.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = Ui.text(MainActivity.this,
                    "deluxe".equals(ticket.ticketType) ? "\u8c6a\u534e\u522e\u522e\u4e50" : "\u666e\u901a\u522e\u522e\u4e50", 16, Ui.TEXT);title.setTypeface(Typeface.DEFAULT_BOLD);header.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));Button close = Ui.button(MainActivity.this, "\u00d7", false);
            // Clipping is off, so children of the ticket frame may draw past its bounds.
            close.setTextSize(18);close.setPadding(0, 0, 0, 0);header.addView(close, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 38), Ui.dp(MainActivity.this, 38)));panel.addView(header);FrameLayout ticketFrame = new FrameLayout(MainActivity.this);ticketFrame.setClipChildren(false);ticketFrame.setClipToPadding(false);LinearLayout grid = Ui.column(MainActivity.this);ticketFrame.addView(grid, new FrameLayout.LayoutParams(-1, -1));renderScratchRewards(grid, ticket.cells);
            // The ticket height is the screen height minus 210dp, kept between 268dp and 390dp. A
            // 700dp-tall screen gives 390dp; a 400dp screen gives 268dp.
            int mediaHeight = Math.min(Ui.dp(MainActivity.this, 390), Math.max(Ui.dp(MainActivity.this, 268), getResources().getDisplayMetrics().heightPixels - Ui.dp(MainActivity.this, 210)));
            LinearLayout.LayoutParams ticketParams = new LinearLayout.LayoutParams(-1, mediaHeight);ticketParams.topMargin = Ui.dp(MainActivity.this, 9);panel.addView(ticketFrame, ticketParams);
            NativeViews.ScratchCoatingView coating = new NativeViews.ScratchCoatingView(MainActivity.this);
            // Added after the grid, so the coating draws on top of the rewards until scratched.
            ticketFrame.addView(coating, new FrameLayout.LayoutParams(-1, -1));coating.reset();
            Button revealAll = Ui.button(MainActivity.this, "\u4e00\u952e\u522e\u5f00", true);
            LinearLayout.LayoutParams revealParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 44));revealParams.topMargin = Ui.dp(MainActivity.this, 10);panel.addView(revealAll, revealParams);
            LinearLayout shop = Ui.row(MainActivity.this);
            Button buyNormal = Ui.button(MainActivity.this, "\u518d\u4e70\u666e\u901a \u00b7 " + normalCost + "\u767d\u94f6", false);
            Button buyDeluxe = Ui.button(MainActivity.this, "\u518d\u4e70\u8c6a\u534e \u00b7 " + deluxeCost + "\u767d\u94f6", false);
            buyNormal.setTextSize(12);buyDeluxe.setTextSize(12);shop.addView(buyNormal, new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 41), 1f));LinearLayout.LayoutParams buyParams =
                    new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 41), 1f);buyParams.leftMargin = Ui.dp(MainActivity.this, 7);shop.addView(buyDeluxe, buyParams);LinearLayout.LayoutParams shopParams =
                    new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 41));shopParams.topMargin = Ui.dp(MainActivity.this, 8);panel.addView(shop, shopParams);
            // The panel is 24dp narrower than the screen, but never wider than 430dp.
            int modalWidth = Math.min(getResources().getDisplayMetrics().widthPixels - Ui.dp(MainActivity.this, 24), Ui.dp(MainActivity.this, 430));
            FrameLayout.LayoutParams modalParams = new FrameLayout.LayoutParams(modalWidth, -2, Gravity.CENTER);
            modalRoot.addView(panel, modalParams);
            dialog.setContentView(modalRoot);
            // Outside-touch cancel is off; backdrop taps are handled by the modalRoot listener
            // instead.
            dialog.setCanceledOnTouchOutside(false);Window w = dialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Window animations are turned off; the panel's entry is run by Ui.dialogEnter
                // when the dialog shows.
                w.setWindowAnimations(0);w.setDimAmount(0.86f);
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);}close.setOnClickListener(v -> Ui.dismissDialog(dialog));revealAll.setOnClickListener(v -> coating.revealAll());
            // Once the coating reports a full reveal, the reveal-all button is disabled.
            coating.setRevealListener(() -> revealAll.setEnabled(false));
            // The dialog closes even when buy() then returns early because a purchase is pending
            // or no token exists.
            buyNormal.setOnClickListener(v -> { Ui.dismissDialog(dialog);
                buy("normal");});buyDeluxe.setOnClickListener(v -> { Ui.dismissDialog(dialog);
                buy("deluxe");});
            // Only taps on the backdrop itself close the dialog; the panel swallows its own taps.
            modalRoot.setOnClickListener(v -> { if (v == modalRoot) Ui.dismissDialog(dialog);
            });panel.setOnClickListener(v -> {});dialog.setOnShowListener(d -> { Window modal = dialog.getWindow();
                // The window is stretched to full screen on show, so modalRoot covers the whole
                // display and receives the backdrop taps.
                if (modal != null) modal.setLayout(-1, -1); Ui.dialogEnter(panel);
            });dialog.show();
        }

        /**
         * A null cell yields an empty frame with rarity "C". Currency cells show the amount; all
         * other kinds show media and open a preview on tap.
         */
        private View scratchRewardView(Models.ScratchCell cell) {
            NativeViews.RarityFrameLayout frame = new NativeViews.RarityFrameLayout(MainActivity.this);
            frame.setPadding(Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2));frame.setRarity(cell == null ? "C" : cell.rarity);
            if (cell == null) return frame;
            if ("currency".equals(cell.kind)) {
                LinearLayout silverView = Ui.column(MainActivity.this);
                silverView.setGravity(Gravity.CENTER);
                TextView icon = Ui.text(MainActivity.this, "\u25c7", 34, Color.rgb(201, 220, 244));icon.setGravity(Gravity.CENTER);silverView.addView(icon);
                TextView amount = Ui.text(MainActivity.this, "+" + cell.amount + " \u767d\u94f6", 14, Ui.TEXT);amount.setTypeface(Typeface.DEFAULT_BOLD);amount.setGravity(Gravity.CENTER);silverView.addView(amount);frame.addView(silverView, new FrameLayout.LayoutParams(-1, -1));
            } else {
                NativeViews.CardMediaView media = new NativeViews.CardMediaView(MainActivity.this, 11);
                media.bind(cell.image, cell.mediaType, cell.animated, 800, true);frame.addView(media, new FrameLayout.LayoutParams(-1, -1));
                TextView name = Ui.text(MainActivity.this, cell.name, 9.5f, Ui.TEXT);name.setGravity(Gravity.CENTER);name.setSingleLine(true);name.setEllipsize(TextUtils.TruncateAt.END);name.setBackgroundColor(Color.argb(196, 5, 6, 10));frame.addView(name, new FrameLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 25), Gravity.BOTTOM));frame.setOnClickListener(v -> {
                    // Only these fields are copied into the preview item; the others keep their
                    // CardItem defaults.
                    Models.CardItem preview = new Models.CardItem();preview.id = cell.id;preview.name = cell.name;preview.rarity = cell.rarity;preview.image = cell.image;preview.mediaType = cell.mediaType;preview.animated = cell.animated;openCardMedia(preview);
                });
            }return frame;}
    }

    /**
     * One screen per cards-page generation. Its token and busy flag are read and written only on
     * the main thread: from click handlers or from callbacks posted to main.
     */
    private final class NativeSynthesisScreen {
        private final int generation;
        private final LinearLayout recipeHost;
        private final TextView status;
        private String token = "";
        private boolean busy;

        /**
         * The generation is captured here so that late network replies can be told apart from
         * replies for a rebuilt page.
         */
        NativeSynthesisScreen(int generation) {
            this.generation = generation;
            recipeHost = Ui.column(MainActivity.this);
            status = Ui.text(MainActivity.this, "", 12, Ui.MUTED);
            status.setGravity(Gravity.CENTER);
        }

        View build() {
            LinearLayout layout = standardContent();
            layout.setPadding(Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 124));
            TextView title = Ui.text(MainActivity.this, "合成", 27, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            layout.addView(title);
            status.setPadding(0, Ui.dp(MainActivity.this, 8), 0, Ui.dp(MainActivity.this, 10));
            layout.addView(status);
            // The spinner stays until load() delivers its result. Both outcomes clear recipeHost.
            recipeHost.addView(Ui.centerProgress(MainActivity.this));
            layout.addView(recipeHost);
            return pageScroll(layout);
        }

        void load() {
            io.execute(new Runnable() {
                @Override
                public void run() {
                    final ApiClient.Result result = api.synthesisState();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // Ignore results that arrive after the cards page was left or rebuilt.
                            if (generation != cardPageGeneration || activeTab != TAB_CARDS) return;
                            if (!result.ok || result.data == null) {
                                status.setText(result.message);
                                recipeHost.removeAllViews();
                                return;
                            }
                            // This token is required by synthesize(). While it is empty, every
                            // synthesis request is dropped.
                            token = ((Models.SynthesisState) result.data).token;
                            status.setText("");
                            render(((Models.SynthesisState) result.data).recipes);
                        }
                    });
                }
            });
        }

        private void render(List<Models.SynthesisRecipe> recipes) {
            recipeHost.removeAllViews();
            // An empty or null list shows a placeholder instead of cards.
            if (recipes == null || recipes.isEmpty()) {
                recipeHost.addView(emptyText("暂无可用合成配方"));
                return;
            }
            for (int index = 0; index < recipes.size(); index++) {
                final Models.SynthesisRecipe recipe = recipes.get(index);
                LinearLayout card = Ui.column(MainActivity.this);
                card.setPadding(Ui.dp(MainActivity.this, 10), Ui.dp(MainActivity.this, 11), Ui.dp(MainActivity.this, 10), Ui.dp(MainActivity.this, 11));
                card.setBackground(Ui.bordered(Color.rgb(16, 17, 23), Color.argb(78, 255, 255, 255), 17, MainActivity.this));

                TextView name = Ui.text(MainActivity.this, recipe.name, 14, Ui.TEXT);
                name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                card.addView(name);

                HorizontalScrollView scroll = new HorizontalScrollView(MainActivity.this);
                scroll.setHorizontalScrollBarEnabled(false);
                scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
                LinearLayout row = Ui.row(MainActivity.this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, Ui.dp(MainActivity.this, 9), 0, Ui.dp(MainActivity.this, 4));
                // recipe.ingredients must be non-null. With n ingredients, n - 1 plus signs are
                // inserted between them.
                for (int ingredientIndex = 0; ingredientIndex < recipe.ingredients.size(); ingredientIndex++) {
                    Models.SynthesisIngredient ingredient = recipe.ingredients.get(ingredientIndex);
                    // The caption shows owned / required. For example, 2 / 3 is not satisfied, so
                    // the image is dimmed and the caption turns red.
                    row.addView(synthesisCard(ingredient.card, ingredient.owned + " / " + ingredient.quantity, ingredient.owned >= ingredient.quantity),
                            new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 78), Ui.dp(MainActivity.this, 146)));
                    if (ingredientIndex + 1 < recipe.ingredients.size()) {
                        TextView plusSign = Ui.text(MainActivity.this, "+", 20, Ui.MUTED);
                        plusSign.setGravity(Gravity.CENTER);
                        row.addView(plusSign, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 28), Ui.dp(MainActivity.this, 112)));
                    }
                }
                TextView equalsSign = Ui.text(MainActivity.this, "=", 21, Ui.TEXT);
                equalsSign.setGravity(Gravity.CENTER);
                row.addView(equalsSign, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 34), Ui.dp(MainActivity.this, 112)));
                // The result card is always drawn as owned. When the result is missing, its
                // caption falls back to a fixed label.
                row.addView(synthesisCard(recipe.result, recipe.result == null ? "成品" : recipe.result.name, true),
                        new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 78), Ui.dp(MainActivity.this, 146)));
                scroll.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                card.addView(scroll);

                Button synthesize = Ui.button(MainActivity.this, "合成", recipe.ready);
                // busy is read only when the card is rendered. Setting busy later does not disable
                // buttons that are already shown.
                synthesize.setEnabled(recipe.ready && !busy);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 43));
                buttonParams.topMargin = Ui.dp(MainActivity.this, 8);
                card.addView(synthesize, buttonParams);
                synthesize.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click handler checks again because the button may still look enabled
                        // while a request is in flight.
                        if (recipe.ready && !busy) synthesize(recipe.key);
                    }
                });
                recipeHost.addView(card);
                // Spacers go only between cards, never after the last one.
                if (index + 1 < recipes.size()) recipeHost.addView(Ui.spacer(MainActivity.this, 10));
            }
        }

        private View synthesisCard(final Models.CardItem card, String caption, boolean owned) {
            LinearLayout layout = Ui.column(MainActivity.this);
            layout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            NativeViews.RarityFrameLayout frame = new NativeViews.RarityFrameLayout(MainActivity.this);
            // A null card gets the "C" frame, no image and no click handler.
            frame.setRarity(card == null ? "C" : card.rarity);
            frame.setPadding(Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2));
            NativeViews.CardMediaView image = new NativeViews.CardMediaView(MainActivity.this, 9);
            if (card != null) image.bind(card.image, card.mediaType, card.animated, 640, false);
            // Unmet ingredients are drawn at 38% opacity.
            image.setAlpha(owned ? 1f : 0.38f);
            frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (card != null) frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCardMedia(card);
                }
            });
            layout.addView(frame, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 72), Ui.dp(MainActivity.this, 108)));

            TextView label = Ui.text(MainActivity.this, caption, 10.5f, owned ? Ui.TEXT : Color.rgb(244, 99, 116));
            label.setGravity(Gravity.CENTER);
            label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 28));
            params.topMargin = Ui.dp(MainActivity.this, 4);
            layout.addView(label, params);
            return layout;
        }

        private void synthesize(final String key) {
            // This blocks a second request while one is running, and blocks any request before
            // state with a token has loaded.
            if (busy || token.length() == 0) return;
            busy = true;
            status.setText("合成中…");
            io.execute(new Runnable() {
                @Override
                public void run() {
                    final ApiClient.Result result = api.synthesize(key, token);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // A reply for a stale screen returns before busy is reset. Only the
                            // current screen clears its flag.
                            if (generation != cardPageGeneration || activeTab != TAB_CARDS) return;
                            busy = false;
                            if (!result.ok || result.data == null) {
                                status.setText(result.message);
                                // On failure the whole state is reloaded, which fetches a new
                                // token and recipe list and replaces the cards.
                                load();
                                return;
                            }
                            status.setText("合成成功");
                            // On success the returned recipes are rendered again, but the token
                            // from the last load is kept.
                            render(((Models.SynthesisState) result.data).recipes);
                        }
                    });
                }
            });
        }
    }

    /**
     * One decomposition screen, tied to the value of cardPageGeneration it was built under. Its
     * fields are read and written only on the main thread; background work sees only copies handed
     * to it.
     */
    private final class NativeDecomposeScreen {
        private final int generation;
        private final ListView list;
        private final TextView shardBalance;
        private final TextView estimate;
        private final TextView status;
        private final Button selectAll;
        private final Button clear;
        private final Button confirm;
        private final DecomposeAdapter adapter;
        /**
         * Maps userCardId to the number of copies chosen. Insertion order is kept, so the request
         * lists cards in the order they were first picked.
         */
        private final Map<Integer, Integer> selected = new LinkedHashMap<>();
        private String token = "";
        private int shards;
        private boolean busy;

        NativeDecomposeScreen(int generation) {
            this.generation = generation;
            list = new ListView(MainActivity.this);
            shardBalance = Ui.text(MainActivity.this, "—", 18, Ui.TEXT);
            estimate = Ui.text(MainActivity.this, "已选 0 张 · 预计 0 碎片", 12, Ui.MUTED);
            status = Ui.text(MainActivity.this, "", 11.5f, Ui.MUTED);
            selectAll = Ui.button(MainActivity.this, "全选当前", false);
            clear = Ui.button(MainActivity.this, "清空", false);
            confirm = Ui.button(MainActivity.this, "确认分解", true);
            adapter = new DecomposeAdapter();
        }

        View build() {
            list.setBackgroundColor(Ui.BG);
            list.setDivider(new ColorDrawable(Color.TRANSPARENT));
            list.setDividerHeight(0);
            list.setSelector(new ColorDrawable(Color.TRANSPARENT));
            list.setVerticalScrollBarEnabled(false);
            list.setClipChildren(false);
            list.setClipToPadding(false);
            // The 124dp bottom padding, with clipToPadding off, lets the last row scroll up clear
            // of the bottom edge.
            list.setPadding(Ui.dp(MainActivity.this, 14), 0, Ui.dp(MainActivity.this, 14),
                    Ui.dp(MainActivity.this, 124));
            list.setCacheColorHint(Color.TRANSPARENT);
            list.setScrollingCacheEnabled(false);

            LinearLayout header = Ui.column(MainActivity.this);
            header.setPadding(0, Ui.dp(MainActivity.this, 16), 0, Ui.dp(MainActivity.this, 12));
            TextView title = Ui.text(MainActivity.this, "分解", 27, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            header.addView(title);
            header.addView(Ui.spacer(MainActivity.this, 10));

            LinearLayout balanceRow = Ui.row(MainActivity.this);
            balanceRow.setGravity(Gravity.CENTER);
            balanceRow.setPadding(Ui.dp(MainActivity.this, 12), 0, Ui.dp(MainActivity.this, 12), 0);
            balanceRow.setBackground(Ui.bordered(Color.rgb(18, 19, 25),
                    Color.argb(82, 255, 255, 255), 14, MainActivity.this));
            balanceRow.addView(shardBalance);
            TextView shardLabel = Ui.text(MainActivity.this, "灵异碎片", 11, Ui.MUTED);
            LinearLayout.LayoutParams shardLabelParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            shardLabelParams.leftMargin = Ui.dp(MainActivity.this, 7);
            balanceRow.addView(shardLabel, shardLabelParams);
            header.addView(balanceRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 54)));

            estimate.setGravity(Gravity.CENTER);
            estimate.setPadding(0, Ui.dp(MainActivity.this, 9), 0, Ui.dp(MainActivity.this, 7));
            header.addView(estimate);
            LinearLayout actionRow = Ui.row(MainActivity.this);
            actionRow.addView(selectAll, new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 40), 1));
            LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(
                    0, Ui.dp(MainActivity.this, 40), 0.72f);
            clearParams.leftMargin = Ui.dp(MainActivity.this, 6);
            actionRow.addView(clear, clearParams);
            LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
                    0, Ui.dp(MainActivity.this, 40), 1);
            confirmParams.leftMargin = Ui.dp(MainActivity.this, 6);
            actionRow.addView(confirm, confirmParams);
            header.addView(actionRow);
            status.setGravity(Gravity.CENTER);
            status.setPadding(0, Ui.dp(MainActivity.this, 7), 0, Ui.dp(MainActivity.this, 4));
            header.addView(status);

            // The keys, labels and buttons are parallel arrays indexed alike; keys must match
            // CardItem.type exactly.
            final String[] filterKeys = {"ghost", "scene", "collab", "item"};
            final String[] filterLabels = {"鬼卡", "场景卡", "纪念卡", "道具卡"};
            final Button[] filterButtons = new Button[4];
            LinearLayout filterRow = Ui.row(MainActivity.this);
            filterRow.setGravity(Gravity.CENTER);
            filterRow.setPadding(0, Ui.dp(MainActivity.this, 5), 0, 0);
            for (int i = 0; i < filterButtons.length; i++) {
                // The first button starts active to match the adapter's default "ghost" filter.
                Button filterButton = Ui.button(MainActivity.this, filterLabels[i], i == 0);
                filterButton.setTextSize(12);
                LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(
                        0, Ui.dp(MainActivity.this, 37), 1);
                if (i > 0) filterParams.leftMargin = Ui.dp(MainActivity.this, 6);
                filterRow.addView(filterButton, filterParams);
                filterButtons[i] = filterButton;
                final int index = i;
                filterButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        adapter.setFilter(filterKeys[index]);
                        for (int j = 0; j < filterButtons.length; j++) {
                            styleCardAlbumFilter(filterButtons[j], j == index);
                        }
                        // Refreshed because select-all depends on how many visible cards are
                        // eligible.
                        updateSelectionState();
                    }
                });
            }
            header.addView(filterRow);
            // The header is not selectable and scrolls with the rows.
            list.addHeaderView(header, null, false);
            list.setAdapter(adapter);

            selectAll.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { selectAllVisible(); }
            });
            clear.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    selected.clear();
                    adapter.notifyDataSetChanged();
                    updateSelectionState();
                }
            });
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { confirmDecompose(); }
            });
            updateSelectionState();
            return list;
        }

        void load() {
            status.setText("加载中…");
            io.execute(new Runnable() {
                @Override public void run() {
                    final ApiClient.Result result = api.decomposeState();
                    main.post(new Runnable() {
                        @Override public void run() {
                            // Drop the result if the screen was rebuilt or another tab is showing,
                            // so a late response never writes into discarded views.
                            if (generation != cardPageGeneration || activeTab != TAB_CARDS) return;
                            if (result.ok && result.data != null) {
                                Models.DecomposeState state = (Models.DecomposeState) result.data;
                                token = state.token;
                                shards = state.shards;
                                shardBalance.setText(String.valueOf(shards));
                                // A reload discards every pick, since the card list and the
                                // quantities allowed may have changed.
                                selected.clear();
                                adapter.replaceAll(state.cards);
                                // eligibleCount only looks at the current filter, so this message
                                // means none are eligible under that filter.
                                status.setText(adapter.eligibleCount() > 0 ? "" : "暂无可分解的重复卡牌");
                                updateSelectionState();
                            } else {
                                status.setText(result.message);
                            }
                        }
                    });
                }
            });
        }

        /**
         * Tap adds one copy and long press jumps to the maximum. With a maximum of 3, taps go 1,
         * 2, 3, then 0.
         */
        private void increment(Models.CardItem card, boolean toMax) {
            // Ignored while a request is in flight, and for cards with no usable id or nothing to
            // give up.
            if (busy || card == null || card.userCardId <= 0 || card.maxDecompose <= 0) return;
            // No entry means zero copies picked.
            int current = selected.containsKey(card.userCardId) ? selected.get(card.userCardId) : 0;
            int next = toMax ? card.maxDecompose : current + 1;
            // Going past the maximum wraps back to zero, deselecting the card.
            next = next <= card.maxDecompose ? next : 0;
            if (next <= 0) selected.remove(card.userCardId);
            else selected.put(card.userCardId, next);
            adapter.notifyDataSetChanged();
            updateSelectionState();
        }

        private void selectAllVisible() {
            if (busy) return;
            for (Models.CardItem card : adapter.visibleItems()) {
                if (card == null || card.userCardId <= 0 || card.maxDecompose <= 0) continue;
                // Overwrites any smaller pick with the maximum; cards hidden by the filter keep
                // their picks.
                selected.put(card.userCardId, card.maxDecompose);
            }
            adapter.notifyDataSetChanged();
            updateSelectionState();
        }

        private void updateSelectionState() {
            int selectedCount = 0;
            int selectedShards = 0;
            for (Models.CardItem card : adapter.allItems()) {
                if (card == null || !selected.containsKey(card.userCardId)) continue;
                // Clamped to 0..maxDecompose. Picks are summed over all cards, not just the
                // visible filter, so they survive filter changes.
                int quantity = Math.min(card.maxDecompose, Math.max(0, selected.get(card.userCardId)));
                selectedCount += quantity;
                // Two copies worth 5 shards each add 10.
                selectedShards += quantity * card.shardValue;
            }
            estimate.setText("已选 " + selectedCount + " 张 · 预计 " + selectedShards + " 碎片");
            // Confirming also needs the token from the last successful load.
            confirm.setEnabled(!busy && selectedCount > 0 && token.length() > 0);
            clear.setEnabled(!busy && selectedCount > 0);
            selectAll.setEnabled(!busy && adapter.eligibleCount() > 0);
        }

        private void confirmDecompose() {
            if (busy || selected.isEmpty() || token.length() == 0) return;
            // Set before the request goes out, so taps, select-all and a second confirm are
            // refused until the reply is handled.
            busy = true;
            status.setText("分解中…");
            updateSelectionState();
            // The worker thread gets a snapshot, never the live map that the main thread edits.
            final Map<Integer, Integer> request = new LinkedHashMap<>(selected);
            io.execute(new Runnable() {
                @Override public void run() {
                    final ApiClient.Result result = api.bulkDecompose(request, token);
                    main.post(new Runnable() {
                        @Override public void run() {
                            if (generation != cardPageGeneration || activeTab != TAB_CARDS) return;
                            // busy is cleared only while this screen is current. A replaced screen
                            // stays busy and is simply abandoned.
                            busy = false;
                            if (result.ok && result.data != null) {
                                Models.DecomposeResult outcome = (Models.DecomposeResult) result.data;
                                // Shows the gain at once. The load below then refetches the
                                // balance, token and cards from the server.
                                shards += outcome.shardGain;
                                shardBalance.setText(String.valueOf(shards));
                                status.setText(outcome.message);
                                selected.clear();
                                updateSelectionState();
                                load();
                            } else {
                                status.setText(result.message);
                                updateSelectionState();
                            }
                        }
                    });
                }
            });
        }

        /**
         * Shows the filtered cards three to a row; the list's positions are rows, not cards.
         */
        private final class DecomposeAdapter extends BaseAdapter {
            private final List<Models.CardItem> all = new ArrayList<>();
            private final List<Models.CardItem> visible = new ArrayList<>();
            private String filter = "ghost";

            void replaceAll(List<Models.CardItem> cards) {
                all.clear();
                if (cards != null) all.addAll(cards);
                applyFilter();
            }

            void setFilter(String nextFilter) {
                // A null filter falls back to "ghost", the same default the first button shows.
                filter = nextFilter == null ? "ghost" : nextFilter;
                applyFilter();
            }

            private void applyFilter() {
                visible.clear();
                for (Models.CardItem card : all) {
                    // Only exact type matches are shown, and null cards never reach visible.
                    if (card != null && filter.equals(card.type)) visible.add(card);
                }
                notifyDataSetChanged();
            }

            List<Models.CardItem> allItems() { return all; }
            List<Models.CardItem> visibleItems() { return visible; }
            int eligibleCount() {
                int count = 0;
                // Safe to dereference because applyFilter keeps nulls out of visible.
                for (Models.CardItem item : visible) if (item.maxDecompose > 0) count++;
                return count;
            }
            Models.CardItem at(int position) {
                return position < 0 || position >= visible.size() ? null : visible.get(position);
            }
            /**
             * Rounds up: 7 cards make 3 rows, and the last row holds one card.
             */
            @Override public int getCount() { return (visible.size() + 2) / 3; }
            /**
             * A row is represented by its first card.
             */
            @Override public Models.CardItem getItem(int position) { return at(position * 3); }
            @Override public long getItemId(int position) {
                Models.CardItem item = getItem(position);
                // Falls back to the row index when the row has no card.
                return item != null ? item.id : position;
            }

            @Override public View getView(int rowIndex, View convertView, ViewGroup parent) {
                DecomposeRow row = convertView instanceof DecomposeRow
                        ? (DecomposeRow) convertView : new DecomposeRow();
                // Row 2 shows visible cards 6, 7 and 8.
                row.bind(rowIndex * 3);
                return row;
            }

            private final class DecomposeRow extends LinearLayout {
                private final DecomposeCell[] cells = new DecomposeCell[3];

                DecomposeRow() {
                    super(MainActivity.this);
                    setOrientation(HORIZONTAL);
                    setGravity(Gravity.TOP);
                    setClipChildren(false);
                    setPadding(0, Ui.dp(MainActivity.this, 8), 0, Ui.dp(MainActivity.this, 9));
                    for (int i = 0; i < cells.length; i++) {
                        FrameLayout frame = new FrameLayout(MainActivity.this);
                        frame.setClipChildren(false);
                        cells[i] = new DecomposeCell();
                        // Card faces are 1.5 times as tall as wide. The extra 55dp holds the 6dp
                        // margin and the 43dp name block.
                        int cardHeight = Math.round(cardAlbumCardWidth() * 1.5f);
                        frame.addView(cells[i], new FrameLayout.LayoutParams(
                                cardAlbumCardWidth(), cardHeight + Ui.dp(MainActivity.this, 55),
                                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
                        addView(frame, new LinearLayout.LayoutParams(0,
                                cardHeight + Ui.dp(MainActivity.this, 55), 1));
                    }
                }

                void bind(int start) {
                    // Indices past the end come back null, which hides that cell.
                    for (int i = 0; i < cells.length; i++) cells[i].bind(at(start + i));
                }
            }

            /**
             * One card tile. Its listeners act on whatever card it was last bound to, since rows
             * are recycled.
             */
            private final class DecomposeCell extends LinearLayout {
                private final NativeViews.RarityFrameLayout face;
                private final NativeViews.CardMediaView media;
                private final TextView counter;
                private final TextView name;
                private Models.CardItem bound;

                DecomposeCell() {
                    super(MainActivity.this);
                    setOrientation(VERTICAL);
                    setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    face = new NativeViews.RarityFrameLayout(MainActivity.this);
                    face.setPadding(Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2),
                            Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2));
                    media = new NativeViews.CardMediaView(MainActivity.this, 9);
                    face.addView(media, new FrameLayout.LayoutParams(-1, -1));
                    counter = Ui.text(MainActivity.this, "", 9.5f, Ui.TEXT);
                    counter.setGravity(Gravity.CENTER);
                    counter.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    counter.setBackground(Ui.bordered(Color.argb(220, 8, 9, 13),
                            Color.argb(92, 255, 255, 255), 9, MainActivity.this));
                    FrameLayout.LayoutParams counterParams = new FrameLayout.LayoutParams(
                            Ui.dp(MainActivity.this, 50), Ui.dp(MainActivity.this, 22), Gravity.TOP | Gravity.END);
                    counterParams.topMargin = counterParams.rightMargin = Ui.dp(MainActivity.this, 5);
                    face.addView(counter, counterParams);
                    int cardWidth = cardAlbumCardWidth();
                    addView(face, new LinearLayout.LayoutParams(cardWidth, Math.round(cardWidth * 1.5f)));
                    name = Ui.text(MainActivity.this, "", 10.0f, Ui.TEXT);
                    name.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    name.setMaxLines(2);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                            -1, Ui.dp(MainActivity.this, 43));
                    nameParams.topMargin = Ui.dp(MainActivity.this, 6);
                    addView(name, nameParams);

                    setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) { increment(bound, false); }
                    });
                    setOnLongClickListener(new View.OnLongClickListener() {
                        @Override public boolean onLongClick(View view) {
                            increment(bound, true);
                            // Consuming the long press keeps a click from also firing and adding
                            // one more.
                            return true;
                        }
                    });
                }

                void bind(Models.CardItem card) {
                    bound = card;
                    if (card == null) {
                        // INVISIBLE keeps the cell's width, so the remaining cards stay in their
                        // columns.
                        setVisibility(View.INVISIBLE);
                        media.bind("", "image", false, 480, false);
                        return;
                    }
                    setVisibility(View.VISIBLE);
                    face.setRarity(card.rarity);
                    media.bind(card.image, card.mediaType, card.animated, 500, false);
                    int quantity = selected.containsKey(card.userCardId)
                            ? selected.get(card.userCardId) : 0;
                    boolean eligible = card.maxDecompose > 0;
                    face.setAlpha(eligible ? 1f : 0.34f);
                    // Picked cards are enlarged by 4.5%. The row and frame turn off child clipping
                    // so the larger face is not cut off.
                    face.setScaleX(quantity > 0 ? 1.045f : 1f);
                    face.setScaleY(quantity > 0 ? 1.045f : 1f);
                    face.setElevation(Ui.dp(MainActivity.this, quantity > 0 ? 9 : 2));
                    // Reads like "2/3"; cards that cannot be given up show a lock label instead.
                    counter.setText(eligible ? quantity + "/" + card.maxDecompose : "锁定");
                    counter.setTextColor(quantity > 0 ? Color.rgb(255, 149, 164) : Ui.TEXT);
                    name.setText(card.name + (eligible
                            ? "\n+" + card.shardValue + " 碎片/张" : ""));
                    setContentDescription(card.name + (eligible
                            ? "，最多分解 " + card.maxDecompose + " 张" : "，不可分解"));
                }
            }
        }
    }

    /**
     * Skin shop page bound to one cardPageGeneration; its callbacks only apply while that
     * generation is current and activeTab is TAB_CARDS.
     */
    private final class NativeSkinShopScreen {
        private final int generation;
        private final TextView balance;
        private final TextView status;
        private final LinearLayout poolHost;
        private Models.SkinShopState state;
        /**
         * True while an exchange request is in flight; render() reads it to disable every exchange
         * button, not just the one tapped.
         */
        private boolean busy;

        NativeSkinShopScreen(int generation) {
            this.generation = generation;
            balance = Ui.text(MainActivity.this, "—", 17, Ui.TEXT);
            status = Ui.text(MainActivity.this, "", 11.5f, Ui.MUTED);
            poolHost = Ui.column(MainActivity.this);
        }

        View build() {
            LinearLayout page = standardContent();
            page.setPadding(Ui.dp(MainActivity.this,14), Ui.dp(MainActivity.this,16), Ui.dp(MainActivity.this,14), Ui.dp(MainActivity.this,124));
            TextView title = Ui.text(MainActivity.this, "皮肤商店", 27, Ui.TEXT);
            title.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
            page.addView(title);
            page.addView(Ui.spacer(MainActivity.this,10));
            page.addView(shopBalanceBox(balance), new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this,54)));
            status.setGravity(Gravity.CENTER);
            status.setPadding(0,Ui.dp(MainActivity.this,9),0,Ui.dp(MainActivity.this,7));
            page.addView(status);
            page.addView(poolHost);
            return pageScroll(page);
        }

        /**
         * Shows a loading text, then fills state on success or shows the server message on
         * failure; a reply arriving after the page changed is ignored.
         */
        void load() {
            status.setText("加载中…");
            io.execute(new Runnable(){public void run(){
                ApiClient.Result result=api.skinShopState();
                main.post(new Runnable(){public void run(){
                    // TAB_CARDS is the tab these shop screens live on; a reply for another generation
                    // or tab is discarded untouched.
                    if(generation!=cardPageGeneration||activeTab!=TAB_CARDS)return;
                    if(result.ok&&result.data!=null){
                        state=(Models.SkinShopState)result.data;
                        balance.setText(String.valueOf(state.shards));
                        status.setText("");
                        render();
                    } else status.setText(result.message);
                }});
            }});
        }

        /**
         * Rebuilds every pool panel from state, so it runs again after any change to busy, shards
         * or ownership.
         */
        private void render() {
            poolHost.removeAllViews();
            if(state==null||state.pools.isEmpty()){poolHost.addView(emptyText("暂无可兑换皮肤"));return;}
            for(int i=0;i<state.pools.size();i++){
                final Models.SkinShopPool pool=state.pools.get(i);
                LinearLayout panel=shopPanel();
                LinearLayout head=Ui.row(MainActivity.this);
                head.setGravity(Gravity.CENTER_VERTICAL);
                TextView grade=Ui.text(MainActivity.this,pool.grade+"皮肤",15,Ui.TEXT);
                grade.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);
                head.addView(grade,new LinearLayout.LayoutParams(0,-2,1));
                head.addView(Ui.text(MainActivity.this,pool.cost+" 碎片",11,Ui.MUTED));
                panel.addView(head);
                android.widget.HorizontalScrollView scroller=new android.widget.HorizontalScrollView(MainActivity.this);
                scroller.setHorizontalScrollBarEnabled(false);
                scroller.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
                LinearLayout row=Ui.row(MainActivity.this);
                row.setPadding(0,Ui.dp(MainActivity.this,10),0,Ui.dp(MainActivity.this,9));
                for(Models.SkinShopPreview preview:pool.previews){
                    row.addView(skinShopPreview(preview),new LinearLayout.LayoutParams(Ui.dp(MainActivity.this,88),Ui.dp(MainActivity.this,154)));
                    row.addView(Ui.spacer(MainActivity.this,9));
                }
                // A pool with no previews still gets its panel and footer, with a placeholder in
                // the scroll row.
                if(pool.previews.isEmpty())row.addView(emptyText("该区域暂无皮肤"));
                scroller.addView(row,new android.widget.FrameLayout.LayoutParams(-2,-2));
                panel.addView(scroller);
                LinearLayout footer=Ui.row(MainActivity.this);
                footer.setGravity(Gravity.CENTER_VERTICAL);
                footer.addView(Ui.text(MainActivity.this,"未拥有 "+pool.remaining+" 款",11,Ui.MUTED),new LinearLayout.LayoutParams(0,-2,1));
                // Precedence matters: an all-owned pool reads as owned even when shards are also
                // short.
                Button exchange=Ui.button(MainActivity.this,pool.remaining<=0?"已全部拥有":(state.shards<pool.cost?"碎片不足":"随机兑换"),true);
                exchange.setEnabled(!busy&&pool.remaining>0&&state.shards>=pool.cost);
                footer.addView(exchange,new LinearLayout.LayoutParams(Ui.dp(MainActivity.this,120),Ui.dp(MainActivity.this,42)));
                panel.addView(footer);
                exchange.setOnClickListener(new View.OnClickListener(){public void onClick(View v){exchange(pool);}});
                poolHost.addView(panel);
                // Spacers go only between panels, so the last panel has none below it.
                if(i+1<state.pools.size())poolHost.addView(Ui.spacer(MainActivity.this,11));
            }
        }

        private View skinShopPreview(final Models.SkinShopPreview preview){
            LinearLayout item=Ui.column(MainActivity.this);
            item.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
            NativeViews.RarityFrameLayout frame=new NativeViews.RarityFrameLayout(MainActivity.this);
            // "普通" maps to C, "稀有" to A, and every other grade, including unknown ones, to S+.
            frame.setRarity("普通".equals(preview.grade)?"C":"稀有".equals(preview.grade)?"A":"S+");
            frame.setPadding(Ui.dp(MainActivity.this,2),Ui.dp(MainActivity.this,2),Ui.dp(MainActivity.this,2),Ui.dp(MainActivity.this,2));
            NativeViews.CardMediaView media=new NativeViews.CardMediaView(MainActivity.this,9);
            media.bind(preview.image,preview.mediaType,preview.animated,540,false);
            // Owned skins stay visible but dimmed to 0.42 alpha.
            media.setAlpha(preview.owned?.42f:1f);
            frame.addView(media,new android.widget.FrameLayout.LayoutParams(-1,-1));
            item.addView(frame,new LinearLayout.LayoutParams(Ui.dp(MainActivity.this,82),Ui.dp(MainActivity.this,123)));
            TextView label=Ui.text(MainActivity.this,preview.owned?"已拥有":preview.name,9.5f,preview.owned?Ui.MUTED:Ui.TEXT);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            label.setEllipsize(android.text.TextUtils.TruncateAt.END);
            item.addView(label,new LinearLayout.LayoutParams(-1,Ui.dp(MainActivity.this,28)));
            frame.setOnClickListener(new View.OnClickListener(){public void onClick(View v){showSkinReward(preview,"皮肤预览");}});
            return item;
        }

        /**
         * The guard repeats the button's enable rule so a second tap before render() disables the
         * button does nothing.
         */
        private void exchange(final Models.SkinShopPool pool){
            if(busy||state==null||pool.remaining<=0||state.shards<pool.cost)return;
            // busy is set before render() so the redrawn buttons are already disabled while the
            // request runs.
            busy=true;status.setText("兑换中…");render();
            io.execute(new Runnable(){public void run(){
                ApiClient.Result result=api.exchangeSkin(pool.grade,state.token);
                main.post(new Runnable(){public void run(){
                    // If the page changed meanwhile, this returns before clearing busy; only the
                    // discarded screen keeps the flag.
                    if(generation!=cardPageGeneration||activeTab!=TAB_CARDS)return;
                    busy=false;
                    if(result.ok&&result.data!=null){
                        state.shards=((Models.SkinShopResult)result.data).shards;
                        // Local count is clamped at 0 so a repeated or late success cannot push it
                        // negative.
                        pool.remaining=Math.max(0,pool.remaining-1);
                        if(((Models.SkinShopResult)result.data).skin!=null){
                            // Ownership is matched by id, so the preview of the won skin dims
                            // without a reload.
                            for(Models.SkinShopPreview preview:pool.previews)if(preview.id==((Models.SkinShopResult)result.data).skin.id)preview.owned=true;
                        }
                        balance.setText(String.valueOf(state.shards));
                        status.setText(((Models.SkinShopResult)result.data).message);
                        render();
                        if(((Models.SkinShopResult)result.data).skin!=null)showSkinReward(((Models.SkinShopResult)result.data).skin,"获得皮肤");
                    } else {status.setText(result.message);render();}
                }});
            }});
        }
    }

    private final class NativeShardShopScreen {
        private final int generation;
        private final TextView balance;
        private final TextView status;
        private final LinearLayout optionHost;
        private Models.ShardShopState state;
        private boolean busy;

        NativeShardShopScreen(int generation) {
            this.generation = generation;
            balance = Ui.text(MainActivity.this, "—", 17, Ui.TEXT);
            status = Ui.text(MainActivity.this, "", 11.5f, Ui.MUTED);
            optionHost = Ui.column(MainActivity.this);
        }

        View build() {
            LinearLayout page = standardContent();
            page.setPadding(Ui.dp(MainActivity.this,14), Ui.dp(MainActivity.this,16), Ui.dp(MainActivity.this,14), Ui.dp(MainActivity.this,124));
            TextView title = Ui.text(MainActivity.this, "碎片商店", 27, Ui.TEXT);
            title.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
            page.addView(title);
            page.addView(Ui.spacer(MainActivity.this,10));
            page.addView(shopBalanceBox(balance), new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this,54)));
            status.setGravity(Gravity.CENTER);
            status.setPadding(0,Ui.dp(MainActivity.this,9),0,Ui.dp(MainActivity.this,7));
            page.addView(status);
            page.addView(optionHost);
            return pageScroll(page);
        }

        void load() {
            status.setText("加载中…");
            io.execute(new Runnable(){public void run(){
                ApiClient.Result result=api.shardShopState();
                main.post(new Runnable(){public void run(){
                    if(generation!=cardPageGeneration||activeTab!=TAB_CARDS)return;
                    if(result.ok&&result.data!=null){
                        state=(Models.ShardShopState)result.data;
                        balance.setText(String.valueOf(state.shards));
                        status.setText("");
                        render();
                    } else status.setText(result.message);
                }});
            }});
        }

        /**
         * Lays options out two per row, each cell with weight 1.
         */
        private void render() {
            optionHost.removeAllViews();
            if(state==null||state.options.isEmpty()){optionHost.addView(emptyText("暂无可兑换卡牌"));return;}
            for(int i=0;i<state.options.size();i+=2){
                LinearLayout row=Ui.row(MainActivity.this);
                row.setGravity(Gravity.TOP);
                for(int j=0;j<2;j++){
                    int position=i+j;
                    // An odd last option is paired with an empty View so it keeps half width; for
                    // 3 options the rows are [0,1] and [2,filler].
                    View card=position<state.options.size()?shardShopOptionCard(state.options.get(position)):new View(MainActivity.this);
                    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1);
                    if(j>0)params.leftMargin=Ui.dp(MainActivity.this,10);
                    row.addView(card,params);
                }
                optionHost.addView(row);
                if(i+2<state.options.size())optionHost.addView(Ui.spacer(MainActivity.this,10));
            }
        }

        private View shardShopOptionCard(final Models.ShardShopOption option){
            LinearLayout card=Ui.column(MainActivity.this);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setPadding(Ui.dp(MainActivity.this,12),Ui.dp(MainActivity.this,14),Ui.dp(MainActivity.this,12),Ui.dp(MainActivity.this,12));
            card.setBackground(Ui.bordered(Color.rgb(14,15,21),Color.argb(72,255,255,255),18,MainActivity.this));
            NativeViews.RarityFrameLayout frame=new NativeViews.RarityFrameLayout(MainActivity.this);
            frame.setRarity(option.rarity);
            frame.setPadding(Ui.dp(MainActivity.this,2),Ui.dp(MainActivity.this,2),Ui.dp(MainActivity.this,2),Ui.dp(MainActivity.this,2));
            if(!option.previews.isEmpty()){
                final NativeViews.CardMediaView preview=new NativeViews.CardMediaView(MainActivity.this,12);
                // The one-element array lets the click listener and rotate runnable share a
                // mutable index; masking with 0x7fffffff keeps the hash non-negative before the
                // modulo.
                final int[] previewIndex={((option.key+System.nanoTime()).hashCode()&0x7fffffff)%option.previews.size()};
                Models.CardItem first=option.previews.get(previewIndex[0]);
                preview.bind(first.image,first.mediaType,first.animated,720,false);
                frame.addView(preview,new android.widget.FrameLayout.LayoutParams(-1,-1));
                frame.setContentDescription(option.label+"兑换池，当前展示"+first.name);
                frame.setOnClickListener(new View.OnClickListener(){public void onClick(View v){openCardMedia(option.previews.get(previewIndex[0]));}});
                // Rotation needs at least two previews, since the step below divides by size-1.
                if(option.previews.size()>1){
                    // cycle the shown card while this page stays visible
                    final Runnable[] rotate=new Runnable[1];
                    rotate[0]=new Runnable(){public void run(){
                        // The loop ends itself once the view is detached or the page or tab
                        // changes, because it only reposts from here.
                        if(generation!=cardPageGeneration||activeTab!=TAB_CARDS||preview.getWindowToken()==null)return;
                        // step lies in 1..size-1, so the next card always differs; with 4 previews
                        // step is 1, 2 or 3.
                        int step=1+Math.abs((int)(System.nanoTime()&Integer.MAX_VALUE))%(option.previews.size()-1);
                        previewIndex[0]=(previewIndex[0]+step)%option.previews.size();
                        final Models.CardItem item=option.previews.get(previewIndex[0]);
                        // Cancelling first keeps a still-running fade from overlapping the new
                        // one.
                        preview.animate().cancel();
                        preview.animate().alpha(.12f).setDuration(140).withEndAction(new Runnable(){public void run(){
                            // The 140 ms fade-out can finish after the page changed, so the check
                            // is repeated before rebinding.
                            if(generation!=cardPageGeneration||activeTab!=TAB_CARDS)return;
                            preview.bind(item.image,item.mediaType,item.animated,720,false);
                            preview.setAlpha(.12f);
                            preview.animate().alpha(1f).setDuration(320).start();
                            frame.setContentDescription(option.label+"兑换池，当前展示"+item.name);
                        }}).start();
                        // Later swaps come every 2350 ms after the previous one started.
                        main.postDelayed(rotate[0],2350);
                    }};
                    // First swap comes after 1700–2599 ms depending on the option key, so cards on
                    // the same page do not all change together.
                    main.postDelayed(rotate[0],1700+Math.abs(option.key.hashCode()%900));
                }
            } else {
                TextView fallback=Ui.text(MainActivity.this,option.label,18,Ui.TEXT);
                fallback.setGravity(Gravity.CENTER);
                fallback.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);
                fallback.setBackgroundColor(Color.rgb(9,10,14));
                frame.addView(fallback,new android.widget.FrameLayout.LayoutParams(-1,-1));
            }
            card.addView(frame,new LinearLayout.LayoutParams(Ui.dp(MainActivity.this,102),Ui.dp(MainActivity.this,153)));
            TextView name=Ui.text(MainActivity.this,option.title,14,Ui.TEXT);
            name.setGravity(Gravity.CENTER);
            name.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);
            LinearLayout.LayoutParams titleParams=new LinearLayout.LayoutParams(-1,-2);
            titleParams.topMargin=Ui.dp(MainActivity.this,10);
            card.addView(name,titleParams);
            TextView price=Ui.text(MainActivity.this,option.cost+" 灵异碎片",10.5f,Ui.MUTED);
            price.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams priceParams=new LinearLayout.LayoutParams(-1,-2);
            priceParams.topMargin=Ui.dp(MainActivity.this,4);
            card.addView(price,priceParams);
            Button exchange=Ui.button(MainActivity.this,state.shards<option.cost?"碎片不足":"兑换",true);
            exchange.setTextSize(13);
            exchange.setEnabled(!busy&&state.shards>=option.cost);
            LinearLayout.LayoutParams buttonParams=new LinearLayout.LayoutParams(-1,Ui.dp(MainActivity.this,40));
            buttonParams.topMargin=Ui.dp(MainActivity.this,11);
            card.addView(exchange,buttonParams);
            exchange.setOnClickListener(new View.OnClickListener(){public void onClick(View v){exchange(option);}});
            return card;
        }

        /**
         * Same busy and balance guard as the skin shop, so a double tap cannot send two exchanges.
         */
        private void exchange(final Models.ShardShopOption option){
            if(busy||state==null||state.shards<option.cost)return;
            busy=true;status.setText("兑换中…");render();
            io.execute(new Runnable(){public void run(){
                ApiClient.Result result=api.exchangeShardCard(option.key,state.token);
                main.post(new Runnable(){public void run(){
                    if(generation!=cardPageGeneration||activeTab!=TAB_CARDS)return;
                    busy=false;
                    if(result.ok&&result.data!=null){
                        state.shards=((Models.ShardShopResult)result.data).shards;
                        balance.setText(String.valueOf(state.shards));
                        status.setText("");
                        render();
                        // The card dialog is shown only after render(), so the page behind it
                        // already shows the new balance.
                        if(((Models.ShardShopResult)result.data).card!=null)showObtainedCard(((Models.ShardShopResult)result.data).card,"");
                    } else {status.setText(result.message);render();}
                }});
            }});
        }
    }

    /**
     * One card slot in the album grid. A null card hides the slot but keeps its space, so the
     * other columns in the row stay aligned.
     */
    private final class CardAlbumCell extends LinearLayout {
        private Models.CardItem bound;
        private final CardAlbumAdapter owner;
        private final NativeViews.RarityFrameLayout face;
        private final NativeViews.CardMediaView image;
        private final TextView quantity;
        private final TextView name;

        CardAlbumCell(CardAlbumAdapter owner) {
            super(MainActivity.this);
            this.owner = owner;
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            // Clipping is off here and on the face so the scaled-up face (up to 1.045) and its
            // elevation shadow are not cut off at the cell edge.
            setClipChildren(false);
            setClipToPadding(false);
            face = new NativeViews.RarityFrameLayout(MainActivity.this);
            face.setClipChildren(false);
            face.setClipToPadding(false);
            face.setPadding(Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2),
                    Ui.dp(MainActivity.this, 2));
            image = new NativeViews.CardMediaView(MainActivity.this, 10);
            face.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            quantity = Ui.text(MainActivity.this, "", 8.5f, Ui.TEXT);
            quantity.setGravity(Gravity.CENTER);
            quantity.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            quantity.setBackground(Ui.bordered(Color.argb(220, 8, 9, 13), Color.argb(64, 255, 255, 255), 7, MainActivity.this));
            FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(Ui.dp(MainActivity.this, 34),
                    Ui.dp(MainActivity.this, 18), Gravity.TOP | Gravity.END);
            badge.topMargin = Ui.dp(MainActivity.this, 4);
            badge.rightMargin = Ui.dp(MainActivity.this, 4);
            face.addView(quantity, badge);
            int cardWidth = cardAlbumCardWidth();
            // The face is 1.5 times as tall as it is wide, e.g. a 100 px wide card is 150 px tall.
            LayoutParams faceParams = new LayoutParams(cardWidth, Math.round(cardWidth * 1.5f));
            addView(face, faceParams);
            name = Ui.text(MainActivity.this, "", 10.5f, Ui.TEXT);
            name.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            LayoutParams nameParams = new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 28));
            nameParams.topMargin = Ui.dp(MainActivity.this, 5);
            addView(name, nameParams);

            setOnTouchListener(NativeViews.pressScale(0.98f));
            // In decompose mode a tap adds the card to the selection instead of opening the viewer.
            setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (bound == null) return;
                    if (CardAlbumCell.this.owner.isDecomposeMode()) CardAlbumCell.this.owner.increment(bound, false);
                    else showCardSkinViewer(bound, CardAlbumCell.this.owner);
                }
            });
            setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View view) {
                    // Outside decompose mode the long press is not consumed and returns false.
                    if (bound == null || !CardAlbumCell.this.owner.isDecomposeMode()) return false;
                    CardAlbumCell.this.owner.increment(bound, true);
                    return true;
                }
            });
        }

        void bind(Models.CardItem card) {
            bound = card;
            if (card == null) {
                setVisibility(INVISIBLE);
                // An empty binding clears the media so a reused cell does not keep showing the
                // previous card.
                image.bind("", "image", false, 480, false);
                return;
            }
            setVisibility(VISIBLE);
            boolean highRarity = isHighRarity(card.rarity);
            face.setRarity(card.rarity);
            // These are the baseline scale and elevation. Decompose mode overrides them below, so
            // this order must stay.
            face.setElevation(Ui.dp(MainActivity.this, highRarity ? 7 : 1));
            face.setScaleX(highRarity ? 1.025f : 1f);
            face.setScaleY(highRarity ? 1.025f : 1f);
            // Any running animation is cancelled first so it cannot overwrite the alpha set next.
            image.animate().cancel();
            int selected = owner.selectedFor(card);
            boolean decomposable = card.maxDecompose > 0;
            // In decompose mode, cards with no decomposable copies are dimmed. Otherwise, unowned
            // cards are dimmed.
            image.setAlpha(owner.isDecomposeMode() ? (decomposable ? 1f : 0.28f) : (card.owned ? 1f : 0.30f));
            image.bind(card.image, card.mediaType, card.animated, 520, false);
            if (owner.isDecomposeMode()) {
                quantity.setVisibility(VISIBLE);
                // Shows the selected count over the maximum, e.g. "2/5". Cards whose maxDecompose
                // is 0 show a fixed label instead.
                quantity.setText(decomposable ? selected + "/" + card.maxDecompose : "\u9501\u5b9a");
                quantity.setTextColor(selected > 0 ? Color.rgb(255, 149, 164) : Ui.TEXT);
                face.setScaleX(selected > 0 ? 1.045f : 1f);
                face.setScaleY(selected > 0 ? 1.045f : 1f);
                face.setElevation(Ui.dp(MainActivity.this, selected > 0 ? 9 : 2));
            } else {
                // The count badge appears only for more than one copy, though its text is always
                // updated.
                quantity.setVisibility(card.quantity > 1 ? VISIBLE : GONE);
                quantity.setText("\u00d7" + card.quantity);
                quantity.setTextColor(Ui.TEXT);
            }
            name.setText(card.name);
            name.setTextColor(card.owned ? Ui.TEXT : Ui.MUTED);
            // The spoken description follows the same mode split as the badge.
            setContentDescription(card.name + (owner.isDecomposeMode()
                    ? (decomposable ? "\uff0c\u6700\u591a\u5206\u89e3 " + card.maxDecompose + " \u5f20" : "\uff0c\u4e0d\u53ef\u5206\u89e3")
                    : (card.owned ? "\uff0c\u6570\u91cf " + card.quantity : "\uff0c\u672a\u62e5\u6709")));
        }
    }

    private final class CardAlbumRow extends LinearLayout {
        /**
         * Each row always holds three cells, one per column.
         */
        private final CardAlbumCell[] cells = new CardAlbumCell[3];
        private final CardAlbumAdapter owner;

        CardAlbumRow(CardAlbumAdapter adapter) {
            super(MainActivity.this);
            owner = adapter;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.TOP);
            setClipChildren(false);
            setClipToPadding(false);
            setPadding(0, Ui.dp(MainActivity.this, 3), 0, Ui.dp(MainActivity.this, 3));
            for (int i = 0; i < cells.length; i++) {
                FrameLayout cell = new FrameLayout(MainActivity.this);
                cell.setClipChildren(false);
                cell.setClipToPadding(false);
                cells[i] = new CardAlbumCell(owner);
                FrameLayout.LayoutParams cellParams = new FrameLayout.LayoutParams(cardAlbumCardWidth(), cardAlbumCellHeight(), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                cell.addView(cells[i], cellParams);
                // A zero width with weight 1 splits the row width equally, and each card is
                // centred in its slot.
                addView(cell, new LayoutParams(0, cardAlbumCellHeight(), 1f));
            }
        }

        void bind(int start) {
            for (int column = 0; column < cells.length; column++) {
                cells[column].bind(owner.itemAt(start + column));
            }
        }
    }
}
