/*
 * Builds and drives a floating music control inside an activity's root FrameLayout. The control is
 * a round orb that spins while music plays, and a tap expands it into a panel with cover, title,
 * spectrum, previous/play/next and playback-mode buttons. install creates the views, registers the
 * orb through attachMusicOrb, binds them to YgzAudio, restores the saved position and fades the
 * orb in after a delay. Static fields, guarded by the class lock, hold the current orb and
 * controls so that setPlaying, refreshMode and release can reach them. ToggleClick switches
 * between orb and panel and hides the page's action button while the panel is open. OrbDragTouch
 * separates taps from long-press drags and saves the snapped edge and height, which
 * restorePosition reads back.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

final class NativeMusicOrb {
    /**
     * install looks this tag up to detect an orb already in the root, so a second install on the
     * same root returns early; the panel gets the tag plus a suffix.
     */
    private static final String TAG = "ygz-native-music-orb-v1000";
    /**
     * SharedPreferences file written by snapToEdge and read by restorePosition.
     */
    private static final String PREFS = "ygz_music_orb";
    /**
     * Stored edge is 0 for the left side and 1 for the right side; restorePosition defaults to 1.
     */
    private static final String PREF_EDGE = "edge";
    /**
     * Stored height is a ratio in 0..1 across the allowed vertical range, not a pixel value, so it
     * survives a change of root size.
     */
    private static final String PREF_Y = "y_ratio";
    /**
     * Delay between install and the orb's fade-in.
     */
    private static final long SHOW_DELAY_MS = 220L;

    /**
     * Ease-out curve shared by most show and hide animations.
     */
    private static final PathInterpolator FLUID =
            new PathInterpolator(0.16F, 1.0F, 0.30F, 1.0F);
    /**
     * Its second control point has y above 1, so the curve passes its end value and comes back,
     * giving the edge snap a small overshoot.
     */
    private static final PathInterpolator EDGE_SPRING =
            new PathInterpolator(0.12F, 1.08F, 0.24F, 1.0F);

    /**
     * Volatile because SpectrumView.onDraw reads it without taking the class lock.
     */
    private static volatile boolean playing;
    /**
     * The orb the ROTATE loop spins; only a view equal to this field may repost ROTATE.
     */
    private static View musicOrb;
    private static ControlIconView playControl;
    private static ModeIconView modeControl;
    private static SpectrumView spectrumView;
    /**
     * True while a ROTATE post is queued. Each path sets it before postDelayed and clears it when
     * the post runs or is removed, so posts do not pile up and speed up the spin.
     */
    private static boolean rotationPosted;
    private static long lastTapAt;
    /**
     * Kept so that release and a failed install can stop its guard loop and give a hidden page
     * button its saved state back.
     */
    private static ToggleClick activeToggle;
    private static long downAt;
    private static float downX;
    private static float downY;

    /**
     * Turns the orb by 1.32 degrees every 34 ms, about 39 degrees per second, while music plays
     * and the orb is shown. The lock is taken to read state, released for the view call, and taken
     * again before reposting. If release or a new orb happens in between, the loop ends.
     */
    private static final Runnable ROTATE = new Runnable() {
        @Override
        public void run() {
            View orb;
            synchronized (NativeMusicOrb.class) {
                rotationPosted = false;
                orb = musicOrb;
                if (!playing || orb == null || !orb.isShown()) return;
            }
            try {
                // The modulo keeps rotation inside 0..360; for example, 359.5 + 1.32 gives 0.82
                // rather than 360.82.
                orb.setRotation((orb.getRotation() + 1.32F) % 360F);
            } catch (Throwable ignored) {
                return;
            }
            synchronized (NativeMusicOrb.class) {
                // Recheck after the rotation step: stop if playback stopped, if the orb was
                // replaced, or if another schedule already queued a post.
                if (playing && musicOrb == orb && !rotationPosted) {
                    rotationPosted = true;
                    orb.postDelayed(this, 34L);
                }
            }
        }
    };

    private NativeMusicOrb() {}

    // Records the time of the last short, nearly stationary tap on the screen.
    static synchronized void onGlobalTouch(Context context, MotionEvent ev) {
        if (context == null || ev == null) return;
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getRawX();
            downY = ev.getRawY();
            downAt = System.currentTimeMillis();
        } else if (action == MotionEvent.ACTION_UP) {
            long now = System.currentTimeMillis();
            float dx = ev.getRawX() - downX;
            float dy = ev.getRawY() - downY;
            // The slop is compared as a squared distance, so no square root is needed; with a slop
            // of 54, a move of 30 by 40 (distance 50) still counts.
            float slop = Ui.dp(context, 18);
            if (now - downAt <= 700L && dx * dx + dy * dy <= slop * slop) {
                // A tap less than 70 ms after the last recorded one is not recorded, so lastTapAt
                // keeps the earlier time.
                if (now - lastTapAt >= 70L) {
                    lastTapAt = now;
                }
            }
        }
    }

    // Updates the play icon and the spectrum, then restarts or stops the orb rotation.
    static synchronized void setPlaying(boolean state) {
        playing = state;
        try {
            if (playControl != null) playControl.setPlaying(playing);
        } catch (Throwable ignored) {
        }
        try {
            // While paused, SpectrumView stops reposting its redraw, so this invalidate restarts
            // that loop when play resumes and flattens the bars when it stops.
            if (spectrumView != null) spectrumView.invalidate();
        } catch (Throwable ignored) {
        }
        scheduleRotationLocked();
    }

    /**
     * Reads the playback mode from YgzAudio again to redraw the mode icon and update its spoken
     * description.
     */
    static synchronized void refreshMode() {
        try {
            if (modeControl != null) {
                modeControl.invalidate();
                modeControl.updateDescription();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stops rotation, drops every static view reference and shuts down the active toggle so a
     * hidden page button is restored. It does not remove the orb or panel from the root.
     */
    static synchronized void release() {
        playing = false;
        rotationPosted = false;
        try { if (activeToggle != null) activeToggle.shutdown(); } catch (Throwable ignored) {}
        activeToggle = null;
        if (musicOrb != null) {
            try { musicOrb.removeCallbacks(ROTATE); } catch (Throwable ignored) {}
        }
        musicOrb = null;
        playControl = null;
        modeControl = null;
        spectrumView = null;
    }

    /**
     * Makes the given view the rotation target. Any rotation still pending on a previous orb is
     * removed so that orb stops turning, then scheduling is retried on the new one.
     */
    private static synchronized void attachMusicOrb(View orb) {
        if (musicOrb != null && musicOrb != orb) {
            try { musicOrb.removeCallbacks(ROTATE); } catch (Throwable ignored) {}
        }
        musicOrb = orb;
        rotationPosted = false;
        scheduleRotationLocked();
    }

    /**
     * Callers must hold the class lock, and every caller shown does. It removes any pending
     * ROTATE, then posts one only when playing and the orb is shown. While the orb is hidden it
     * leaves nothing queued, and later calls such as the fade-in or panel close start it again.
     */
    private static void scheduleRotationLocked() {
        View orb = musicOrb;
        if (orb == null) return;
        try { orb.removeCallbacks(ROTATE); } catch (Throwable ignored) {}
        rotationPosted = false;
        if (playing && orb.isShown()) {
            rotationPosted = true;
            orb.postDelayed(ROTATE, 34L);
        }
    }

    /**
     * Builds the panel and orb once per root and links them together. Any exception during setup
     * removes whatever was added to the root and clears the static orb and toggle state.
     */
    static void install(final Activity activity, final FrameLayout root) {
        if (activity == null || root == null) return;
        if (root.findViewWithTag(TAG) != null) return;

        FrameLayout panel = null;
        FrameLayout orb = null;
        try {
            panel = new FrameLayout(activity);
            panel.setTag(TAG + "-panel");
            // The panel starts GONE; ToggleClick decides between open and close by testing for
            // VISIBLE.
            panel.setVisibility(View.GONE);
            panel.setClickable(true);
            panel.setClipChildren(true);
            panel.setClipToPadding(true);
            panel.setClipToOutline(true);
            panel.setContentDescription("音乐控制");
            panel.setBackground(Ui.bordered(Color.argb(22, 8, 10, 16), Color.argb(74, 188, 194, 210), 24, activity));

            // The root's first child is treated as page content and drawn blurred behind the
            // panel; it is read before the panel is added, so it cannot be the panel itself.
            View content = root.getChildCount() > 0 ? root.getChildAt(0) : null;
            if (content != null && content != panel) {
                panel.addView(new NativeViews.BackdropBlurView(activity, content, 24), new FrameLayout.LayoutParams(-1, -1));
            }

            LinearLayout body = Ui.column(activity);
            int side = Ui.dp(activity, 13);
            body.setPadding(side, Ui.dp(activity, 11), side, Ui.dp(activity, 11));
            panel.addView(body, new FrameLayout.LayoutParams(-1, -1));

            LinearLayout playerRow = Ui.row(activity);
            playerRow.setGravity(Gravity.CENTER_VERTICAL);
            NativeViews.CircleImageView cover = new NativeViews.CircleImageView(activity);
            playerRow.addView(cover, new LinearLayout.LayoutParams(Ui.dp(activity, 54), Ui.dp(activity, 54)));

            LinearLayout meta = Ui.column(activity);
            // Initial text only; the title and artist views are handed to YgzAudio.bindMusicUi at
            // the end of install.
            TextView title = Ui.text(activity, "Life Struggle", 15.5F, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            TextView artist = Ui.text(activity, "小紫万花筒", 11.8F, Ui.MUTED);
            artist.setSingleLine(true);
            artist.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(title, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams artistLp = new LinearLayout.LayoutParams(-1, -2);
            artistLp.topMargin = Ui.dp(activity, 4);
            meta.addView(artist, artistLp);
            LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(0, -2, 1F);
            metaLp.leftMargin = Ui.dp(activity, 11);
            playerRow.addView(meta, metaLp);

            // These static assignments are made outside the lock and replace the controls of any
            // earlier install, so setPlaying and refreshMode update the most recently built panel.
            spectrumView = new SpectrumView(activity);
            LinearLayout.LayoutParams spectrumLp = new LinearLayout.LayoutParams(Ui.dp(activity, 50), Ui.dp(activity, 40));
            // The row's end margin keeps the spectrum clear of the close button, which is overlaid
            // in the panel's top-end corner.
            spectrumLp.rightMargin = Ui.dp(activity, 41);
            playerRow.addView(spectrumView, spectrumLp);

            modeControl = new ModeIconView(activity);
            modeControl.setOnTouchListener(NativeViews.pressScale(0.88F));
            modeControl.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        YgzAudio.cyclePlaybackMode(activity);
                    } catch (Throwable ignored) {
                    }
                }
            });

            ControlIconView close = new ControlIconView(activity, ControlIconView.CLOSE);
            close.setContentDescription("收起音乐控制");
            body.addView(playerRow, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 54)));

            LinearLayout controls = Ui.row(activity);
            controls.setGravity(Gravity.CENTER);
            // End padding keeps the three buttons away from the mode button, which sits in the
            // panel's bottom-end corner.
            controls.setPadding(0, 0, Ui.dp(activity, 40), 0);
            ControlIconView previous = new ControlIconView(activity, ControlIconView.PREVIOUS);
            playControl = new ControlIconView(activity, ControlIconView.PLAY);
            ControlIconView next = new ControlIconView(activity, ControlIconView.NEXT);
            previous.setContentDescription("上一首");
            playControl.setContentDescription("播放或暂停");
            next.setContentDescription("下一首");
            previous.setOnTouchListener(NativeViews.pressScale(0.87F));
            playControl.setOnTouchListener(NativeViews.pressScale(0.87F));
            next.setOnTouchListener(NativeViews.pressScale(0.87F));
            previous.setOnClickListener(new ControlClick(activity, ControlIconView.PREVIOUS));
            playControl.setOnClickListener(new ControlClick(activity, ControlIconView.PLAY));
            next.setOnClickListener(new ControlClick(activity, ControlIconView.NEXT));
            int icon = Ui.dp(activity, 49);
            controls.addView(previous, new LinearLayout.LayoutParams(icon, icon));
            LinearLayout.LayoutParams playControlLp = new LinearLayout.LayoutParams(icon, icon);
            playControlLp.leftMargin = Ui.dp(activity, 35);
            playControlLp.rightMargin = Ui.dp(activity, 35);
            controls.addView(playControl, playControlLp);
            controls.addView(next, new LinearLayout.LayoutParams(icon, icon));
            LinearLayout.LayoutParams controlsLp = new LinearLayout.LayoutParams(-1, icon);
            controlsLp.topMargin = Ui.dp(activity, 10);
            body.addView(controls, controlsLp);

            orb = new FrameLayout(activity);
            // Attached before the orb is visible, so scheduling here posts nothing; the delayed
            // fade-in below schedules the rotation again once the orb is shown.
            attachMusicOrb(orb);
            orb.setTag(TAG);
            orb.setClickable(true);
            orb.setContentDescription("打开音乐控制；长按可拖动");
            // INVISIBLE rather than GONE so the orb is still laid out and has a real width when
            // restorePosition runs.
            orb.setVisibility(View.INVISIBLE);
            orb.setClipChildren(true);
            orb.setClipToPadding(true);
            orb.setClipToOutline(false);
            orb.setBackground(null);
            orb.setElevation(Ui.dp(activity, 12));
            NativeViews.CircleImageView orbFace = new NativeViews.CircleImageView(activity);
            orb.addView(orbFace, new FrameLayout.LayoutParams(-1, -1));

            // One ToggleClick serves both the close button and orb taps, so its changing flag
            // stops them from starting overlapping transitions.
            final ToggleClick toggle = new ToggleClick(root, panel, orb);
            synchronized (NativeMusicOrb.class) { activeToggle = toggle; }
            close.setOnTouchListener(NativeViews.pressScale(0.84F));
            close.setOnClickListener(toggle);
            // The orb has a touch listener instead of a click listener; OrbDragTouch calls
            // toggle.onClick itself for short stationary taps.
            orb.setOnTouchListener(new OrbDragTouch(activity, root, orb, toggle));

            FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(Ui.dp(activity, 38), Ui.dp(activity, 38), Gravity.TOP | Gravity.END);
            closeLp.topMargin = Ui.dp(activity, 2);
            closeLp.rightMargin = Ui.dp(activity, 5);
            panel.addView(close, closeLp);

            FrameLayout.LayoutParams modeLp = new FrameLayout.LayoutParams(Ui.dp(activity, 38), Ui.dp(activity, 38), Gravity.BOTTOM | Gravity.END);
            modeLp.rightMargin = Ui.dp(activity, 7);
            modeLp.bottomMargin = Ui.dp(activity, 7);
            panel.addView(modeControl, modeLp);

            // Panel width is the screen width minus a margin, capped; with widthPixels 1080,
            // Ui.dp(16) at 48 and Ui.dp(420) at 1260, the width is 1032.
            int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 16), Ui.dp(activity, 420));
            FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(width, Ui.dp(activity, 160), Gravity.BOTTOM | Gravity.START);
            panelLp.leftMargin = Ui.dp(activity, 8);
            panelLp.bottomMargin = Ui.dp(activity, 88);
            // Orb and panel share the bottom-start origin with margins 8 and 88. The orb's visible
            // position comes entirely from translations measured from that origin.
            FrameLayout.LayoutParams orbLp = new FrameLayout.LayoutParams(Ui.dp(activity, 68), Ui.dp(activity, 68), Gravity.BOTTOM | Gravity.START);
            orbLp.leftMargin = Ui.dp(activity, 8);
            orbLp.bottomMargin = Ui.dp(activity, 88);

            root.addView(panel, panelLp);
            root.addView(orb, orbLp);
            YgzAudio.bindMusicUi(title, artist, orbFace, cover);
            // Queued with post, so it runs after the views just added have been laid out.
            restorePosition(activity, root, orb);
            final FrameLayout stableOrb = orb;
            final FrameLayout stablePanel = panel;
            // The delayed reveal is skipped if the orb has left this root or the panel is already
            // open. Otherwise the orb pops from 0.72 scale and zero alpha, and rotation is
            // rescheduled now that the orb is shown.
            orb.postDelayed(new Runnable() {
                public void run() {
                    try {
                        if (stableOrb.getParent() != root || stablePanel.getVisibility() == View.VISIBLE) return;
                        stableOrb.setVisibility(View.VISIBLE);
                        stableOrb.setAlpha(0F);
                        stableOrb.setScaleX(0.72F);
                        stableOrb.setScaleY(0.72F);
                        stableOrb.animate().alpha(1F).scaleX(1F).scaleY(1F)
                                .setDuration(460L).setInterpolator(FLUID).start();
                        synchronized (NativeMusicOrb.class) { scheduleRotationLocked(); }
                    } catch (Throwable ignored) {
                    }
                }
            }, SHOW_DELAY_MS);
        } catch (Throwable ignored) {
            try { if (panel != null) root.removeView(panel); } catch (Throwable ignored2) {}
            try { if (orb != null) root.removeView(orb); } catch (Throwable ignored2) {}
            synchronized (NativeMusicOrb.class) {
                // Clear the static orb only if it still points at the orb that failed here,
                // leaving any other orb alone.
                if (musicOrb == orb) musicOrb = null;
                try { if (activeToggle != null) activeToggle.shutdown(); } catch (Throwable ignored2) {}
                activeToggle = null;
                rotationPosted = false;
            }
        }
    }

    /**
     * Turns the saved edge and height ratio into translations from the layout origin: left at base
     * and top at bottomBase. The orb's horizontal target leaves half of it off screen. For
     * example, with Ui.dp values 8, 16, 82 and 88, width 68, a root of 1000 by 2000, edge 1 and
     * ratio 0.76, maxY is 1850 and targetY is 1409.84. The result is translationY -434.16 and
     * translationX 958.
     */
    private static void restorePosition(final Context context, final FrameLayout root, final View orb) {
        orb.post(new Runnable() {
            public void run() {
                try {
                    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                    int edge = prefs.getInt(PREF_EDGE, 1);
                    // The ratio is clamped even when read from storage; on first run the defaults
                    // put the orb at the right edge, 76% of the way down the range.
                    float ratio = Math.max(0F, Math.min(1F, prefs.getFloat(PREF_Y, 0.76F)));
                    int width = Math.max(orb.getWidth(), Ui.dp(context, 68));
                    // Display metrics act as a floor in case the root has not been measured yet
                    // and reports 0.
                    int rootWidth = Math.max(root.getWidth(), context.getResources().getDisplayMetrics().widthPixels);
                    int rootHeight = Math.max(root.getHeight(), context.getResources().getDisplayMetrics().heightPixels);
                    float base = Ui.dp(context, 8);
                    float bottomBase = rootHeight - Ui.dp(context, 88) - width;
                    float minY = Ui.dp(context, 16);
                    float maxY = Math.max(minY, rootHeight - width - Ui.dp(context, 82));
                    float targetX = edge == 1 ? rootWidth - width * 0.5F : -width * 0.5F;
                    float targetY = minY + (maxY - minY) * ratio;
                    orb.setTranslationX(targetX - base);
                    orb.setTranslationY(targetY - bottomBase);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Returns the page action button that should be hidden while the panel is open, or null when
     * none is found.
     */
    private static View findPostButton(View root) {
        return NativePageActionResolver.findVisible(root);
    }

    /**
     * Draws one of four glyphs chosen by mode on a dark disk. CLOSE is a bare cross with no disk,
     * and PLAY switches between a triangle and two pause bars according to playingState.
     */
    static final class ControlIconView extends View {
        static final int PREVIOUS = -1;
        static final int PLAY = 0;
        static final int NEXT = 1;
        static final int CLOSE = 2;

        private final int mode;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private boolean playingState;

        ControlIconView(Context context, int value) {
            super(context);
            mode = value;
            setClickable(true);
            setFocusable(true);
            line.setColor(Color.rgb(244, 245, 249));
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(Ui.dp(context, 2.2F));
            line.setStrokeCap(Paint.Cap.ROUND);
            line.setStrokeJoin(Paint.Join.ROUND);
        }

        void setPlaying(boolean state) {
            playingState = state;
            invalidate();
        }

        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            float cx = width * 0.5F;
            float cy = height * 0.5F;
            // A radius of 0.47 of the shorter side leaves a thin margin, so antialiased edges are
            // not clipped.
            float radius = Math.min(width, height) * 0.47F;
            if (mode != CLOSE) {
                fill.setStyle(Paint.Style.FILL);
                fill.setColor(Color.argb(224, 29, 32, 43));
                canvas.drawCircle(cx, cy, radius, fill);
            }
            // Half-extent of the glyph; for a 49-pixel view it is about 10.8 pixels.
            float logo = Math.min(width, height) * 0.22F;

            // The Path is a reused field, so it must be reset on every draw or earlier shapes
            // would build up.
            path.reset();
            if (mode == CLOSE) {
                canvas.drawLine(cx - logo, cy - logo, cx + logo, cy + logo, line);
                canvas.drawLine(cx + logo, cy - logo, cx - logo, cy + logo, line);
            } else if (mode == PLAY) {
                if (playingState) {
                    canvas.drawLine(cx - logo * 0.45F, cy - logo, cx - logo * 0.45F, cy + logo, line);
                    canvas.drawLine(cx + logo * 0.45F, cy - logo, cx + logo * 0.45F, cy + logo, line);
                } else {
                    // The shared fill paint is switched to white here; it is set back to the dark
                    // disk colour at the start of the next draw, before the circle is drawn.
                    fill.setColor(Color.rgb(244, 245, 249));
                    path.moveTo(cx - logo * 0.58F, cy - logo);
                    path.lineTo(cx + logo, cy);
                    path.lineTo(cx - logo * 0.58F, cy + logo);
                    path.close();
                    canvas.drawPath(path, fill);
                }
            } else {
                // side mirrors one drawing: NEXT (1) draws a chevron pointing right with the bar
                // on the right, and PREVIOUS (-1) draws the same shape flipped.
                float side = mode == PREVIOUS ? -1F : 1F;
                path.moveTo(cx - side * logo * 0.65F, cy - logo);
                path.lineTo(cx + side * logo * 0.30F, cy);
                path.lineTo(cx - side * logo * 0.65F, cy + logo);
                canvas.drawPath(path, line);
                float bar = cx + side * logo * 0.86F;
                canvas.drawLine(bar, cy - logo, bar, cy + logo, line);
            }
        }
    }

    /**
     * Draws 13 vertically centred rounded bars whose heights come from YgzAudio.spectrumBands. It
     * redraws itself every 50 ms only while shown and playing.
     */
    private static final class SpectrumView extends View {
        private static final int BAR_COUNT = 13;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bar = new RectF();

        SpectrumView(Context context) {
            super(context);
        }

        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float[] level = YgzAudio.spectrumBands(BAR_COUNT);
            float width = getWidth();
            float height = getHeight();
            float gap = Ui.dp(getContext(), 2F);
            // Bars share the width left after 12 gaps; for example, a width of 150 with gap 6
            // gives (150 - 72) / 13 = 6 per bar, with a floor of Ui.dp(2).
            float barWidth = Math.max(Ui.dp(getContext(), 2F), (width - gap * (BAR_COUNT - 1)) / BAR_COUNT);
            for (int index = 0; index < BAR_COUNT; index++) {
                // When paused, or when the band array is null or too short, the value is 0, which
                // the next line raises to the minimum height, so a row of dots is shown.
                float value = playing && level != null && index < level.length ? level[index] : 0F;
                // Heights are scaled to 92% of the view and capped there, so band values above 1
                // cannot overflow the view.
                float barHeight = Math.max(Ui.dp(getContext(), 2F), Math.min(height * 0.92F, height * value * 0.92F));
                float left = index * (barWidth + gap);
                float top = height * 0.5F - barHeight * 0.5F;
                bar.set(left, top, left + barWidth, top + barHeight);
                paint.setColor(Color.argb(205, 215, 219, 231));
                canvas.drawRoundRect(bar, barWidth, barWidth, paint);
            }
            // Each frame schedules the next only while shown and playing; once stopped, only an
            // outside invalidate such as setPlaying's restarts it.
            if (isShown() && playing) postInvalidateDelayed(50L);
        }
    }

    /**
     * Draws the current playback mode, read from YgzAudio on every draw: crossing shuffle arrows,
     * a loop arc, or a loop arc with a centre dot for repeat-one.
     */
    private static final class ModeIconView extends View {
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        ModeIconView(Context context) {
            super(context);
            setClickable(true);
            setFocusable(true);
            line.setColor(Color.rgb(236, 239, 248));
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(Ui.dp(context, 1.8F));
            line.setStrokeCap(Paint.Cap.ROUND);
            line.setStrokeJoin(Paint.Join.ROUND);
            updateDescription();
        }

        // Playback modes: MODE_REPEAT_ONE repeats one track, MODE_SHUFFLE shuffles, anything else
        // plays in order.
        void updateDescription() {
            int mode = YgzAudio.playbackMode();
            setContentDescription(mode == YgzAudio.MODE_REPEAT_ONE ? "单曲循环"
                    : mode == YgzAudio.MODE_SHUFFLE ? "随机播放" : "顺序播放");
        }

        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            float cx = width * 0.5F;
            float cy = height * 0.5F;
            fill.setColor(Color.argb(218, 29, 32, 43));
            canvas.drawCircle(cx, cy, Math.min(width, height) * 0.47F, fill);
            int mode = YgzAudio.playbackMode();
            float left = width * 0.25F;
            float right = width * 0.75F;

            if (mode == YgzAudio.MODE_SHUFFLE) {
                path.reset();
                path.moveTo(left, height * 0.32F);
                // cx * 0.94 equals width * 0.47, so the two lines bend just left of centre before
                // crossing to the opposite side.
                path.lineTo(cx * 0.94F, height * 0.32F);
                path.lineTo(right, height * 0.68F);
                canvas.drawPath(path, line);
                path.reset();
                path.moveTo(left, height * 0.68F);
                path.lineTo(cx * 0.94F, height * 0.68F);
                path.lineTo(right, height * 0.32F);
                canvas.drawPath(path, line);
                // Short diagonal strokes at the right ends act as arrow tips on the two shuffle
                // lines.
                canvas.drawLine(right - Ui.dp(getContext(), 3), height * 0.28F, right, height * 0.32F, line);
                canvas.drawLine(right - Ui.dp(getContext(), 3), height * 0.72F, right, height * 0.68F, line);
                return;
            }

            float loopWidth = Math.min(width, height) * 0.23F;
            oval(canvas, cx, cy, loopWidth);
            if (mode == YgzAudio.MODE_REPEAT_ONE) {
                fill.setColor(Color.rgb(245, 246, 251));
                canvas.drawCircle(cx, cy, Ui.dp(getContext(), 5.2F), fill);
                // The tick uses a thinner stroke, which is set back to the constructor's 1.8
                // afterward so the next draw starts with the normal width.
                line.setStrokeWidth(Ui.dp(getContext(), 1.3F));
                canvas.drawLine(cx, cy - Ui.dp(getContext(), 3), cx, cy + Ui.dp(getContext(), 3), line);
                line.setStrokeWidth(Ui.dp(getContext(), 1.8F));
            }
        }

        /**
         * Draws an open ellipse 72% as tall as it is wide. The 285-degree arc starts at -35
         * degrees and leaves a gap at the upper right, where a short line forms the loop's
         * arrowhead.
         */
        private void oval(Canvas canvas, float cx, float cy, float radius) {
            RectF box = new RectF();
            box.set(cx - radius, cy - radius * 0.72F, cx + radius, cy + radius * 0.72F);
            canvas.drawArc(box, -35F, 285F, false, line);
            canvas.drawLine(cx + radius * 0.78F, cy - radius * 0.68F, cx + radius, cy - radius * 0.08F, line);
        }
    }

    /**
     * Switches between the orb and the panel. changing blocks new clicks until the running
     * transition's end action clears it. While the panel is open, the page action button is hidden
     * and its original state is kept in hiddenActions for restoring; the weak keys let removed
     * buttons be collected.
     */
    static final class ToggleClick implements View.OnClickListener {
        private final FrameLayout root;
        private final View panel;
        private final View orb;
        private final Map<View, ActionState> hiddenActions = new WeakHashMap<View, ActionState>();
        /**
         * Every 24 ms while the panel is visible and the root attached, it looks the action button
         * up again and hides it at once, so a button the page shows again or recreates stays
         * hidden. It stops itself when the flag is cleared.
         */
        private final Runnable actionGuard = new Runnable() {
            public void run() {
                if (!actionGuardRunning || !root.isAttachedToWindow() || panel.getVisibility() != View.VISIBLE) {
                    actionGuardRunning = false;
                    return;
                }
                try {
                    View action = findPostButton(root);
                    if (action != null) {
                        postButton = action;
                        hideActionImmediately(action);
                    }
                } catch (Throwable ignored) {
                }
                if (actionGuardRunning) root.postDelayed(this, 24L);
            }
        };
        private View postButton;
        private boolean changing;
        private boolean actionGuardRunning;

        ToggleClick(FrameLayout root, View panel, View orb) {
            this.root = root;
            this.panel = panel;
            this.orb = orb;
            refreshPostButton();
        }

        /**
         * When the lookup finds nothing, it keeps returning the last known button, so the result
         * can be a button that is no longer in the page.
         */
        private View refreshPostButton() {
            View found = findPostButton(root);
            if (found != null && found != postButton) postButton = found;
            return postButton;
        }

        /**
         * State is captured only on the first hide of a view, so later hides by the guard do not
         * overwrite the original state with the hidden one.
         */
        private ActionState remember(View action) {
            ActionState state = hiddenActions.get(action);
            if (state == null) {
                state = new ActionState(action);
                hiddenActions.put(action, state);
            }
            return state;
        }

        private void hideActionImmediately(View action) {
            if (action == null) return;
            remember(action);
            // Cancels any running fade, such as hidePostButton's or a restore, so that animation
            // cannot bring the view back after it is hidden.
            action.animate().cancel();
            action.setClickable(false);
            action.setEnabled(false);
            action.setAlpha(0F);
            action.setVisibility(View.INVISIBLE);
        }

        private void startActionGuard() {
            actionGuardRunning = true;
            root.removeCallbacks(actionGuard);
            root.postDelayed(actionGuard, 120L);
        }

        private void stopActionGuard() {
            actionGuardRunning = false;
            try { root.removeCallbacks(actionGuard); } catch (Throwable ignored) {}
        }

        /**
         * Used by release and by a failed install to stop the guard and restore every hidden
         * button.
         */
        private void shutdown() {
            stopActionGuard();
            try { restorePostButton(); } catch (Throwable ignored) {}
        }

        /**
         * On an exception it falls back to the closed state: panel gone, orb fully shown at normal
         * scale, and page buttons restored.
         */
        public void onClick(View view) {
            if (changing) return;
            changing = true;
            try {
                panel.animate().cancel();
                orb.animate().cancel();
                if (panel.getVisibility() == View.VISIBLE) closePanel(); else openPanel();
            } catch (Throwable ignored) {
                changing = false;
                stopActionGuard();
                try { panel.setVisibility(View.GONE); } catch (Throwable ignored2) {}
                try {
                    orb.setVisibility(View.VISIBLE);
                    orb.setAlpha(1F);
                    orb.setScaleX(1F);
                    orb.setScaleY(1F);
                } catch (Throwable ignored2) {}
                restorePostButton();
            }
        }

        /**
         * Rotation on the orb stops because the orb is about to be hidden. The panel grows from
         * its bottom corner on the orb's side; a positive translationX means the orb sits right of
         * its left origin. Layout params give the size on the first open, when the GONE panel
         * still measures 0.
         */
        private void openPanel() {
            try { orb.removeCallbacks(ROTATE); } catch (Throwable ignored) {}
            synchronized (NativeMusicOrb.class) { rotationPosted = false; }
            hidePostButton();
            panel.setVisibility(View.VISIBLE);
            startActionGuard();
            panel.bringToFront();
            panel.setPivotX(orb.getTranslationX() > 0F ? Math.max(panel.getWidth(), panel.getLayoutParams().width) : 0F);
            panel.setPivotY(Math.max(panel.getHeight(), panel.getLayoutParams().height));
            panel.setAlpha(0F);
            panel.setScaleX(0.82F);
            panel.setScaleY(0.82F);
            panel.setTranslationY(Ui.dp(panel.getContext(), 13));
            // The orb fades in 160 ms, but changing is cleared only at the end of the panel's 430
            // ms animation.
            orb.animate().alpha(0F).scaleX(0.68F).scaleY(0.68F).setDuration(160L)
                    .withEndAction(new Runnable() { public void run() { orb.setVisibility(View.INVISIBLE); }
                    }).start();
            panel.animate().alpha(1F).scaleX(1F).scaleY(1F).translationY(0F)
                    .setDuration(430L).setInterpolator(FLUID)
                    .withEndAction(new Runnable() { public void run() { changing = false; }
                    }).start();
        }

        /**
         * Reverses openPanel with a 210 ms ease-in shrink. The panel is then hidden, page buttons
         * restored and the orb popped back. Rotation is rescheduled only after the orb animation
         * ends, because it is not shown earlier.
         */
        private void closePanel() {
            stopActionGuard();
            panel.animate().alpha(0F).scaleX(0.88F).scaleY(0.88F)
                    .translationY(Ui.dp(panel.getContext(), 10)).setDuration(210L)
                    .setInterpolator(new PathInterpolator(0.40F, 0F, 1F, 1F))
                    .withEndAction(new Runnable() {
                        public void run() {
                            panel.setVisibility(View.GONE);
                            panel.setTranslationY(0F);
                            restorePostButton();
                            orb.setVisibility(View.VISIBLE);
                            orb.bringToFront();
                            orb.setAlpha(0F);
                            orb.setScaleX(0.70F);
                            orb.setScaleY(0.70F);
                            orb.animate().alpha(1F).scaleX(1F).scaleY(1F)
                                    .setDuration(410L).setInterpolator(FLUID)
                                    .withEndAction(new Runnable() {
                                        public void run() {
                                            changing = false;
                                            synchronized (NativeMusicOrb.class) { scheduleRotationLocked(); }
                                        }
                                    }).start();
                        }
                    }).start();
        }

        /**
         * Fades the button out instead of hiding it at once. The end action makes it invisible
         * only if the panel is still open and the button is still current, so closing during the
         * fade does not leave it hidden.
         */
        private void hidePostButton() {
            View action = refreshPostButton();
            if (action == null) return;
            try {
                remember(action);
                action.animate().cancel();
                action.setClickable(false);
                action.setEnabled(false);
                action.animate().alpha(0F).scaleX(0.76F).scaleY(0.76F)
                        .setDuration(150L).setInterpolator(FLUID)
                        .withEndAction(new Runnable() { public void run() {
                            try { if (panel.getVisibility() == View.VISIBLE && action == postButton) action.setVisibility(View.INVISIBLE); }
                            catch (Throwable ignored) {}
                        } }).start();
            } catch (Throwable ignored) {}
        }

        /**
         * Reapplies every remembered state; buttons that were visible fade from 0 back to their
         * saved alpha. The guard is stopped first so it cannot hide them again, and the map is
         * cleared so the next open captures fresh state.
         */
        private void restorePostButton() {
            stopActionGuard();
            for (Map.Entry<View, ActionState> entry : hiddenActions.entrySet()) {
                View action = entry.getKey();
                ActionState state = entry.getValue();
                if (action == null || state == null) continue;
                try {
                    action.animate().cancel();
                    action.setEnabled(state.enabled);
                    action.setClickable(state.clickable);
                    action.setVisibility(state.visibility);
                    action.setScaleX(state.scaleX);
                    action.setScaleY(state.scaleY);
                    if (state.visibility == View.VISIBLE) {
                        action.setAlpha(0F);
                        action.animate().alpha(state.alpha).scaleX(state.scaleX).scaleY(state.scaleY)
                                .setDuration(260L).setInterpolator(FLUID).start();
                    } else {
                        action.setAlpha(state.alpha);
                    }
                } catch (Throwable ignored) {
                }
            }
            hiddenActions.clear();
        }

        /**
         * Snapshot of the view properties that hiding changes, taken before the first change.
         */
        private static final class ActionState {
            final int visibility;
            final boolean enabled;
            final boolean clickable;
            final float alpha;
            final float scaleX;
            final float scaleY;

            ActionState(View action) {
                visibility = action.getVisibility();
                enabled = action.isEnabled();
                clickable = action.isClickable();
                alpha = action.getAlpha();
                scaleX = action.getScaleX();
                scaleY = action.getScaleY();
            }
        }
    }

    /**
     * Forwards PREVIOUS, PLAY or NEXT to YgzAudio.control with a haptic tick; any failure shows a
     * toast instead of propagating.
     */
    private static final class ControlClick implements View.OnClickListener {
        private final Context context;
        private final int mode;

        ControlClick(Context context, int mode) {
            this.context = context;
            this.mode = mode;
        }

        public void onClick(View view) {
            try {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                YgzAudio.control(context, mode);
            } catch (Throwable ignored) {
                try { Ui.toast(context, "音乐操作失败，请稍后重试"); } catch (Throwable ignored2) {}
            }
        }
    }

    /**
     * A press held about 300 ms without moving past the slop arms dragging; before that, moves are
     * only tracked. A release within 760 ms and 15 slop counts as a tap and toggles the panel.
     * Releasing after a drag snaps the orb to the nearest or flung edge.
     */
    private static final class OrbDragTouch implements View.OnTouchListener {
        private final Context context;
        private final FrameLayout root;
        private final View orb;
        private final ToggleClick toggle;
        private final Runnable armDrag;
        private VelocityTracker velocityTracker;
        private float downRawX;
        private float downRawY;
        private float latestRawX;
        private float latestRawY;
        private float startTranslationX;
        private float startTranslationY;
        private boolean pressed;
        private boolean dragging;
        private long pressStartedAt;

        OrbDragTouch(final Context context, final FrameLayout root, final View orb, final ToggleClick toggle) {
            this.context = context;
            this.root = root;
            this.orb = orb;
            this.toggle = toggle;
            // Runs 300 ms after the press and does nothing if the finger has lifted or moved past
            // the slop. Cancelling the orb's animation drops its withEndAction, so a transition
            // that would have cleared changing is finished here by hand.
            armDrag = new Runnable() { public void run() {
                float dx = latestRawX - downRawX;
                float dy = latestRawY - downRawY;
                float slop = Ui.dp(context, 13);
                if (!pressed || dx * dx + dy * dy > slop * slop) return;
                dragging = true;
                try { orb.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); } catch (Throwable ignored) {}
                orb.animate().cancel();
                if (toggle.changing && toggle.panel.getVisibility() != View.VISIBLE) {
                    toggle.changing = false;
                    synchronized (NativeMusicOrb.class) { scheduleRotationLocked(); }
                }
                // Lift effect while dragging: slightly larger, a little transparent and raised.
                orb.animate().scaleX(1.10F).scaleY(1.10F).alpha(0.96F).translationZ(Ui.dp(context, 12))
                        .setDuration(220L).setInterpolator(FLUID).start();
            } };
        }

        public boolean onTouch(View view, MotionEvent event) {
            if (event == null) return false;
            try {
                int action = event.getActionMasked();
                // Each press resets drag state, replaces the velocity tracker and re-arms the
                // long-press timer.
                if (action == MotionEvent.ACTION_DOWN) {
                    pressed = true;
                    dragging = false;
                    pressStartedAt = SystemClock.uptimeMillis();
                    latestRawX = event.getRawX();
                    latestRawY = event.getRawY();
                    downRawX = latestRawX;
                    downRawY = latestRawY;
                    startTranslationX = orb.getTranslationX();
                    startTranslationY = orb.getTranslationY();
                    recycleVelocityTracker();
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                    orb.removeCallbacks(armDrag);
                    orb.postDelayed(armDrag, 300L);
                    return true;
                }
                if (action == MotionEvent.ACTION_MOVE) {
                    if (velocityTracker != null) velocityTracker.addMovement(event);
                    latestRawX = event.getRawX();
                    latestRawY = event.getRawY();
                    // The orb follows the finger only after armDrag has set dragging; earlier
                    // moves change nothing on screen.
                    if (dragging) moveOrb(latestRawX - downRawX, latestRawY - downRawY);
                    return true;
                }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    float velocity = 0F;
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                        // Velocity is in pixels per second (1000 ms units), capped at Ui.dp(9000).
                        velocityTracker.computeCurrentVelocity(1000, Ui.dp(context, 9000));
                        velocity = velocityTracker.getXVelocity();
                    }
                    recycleVelocityTracker();
                    latestRawX = event.getRawX();
                    latestRawY = event.getRawY();
                    pressed = false;
                    orb.removeCallbacks(armDrag);
                    float dx = latestRawX - downRawX;
                    float dy = latestRawY - downRawY;
                    if (dragging) {
                        dragging = false;
                        // A cancelled gesture snaps by position only, since its velocity is not
                        // meaningful.
                        snapToEdge(action == MotionEvent.ACTION_UP ? velocity : 0F);
                    } else {
                        // Undoes any lift effect even when no drag started.
                        orb.animate().alpha(1F).scaleX(1F).scaleY(1F).translationZ(0F)
                                .setDuration(260L).setInterpolator(FLUID).start();
                        float tapSlop = Ui.dp(context, 15);
                        boolean stationary = dx * dx + dy * dy <= tapSlop * tapSlop;
                        long duration = SystemClock.uptimeMillis() - pressStartedAt;
                        if (action == MotionEvent.ACTION_UP && duration < 760L && stationary) {
                            toggle.onClick(orb);
                        }
                    }
                    return true;
                }
            } catch (Throwable ignored) {
                pressed = false;
                dragging = false;
                recycleVelocityTracker();
                try { orb.setAlpha(1F); orb.setScaleX(1F); orb.setScaleY(1F); } catch (Throwable ignored2) {}
                return true;
            }
            return true;
        }

        /**
         * Adds the finger offset to the starting translation in layout coordinates, clamps to
         * between 4 and rootWidth - width - 4 horizontally and between 16 and rootHeight - width -
         * 82 vertically, then converts back to translations. For example, a start x of 100 (108
         * with base 8) plus dx -200 clamps to 4 and gives translationX -4.
         */
        private void moveOrb(float dx, float dy) {
            int width = Math.max(orb.getWidth(), Ui.dp(context, 68));
            int rootWidth = Math.max(root.getWidth(), context.getResources().getDisplayMetrics().widthPixels);
            int rootHeight = Math.max(root.getHeight(), context.getResources().getDisplayMetrics().heightPixels);
            float base = Ui.dp(context, 8);
            float bottomBase = rootHeight - Ui.dp(context, 88) - width;
            float minX = Ui.dp(context, 4);
            float maxX = rootWidth - width - Ui.dp(context, 4);
            float minY = Ui.dp(context, 16);
            float maxY = rootHeight - width - Ui.dp(context, 82);
            float x = Math.max(minX, Math.min(maxX, startTranslationX + base + dx));
            float y = Math.max(minY, Math.min(maxY, startTranslationY + bottomBase + dy));
            orb.setTranslationX(x - base);
            orb.setTranslationY(y - bottomBase);
        }

        /**
         * A fling at or above the threshold picks the edge by its direction; otherwise the orb's
         * centre decides. For example, with root width 1000, width 68 and left 400, the centre 434
         * is below 500, so the orb snaps left. The target leaves half the orb off screen.
         */
        private void snapToEdge(float velocity) {
            int width = Math.max(orb.getWidth(), Ui.dp(context, 68));
            int rootWidth = Math.max(root.getWidth(), context.getResources().getDisplayMetrics().widthPixels);
            int rootHeight = Math.max(root.getHeight(), context.getResources().getDisplayMetrics().heightPixels);
            float base = Ui.dp(context, 8);
            float xPosition = orb.getTranslationX() + base;
            float threshold = Ui.dp(context, 760);
            final int edge;
            if (Math.abs(velocity) >= threshold) edge = velocity < 0F ? 0 : 1;
            else edge = xPosition + width * 0.5F < rootWidth * 0.5F ? 0 : 1;
            float targetLeft = edge == 0 ? -width * 0.5F : rootWidth - width * 0.5F;
            float bottomBase = rootHeight - Ui.dp(context, 88) - width;
            float minY = Ui.dp(context, 16);
            float maxY = Math.max(minY, rootHeight - width - Ui.dp(context, 82));
            float yPosition = Math.max(minY, Math.min(maxY, orb.getTranslationY() + bottomBase));
            // With no vertical room, the ratio is saved as 1.
            final float yRatio = maxY <= minY ? 1F : Math.max(0F, Math.min(1F, (yPosition - minY) / (maxY - minY)));
            float targetX = targetLeft - base;
            float targetY = yPosition - bottomBase;
            long duration = 430L;
            float distance = Math.abs(targetX - orb.getTranslationX());
            // A fast fling shortens or lengthens the snap to match its speed: a distance of 600 at
            // 3000 per second gives 236 ms, raised to the 260 minimum.
            if (Math.abs(velocity) > threshold) {
                duration = (long) Math.max(260F, Math.min(480F, distance / Math.abs(velocity) * 1180F));
            }
            try { orb.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); } catch (Throwable ignored) {}
            orb.animate().translationX(targetX).translationY(targetY).translationZ(0F).alpha(1F).scaleX(1F).scaleY(1F)
                    .setDuration(duration).setInterpolator(EDGE_SPRING)
                    .withEndAction(new Runnable() { public void run() {
                        // Saved only when the snap finishes normally; a snap cancelled by a new
                        // long press is not persisted.
                        try { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                                .putInt(PREF_EDGE, edge).putFloat(PREF_Y, yRatio).apply(); }
                        catch (Throwable ignored) {}
                    } }).start();
        }

        /**
         * Returns the tracker to the system pool and clears the field so it is not recycled twice.
         */
        private void recycleVelocityTracker() {
            if (velocityTracker != null) {
                try { velocityTracker.recycle(); } catch (Throwable ignored) {}
                velocityTracker = null;
            }
        }
    }
}
