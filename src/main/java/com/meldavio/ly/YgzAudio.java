/*
 * Plays a rotating list of eight streamed music tracks through one shared MediaPlayer, and
 * switches to a looping bundled track when a stream fails or is not prepared within 3.5 seconds.
 * control and the completion callback drive startTrack, which releases the current and pending
 * players and starts an asynchronous prepare tagged with a load generation. onPrepared promotes
 * the pending player to bgm only while that generation is still current, and onPlaybackError
 * either drops a failed pending player or replaces a failed active one. State changes are pushed
 * to the bound title, artist and cover views, the orb and the playback service.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/** Music bus independent from decorative effect sounds. */
public final class YgzAudio {
    /**
     * Playback modes, persisted under PREF_MODE and cycled in the order 0, 1, 2, 0.
     */
    static final int MODE_SEQUENCE = 0;
    static final int MODE_REPEAT_ONE = 1;
    static final int MODE_SHUFFLE = 2;

    private static final String MUSIC_PREFS = "ygz_music_playback";
    private static final String PREF_MODE = "mode";
    /**
     * Track indices wrap modulo this count, while stream and cover file names use track + 1, so
     * they run from 1 to 8.
     */
    private static final int TRACK_COUNT = 8;
    /**
     * Upper bound on live effect players; playFallback releases the oldest ones first to stay
     * under it.
     */
    private static final int MAX_FALLBACK_PLAYERS = 8;
    private static final String MEDIA_BASE = "https://media.example/assets/audio/";
    private static final boolean WEATHER_AUDIO_ENABLED = false;
    /**
     * The no-argument Handler binds to the looper of the thread that first initialises this class,
     * and it runs the prepare timeout there.
     */
    private static final Handler MUSIC_HANDLER = new Handler();
    private static final ArrayList<MediaPlayer> sfxPlayers = new ArrayList<MediaPlayer>();
    private static final ArrayList<Object> musicEffects = new ArrayList<Object>();

    private static Context app;
    private static SoundPool pool;
    private static HashMap<String, Integer> sounds;
    /**
     * bgm is the prepared player that is playing or paused, and pendingBgm is the one still
     * preparing; startTrack holds at most one of each.
     */
    private static MediaPlayer bgm;
    private static MediaPlayer pendingBgm;
    private static MediaPlayer weatherPlayer;
    private static String weatherKey;
    private static int track = 0;
    /**
     * Records whether the user wants sound, so onPrepared and the fallback read it to decide
     * whether to start once a player is ready.
     */
    private static boolean shouldPlay = false;
    private static boolean preparing = false;
    private static boolean usingFallback = false;
    /**
     * Bumped by each startTrack, by an active-player failure and by shutdown; callbacks that
     * captured an older value treat their player as stale.
     */
    private static int loadGeneration = 0;
    private static int playbackMode = MODE_SEQUENCE;
    private static boolean modeLoaded = false;
    private static final Random RANDOM = new Random();
    /**
     * Smoothing state for 24 synthetic bands that persists between spectrumBands calls.
     */
    private static final float[] displaySpectrum = new float[24];

    private static TextView musicTitle;
    private static TextView musicArtist;
    private static NativeViews.CircleImageView orbCover;
    private static NativeViews.CircleImageView cardCover;

    private YgzAudio() {}

    public static synchronized void init(Context context) {
        if (context == null) return;
        // Keeps the application context where available, so the static field does not hold an
        // Activity.
        Context next = context.getApplicationContext();
        app = next != null ? next : context;
        if (!modeLoaded) {
            modeLoaded = true;
            try {
                // The stored mode is clamped to 0..2, so a stored 5 reads as shuffle and a stored
                // -1 as sequence; it is read only once until shutdown clears modeLoaded.
                playbackMode = Math.max(MODE_SEQUENCE, Math.min(MODE_SHUFFLE,
                        app.getSharedPreferences(MUSIC_PREFS, Context.MODE_PRIVATE).getInt(PREF_MODE, MODE_SEQUENCE)));
            } catch (Throwable ignored) {
                playbackMode = MODE_SEQUENCE;
            }
        }
    }

