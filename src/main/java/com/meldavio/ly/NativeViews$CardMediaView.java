package com.meldavio.ly;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Shows a still image and, when allowed, a motion image or a muted looping video. A shared pool
 * and one rebalance pass decide which views may play at once.
 */
final class NativeViews$CardMediaView extends FrameLayout {
    private static final int MAX_VISIBLE_GIFS = 8;
    private static final int MAX_VISIBLE_VIDEOS = 2;
    private static final long VIDEO_ROTATION_MS = 4800;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak references let collected views drop out; cleared entries are pruned whenever the pool
     * is walked. POOL is also the lock for scheduled and scheduledFor.
     */
    private static final ArrayList<WeakReference<NativeViews$CardMediaView>> POOL = new ArrayList<>();
    private static boolean scheduled;
    /**
     * Time the pending rebalance fires at; Long.MAX_VALUE when none is pending.
     */
    private static long scheduledFor = Long.MAX_VALUE;
    private static final Runnable REBALANCE = new Runnable() {
        public void run() {
            ArrayList<NativeViews$CardMediaView> orderedViews;
            synchronized (NativeViews$CardMediaView.POOL) {
                // Cleared first so a schedule() call made during this pass posts a new run instead
                // of being dropped.
                NativeViews$CardMediaView.scheduled = false;
                NativeViews$CardMediaView.scheduledFor = Long.MAX_VALUE;
                orderedViews = new ArrayList<>();
                // Walks backward so removing by index does not skip entries.
                for (int i = NativeViews$CardMediaView.POOL.size() - 1; i >= 0; i--) {
                    WeakReference<NativeViews$CardMediaView> ref = NativeViews$CardMediaView.POOL.get(i);
                    NativeViews$CardMediaView view = ref.get();
                    if (view == null) {
                        NativeViews$CardMediaView.POOL.remove(i);
                    } else {
                        orderedViews.add(view);
                    }
                }
            }
            // Views are handled outside the lock, so schedule() calls they trigger cannot contend
            // with this pass.
            long now = SystemClock.uptimeMillis();
            ArrayList<NativeViews$CardMediaView> videos2 = new ArrayList<>();
            ArrayList<NativeViews$CardMediaView> gifs2 = new ArrayList<>();
            for (NativeViews$CardMediaView view2 : orderedViews) {
                long visibilityScore = view2.visibilityScore();
                view2.rebalanceScore = visibilityScore;
                // Views that are not requested, unbound, in failure backoff or not visible are
                // stopped at once and never ranked.
                if (!view2.requestedActive || view2.bound.length() == 0 || view2.failedUntil > now || visibilityScore == Long.MIN_VALUE) {
                    view2.setMotionActive(false);
                } else if (view2.videoKind) {
                    videos2.add(view2);
                } else if (view2.motionImageKind) {
                    gifs2.add(view2);
                }
            }
            Comparator<NativeViews$CardMediaView> byScore = new Comparator<NativeViews$CardMediaView>() {
                public int compare(NativeViews$CardMediaView left, NativeViews$CardMediaView right) {
                    // Descending score, so the most visible views come first.
                    return left.rebalanceScore == right.rebalanceScore ? 0 : left.rebalanceScore > right.rebalanceScore ? -1 : 1;
                }
            };
            Collections.sort(videos2, byScore);
            Collections.sort(gifs2, byScore);
            Set<NativeViews$CardMediaView> active = new HashSet<>();
            // The 2 here and 8 below equal MAX_VISIBLE_VIDEOS and MAX_VISIBLE_GIFS.
            int videoCount = Math.min(2, videos2.size());
            // With more candidates than slots, rotate which videos play over time.
            int videoOffset = videos2.size() > 2 ? (int) (((((long) 2) * (now / NativeViews$CardMediaView.VIDEO_ROTATION_MS)) % ((long) videos2.size()))) : 0;
            // Example: 5 candidates and now/4800 = 7 give offset 2*7 % 5 = 4, so indices 4 and 0
            // play. The pair moves two places every 4.8 s.
            for (int i2 = 0; i2 < videoCount; i2++) {
                active.add(videos2.get((videoOffset + i2) % videos2.size()));
            }
            int gifCount = Math.min(8, gifs2.size());
            for (int i3 = 0; i3 < gifCount; i3++) {
                active.add(gifs2.get(i3));
            }
            // Every pooled view is set once, so views outside the top slots are stopped.
            for (NativeViews$CardMediaView view3 : orderedViews) {
                view3.setMotionActive(active.contains(view3));
            }
            // Repeats every 520 ms to follow scrolling and rotation, and stops once the pool is
            // empty.
            if (!orderedViews.isEmpty()) {
                NativeViews$CardMediaView.schedule(520);
            }
        }
    };
    private final NativeViews.RoundedImageView still;
    private final NativeViews.AnimatedGifView gif;
    private final VideoView video;
    private final NativeViews.VectorIconView play;
    /**
     * An empty string means unbound; several checks rely on length 0.
     */
    private String bound = "";
    private String mediaType = "image";
    private boolean videoKind;
    private boolean motionImageKind;
    private boolean posterRequested;
    private boolean requestedActive;
    private boolean motionActive;
    private boolean windowVisible = true;
    private long failedUntil;
    private long rebalanceScore = Long.MIN_VALUE;
    private final Rect visibleRect = new Rect();
    private int requestedSize = 520;

