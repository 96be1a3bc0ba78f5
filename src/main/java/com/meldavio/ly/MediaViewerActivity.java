/*
 * Shows one media attachment full-screen on black, launched through open(), which packs the
 * media's fields into intent extras. onCreate lower-cases the type extra and picks one builder: a
 * zoomable image, a fixed-ratio animated card, a VideoView with a controller, a custom MediaPlayer
 * audio panel, or a document card that hands the URL to another app. It adds the top bar last so
 * it sits above that content. Audio mode keeps its player, seek bar, time label and play button in
 * fields. The `prepared` flag gates user actions and the polling progress loop, and onDestroy
 * stops the loop and releases the player.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Locale;
import java.util.Map;

public final class MediaViewerActivity extends Activity {
    /**
     * Copies the media fields into string extras. onCreate reads back type, url and name.
     */
    static void open(Context c, Models.Media media) {
        Intent i = new Intent(c, MediaViewerActivity.class);
        i.putExtra("type", media.type);
        i.putExtra("url", media.url);
        i.putExtra("name", media.name);
        i.putExtra("mime", media.mime);
        i.putExtra("poster", media.poster);
        c.startActivity(i);
    }

    /**
     * Bound to the main looper, so the progress runnable runs on the UI thread, where it may
     * update the seek bar and label.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer audioPlayer;
    private SeekBar audioSeek;
    private FrameLayout playButton;
    private TextView audioTime;
    /**
     * Set true only in the audio onPrepared callback and cleared on error. The click, seek and
     * progress paths check it before calling duration, seek or playback methods on the player.
     */
    private boolean prepared;
    /**
     * Reschedules itself every 350 ms while the player exists and is prepared, so clearing
     * `prepared` ends the loop. The seek bar runs on a 0..1000 scale: 45000 ms played of 180000
     * gives 250. The long math keeps `p * 1000` from overflowing int on long tracks, and max(1, …)
     * avoids dividing by a zero or negative duration.
     */
    private final Runnable progress = new Runnable() {
        @Override public void run() {
            if (audioPlayer != null && prepared) {
                updatePlayIcon(audioPlayer.isPlaying());
                int p = audioPlayer.getCurrentPosition();
                int d = Math.max(1, audioPlayer.getDuration());
                if (audioSeek != null) audioSeek.setProgress((int)((long)p * 1000L / d));
                if (audioTime != null) audioTime.setText(format(p) + "  /  " + format(d));
                handler.postDelayed(this, 350);
            }
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Immersive.apply(MediaViewerActivity.this);
        getWindow().setStatusBarColor(Color.BLACK); getWindow().setNavigationBarColor(Color.BLACK);
        // A missing type becomes "document", which falls to the last else branch along with any
        // unrecognised type.
        final String type = getIntent().getStringExtra("type") == null ? "document" : getIntent().getStringExtra("type").toLowerCase(Locale.US);
        final String url = NativeViews.absoluteUrl(getIntent().getStringExtra("url"));
        final String name = getIntent().getStringExtra("name") == null ? "附件" : getIntent().getStringExtra("name");
        final FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        if ("image".equals(type)) buildImage(root, url);
        else if ("animated".equals(type)) buildAnimatedCard(root, url);
        else if ("video".equals(type)) buildVideo(root, url);
        else if ("audio".equals(type)) buildAudio(root, url, name);
        else buildDocument(root, url, name);
        // The bar is added after the content builders run, so it draws on top. -1 is MATCH_PARENT.
        FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(-1, Ui.dp(this, 62), Gravity.TOP);
        topLp.leftMargin = topLp.rightMargin = Ui.dp(this, 12); topLp.topMargin = Ui.dp(this, 8);
        root.addView(buildTopBar(name), topLp); setContentView(root);
    }

    /**
     * The back circle finishes the activity. The title takes the remaining row width, and middle
     * ellipsizing keeps both ends of a long file name visible.
     */
    private View buildTopBar(String title) {
        LinearLayout bar = Ui.row(this); bar.setPadding(Ui.dp(this, 9), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
        bar.setBackground(Ui.pill(Color.argb(205, 8, 8, 10), Color.argb(95, 255, 255, 255), this)); bar.setElevation(Ui.dp(this, 7));
        FrameLayout back = new FrameLayout(this); back.setBackground(Ui.circle(Color.argb(110, 255, 255, 255), this));
        NativeViews.VectorIconView backIcon = new NativeViews.VectorIconView(this, "back"); backIcon.setIconColor(Ui.WHITE);
        back.addView(backIcon, new FrameLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22), Gravity.CENTER));
        bar.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        back.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ finish(); } });
        back.setOnTouchListener(NativeViews.pressScale(0.88f));
        TextView titleView = Ui.text(this, title, 13, Ui.WHITE); titleView.setSingleLine(true); titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE); titleView.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -1, 1);
        titleParams.leftMargin = Ui.dp(this, 12); bar.addView(titleView, titleParams);
        return bar;
    }

    private void buildImage(final FrameLayout root, String url) {
        NativeViews.ZoomImageView image = new NativeViews.ZoomImageView(this);
        image.bind(url);
        root.addView(image, new FrameLayout.LayoutParams(-1, -1));
    }

    private void buildAnimatedCard(final FrameLayout root, String url) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Width is capped by the screen width less side margins and by the usable height divided
        // by 1.5, so the 1.5× height always fits. If the 24 dp and 104 dp values are 72 and 312 px
        // on a 1080×2340 screen, width = min(1008, round(2028 / 1.5) = 1352) = 1008, and height =
        // 1512.
        int width = Math.min(dm.widthPixels - Ui.dp(this, 24), Math.round((dm.heightPixels - Ui.dp(this, 104)) / 1.5f));
        int height = Math.round(width * 1.5f);
        NativeViews.CardMediaView card = new NativeViews.CardMediaView(this, 15);
        card.bind(url, "gif", true, 1600, true);
        root.addView(card, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }

    private void buildVideo(final FrameLayout root, String url) {
        final VideoView view = new VideoView(this); view.setBackgroundColor(Color.BLACK);
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));
        final ProgressBar progress = new ProgressBar(this);
        root.addView(progress, new FrameLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42), Gravity.CENTER));
        MediaController controller = new MediaController(this); controller.setAnchorView(view); view.setMediaController(controller);
        // The API client's media headers go with the stream request.
        Map<String, String> headers = ApiClient.get(this).mediaHeaders();
        view.setVideoURI(Uri.parse(url), headers);
        // Hides the spinner and starts playback automatically once the stream is ready.
        view.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){ @Override public void onPrepared(MediaPlayer mp){ progress.setVisibility(View.GONE); mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT); view.start(); } });
        // Returning true marks the error as handled, so VideoView shows no dialog of its own and
        // does not call a completion listener. The message overlays the black view.
        view.setOnErrorListener(new MediaPlayer.OnErrorListener(){ @Override public boolean onError(MediaPlayer mp,int what,int extra){ progress.setVisibility(View.GONE); showError(root, "视频加载失败，请检查服务端附件地址"); return true; } });
    }

    private void buildAudio(final FrameLayout root, String url, final String name) {
        LinearLayout panel = Ui.column(this); panel.setGravity(Gravity.CENTER); panel.setPadding(Ui.dp(this,28),Ui.dp(this,90),Ui.dp(this,28),Ui.dp(this,40));
        root.addView(panel, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout art = new FrameLayout(this); art.setBackground(Ui.circle(Ui.CARD_2, this));
        NativeViews.VectorIconView icon = new NativeViews.VectorIconView(this, "audio"); icon.setIconColor(Ui.WHITE);
        art.addView(icon, new FrameLayout.LayoutParams(Ui.dp(this, 58), Ui.dp(this, 58), Gravity.CENTER));
        panel.addView(art, new LinearLayout.LayoutParams(Ui.dp(this, 150), Ui.dp(this, 150)));
        TextView info = Ui.text(this, name, 17, Ui.TEXT); info.setGravity(Gravity.CENTER); info.setPadding(0,Ui.dp(this,24),0,Ui.dp(this,16));
        panel.addView(info, new LinearLayout.LayoutParams(-1,-2));
        // The max of 1000 matches the per-mille scale used by the progress runnable and the seek
        // listener.
        audioSeek = new SeekBar(this); audioSeek.setMax(1000); panel.addView(audioSeek, new LinearLayout.LayoutParams(-1, Ui.dp(this, 42)));
        audioTime = Ui.text(this, "00:00  /  00:00", 12, Ui.MUTED); audioTime.setGravity(Gravity.CENTER); panel.addView(audioTime);
        playButton = new FrameLayout(this); playButton.setBackground(Ui.circle(Ui.WHITE, this));
        NativeViews.VectorIconView play = new NativeViews.VectorIconView(this, "play"); play.setIconColor(Ui.BLACK);
        playButton.addView(play, new FrameLayout.LayoutParams(Ui.dp(this, 25), Ui.dp(this, 25), Gravity.CENTER));
        LinearLayout.LayoutParams playLp = new LinearLayout.LayoutParams(Ui.dp(this, 58), Ui.dp(this, 58)); playLp.topMargin = Ui.dp(this, 20);
        // The button stays disabled until onPrepared enables it, so taps before preparation do
        // nothing.
        panel.addView(playButton, playLp); playButton.setEnabled(false); playButton.setOnTouchListener(NativeViews.pressScale(0.88f));
        playButton.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ if (audioPlayer == null || !prepared) return; if (audioPlayer.isPlaying()) { audioPlayer.pause(); updatePlayIcon(false);} else { audioPlayer.start(); updatePlayIcon(true);} } });
        // Only user drags seek. The runnable's own setProgress calls arrive with fromUser false,
        // which avoids a feedback loop. For a duration of 180000 ms and p = 500, this seeks to
        // 90000 ms.
        audioSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ @Override public void onProgressChanged(SeekBar s,int p,boolean fromUser){ if(fromUser&&audioPlayer!=null&&prepared) audioPlayer.seekTo((int)((long)audioPlayer.getDuration()*p/1000L)); } @Override public void onStartTrackingTouch(SeekBar s){} @Override public void onStopTrackingTouch(SeekBar s){} });
        try {
            // setDataSource can throw, and the catch below turns any such failure into an error
            // message.
            audioPlayer = new MediaPlayer(); audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); audioPlayer.setDataSource(this, Uri.parse(url), ApiClient.get(this).mediaHeaders());
            // Preparation enables the button, starts playback and starts the progress loop.
            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){ @Override public void onPrepared(MediaPlayer mp){ prepared=true; playButton.setEnabled(true); mp.start(); updatePlayIcon(true); handler.post(progress); } });
            // Clears `prepared` and removes the runnable so polling stops. Returning true keeps
            // the completion listener from also firing.
            audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){ @Override public boolean onError(MediaPlayer mp,int what,int extra){ prepared = false; handler.removeCallbacks(progress); playButton.setEnabled(false); updatePlayIcon(false); showError(root, "音频加载失败，请检查服务端附件地址"); return true; } });
            // Only the icon resets. `prepared` stays true, so the progress loop keeps polling
            // after playback ends.
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){ @Override public void onCompletion(MediaPlayer mp){ updatePlayIcon(false); } });
            // Prepares off the UI thread; the listeners above report the outcome.
            audioPlayer.prepareAsync();
        } catch (Exception e) { showError(root, "音频加载失败"); }
    }

    private void buildDocument(final FrameLayout root, final String url, final String name) {
        LinearLayout box = Ui.column(this); box.setGravity(Gravity.CENTER); box.setPadding(Ui.dp(this,28),Ui.dp(this,90),Ui.dp(this,28),Ui.dp(this,40));
        NativeViews.VectorIconView icon = new NativeViews.VectorIconView(this, "file"); icon.setIconColor(Ui.WHITE); box.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this,64),Ui.dp(this,64)));
        TextView label = Ui.text(this, name, 17, Ui.TEXT); label.setGravity(Gravity.CENTER); label.setPadding(0,Ui.dp(this,20),0,Ui.dp(this,20)); box.addView(label);
        Button open = Ui.button(this, "使用系统应用打开", true); box.addView(open, new LinearLayout.LayoutParams(-1, Ui.dp(this, 52)));
        // Hands the raw URL to any app that handles ACTION_VIEW. Any throwable, such as no
        // matching activity, becomes a toast instead of a crash.
        open.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ try { Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(intent); } catch (Throwable t) { Ui.toast(MediaViewerActivity.this, "没有可打开此文件的应用"); } } });
        root.addView(box, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Adds a centred banner over whatever the builder already placed in the root.
     */
    private void showError(FrameLayout root, String text) {
        TextView error = Ui.text(this, text, 14, Ui.MUTED); error.setGravity(Gravity.CENTER); error.setBackground(Ui.bordered(Color.argb(220,17,18,24), Ui.LINE, 18, this));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, Ui.dp(this, 64), Gravity.CENTER); lp.leftMargin=lp.rightMargin=Ui.dp(this,30); root.addView(error, lp);
    }

    /**
     * Converts milliseconds to mm:ss, clamping negatives to zero; minutes are not wrapped, so
     * 3725000 ms gives "62:05".
     */
    private static String format(int ms) { int s = Math.max(0, ms / 1000); return String.format(Locale.US, "%02d:%02d", s / 60, s % 60); }
    /**
     * Callbacks are removed before release, so the runnable cannot touch a released player. stop
     * can throw on a player that is not prepared, and that is ignored so release still runs.
     */
    @Override protected void onDestroy() { handler.removeCallbacks(progress); if (audioPlayer != null) { try { audioPlayer.stop(); } catch (Throwable ignored) { } audioPlayer.release(); audioPlayer = null; } super.onDestroy(); }

    /**
     * Relies on the play icon being the button's first child. It is a no-op outside audio mode,
     * where playButton is null.
     */
    private void updatePlayIcon(boolean playing) {
        if (playButton == null || playButton.getChildCount() <= 0) return;
        View child = playButton.getChildAt(0);
        if (child instanceof NativeViews.VectorIconView) ((NativeViews.VectorIconView) child).setKind(playing ? "pause" : "play");
    }

    /**
     * Every touch goes to the two global observers before normal dispatch.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) { NativeMusicOrb.onGlobalTouch(this, ev); YgzPullRefresh.observe(this, ev); return super.dispatchTouchEvent(ev); }
}