    public static void installEdge(Activity activity, FrameLayout root) {
        if (activity == null || root == null) return;
        // Any failure is swallowed, so installing the orb cannot crash the host activity.
        try {
            init(activity);
            NativeMusicOrb.install(activity, root);
        } catch (Throwable ignored) {
        }
    }

    static synchronized void bindMusicUi(TextView title, TextView artist,
                                         NativeViews.CircleImageView orbAvatar,
                                         NativeViews.CircleImageView card) {
        musicTitle = title;
        musicArtist = artist;
        orbCover = orbAvatar;
        cardCover = card;
        // Pushes the current track and play state right away, so newly bound views are not blank
        // until the next change.
        updateMusicUi();
        NativeMusicOrb.setPlaying(isPlaying());
    }

    /** Whether the shared bgm MediaPlayer is actively playing. */
    static synchronized boolean isPlaying() {
        try { return bgm != null && bgm.isPlaying(); } catch (Throwable ignored) { return false; }
    }

    /** Current playback position in ms of the shared bgm MediaPlayer (0 if none). */
    static synchronized int playbackPositionMs() {
        try { return bgm != null ? Math.max(0, bgm.getCurrentPosition()) : 0; } catch (Throwable ignored) { return 0; }
    }

    static synchronized int playbackMode() { return playbackMode; }

    static synchronized void cyclePlaybackMode(Context context) {
        init(context);
        // Wraps shuffle (2) back to sequence (0); apply writes the preference asynchronously.
        playbackMode = (playbackMode + 1) % 3;
        try {
            app.getSharedPreferences(MUSIC_PREFS, Context.MODE_PRIVATE).edit().putInt(PREF_MODE, playbackMode).apply();
        } catch (Throwable ignored) {
        }
        NativeMusicOrb.refreshMode();
    }