    NativeViews$CardMediaView(Context context, int radius) {
        super(context);
        setClipChildren(true);
        setClipToPadding(true);
        setBackgroundColor(Ui.CARD_3);
        this.still = new NativeViews.RoundedImageView(context, radius);
        this.still.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(this.still, new FrameLayout.LayoutParams(-1, -1));
        this.gif = new NativeViews.AnimatedGifView(context, radius);
        this.gif.setVisibility(8);
        addView(this.gif, new FrameLayout.LayoutParams(-1, -1));
        this.video = new VideoView(context);
        this.video.setBackgroundColor(0);
        this.video.setVisibility(8);
        addView(this.video, new FrameLayout.LayoutParams(-1, -1));
        this.play = new NativeViews.VectorIconView(context, "play");
        this.play.setIconColor(Ui.TEXT);
        this.play.setVisibility(8);
        addView(this.play, new FrameLayout.LayoutParams(Ui.dp(context, 28), Ui.dp(context, 28), 17));
    }

    /**
     * Size is clamped to 320..1200. Video wins over motion image, and active marks any non-video
     * as a motion image. Repeating the same request only updates registration and does not reload.
     */
    void bind(String url, String mediaType2, boolean active, int requestSize, boolean prepareMotion) {
        String safeUrl = NativeViews.absoluteUrl(url == null ? "" : url);
        String kind = mediaType2 == null ? "image" : mediaType2.trim().toLowerCase(Locale.US);
        int safeSize = Math.max(320, Math.min(1200, requestSize));
        String lower = safeUrl.toLowerCase(Locale.US).split("\\?", 2)[0];
        boolean isVideo = "video".equals(kind) || lower.endsWith(".mp4") || lower.endsWith(".webm") || lower.endsWith(".mov") || lower.endsWith(".m4v");
        boolean isGif = !isVideo && (active || "gif".equals(kind) || lower.endsWith(".gif") || lower.endsWith(".apng"));
        boolean sameRequest = this.bound.equals(safeUrl) && this.mediaType.equals(kind) && this.videoKind == isVideo && this.motionImageKind == isGif;
        // Updated even for a repeated request, so the next rebalance sees the latest wish.
        this.requestedActive = prepareMotion;
        this.requestedSize = safeSize;
        if (sameRequest) {
            if (!prepareMotion) {
                unregister(this);
                setMotionActive(false);
            } else if (this.windowVisible && (isVideo || isGif)) {
                register(this);
            }
            schedule(0);
            return;
        }
        // A new source stops current playback and resets the poster flag and failure backoff
        // before loading.
        unregister(this);
        setMotionActive(false);
        this.bound = safeUrl;
        this.mediaType = kind;
        this.videoKind = isVideo;
        this.motionImageKind = isGif;
        this.posterRequested = false;
        this.failedUntil = 0;
        resetFallback();
        // An empty URL keeps the placeholder and stays out of the pool.
        if (safeUrl.length() == 0) {
            return;
        }
        if (isVideo) {
            // Videos show only the play icon until startVideo requests a poster frame.
            this.play.setVisibility(0);
        } else {
            try {
                this.still.bind(safeUrl, safeSize);
            } catch (Throwable th) {
            }
        }
        if (this.windowVisible && prepareMotion && (isVideo || isGif)) {
            register(this);
        }
        schedule(0);
    }