    /** Client-local representation only; no analyzed loopback audio data. */
    static synchronized float[] spectrumBands(int bandCount) {
        // The requested count is clamped to 1..48, so 0 yields one band and 100 yields 48.
        int count = Math.max(1, Math.min(48, bandCount));
        boolean active = shouldPlay && bgm != null;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < displaySpectrum.length; i++) {
            float target = 0f;
            if (active) {
                // Each sine term maps to 0..1, so the target spans 0.16 to 1.0 (0.48 + 0.36 +
                // 0.16) and varies with time and band index.
                target = (float) ((Math.sin(now * 0.0082 + i * 1.17) + 1.0) * 0.5 * 0.48
                        + (Math.sin(now * 0.0037 + i * 0.61) + 1.0) * 0.5 * 0.36 + 0.16);
            }
            // Exponential smoothing moves 36% toward the target per call; when inactive, levels
            // decay by 0.72 per call, for example 1.0, 0.72, 0.52.
            displaySpectrum[i] = active
                    ? displaySpectrum[i] * 0.64f + target * 0.36f
                    : displaySpectrum[i] * 0.72f;
        }
        float[] output = new float[count];
        for (int i = 0; i < count; i++) {
            // Resamples the 24 bands: with count 12, output i reads band 2i, and with count 48
            // each band is repeated twice.
            int source = Math.min(displaySpectrum.length - 1,
                    (int) ((long) i * displaySpectrum.length / count));
            output[i] = Math.max(0f, Math.min(1f, displaySpectrum[source]));
        }
        return output;
    }

    /** direction: -1 previous, 1 next, 0 toggle/start. */
    static synchronized void control(Context context, int direction) {
        if (context == null) return;
        try {
            init(context);
            // While the first stream is still preparing and nothing is playing, a toggle only
            // shows a loading toast, at most once every 650 ms.
            if (preparing && bgm == null && direction == 0) {
                long now = System.currentTimeMillis();
                if (now - lastLoadingNoticeAt >= 650L) {
                    lastLoadingNoticeAt = now;
                    Ui.toast(context, "音乐正在加载…");
                }
                return;
            }
            if (direction > 0) startTrack(context, nextTrackIndex(1));
            else if (direction < 0) startTrack(context, nextTrackIndex(-1));
            else {
                try {
                    // With no active player, which also covers the bundled fallback having failed,
                    // a toggle restarts the current track.
                    if (bgm == null) startTrack(context, track);
                    else if (bgm.isPlaying()) {
                        shouldPlay = false;
                        bgm.pause();
                        NativeMusicOrb.setPlaying(false);
                        updatePlaybackService(false);
                    } else {
                        shouldPlay = true;
                        bgm.start();
                        NativeMusicOrb.setPlaying(true);
                        updatePlaybackService(true);
                    }
                } catch (Throwable ignored) {
                    // If pause or start throws, the player is treated as broken and the current
                    // track is loaded again.
                    startTrack(context, track);
                }
                updateMusicUi();
            }
        } catch (Throwable ignored) {
            // Any failure while switching leaves the bus idle: nothing preparing, no wish to play,
            // orb off and service stopped.
            preparing = false;
            shouldPlay = false;
            NativeMusicOrb.setPlaying(false);
            stopPlaybackService();
            try { Ui.toast(context, "音乐加载失败，请稍后重试"); } catch (Throwable ex) { }
        }
    }

    /** Effect sounds are disabled; kept as a no-op. */
    public static void play(Context context, String name) {
    }

    /** Effect sounds are disabled; kept as a no-op. */
    public static void notifyApiAction(String action) {
    }

    /** Loads an effect sample into the sound pool. */
    private static synchronized void loadRaw(String name) {
        // Needs the sound pool and its name map to exist; a name with no matching raw resource is
        // skipped.
        if (app == null || pool == null || sounds == null) return;
        try {
            int id = app.getResources().getIdentifier(sfxResourceName(name), "raw", app.getPackageName());
            if (id > 0) sounds.put(name, pool.load(app, id, 1));
        } catch (Throwable ignored) {
        }
    }

    private static String sfxResourceName(String logicalName) {
        // Appends the _pcm suffix unless it is already there, so "click" maps to "click_pcm" while
        // "click_pcm" and null pass through unchanged.
        return logicalName != null && !logicalName.endsWith("_pcm") ? logicalName + "_pcm" : logicalName;
    }

    private static synchronized void playFallback(Context context, String name) {
        if (context == null || name == null) return;
        MediaPlayer player = null;
        try {
            // Evicts from the front until there is room, so the list stays at no more than
            // MAX_FALLBACK_PLAYERS after the add below.
            while (sfxPlayers.size() >= MAX_FALLBACK_PLAYERS) {
                MediaPlayer oldest = sfxPlayers.remove(0);
                safeRelease(oldest);
            }
            int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
            // Tries the exact resource name first, then the _pcm variant.
            if (id <= 0) id = context.getResources().getIdentifier(
                    sfxResourceName(name), "raw", context.getPackageName());
            player = id > 0 ? MediaPlayer.create(context, id) : null;
            if (player == null) return;
            SfxCompletion completion = new SfxCompletion();
            player.setOnCompletionListener(completion);
            player.setOnErrorListener(completion);
            player.setVolume(1f, 1f);
            // Registered before start, so the catch path and finishSfx can find and release it.
            sfxPlayers.add(player);
            player.start();
        } catch (Throwable ignored) {
            sfxPlayers.remove(player);
            safeRelease(player);
        }
    }

    private static final class SfxCompletion implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener {
        @Override public void onCompletion(MediaPlayer player) { finishSfx(player); }
        @Override public boolean onError(MediaPlayer player, int what, int extra) {
            finishSfx(player);
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion for it.
            return true;
        }
    }

    public static synchronized void finishSfx(MediaPlayer player) {
        if (player == null) return;
        sfxPlayers.remove(player);
        safeRelease(player);
    }

    /**
     * Wall-clock time of the last loading toast, used by control to rate-limit the notice.
     */
    private static long lastLoadingNoticeAt = 0L;

    /** Serialized, network-first track switching with a short bundled fallback. */
    public static synchronized void startTrack(Context context, int requested) {
        if (context == null) return;
        init(context);
        // Normalises any integer to 0..7, for example -1 becomes 7 and 8 becomes 0.
        track = (requested % TRACK_COUNT + TRACK_COUNT) % TRACK_COUNT;
        shouldPlay = true;
        preparing = true;
        releaseAudioEffects();
        MediaPlayer oldCurrent = bgm;
        bgm = null;
        MediaPlayer oldPending = pendingBgm;
        pendingBgm = null;
        if (oldCurrent != null) {
            // Muting before release keeps the old track from being heard while it is torn down.
            try { oldCurrent.setVolume(0f, 0f); } catch (Throwable ignored) {}
        }
        safeRelease(oldCurrent);
        // safeRelease clears the old pending player's listeners, so its late onPrepared cannot
        // promote it.
        safeRelease(oldPending);
        // Updates the title and cover before the network request, so they change at once.
        updateMusicUi();
        try {
            final MediaPlayer player = new MediaPlayer();
            pendingBgm = player;
            // Captured by the listener and the timeout so that they act only on this attempt.
            final int generation = ++loadGeneration;
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setVolume(0.82f, 0.82f);
            final PlayerListener listener = new PlayerListener(generation);
            player.setOnPreparedListener(listener);
            player.setOnCompletionListener(listener);
            player.setOnErrorListener(listener);
            player.setDataSource(MEDIA_BASE + "song" + (track + 1) + ".mp3");
            player.prepareAsync();
            // Give up on the network stream if it is not prepared in time.
            MUSIC_HANDLER.postDelayed(new Runnable() {
                @Override public void run() {
                    synchronized (YgzAudio.class) {
                        // The timeout acts only if this player is still pending for this
                        // generation; a newer startTrack or a completed prepare makes it do
                        // nothing.
                        if (preparing && generation == loadGeneration && pendingBgm == player)
                            onPlaybackError(player);
                    }
                }
            }, 3500L);
        } catch (Throwable ignored) {
            // If the MediaPlayer constructor itself threw, pendingBgm is still null and
            // onPlaybackError(null) matches its pending branch, so the bundled fallback starts.
            onPlaybackError(pendingBgm);
        }
    }

    private static final class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        private final int generation;
        PlayerListener(int generation) { this.generation = generation; }
        @Override public void onPrepared(MediaPlayer player) {
            synchronized (YgzAudio.class) {
                // A stale prepare result is released, unless that player somehow already became
                // bgm.
                if (player != pendingBgm || generation != loadGeneration) {
                    if (player != bgm) safeRelease(player);
                    return;
                }
                try {
                    MediaPlayer previous = bgm;
                    pendingBgm = null;
                    bgm = player;
                    // Clears the loading state so control toggles this player instead of showing
                    // the loading toast.
                    preparing = false;
                    usingFallback = false;
                    if (shouldPlay) player.start();
                    safeRelease(previous);
                    NativeMusicOrb.setPlaying(shouldPlay);
                    updateMusicUi();
                    updatePlaybackService(shouldPlay);
                } catch (Throwable ignored) { onPlaybackError(player); }
            }
        }
        @Override public void onCompletion(MediaPlayer player) {
            synchronized (YgzAudio.class) {
                // Only the active streamed player advances the queue; the bundled fallback loops
                // and has no listener, so it never reaches here.
                if (player == bgm && app != null) {
                    // Repeat-one reloads the same index, while sequence and shuffle ask
                    // nextTrackIndex for the next one.
                    int requested = playbackMode == MODE_REPEAT_ONE ? track : nextTrackIndex(1);
                    startTrack(app, requested);
                }
            }
        }
        @Override public boolean onError(MediaPlayer player, int what, int extra) {
            onPlaybackError(player); return true;
        }
    }

    private static synchronized void startBundledFallback(Context context) {
        // Reset first, so a failure below leaves usingFallback false.
        usingFallback = false;
        if (context == null) return;
        MediaPlayer fallback = null;
        try {
            int id = context.getResources().getIdentifier("music_fallback", "raw", context.getPackageName());
            fallback = id > 0 ? MediaPlayer.create(context, id) : null;
            if (fallback == null) return;
            // Loops at 0.72 volume, slightly below the 0.82 used for streams, and becomes bgm
            // directly without a pending stage.
            fallback.setLooping(true);
            fallback.setVolume(0.72f, 0.72f);
            bgm = fallback;
            usingFallback = true;
            if (shouldPlay) fallback.start();
            NativeMusicOrb.setPlaying(shouldPlay);
            updateMusicUi();
            updatePlaybackService(shouldPlay);
        } catch (Throwable ignored) {
            // On failure, bgm is cleared as well, so callers see no active player and can stop the
            // orb and service.
            safeRelease(bgm);
            bgm = null;
            usingFallback = false;
            NativeMusicOrb.setPlaying(false);
        }
    }

    public static synchronized void onPlaybackError(MediaPlayer failed) {
        // A stream that fails while preparing falls back only when nothing else is active; a
        // paused or playing bgm stays as it is.
        if (failed == pendingBgm) {
            pendingBgm = null;
            preparing = false;
            safeRelease(failed);
            if (bgm == null && app != null) startBundledFallback(app);
            updateMusicUi();
            return;
        }
        if (failed == bgm) {
            releaseAudioEffects();
            bgm = null;
            preparing = false;
            // Invalidates callbacks and the timeout of any load still in flight before the failed
            // active player is replaced.
            loadGeneration++;
            safeRelease(failed);
            if (app != null) startBundledFallback(app);
            // If the fallback could not start either, the orb and the notification service are
            // turned off.
            if (bgm == null) { NativeMusicOrb.setPlaying(false); stopPlaybackService(); }
            updateMusicUi();
            return;
        }
        // Any other player is simply released.
        safeRelease(failed);
        updateMusicUi();
    }

    public static void applyPremiumEffects(MediaPlayer player) {
        releaseAudioEffects();
    }

    private static Object createEffect(String className, int sessionId) {
        try {
            Class<?> clazz = Class.forName(className);
            // Builds an Android audio effect reflectively with priority 0 on the given session,
            // enables it and records it so releaseAudioEffects can free it; any failure returns
            // null.
            Object effect = clazz.getConstructor(int.class, int.class).newInstance(0, sessionId);
            clazz.getMethod("setEnabled", boolean.class).invoke(effect, Boolean.TRUE);
            musicEffects.add(effect);
            return effect;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void setStrength(Object effect, short value) {
        if (effect == null) return;
        try {
            effect.getClass().getMethod("setStrength", short.class).invoke(effect, value);
        } catch (Throwable ignored) {
        }
    }

    private static synchronized void releaseAudioEffects() {
        // Each effect is released reflectively and in isolation, so one failure does not stop the
        // rest; the list is then emptied.
        for (Object effect : musicEffects) {
            if (effect == null) continue;
            try { effect.getClass().getMethod("release").invoke(effect); }
            catch (Throwable ignored) {}
        }
        musicEffects.clear();
    }

    public static synchronized void updateMusicUi() {
        final String title = trackName(track);
        final String artist = trackArtist(track);
        // The cover URL follows the same track + 1 numbering as the stream file.
        final String cover = MEDIA_BASE + "covers/cover" + (track + 1) + ".jpg";
        // Each view is updated separately, so a failing view does not stop the others.
        if (musicTitle != null) try { musicTitle.setText(title); } catch (Throwable ignored) {}
        if (musicArtist != null) try { musicArtist.setText(artist); } catch (Throwable ignored) {}
        if (orbCover != null) try { orbCover.bind(cover, 320); } catch (Throwable ignored) {}
        if (cardCover != null) try { cardCover.bind(cover, 480); } catch (Throwable ignored) {}
    }

    private static String trackName(int index) {
        switch (index) {
            case 1: return "青衣";
            case 2: return "幻昼DJ";
            case 3: return "带我走";
            case 4: return "HEAVENLY JUMPSTYLE";
            case 5: return "无人之岛";
            case 6: return "Una Mattina";
            case 7: return "认真的雪";
            // Index 0 and any out-of-range index take the default branch.
            default: return "Life Struggle";
        }
    }

    private static String trackArtist(int index) {
        switch (index) {
            case 1: return "尘ah.";
            case 2: return "渡川";
            case 3: return "杨丞琳";
            case 4: return "TWXNY / Sxilwix / INNXCENCE";
            case 5: return "任然";
            case 6: return "PaPa Tin";
            case 7: return "李佩玲";
            default: return "小紫万花筒";
        }
    }

    private static int nextTrackIndex(int direction) {
        if (playbackMode == MODE_SHUFFLE) {
            int next = track;
            // Shuffle draws up to six random indices, looking for one that differs from the
            // current track.
            for (int attempts = 0; attempts < 6 && next == track; attempts++) {
                next = RANDOM.nextInt(TRACK_COUNT);
            }
            // If all six draws equal the current track, it steps forward instead, so track 7 goes
            // to 0.
            return next == track ? (track + 1) % TRACK_COUNT : next;
        }
        // Any non-negative direction counts as forward; from track 0, direction -1 gives 7.
        int delta = direction < 0 ? -1 : 1;
        return ((track + delta) % TRACK_COUNT + TRACK_COUNT) % TRACK_COUNT;
    }

    private static void updatePlaybackService(boolean playing) {
        try {
            if (app != null) {
                // Needs init to have stored app; before that, the service is not updated.
                MusicPlaybackService.update(app, trackName(track), trackArtist(track), playing);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void stopPlaybackService() {
        try {
            if (app != null) MusicPlaybackService.stop(app);
        } catch (Throwable ignored) {
        }
    }

    /** Re-syncs the orb, music UI and playback service when the host resumes. */
    public static synchronized void onHostResume(Context context) {
        if (context == null) return;
        try { init(context); } catch (Throwable ignored) {}
        boolean active = isPlaying();
        try { NativeMusicOrb.setPlaying(active); } catch (Throwable ignored) {}
        try { updateMusicUi(); } catch (Throwable ignored) {}
        // The service is refreshed only when music exists or is loading, so resuming with no music
        // leaves it alone.
        if (bgm != null || pendingBgm != null || preparing) updatePlaybackService(active);
    }

    // Weather wind audio is disabled, so this always stops any weather sound.
    public static synchronized void weather(Context context, String weather) {
        if (!WEATHER_AUDIO_ENABLED || context == null || weather == null) { stopWeather(); return; }
        String lower = weather.toLowerCase();
        String key;
        // Gale, storm and blizzard map to the strong wind sound, and cloudy kinds and cold waves
        // to the medium one; anything else stops the sound.
        if (lower.equals("gale") || lower.contains("storm") || lower.contains("blizzard")) {
            key = "weather_wind_strong";
        } else if (lower.equals("partly_cloudy") || lower.equals("cloudy") || lower.equals("overcast")
                || lower.equals("coldwave")) {
            key = "weather_wind_medium";
        } else {
            stopWeather();
            return;
        }
        // The same key that is already playing keeps its player, so repeated calls do not restart
        // the loop.
        if (key.equals(weatherKey) && weatherPlayer != null) return;
        stopWeather();
        try {
            int id = context.getResources().getIdentifier(key, "raw", context.getPackageName());
            MediaPlayer player = id > 0 ? MediaPlayer.create(context, id) : null;
            if (player == null) return;
            player.setLooping(true);
            player.setVolume(0.38f, 0.38f);
            player.start();
            weatherPlayer = player;
            weatherKey = key;
        } catch (Throwable ignored) {
        }
    }

    private static void stopWeather() {
        safeRelease(weatherPlayer);
        weatherPlayer = null;
        weatherKey = null;
    }

    private static void safeRelease(MediaPlayer player) {
        if (player == null) return;
        try {
            // Listeners are cleared before release, so later callbacks from this player are not
            // delivered to the handlers in this class.
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
        } catch (Throwable ignored) {
        }
        try {
            player.release();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Frees effects, the sound pool, weather and effect players and unbinds the views and the orb,
     * but leaves bgm and pendingBgm as they are, so music keeps going.
     */
    public static synchronized void release() {
        releaseAudioEffects();
        if (pool != null) try { pool.release(); } catch (Throwable ignored) {}
        pool = null;
        sounds = null;
        stopWeather();
        for (MediaPlayer player : new ArrayList<MediaPlayer>(sfxPlayers)) safeRelease(player);
        sfxPlayers.clear();
        musicTitle = null; musicArtist = null; orbCover = null; cardCover = null;
        NativeMusicOrb.release();
    }

    /** Releases all audio, including background music, and resets playback state. */
    public static synchronized void shutdown() {
        release();
        for (int i = 0; i < displaySpectrum.length; i++) displaySpectrum[i] = 0f;
        safeRelease(bgm); bgm = null;
        safeRelease(pendingBgm); pendingBgm = null;
        preparing = false;
        shouldPlay = false;
        usingFallback = false;
        modeLoaded = false;
        // Invalidates any pending timeout or prepare callback from the released players.
        loadGeneration++;
        // Runs before app is cleared, because stopPlaybackService needs app.
        stopPlaybackService();
        app = null;
    }
}