    private void resetFallback() {
        try {
            this.video.stopPlayback();
        } catch (Throwable th) {
        }
        try {
            this.gif.cancel();
        } catch (Throwable th2) {
        }
        this.video.setVisibility(8);
        this.video.setAlpha(0.0f);
        this.gif.setVisibility(8);
        this.play.setVisibility(8);
        this.still.setVisibility(0);
        this.still.setAlpha(1.0f);
        try {
            this.still.bind("");
            NativeViews.bindAsset(this.still, "card_back.jpg");
            this.still.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } catch (Throwable th3) {
        }
    }

    /**
     * Returns Long.MIN_VALUE when the view is not eligible. Otherwise returns visible area times
     * 16, minus the distance of the visible centre from screen middle. Example: 400x300 px
     * visible, 200 px off centre gives 1,920,000 - 200 = 1,919,800. Area dominates, and distance
     * only separates similar sizes.
     */
    private long visibilityScore() {
        if (!this.windowVisible || !isAttachedToWindow() || getVisibility() != 0 || !isShown() || getWidth() <= 0 || getHeight() <= 0) {
            return Long.MIN_VALUE;
        }
        float inheritedAlpha = getAlpha();
        ViewParent parent = getParent();
        // Alpha is multiplied up the parent chain; an ancestor that is not VISIBLE also
        // disqualifies.
        while (parent instanceof View) {
            View parentView = (View) parent;
            inheritedAlpha *= parentView.getAlpha();
            if (inheritedAlpha < 0.035f || parentView.getVisibility() != 0) {
                return Long.MIN_VALUE;
            }
            parent = parentView.getParent();
        }
        if (inheritedAlpha < 0.035f) {
            return Long.MIN_VALUE;
        }
        this.visibleRect.setEmpty();
        if (getGlobalVisibleRect(this.visibleRect)) {
            long visibleArea = ((long) Math.max(0, this.visibleRect.right - this.visibleRect.left))
                    * ((long) Math.max(0, this.visibleRect.bottom - this.visibleRect.top));
            // Slivers of 16 px² or less count as not visible.
            if (visibleArea <= 16) {
                return Long.MIN_VALUE;
            }
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            int center = screenHeight / 2;
            long centerY = (((long) this.visibleRect.top) + ((long) this.visibleRect.bottom)) / 2;
            return (visibleArea * 16) - Math.abs(centerY - ((long) center));
        }
        return Long.MIN_VALUE;
    }

    private void setMotionActive(boolean active) {
        // No-op when unchanged, so repeated rebalance passes do not restart playback.
        if (this.motionActive == active) {
            return;
        }
        this.motionActive = active;
        if (!active) {
            try {
                this.video.animate().cancel();
            } catch (Throwable th) {
            }
            try {
                this.video.stopPlayback();
            } catch (Throwable th2) {
            }
            try {
                this.gif.cancel();
            } catch (Throwable th3) {
            }
            this.video.setVisibility(8);
            this.gif.setVisibility(8);
            this.still.setVisibility(0);
            this.still.setAlpha(1.0f);
            this.play.setVisibility(this.videoKind && this.bound.length() > 0 ? 0 : 8);
            return;
        }
        if (this.videoKind) {
            startVideo();
        } else if (this.motionImageKind) {
            startMotionImage();
        }
    }

    private void startMotionImage() {
        final String expected = this.bound;
        try {
            this.still.setVisibility(0);
            this.gif.setVisibility(0);
            this.gif.bind(expected);
        } catch (Throwable th) {
            // A 15 s backoff during which rebalance keeps this view inactive.
            this.failedUntil = SystemClock.uptimeMillis() + 15000;
            this.motionActive = false;
            this.gif.setVisibility(8);
        }
    }

    private void startVideo() {
        final String expected = this.bound;
        try {
            // The poster frame is requested once per binding; bind resets the flag when the source
            // changes.
            if (!this.posterRequested) {
                this.posterRequested = true;
                NativeViews.ImageLoader.loadVideoFrame(expected, this.still, this.requestedSize);
            }
            this.video.setVisibility(0);
            // Stays transparent until prepared, so the still image remains the visible layer.
            this.video.setAlpha(0.0f);
            Map<String, String> headers = ApiClient.get(getContext()).mediaHeaders();
            this.video.setVideoURI(Uri.parse(expected), headers);
            this.video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    // Ignores a late prepare for an earlier URL, or one that arrives after
                    // playback was switched off.
                    if (!expected.equals(NativeViews$CardMediaView.this.bound) || !NativeViews$CardMediaView.this.motionActive) {
                        return;
                    }
                    try {
                        player.setLooping(true);
                        player.setVolume(0.0f, 0.0f);
                        player.setVideoScalingMode(2);
                        NativeViews$CardMediaView.this.video.start();
                        // The still is hidden only after start, and the video then fades in over
                        // it.
                        NativeViews$CardMediaView.this.still.setVisibility(8);
                        NativeViews$CardMediaView.this.play.setVisibility(8);
                        NativeViews$CardMediaView.this.video.animate().alpha(1.0f).setDuration(180).start();
                    } catch (Throwable th) {
                        NativeViews$CardMediaView.this.failMotion();
                    }
                }
            });
            this.video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer player, int what, int extra) {
                    // Always returns true, so VideoView treats the error as handled. Errors for a
                    // stale URL are ignored.
                    if (expected.equals(NativeViews$CardMediaView.this.bound)) {
                        NativeViews$CardMediaView.this.failMotion();
                        return true;
                    }
                    return true;
                }
            });
        } catch (Throwable th) {
            failMotion();
        }
    }

    private void failMotion() {
        // A 30 s backoff. The rebalance in 540 ms still keeps this view out until the backoff
        // expires.
        this.failedUntil = SystemClock.uptimeMillis() + 30000;
        this.motionActive = false;
        try {
            this.video.stopPlayback();
        } catch (Throwable th) {
        }
        this.video.setVisibility(8);
        this.gif.setVisibility(8);
        this.still.setVisibility(0);
        this.still.setAlpha(1.0f);
        this.play.setVisibility(this.videoKind ? 0 : 8);
        schedule(540);
    }

    void stopVideo() {
        setMotionActive(false);
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Joins the pool only when the window is visible, motion was requested and the media can
        // move.
        if (this.windowVisible && this.requestedActive && (this.videoKind || this.motionImageKind)) {
            register(this);
        }
        schedule(0);
    }

    protected void onDetachedFromWindow() {
        // Detaching leaves the pool and stops playback, so no hidden view keeps decoding.
        unregister(this);
        setMotionActive(false);
        super.onDetachedFromWindow();
    }

    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        this.windowVisible = visibility == 0;
        if (!this.windowVisible) {
            unregister(this);
            setMotionActive(false);
            return;
        }
        if (this.requestedActive && (this.videoKind || this.motionImageKind)) {
            register(this);
        }
        schedule(0);
    }

    static void rebalanceNow() {
        schedule(0);
    }

    private static void register(NativeViews$CardMediaView view) {
        if (view == null) {
            return;
        }
        synchronized (POOL) {
            for (int i = POOL.size() - 1; i >= 0; i--) {
                WeakReference<NativeViews$CardMediaView> item = POOL.get(i);
                NativeViews$CardMediaView current = item.get();
                if (current == null) {
                    POOL.remove(i);
                } else if (current == view) {
                    schedule(0);
                    return;
                }
            }
            POOL.add(new WeakReference<>(view));
        }
        schedule(0);
    }

    private static void unregister(NativeViews$CardMediaView view) {
        synchronized (POOL) {
            for (int i = POOL.size() - 1; i >= 0; i--) {
                WeakReference<NativeViews$CardMediaView> item = POOL.get(i);
                NativeViews$CardMediaView current = item.get();
                if (current == null || current == view) {
                    POOL.remove(i);
                }
            }
        }
    }

    private static void schedule(long delayMs) {
        // Negative delays act as 0.
        long safeDelay = Math.max(0L, delayMs);
        long fireAt = SystemClock.uptimeMillis() + safeDelay;
        synchronized (POOL) {
            // Only the earliest pending run is kept. A later request is dropped, and an earlier
            // one replaces the posted callback.
            if (scheduled && scheduledFor <= fireAt) {
                return;
            }
            if (scheduled) {
                MAIN.removeCallbacks(REBALANCE);
            }
            scheduled = true;
            scheduledFor = fireAt;
        }
        // Posted outside the lock; REBALANCE always runs on the main looper.
        if (safeDelay <= 0) {
            MAIN.post(REBALANCE);
        } else {
            MAIN.postDelayed(REBALANCE, safeDelay);
        }
    }
}
