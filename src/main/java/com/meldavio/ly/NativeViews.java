/*
 * Builds the app's custom Android UI pieces: asset and remote image binding, URL normalization,
 * grids of media cells, canvas-drawn icons, and animated effects such as a scratch card, a candle
 * flame, rarity borders, GIF playback and a backdrop blur. Remote images flow from
 * RemoteImageView.bind into ImageLoader.load, which normalizes the URL with absoluteUrl, may
 * rewrite it with thumbnailUrl, merges duplicate requests, downloads and decodes on a two-thread
 * pool, caches the bitmap, and posts it back only to views whose boundKey still matches.
 * CardMediaView instances register in a shared pool of weak references, and a main-thread
 * rebalance pass ranks them by on-screen visibility and lets only a few play video or GIF motion
 * at once. Shared state is static: two LRU bitmap caches, a byte cache, the in-flight map,
 * executors and main-thread handlers. View mutation is expected on the UI thread; worker results
 * always come back through a posted Runnable.
 */
package com.meldavio.ly;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Non-instantiable holder: every member is either a static helper or a nested view type, and all
 * of them share the static caches and executors declared inside.
 */
final class NativeViews {
    // App 进程内图片缓存，按图片真实像素内存占用计费。
    private static final LruCache<String, Bitmap> ASSET_IMAGES = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Charging by getAllocationByteCount makes the 8 MiB budget (8 * 1024 * 1024 bytes)
            // count real pixel memory; for example one 512x512 ARGB_8888 bitmap costs 1 MiB, so
            // about eight such entries fit before the least recently used one is evicted.
            return value.getAllocationByteCount();
        }
    };

    private NativeViews() {
    }

    /**
     * Decodes synchronously on the calling thread, so a cache miss costs an asset read and a
     * full-size decode. A null image or a null or blank name returns at once and leaves whatever
     * the view already shows; any other failure clears the view's drawable.
     */
    static void bindAsset(ImageView image, String fileName) {
        if (image == null || fileName == null || fileName.trim().length() == 0) return;
        final String cleanName = fileName.trim();
        Bitmap bitmap = ASSET_IMAGES.get(cleanName);
        // A recycled bitmap can no longer be drawn, so it is treated the same as a cache miss and
        // decoded again.
        if (bitmap == null || bitmap.isRecycled()) {
            InputStream input = null;
            try {
                input = image.getContext().getAssets().open(cleanName);
                bitmap = BitmapFactory.decodeStream(input);
                // Only a successful decode is cached; a null result from BitmapFactory is never
                // stored, so the next call retries the asset.
                if (bitmap != null) ASSET_IMAGES.put(cleanName, bitmap);
            } catch (Throwable ignored) {
                bitmap = null;
            } finally {
                // Closing happens in finally so the asset stream is released whether open, decode
                // or put failed.
                try { if (input != null) input.close(); } catch (Throwable ignored) {}
            }
        }
        // Clearing the drawable on failure stops a recycled view from keeping an unrelated older
        // image.
        if (bitmap != null) image.setImageBitmap(bitmap);
        else image.setImageDrawable(null);
    }

    /**
     * Builds a new listener for each call, so every view gets its own instance; callers here pass
     * factors from 0.90 to 0.97.
     */
    static View.OnTouchListener pressScale(float scale) {
        return new NativePressListener(scale);
    }

    /**
     * Passes an empty theme, so titleTheme falls back to matching on the title text alone.
     */
    static LinearLayout identityLine(Context context, String name, String color, String title, float maxSp) {
        return identityLine(context, name, color, title, "", maxSp);
    }

    /**
     * Produces a centred horizontal row with the bold, single-line user name first and, when the
     * title is not blank, a badge 6dp to its right.
     */
    static LinearLayout identityLine(Context context, String name, String color, String title, String titleTheme, float maxSp) {
        LinearLayout line = Ui.row(context);
        line.setGravity(Gravity.CENTER_VERTICAL);
        int tone = Ui.TEXT;
        if (color != null) {
            // Only a '#' followed by exactly six hex digits is accepted; "#ff8800" becomes the
            // tone, while "#f80", "#80ff8800" or "red" keep Ui.TEXT. The catch guards parseColor
            // even though the pattern has already been checked.
            try { if (color.matches("^#[0-9a-fA-F]{6}$")) tone = Color.parseColor(color); } catch (Throwable ignored) {}
        }
        // A null name shows a fixed placeholder instead of the literal text "null".
        TextView username = Ui.text(context, name == null ? "用户" : name, maxSp, tone);
        username.setSingleLine(true);
        // Long names are cut with an ellipsis at the end so the badge stays on the same line.
        username.setEllipsize(TextUtils.TruncateAt.END);
        username.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        line.addView(username, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Trimming here means a title made only of spaces produces no badge.
        String cleanTitle = title == null ? "" : title.trim();
        if (cleanTitle.length() > 0) {
            View badge = titleBadge(context, cleanTitle, titleTheme);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.leftMargin = Ui.dp(context, 6);
            line.addView(badge, params);
        }
        return line;
    }

    /**
     * Picks a palette from the resolved theme and builds a padded rounded chip holding a small
     * symbol and the title. Themes that match no branch, including the default "archive", keep the
     * brown-and-tan colours and the round symbol set at the top.
     */
    static View titleBadge(Context context, String title, String theme) {
        // The title passed in is compared exactly, without trimming, when no explicit theme is
        // recognized.
        String resolvedTheme = titleTheme(title, theme);
        int fill = Color.rgb(61, 53, 41);
        int stroke = Color.rgb(218, 191, 133);
        int textColor = Color.rgb(241, 217, 164);
        String symbol = "●";
        int radiusDp = 7;
        if ("night".equals(resolvedTheme)) {
            fill = Color.rgb(35, 40, 59);
            stroke = Color.rgb(142, 163, 211);
            textColor = Color.rgb(217, 229, 255);
        } else if ("gold".equals(resolvedTheme)) {
            fill = Color.rgb(80, 48, 34);
            stroke = Color.rgb(237, 182, 91);
            textColor = Color.rgb(255, 223, 155);
            symbol = "●";
        } else if ("archive-seal".equals(resolvedTheme)) {
            fill = Color.rgb(83, 18, 34);
            stroke = Color.rgb(246, 85, 114);
            textColor = Color.rgb(255, 227, 234);
            symbol = "◆";
            radiusDp = 5;
        } else if ("candle-watch".equals(resolvedTheme)) {
            fill = Color.rgb(52, 29, 85);
            stroke = Color.rgb(187, 133, 255);
            textColor = Color.rgb(239, 227, 255);
            symbol = "♦";
        } else if ("golden-containment".equals(resolvedTheme)) {
            fill = Color.rgb(57, 43, 18);
            stroke = Color.rgb(247, 202, 91);
            textColor = Color.rgb(255, 235, 175);
            radiusDp = 10;
            symbol = "◇";
        } else {
            symbol = "●";
        }

        LinearLayout badge = Ui.row(context);
        badge.setGravity(Gravity.CENTER_VERTICAL);
        badge.setPadding(Ui.dp(context, 5), Ui.dp(context, 3), Ui.dp(context, 7), Ui.dp(context, 3));
        // Border keeps the stroke's RGB but with alpha 205 of 255, so it is slightly see-through
        // over the fill.
        badge.setBackground(Ui.bordered(fill, Color.argb(205, Color.red(stroke), Color.green(stroke), Color.blue(stroke)), radiusDp, context));

        TextView mark = Ui.text(context, symbol, 6.8f, textColor);
        mark.setGravity(Gravity.CENTER);
        // The symbol gets a fixed 9dp slot so labels start at the same offset whatever glyph is
        // used.
        badge.addView(mark, new LinearLayout.LayoutParams(Ui.dp(context, 9), LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView label = Ui.text(context, title, 8.5f, textColor);
        label.setSingleLine(true);
        label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        label.setLetterSpacing(0.045f);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = Ui.dp(context, 3);
        badge.addView(label, labelParams);
        return badge;
    }

    /**
     * An explicit theme wins only if, after trimming and lowercasing, it is one of the three named
     * themes; " Candle-Watch " yields "candle-watch". Any other theme, including "night" or
     * "gold", is ignored and the title is matched against two fixed sets of exact strings, giving
     * "night" or "gold"; everything else yields "archive".
     */
    private static String titleTheme(String title, String theme) {
        String clean = theme == null ? "" : theme.trim().toLowerCase(Locale.US);
        if ("archive-seal".equals(clean) || "candle-watch".equals(clean) || "golden-containment".equals(clean)) return clean;
        if ("夜路禁行".equals(title) || "鬼域行者".equals(title) || "鬼湖余波".equals(title)) return "night";
        if ("黄金封锁".equals(title) || "驭鬼刑警".equals(title) || "诡异重启".equals(title) || "黑暗源头".equals(title) || "鬼眼复苏".equals(title)) return "gold";
        return "archive";
    }

    /**
     * Normalizes a raw link into an absolute https URL. Null, blank or the literal "null" (any
     * case) return an empty string, which the loaders treat as nothing to show. JSON-escaped
     * slashes are unescaped first, so "https:\/\/x\/a.png" works.
     */
    static String absoluteUrl(String raw) {
        if (raw == null) return "";
        String value = raw.trim().replace("\\/", "/");
        if (value.length() == 0 || "null".equalsIgnoreCase(value)) return "";
        try {
            if (value.startsWith("//")) value = "https:" + value;
            if (value.startsWith("http://") || value.startsWith("https://")) {
                // Every occurrence of the site's plain-http prefix is rewritten to https; other
                // absolute URLs are returned unchanged.
                return value.replace("http://forum.example/", "https://forum.example/");
            }
        } catch (Throwable ignored) {}
        return "https://forum.example/" + trimSlash(value.replace(" ", "%20"));
    }

    /**
     * Appends a version parameter to force a fresh download when the version changes. Empty URLs
     * and versions of zero or below are returned as they are, and data:, file: and content: URIs
     * are never touched.
     */
    static String withCacheBust(String raw, long version) {
        String url = raw == null ? "" : raw.trim();
        if (url.length() == 0 || version <= 0) return url;
        if (url.startsWith("data:") || url.startsWith("file:") || url.startsWith("content:")) return url;
        // Uses '&' when a query already exists: ("a.png?x=1", 7) gives "a.png?x=1&v=7", while
        // ("a.png", 7) gives "a.png?v=7".
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + "v=" + version;
    }

    /**
     * Strips every leading slash, not just one, so "///a/b" becomes "a/b"; an all-slash string
     * becomes empty.
     */
    private static String trimSlash(String value) {
        String result = value;
        while (result.startsWith("/")) result = result.substring(1);
        return result;
    }

    /**
     * A muted 17dp icon followed 5dp later by the count as text; the count is shown as given, with
     * no abbreviation.
     */
    static LinearLayout iconStat(Context context, String iconKind, int count) {
        LinearLayout stat = Ui.row(context);
        VectorIconView icon = new VectorIconView(context, iconKind);
        icon.setIconColor(Ui.MUTED);
        stat.addView(icon, new LinearLayout.LayoutParams(Ui.dp(context, 17), Ui.dp(context, 17)));
        TextView value = Ui.text(context, String.valueOf(count), 11f, Ui.MUTED);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Ui.dp(context, 5);
        stat.addView(value, params);
        return stat;
    }

    /**
     * The outer row only adds 11dp of space above the chip; the chip itself carries the dark
     * rounded background with radius 16.
     */
    static View attachmentCount(Context context, int count) {
        LinearLayout wrap = Ui.row(context);
        wrap.setPadding(0, Ui.dp(context, 11), 0, Ui.dp(context, 1));
        LinearLayout chip = Ui.row(context);
        chip.setPadding(Ui.dp(context, 11), Ui.dp(context, 7), Ui.dp(context, 13), Ui.dp(context, 7));
        chip.setBackground(Ui.bordered(Color.argb(230, 34, 35, 45), Color.argb(145, 220, 222, 234), 16, context));
        VectorIconView icon = new VectorIconView(context, VectorIconView.ATTACH);
        icon.setIconColor(Ui.TEXT);
        chip.addView(icon, new LinearLayout.LayoutParams(Ui.dp(context, 18), Ui.dp(context, 18)));
        TextView label = Ui.text(context, "附件  " + count, 12.5f, Ui.TEXT);
        label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Ui.dp(context, 7);
        chip.addView(label, params);
        wrap.addView(chip);
        return wrap;
    }

    /**
     * Lays the items out two per row. Each pass of the while loop consumes two indexes, and a
     * spacer is added only between rows, never after the last. With three items you get row one
     * (items 0 and 1), a 10dp spacer, then row two holding item 2 and an invisible filler cell. An
     * empty list returns a column with only its top padding.
     */
    static View mediaGallery(Context context, final List<Models.Media> items) {
        LinearLayout wrap = Ui.column(context);
        wrap.setPadding(0, Ui.dp(context, 14), 0, 0);
        int index = 0;
        while (index < items.size()) {
            LinearLayout row = Ui.row(context);
            row.setGravity(Gravity.TOP);
            wrap.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            for (int column = 0; column < 2; column++) {
                final int mediaIndex = index + column;
                final SquareFrameLayout cell = new SquareFrameLayout(context);
                cell.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 18, context));
                cell.setClipToPadding(true);
                // Zero width plus weight 1 splits each row equally between the two cells, and
                // SquareFrameLayout then makes each cell as tall as it is wide.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                if (column == 1) params.leftMargin = Ui.dp(context, 10);
                if (mediaIndex >= items.size()) {
                    // INVISIBLE rather than GONE keeps the empty slot's width, so the lone last
                    // item stays half width instead of stretching across the row.
                    cell.setVisibility(View.INVISIBLE);
                    row.addView(cell, params);
                    continue;
                }
                final Models.Media media = items.get(mediaIndex);
                // A null type is treated as a document; the comparison is case-insensitive because
                // the type is lowercased with a fixed locale.
                String type = media.type == null ? "document" : media.type.toLowerCase(Locale.US);
                if ("image".equals(type) || "video".equals(type)) {
                    RoundedImageView image = new RoundedImageView(context, 18);
                    // Videos use their poster when one is set and non-empty, otherwise their own
                    // URL; images always use the URL.
                    image.bind("video".equals(type) && media.poster != null && media.poster.length() > 0 ? media.poster : media.url);
                    cell.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    // Videos get a 55-alpha dark shade over the thumbnail and a centred 46dp light
                    // circle with an 18dp play icon on top.
                    if ("video".equals(type)) {
                        View shade = new View(context);
                        shade.setBackgroundColor(Color.argb(55, 0, 0, 0));
                        cell.addView(shade, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        FrameLayout playButton = new FrameLayout(context);
                        playButton.setBackground(Ui.circle(Color.argb(220, 250, 250, 252), context));
                        VectorIconView play = new VectorIconView(context, VectorIconView.PLAY);
                        play.setIconColor(Ui.BLACK);
                        playButton.addView(play, new FrameLayout.LayoutParams(Ui.dp(context, 18), Ui.dp(context, 18), Gravity.CENTER));
                        cell.addView(playButton, new FrameLayout.LayoutParams(Ui.dp(context, 46), Ui.dp(context, 46), Gravity.CENTER));
                    }
                } else {
                    LinearLayout file = Ui.column(context);
                    file.setGravity(Gravity.CENTER);
                    // Everything that is neither image nor video shows a 34dp icon, the audio icon
                    // for "audio" and the file icon for the rest.
                    VectorIconView icon = new VectorIconView(context, "audio".equals(type) ? VectorIconView.AUDIO : VectorIconView.FILE);
                    icon.setIconColor(Ui.TEXT);
                    file.addView(icon, new LinearLayout.LayoutParams(Ui.dp(context, 34), Ui.dp(context, 34)));
                    // media.name must be non-null here and below; an empty name shows a generic
                    // attachment label instead.
                    TextView name = Ui.text(context, media.name.length() > 0 ? media.name : "附件", 11f, Ui.MUTED);
                    name.setMaxLines(2);
                    name.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    nameParams.topMargin = Ui.dp(context, 9);
                    nameParams.leftMargin = nameParams.rightMargin = Ui.dp(context, 10);
                    file.addView(name, nameParams);
                    cell.addView(file, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                }
                cell.setContentDescription(media.name.length() > 0 ? media.name : "查看附件");
                cell.setOnTouchListener(pressScale(0.97f));
                cell.setOnClickListener(new View.OnClickListener() {
                    // Opens the viewer for this cell's own item; the captured final item keeps
                    // each listener tied to the right entry.
                    @Override public void onClick(View v) { MediaViewerActivity.open(context, media); }
                });
                row.addView(cell, params);
            }
            // Advances by two even when the second cell was a filler, so the loop ends once the
            // index passes the list size.
            index += 2;
            if (index < items.size()) wrap.addView(Ui.spacer(context, 10));
        }
        return wrap;
    }

    /**
     * Builds a fixed-width horizontal strip of 58dp square thumbnails; when there are more than
     * three items the fourth cell becomes a "+N" tile that opens the full gallery in a dialog. An
     * empty list gives a zero-width strip with no cells.
     */
    static View chatMediaGallery(final Context c, final List<Models.Media> media) {
        HorizontalScrollView scroll = new HorizontalScrollView(c);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setFillViewport(false);
        LinearLayout row = Ui.row(c);
        row.setGravity(Gravity.TOP);
        row.setPadding(0, Ui.dp(c, 6), 0, 0);
        scroll.addView(row);
        int count = media.size();
        // 最多展示四格，视口宽度只容纳前三格，其余需横向滑动
        final int displayCount = count > 3 ? 4 : count;
        final int visibleCount = Math.min(count, 3);
        // Viewport width is 58dp per visible cell plus 5dp gaps between them: one item gives 58dp,
        // two give 121dp, three or more give 184dp (58*3 + 5*2). The 64dp height is the 58dp cells
        // plus the row's 6dp top padding.
        final int viewportDp = 58 * visibleCount + (visibleCount > 1 ? 5 * (visibleCount - 1) : 0);
        final int viewportWidth = Ui.dp(c, viewportDp);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(viewportWidth, Ui.dp(c, 64)));
        for (int index = 0; index < displayCount; index++) {
            // Only the first displayCount items are read, so a list of ten still creates just four
            // cells.
            final Models.Media item = media.get(index);
            SquareFrameLayout cell = new SquareFrameLayout(c);
            cell.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 9, c));
            cell.setClipChildren(true);
            RoundedImageView image = new RoundedImageView(c, 7);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String thumb = item.poster != null && item.poster.length() > 0 ? item.poster : item.url;
            // The 180 hint is raised to the loader's 240 minimum, and thumbnailUrl then asks the
            // site for its 320 bucket.
            image.bind(thumb, 180);
            cell.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The fourth cell still shows item 3's thumbnail underneath the overlay; the number
            // counts that item too, so five items give "+2".
            if (count > 3 && index == 3) {
                // 第四格显示剩余数量，点击后弹窗展示全部附件
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Each tap builds a new dialog with a fresh full mediaGallery of the whole
                        // list inside a padded ScrollView.
                        Dialog dialog = new Dialog(c);
                        ScrollView scroll = new ScrollView(c);
                        int pad = Ui.dp(c, 16);
                        scroll.setPadding(pad, pad, pad, pad);
                        scroll.addView(mediaGallery(c, media));
                        dialog.setContentView(scroll);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                        // Window settings are applied after show(), and getWindow is checked
                        // because it can return null.
                        Window window = dialog.getWindow();
                        if (window != null) {
                            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            // Full width, content height, transparent background and a 0.72 dim
                            // behind the dialog.
                            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            window.setDimAmount(0.72f);
                            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        }
                    }
                });
                TextView overlay = Ui.text(c, "+" + (count - 3), 16f, Ui.TEXT);
                overlay.setGravity(Gravity.CENTER);
                // Alpha 0x96 is 150 of 255, dark enough for the white count to read over any
                // thumbnail.
                overlay.setBackgroundColor(0x96000000);
                cell.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                cell.setContentDescription("展开全部图片");
            } else {
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { MediaViewerActivity.open(c, item); }
                });
                cell.setContentDescription("查看原图");
            }
            cell.setOnTouchListener(pressScale(0.92f));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.dp(c, 58), Ui.dp(c, 58));
            // The 5dp gap matches the 5dp per gap used in the viewport width above.
            if (index > 0) params.leftMargin = Ui.dp(c, 5);
            row.addView(cell, params);
        }
        return scroll;
    }

    /**
     * Rewrites a site-hosted JPEG or PNG into the site's thumbnail endpoint with a size bucket.
     * Only https URLs on the bare or www host qualify, the extension test is a substring match
     * anywhere in the lowercased URL, and URLs already pointing at the thumbnail endpoint are left
     * alone. Null gives an empty string; everything else, or any encoding error, returns the
     * source unchanged.
     */
    static String thumbnailUrl(String source, int maxSide) {
        if (source == null) return "";
        try {
            String lower = source.toLowerCase(Locale.US);
            if ((lower.startsWith("https://forum.example/") || lower.startsWith("https://www.forum.example/"))
                && !lower.contains("media_thumb.php") && (lower.contains(".jpg") || lower.contains(".jpeg") || lower.contains(".png"))) {
                // Buckets: up to 320 gives 320, 321 to 640 gives 640, above 640 gives 960. The
                // default hint of 1800 therefore asks for 960.
                int size = maxSide > 320 ? (maxSide > 640 ? 960 : 640) : 320;
                // The whole original URL is UTF-8 form-encoded into the src parameter, so its own
                // query string survives as a single value.
                return "https://forum.example/media_thumb.php?src=" + URLEncoder.encode(source, "UTF-8") + "&size=" + size;
            }
        } catch (Exception ignored) {}
        return source;
    }

    /**
     * Draws one named line icon with Canvas primitives, scaled to the smaller side of the view so
     * icons stay square in any box. The string constants are the accepted kinds; any other kind,
     * including null, draws a plain rounded square.
     */
    static final class VectorIconView extends View {
        static final String BACK = "back";
        static final String SEARCH = "search";
        static final String CLOSE = "close";
        static final String HOME = "home";
        static final String MESSAGE = "message";
        static final String USER = "user";
        static final String HEART = "heart";
        static final String REPLY = "reply";
        static final String BOOKMARK = "bookmark";
        static final String ATTACH = "attach";
        static final String SEND = "send";
        static final String EYE = "eye";
        static final String PEN = "pen";
        static final String PLAY = "play";
        static final String PAUSE = "pause";
        static final String AUDIO = "audio";
        static final String CHEVRON = "chevron";
        static final String IMAGE = "image";
        static final String FILE = "file";
        static final String SETTINGS = "settings";
        static final String CAMERA = "camera";
        static final String INVITE = "invite";
        static final String SWAP = "swap";
        static final String GIFT = "gift";
        static final String TRASH = "trash";
        static final String FIRE = "fire";
        // 原生矢量图标，按 kind 绘制。
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * Compared with equals against the constants, so a plain string with the same text, such
         * as "play", selects the same icon.
         */
        private String kind;
        private int color = Ui.MUTED;
        /**
         * Only the heart and bookmark icons look at this flag; every other kind ignores it.
         */
        private boolean filled;

        VectorIconView(Context context, String iconName) {
            super(context);
            kind = iconName;
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        void setIconColor(int iconColor) {
            color = iconColor;
            invalidate();
        }

        void setFilled(boolean value) {
            filled = value;
            invalidate();
        }

        void setKind(String iconName) {
            kind = iconName;
            invalidate();
        }

        /**
         * Geometry is relative: s is the smaller side, (cx, cy) the centre and o = 0.34 s the
         * half-extent most shapes use. For an 18dp box at density 3, s = 54px, o is about 18.4px
         * and the stroke is about 3.7px, since it is 6.8% of s but never thinner than 2px.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth(), h = getHeight(), s = Math.min(w, h);
            float cx = w / 2f, cy = h / 2f, o = s * .34f;
            paint.setColor(color);
            paint.setStrokeWidth(Math.max(2f, s * .068f));
            // The style is reset to stroke on every frame because the play icon and filled heart
            // or bookmark switch the shared paint to fill.
            paint.setStyle(Paint.Style.STROKE);
            // The single Path is reused by every kind, so it must be cleared before each drawing.
            path.reset();
            if (SEARCH.equals(kind)) {
                canvas.drawCircle(cx - s * .08f, cy - s * .08f, s * .23f, paint);
                canvas.drawLine(cx + s * .09f, cy + s * .09f, cx + s * .31f, cy + s * .31f, paint);
            } else if (BACK.equals(kind)) {
                canvas.drawLine(cx + s * .20f, cy - s * .27f, cx - s * .18f, cy, paint);
                canvas.drawLine(cx - s * .18f, cy, cx + s * .20f, cy + s * .27f, paint);
            } else if (CLOSE.equals(kind)) {
                canvas.drawLine(cx - s * .24f, cy - s * .24f, cx + s * .24f, cy + s * .24f, paint);
                canvas.drawLine(cx + s * .24f, cy - s * .24f, cx - s * .24f, cy + s * .24f, paint);
            } else if (HOME.equals(kind)) {
                path.moveTo(cx - o, cy - s * .04f); path.lineTo(cx, cy - o); path.lineTo(cx + o, cy - s * .04f);
                path.moveTo(cx - o + s * .08f, cy - s * .01f); path.lineTo(cx - o + s * .08f, cy + o);
                path.lineTo(cx + o - s * .08f, cy + o); path.lineTo(cx + o - s * .08f, cy - s * .01f);
                canvas.drawPath(path, paint);
            } else if (FIRE.equals(kind)) {
                path.moveTo(cx + s * .05f, cy + o);
                path.cubicTo(cx - o, cy + s * .18f, cx - o + s * .08f, cy - s * .18f, cx - s * .02f, cy - o);
                path.cubicTo(cx + s * .02f, cy - s * .02f, cx + o - s * .08f, cy - s * .04f, cx + o - s * .02f, cy + s * .19f);
                path.cubicTo(cx + o, cy + s * .39f, cx + s * .20f, cy + o, cx + s * .05f, cy + o);
                canvas.drawPath(path, paint);
            } else if (MESSAGE.equals(kind) || REPLY.equals(kind)) {
                path.addRoundRect(new RectF(cx - o, cy - o, cx + o, cy + o - s * .08f), s * .11f, s * .11f, Path.Direction.CW);
                path.moveTo(cx - s * .10f, cy + o - s * .08f); path.lineTo(cx - s * .18f, cy + o + s * .06f); path.lineTo(cx + s * .04f, cy + o - s * .08f);
                canvas.drawPath(path, paint);
            } else if (USER.equals(kind)) {
                canvas.drawCircle(cx, cy - s * .17f, s * .17f, paint);
                path.moveTo(cx - o, cy + o); path.cubicTo(cx - o, cy + s * .13f, cx + o, cy + s * .13f, cx + o, cy + o);
                canvas.drawPath(path, paint);
            } else if (HEART.equals(kind)) {
                path.moveTo(cx, cy + s * .31f); path.cubicTo(cx - s * .08f, cy + s * .23f, cx - o - s * .04f, cy + s * .02f, cx - o + s * .01f, cy - s * .16f);
                path.cubicTo(cx - o + s * .06f, cy - o, cx - s * .13f, cy - s * .37f, cx, cy - s * .17f);
                path.cubicTo(cx + s * .13f, cy - s * .37f, cx + o - s * .06f, cy - o, cx + o - s * .01f, cy - s * .16f);
                path.cubicTo(cx + o + s * .04f, cy + s * .02f, cx + s * .08f, cy + s * .23f, cx, cy + s * .31f); path.close();
                if (filled) paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
            } else if (BOOKMARK.equals(kind)) {
                path.moveTo(cx - o + s * .06f, cy - o); path.lineTo(cx + o - s * .06f, cy - o); path.lineTo(cx + o - s * .06f, cy + o);
                path.lineTo(cx, cy + s * .20f); path.lineTo(cx - o + s * .06f, cy + o); path.close();
                if (filled) paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
            } else if (ATTACH.equals(kind)) {
                path.moveTo(cx + s * .16f, cy - o + s * .07f); path.cubicTo(cx + o + s * .04f, cy - s * .03f, cx + s * .02f, cy + s * .32f, cx - s * .17f, cy + o - s * .04f);
                path.cubicTo(cx - o - s * .02f, cy + s * .12f, cx + s * .16f, cy - s * .19f, cx + s * .25f, cy - s * .05f);
                canvas.drawPath(path, paint);
            } else if (SEND.equals(kind)) {
                path.moveTo(cx - o, cy - o + s * .06f); path.lineTo(cx + o, cy); path.lineTo(cx - o, cy + o - s * .06f); path.lineTo(cx - s * .08f, cy); path.close();
                canvas.drawPath(path, paint);
            } else if (EYE.equals(kind)) {
                path.moveTo(cx - o, cy); path.cubicTo(cx - s * .18f, cy - o + s * .07f, cx + s * .18f, cy - o + s * .07f, cx + o, cy);
                path.cubicTo(cx + s * .18f, cy + o - s * .07f, cx - s * .18f, cy + o - s * .07f, cx - o, cy); canvas.drawPath(path, paint);
                canvas.drawCircle(cx, cy, s * .10f, paint);
            } else if (PEN.equals(kind)) {
                path.moveTo(cx - o + s * .10f, cy + o - s * .02f); path.lineTo(cx - o + s * .15f, cy + s * .14f);
                path.lineTo(cx + o - s * .04f, cy - o + s * .09f); path.lineTo(cx + o + s * .02f, cy - o + s * .15f);
                path.lineTo(cx - s * .06f, cy + o - s * .11f); path.close(); canvas.drawPath(path, paint);
                canvas.drawLine(cx - o + s * .08f, cy + o, cx - o + s * .25f, cy + o - s * .03f, paint);
            } else if (PLAY.equals(kind)) {
                path.moveTo(cx - s * .16f, cy - s * .23f); path.lineTo(cx + s * .24f, cy); path.lineTo(cx - s * .16f, cy + s * .23f); path.close();
                // Play is always filled, whatever the filled flag says.
                paint.setStyle(Paint.Style.FILL); canvas.drawPath(path, paint);
            } else if (PAUSE.equals(kind)) {
                // Pause draws two bars in the current stroke style, so they appear as outlines.
                canvas.drawRect(cx - s * .18f - s * .08f, cy - s * .25f, cx - s * .18f + s * .08f, cy + s * .25f, paint);
                canvas.drawRect(cx + s * .18f - s * .08f, cy - s * .25f, cx + s * .18f + s * .08f, cy + s * .25f, paint);
            } else if (AUDIO.equals(kind)) {
                canvas.drawLine(cx + s * .12f, cy - o, cx + s * .12f, cy + s * .18f, paint);
                canvas.drawLine(cx + s * .12f, cy - o, cx - s * .12f, cy - o + s * .08f, paint);
                canvas.drawCircle(cx - s * .16f, cy + s * .25f, s * .11f, paint);
                canvas.drawCircle(cx + s * .04f, cy + s * .16f, s * .11f, paint);
            } else if (CHEVRON.equals(kind)) {
                canvas.drawLine(cx - s * .10f, cy - s * .22f, cx + s * .12f, cy, paint);
                canvas.drawLine(cx + s * .12f, cy, cx - s * .10f, cy + s * .22f, paint);
            } else if (SETTINGS.equals(kind)) {
                canvas.drawCircle(cx, cy, s * .14f, paint); canvas.drawCircle(cx, cy, s * .31f, paint);
                // Eight short spokes at 45 degree steps, from radius 0.31 s (the outer ring) out
                // to 0.39 s.
                for (int i = 0; i < 8; i++) {
                    double a = Math.PI * i / 4.0;
                    canvas.drawLine(cx + (float) Math.cos(a) * s * .31f, cy + (float) Math.sin(a) * s * .31f,
                        cx + (float) Math.cos(a) * s * .39f, cy + (float) Math.sin(a) * s * .39f, paint);
                }
            } else if (CAMERA.equals(kind)) {
                path.addRoundRect(new RectF(cx - o, cy - o + s * .08f, cx + o, cy + o), s * .09f, s * .09f, Path.Direction.CW);
                path.moveTo(cx - s * .18f, cy - o + s * .08f); path.lineTo(cx - s * .11f, cy - o - s * .02f); path.lineTo(cx + s * .11f, cy - o - s * .02f); path.lineTo(cx + s * .18f, cy - o + s * .08f);
                canvas.drawPath(path, paint); canvas.drawCircle(cx, cy + s * .04f, s * .14f, paint);
            } else if (INVITE.equals(kind)) {
                RectF r = new RectF(cx - o, cy - o + s * .08f, cx + o, cy + o - s * .02f);
                path.addRoundRect(r, s * .08f, s * .08f, Path.Direction.CW); canvas.drawPath(path, paint);
                canvas.drawLine(cx - o, cy - s * .04f, cx + o, cy - s * .04f, paint);
                canvas.drawLine(cx, cy - o + s * .08f, cx, cy + o - s * .02f, paint);
                // The path is cleared after the box is stroked so the two bow curves are drawn as
                // a separate open path.
                path.reset(); path.moveTo(cx, cy - s * .04f); path.cubicTo(cx - s * .25f, cy - s * .12f, cx - s * .20f, cy - o - s * .08f, cx - s * .04f, cy - o + s * .08f);
                path.moveTo(cx, cy - s * .04f); path.cubicTo(cx + s * .25f, cy - s * .12f, cx + s * .20f, cy - o - s * .08f, cx + s * .04f, cy - o + s * .08f);
                canvas.drawPath(path, paint);
            } else if (SWAP.equals(kind)) {
                path.moveTo(cx - o, cy - s * .15f); path.lineTo(cx + o - s * .04f, cy - s * .15f); path.lineTo(cx + o - s * .15f, cy - s * .27f);
                path.moveTo(cx + o - s * .04f, cy - s * .15f); path.lineTo(cx + o - s * .15f, cy - s * .03f);
                path.moveTo(cx + o, cy + s * .16f); path.lineTo(cx - o + s * .04f, cy + s * .16f); path.lineTo(cx - o + s * .15f, cy + s * .04f);
                path.moveTo(cx - o + s * .04f, cy + s * .16f); path.lineTo(cx - o + s * .15f, cy + s * .28f); canvas.drawPath(path, paint);
            } else if (GIFT.equals(kind)) {
                path.addRoundRect(new RectF(cx - o, cy - s * .12f, cx + o, cy + o), s * .05f, s * .05f, Path.Direction.CW);
                path.addRect(cx - o - s * .03f, cy - s * .22f, cx + o + s * .03f, cy - s * .07f, Path.Direction.CW); canvas.drawPath(path, paint);
                canvas.drawLine(cx, cy - s * .22f, cx, cy + o, paint);
                // As with the invite icon, the box and lid are stroked first and the path is then
                // reused for the two bow loops.
                path.reset(); path.moveTo(cx, cy - s * .22f); path.cubicTo(cx - s * .28f, cy - s * .22f, cx - s * .27f, cy - o, cx - s * .03f, cy - s * .12f);
                path.moveTo(cx, cy - s * .22f); path.cubicTo(cx + s * .28f, cy - s * .22f, cx + s * .27f, cy - o, cx + s * .03f, cy - s * .12f); canvas.drawPath(path, paint);
            } else if (TRASH.equals(kind)) {
                canvas.drawLine(cx - o + s * .11f, cy - o + s * .10f, cx + o - s * .11f, cy - o + s * .10f, paint);
                canvas.drawLine(cx - s * .12f, cy - o - s * .01f, cx + s * .12f, cy - o - s * .01f, paint);
                path.moveTo(cx - o + s * .17f, cy - o + s * .10f); path.lineTo(cx - o + s * .22f, cy + o); path.lineTo(cx + o - s * .22f, cy + o); path.lineTo(cx + o - s * .17f, cy - o + s * .10f);
                canvas.drawPath(path, paint);
            } else if (IMAGE.equals(kind)) {
                path.addRoundRect(new RectF(cx - o, cy - o, cx + o, cy + o), s * .08f, s * .08f, Path.Direction.CW);
                path.moveTo(cx - o + s * .05f, cy + o - s * .10f); path.lineTo(cx - s * .04f, cy); path.lineTo(cx + s * .08f, cy + s * .10f); path.lineTo(cx + o - s * .04f, cy - s * .06f);
                canvas.drawPath(path, paint); canvas.drawCircle(cx - s * .12f, cy - s * .13f, s * .06f, paint);
            } else {
                path.addRoundRect(new RectF(cx - o, cy - o, cx + o, cy + o), s * .06f, s * .06f, Path.Direction.CW);
                canvas.drawPath(path, paint);
            }
        }
    }

    static final class SquareFrameLayout extends FrameLayout {
        SquareFrameLayout(Context context) {
            super(context);
        }

        // 高度始终跟随宽度，保持正方形
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measures children with EXACTLY size by size taken from the width spec, so
            // MATCH_PARENT children fill the square; a 300px-wide grid cell is measured as
            // 300x300.
            int size = MeasureSpec.getSize(widthMeasureSpec);
            int square = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            super.onMeasure(square, square);
            setMeasuredDimension(size, size);
        }
    }

    /**
     * Draws a three-layer pyramid, a triangle on top of two trapezoids, each labelled, where every
     * layer whose number is at or below the current level is lit with a purple gradient.
     */
    static final class OriginPyramidView extends View {
        private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path shape = new Path();
        /**
         * Always kept between 0 and 3; 0 leaves every layer dark.
         */
        private int level;

        OriginPyramidView(Context context) {
            super(context);
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            inactivePaint.setColor(Color.rgb(18, 16, 24));
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(Math.max(1f, Ui.dp(context, 0.8f)));
            linePaint.setColor(Color.argb(92, 215, 190, 239));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(true);
            textPaint.setTextSize(Ui.dp(context, 10.4f));
        }

        /**
         * Clamps the value to 0..3 and does nothing if it is unchanged; otherwise it shrinks the
         * view to 98.5% and eases it back to full size over 320ms as a small pulse.
         */
        void setLevel(int value) {
            int safe = Math.max(0, Math.min(3, value));
            if (safe == level) return;
            level = safe;
            setScaleX(.985f);
            setScaleY(.985f);
            animate().scaleX(1f).scaleY(1f).setDuration(320).setInterpolator(new DecelerateInterpolator(1.8f)).start();
            invalidate();
        }

        /**
         * Splits the height, minus 6dp, into three equal bands starting 3dp from the top. With a
         * height of 306px and 3dp = 9px, each band is 96px: 9-105, then 104-201 and 199-297, each
         * band starting 1px or 2px above the previous bottom so the anti-aliased edges overlap.
         * Bottom insets run 0.31w, 0.16w and 0, and each layer's top inset equals the one above's
         * bottom inset so the sides line up.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (getWidth() <= 0 || getHeight() <= 0) return;
            float w = getWidth();
            float top = Ui.dp(getContext(), 3f);
            float layerHeight = (getHeight() - Ui.dp(getContext(), 6f)) / 3f;
            float firstBottom = top + layerHeight;
            float topInset = w * .31f;
            // 自上而下三层：顶层为三角形，其余为梯形
            drawLayer(canvas, 3, top, firstBottom, w * .04f, topInset, "第三层 · 下次必中未拥有S+");
            float secondBottom = layerHeight * 2f + top;
            float middleInset = w * .16f;
            drawLayer(canvas, 2, firstBottom - 1f, secondBottom, topInset, middleInset, "第二层 · 随机A道具卡");
            drawLayer(canvas, 1, secondBottom - 2f, top + layerHeight * 3f, middleInset, 0f, "第一层 · 白银补足");
        }

        /**
         * Builds the outline (an apex point for layer 3, a top edge otherwise), fills it lit or
         * dark, strokes its edge, and centres the label in the band.
         */
        private void drawLayer(Canvas canvas, int layer, float top, float bottom, float topInset, float bottomInset, String label) {
            shape.reset();
            if (layer == 3) {
                shape.moveTo(getWidth() * .5f, top);
            } else {
                shape.moveTo(topInset, top);
                shape.lineTo(getWidth() - topInset, top);
            }
            shape.lineTo(getWidth() - bottomInset, bottom);
            shape.lineTo(bottomInset, bottom);
            shape.close();
            // Lit when level >= layer: level 1 lights only the bottom layer, level 3 lights all
            // three.
            if (level >= layer) {
                activePaint.setShader(new LinearGradient(0f, top, getWidth(), bottom,
                    new int[]{Color.rgb(10, 7, 15), Color.rgb(91, 28, 143), Color.rgb(31, 10, 45), Color.rgb(7, 7, 11)},
                    null, Shader.TileMode.CLAMP));
                canvas.drawPath(shape, activePaint);
                // The shader is cleared after use so the shared active paint does not keep it for
                // the next call.
                activePaint.setShader(null);
                linePaint.setColor(Color.argb(168, 197, 144, 255));
                textPaint.setColor(Color.WHITE);
            } else {
                canvas.drawPath(shape, inactivePaint);
                linePaint.setColor(Color.argb(70, 215, 190, 239));
                textPaint.setColor(Color.argb(112, 225, 217, 237));
            }
            canvas.drawPath(shape, linePaint);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Subtracting half of ascent plus descent puts the text's visual centre on the band's
            // midpoint.
            float baseline = (top + bottom) * .5f - (metrics.ascent + metrics.descent) * .5f;
            // The top triangle is narrow near its apex, so its label is moved down 6dp into the
            // wider part.
            if (layer == 3) baseline += Ui.dp(getContext(), 6f);
            canvas.drawText(label, getWidth() * .5f, baseline, textPaint);
        }
    }

    /**
     * Shows a drawn metallic coating over its content that the user erases by dragging. Erasing
     * clears circles in an offscreen bitmap while a coarse grid records which areas have been
     * touched; once half of the grid cells are marked, the coating fades out, becomes GONE and the
     * listener is told once.
     */
    static final class ScratchCoatingView extends View {
        interface RevealListener { void onRevealed(); }
        private final Paint coatingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Bitmap coating;
        private Canvas coatingCanvas;
        private RevealListener revealListener;
        private float lastX, lastY;
        private boolean hasLast;
        private boolean revealed;
        /**
         * One flag per grid cell; coverageCount counts distinct flagged cells, so scratching the
         * same spot twice does not raise it.
         */
        private boolean[] coverage;
        private int coverageCount;
        private int coverageColumns;
        private int coverageRows;

        ScratchCoatingView(Context context) {
            super(context);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            erasePaint.setStyle(Paint.Style.FILL);
            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            labelPaint.setColor(Color.argb(225, 239, 243, 247));
            labelPaint.setTextAlign(Paint.Align.CENTER);
            labelPaint.setTextSize(Ui.dp(context, 15));
            labelPaint.setFakeBoldText(true);
        }

        /**
         * Makes the coating usable again, fully opaque and visible, and rebuilds it at the current
         * size; at zero size the rebuild is skipped and onSizeChanged builds it later.
         */
        void reset() {
            revealed = false;
            coverageCount = 0;
            hasLast = false;
            setAlpha(1f);
            setVisibility(VISIBLE);
            buildCoating(getWidth(), getHeight());
        }

        void setRevealListener(RevealListener listener) { revealListener = listener; }

        /**
         * Replaces the coating bitmap and grid; any earlier bitmap is recycled first. Zero or
         * negative sizes do nothing.
         */
        private void buildCoating(int w, int h) {
            if (w <= 0 || h <= 0) return;
            if (coating != null && !coating.isRecycled()) coating.recycle();
            coating = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            coatingCanvas = new Canvas(coating);
            // Grid cells are about 14dp, with at least 18 columns and 14 rows. At density 3, a
            // 900x420 view gives round(900/42) = 21 columns and max(14, 10) = 14 rows, so 294
            // cells, and 147 must be marked to reveal.
            coverageColumns = Math.max(18, Math.round(w / Math.max(1f, Ui.dp(getContext(), 14))));
            coverageRows = Math.max(14, Math.round(h / Math.max(1f, Ui.dp(getContext(), 14))));
            coverage = new boolean[coverageColumns * coverageRows];
            coverageCount = 0;
            Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
            base.setShader(new LinearGradient(0, 0, w, h,
                new int[]{Color.rgb(82, 87, 96), Color.rgb(184, 191, 199), Color.rgb(71, 76, 85), Color.rgb(151, 158, 168)},
                null, Shader.TileMode.CLAMP));
            coatingCanvas.drawRoundRect(new RectF(0, 0, w, h), Ui.dp(getContext(), 19), Ui.dp(getContext(), 19), base);
            Paint grain = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Adds 72 grain dots at fixed, repeatable positions (i*97 mod w, i*53 mod h),
            // alternating light and dark, with alpha 18 to 40 and radius 0.45, 1.45 or 2.45dp.
            for (int i = 0; i < 72; i++) {
                float x = (i * 97) % Math.max(1, w);
                float y = (i * 53) % Math.max(1, h);
                int alpha = 18 + (i % 23);
                grain.setColor(i % 2 == 0 ? Color.argb(alpha, 255, 255, 255) : Color.argb(alpha, 20, 24, 30));
                coatingCanvas.drawCircle(x, y, Ui.dp(getContext(), 0.45f + (i % 3)), grain);
            }
            coatingCanvas.drawText("滑动刮开", w * .5f, h * .5f - (labelPaint.ascent() + labelPaint.descent()) * .5f, labelPaint);
            invalidate();
        }

        /**
         * A size change rebuilds the coating, so any scratching done so far is lost.
         */
        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            buildCoating(w, h);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (coating != null && !coating.isRecycled()) canvas.drawBitmap(coating, 0, 0, coatingPaint);
        }

        /**
         * Returns false once revealed or before a coating exists, so touches then reach whatever
         * is underneath. Every other event is consumed.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (revealed || coatingCanvas == null) return false;
            float x = event.getX();
            float y = event.getY();
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Asks the parent not to intercept, so a drag inside a scrolling parent erases
                // instead of scrolling; the request is withdrawn on up or cancel.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                eraseAt(x, y);
                lastX = x;
                lastY = y;
                hasLast = true;
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                if (hasLast) {
                    float dx = x - lastX;
                    float dy = y - lastY;
                    // 按步长插值擦除，避免快速滑动时留下断点
                    int steps = Math.max(1, (int) ((float) Math.sqrt(dx * dx + dy * dy) / Math.max(1f, Ui.dp(getContext(), 10))));
                    for (int i = 1; i <= steps; i += 1) eraseAt(lastX + dx * i / (float) steps, lastY + dy * i / (float) steps);
                }
                lastX = x;
                lastY = y;
                hasLast = true;
                // The reveal threshold is only checked on move, so taps alone never reveal however
                // many cells they mark.
                if (coverage != null && coverage.length > 0 && coverageCount / (float) coverage.length >= .50f) {
                    revealAll();
                }
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                hasLast = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            }
            return true;
        }

        /**
         * Clears a 23dp-radius circle in the coating bitmap, marks the grid, and invalidates only
         * the touched square padded by 2px.
         */
        private void eraseAt(float x, float y) {
            float radius = Ui.dp(getContext(), 23);
            coatingCanvas.drawCircle(x, y, radius, erasePaint);
            markCoverage(x, y, radius);
            invalidate((int) (x - radius - 2), (int) (y - radius - 2), (int) (x + radius + 2), (int) (y + radius + 2));
        }

        /**
         * Maps the point into grid cells and marks every cell within an ellipse of the brush
         * radius measured in cells. The 1.18 limit, a bit above 1, also admits cells on the
         * diagonal edge. Example: width 900, 21 columns, radius 69px gives ceil(69/900*21) = 2
         * cells, and x = 450 gives centre column round(10.5) = 11, so columns 9 to 13 are checked.
         */
        private void markCoverage(float x, float y, float radius) {
            if (coverage == null || coverage.length == 0 || getWidth() <= 0 || getHeight() <= 0) return;
            int centerColumn = Math.round(x / getWidth() * coverageColumns);
            int centerRow = Math.round(y / getHeight() * coverageRows);
            int radiusColumns = Math.max(1, (int) Math.ceil(radius / getWidth() * coverageColumns));
            int radiusRows = Math.max(1, (int) Math.ceil(radius / getHeight() * coverageRows));
            for (int row = centerRow - radiusRows; row <= centerRow + radiusRows; row += 1) {
                if (row < 0 || row >= coverageRows) continue;
                for (int column = centerColumn - radiusColumns; column <= centerColumn + radiusColumns; column += 1) {
                    if (column < 0 || column >= coverageColumns) continue;
                    float dx = (column - centerColumn) / (float) radiusColumns;
                    float dy = (row - centerRow) / (float) radiusRows;
                    if (dx * dx + dy * dy > 1.18f) continue;
                    int index = row * coverageColumns + column;
                    if (coverage[index]) continue;
                    coverage[index] = true;
                    coverageCount += 1;
                }
            }
        }

        /**
         * Runs once: a second call returns at once. The listener is told before the 230ms fade,
         * and the view is set GONE when the fade ends. It can also be called directly to skip
         * scratching.
         */
        void revealAll() {
            if (revealed) return;
            revealed = true;
            if (revealListener != null) revealListener.onRevealed();
            animate().alpha(0f).setDuration(230).withEndAction(new Runnable() {
                @Override public void run() { setVisibility(GONE); }
            }).start();
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Rebuilds the coating when the view comes back after detach released it, provided the
            // view already has a size.
            if (coating == null) buildCoating(getWidth(), getHeight());
        }

        @Override protected void onDetachedFromWindow() {
            // Releases the bitmap memory and grid; the coating is rebuilt on the next attach or
            // size change.
            if (coating != null && !coating.isRecycled()) coating.recycle();
            coating = null;
            coatingCanvas = null;
            coverage = null;
            super.onDetachedFromWindow();
        }
    }

    /**
     * ImageView whose picture fades to transparent at all four edges and is tinted slightly by a
     * colour matrix.
     */
    static final class FadingCandleImageView extends ImageView {
        private final Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final PorterDuffXfermode keepInside = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        private LinearGradient horizontalMask;
        private LinearGradient verticalMask;

        FadingCandleImageView(Context context) {
            super(context);
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Identity matrix plus constant offsets on the 0-255 scale: red +6, green +7, blue
            // +10, alpha unchanged, so darks lift slightly towards blue.
            setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                1f, 0f, 0f, 0f, 6f,
                0f, 1f, 0f, 0f, 7f,
                0f, 0f, 1f, 0f, 10f,
                0f, 0f, 0f, 1f, 0f})));
        }

        /**
         * Masks are rebuilt for the new size: the horizontal one fades over the first and last 13%
         * of the width, the vertical one over the top 2.5% and bottom 3.5% of the height.
         */
        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            horizontalMask = new LinearGradient(0f, 0f, w, 0f,
                new int[]{Color.TRANSPARENT, Color.WHITE, Color.WHITE, Color.TRANSPARENT},
                new float[]{0f, .13f, .87f, 1f}, Shader.TileMode.CLAMP);
            verticalMask = new LinearGradient(0f, 0f, 0f, h,
                new int[]{Color.TRANSPARENT, Color.WHITE, Color.WHITE, Color.TRANSPARENT},
                new float[]{0f, .025f, .965f, 1f}, Shader.TileMode.CLAMP);
        }

        @Override protected void onDraw(Canvas canvas) {
            if (getWidth() <= 0 || getHeight() <= 0) return;
            // The offscreen layer keeps the DST_IN masks working only on this view's own pixels
            // instead of cutting into whatever is drawn behind it.
            int saveLayer = canvas.saveLayer(0f, 0f, getWidth(), getHeight(), null);
            super.onDraw(canvas);
            // 用 DST_IN 渐变遮罩让图片四周淡出
            mask.setXfermode(keepInside);
            mask.setShader(horizontalMask);
            // The two masks multiply, so the corners, which sit inside both fades, are the most
            // transparent.
            canvas.drawRect(0f, 0f, getWidth(), getHeight(), mask);
            mask.setShader(verticalMask);
            canvas.drawRect(0f, 0f, getWidth(), getHeight(), mask);
            mask.setShader(null);
            mask.setXfermode(null);
            canvas.restoreToCount(saveLayer);
        }
    }

    /**
     * Animates a candle flame, glow, smoke and sparks whose base follows burnProgress, and slides
     * the linked candle image down by the same amount so it looks as if it burns away. beginDraw
     * burns to 0.44 with a burst, completeDraw moves the target to 0.5 or 1, and once the target
     * is reached the flame fades to a dim floor (half) or out (full, which also hides the candle).
     * While attached and shown it redraws every animation frame.
     */
    static final class CandleEffectView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint smokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint floorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edgeLeftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edgeRightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edgeTopPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edgeBottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint effectMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final PorterDuffXfermode effectMaskMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        private final Path lightFlame = new Path();
        private final Path flameCore = new Path();
        private final Path smoke = new Path();
        private View candleImage;
        private LinearGradient effectMaskHorizontal;
        private LinearGradient effectMaskVertical;
        private boolean attached;
        private boolean burnFinished;
        private boolean drawRunning;
        private boolean extinguishing;
        private boolean resultResolved;
        private boolean stopAtHalf;
        private float burnProgress;
        /**
         * Level that burnProgress climbs towards, from 0 to 1; progress never moves backwards
         * except through reset.
         */
        private float targetBurn;
        /**
         * Extra flame size that decays by 0.28 per second of frame time.
         */
        private float flameBoost;
        /**
         * Scales both burn speed and flicker frequencies; always kept within 0.25 to 4 by
         * setSpeedMs.
         */
        private float speedMultiplier = 1f;
        private float flameAlpha = 1f;
        /**
         * Uptime in milliseconds until which the brighter burst look (stronger glow, more sparks)
         * is drawn.
         */
        private long burstUntil;
        private long lastFrame;
        /**
         * Tenth of burn, 0 to 9, last applied to the candle image; shaderSection is the tenth the
         * glow shaders were built for, -1 forcing a rebuild.
         */
        private int renderedSection = -1;
        private int shaderSection = -1;

        CandleEffectView(Context context) {
            super(context);
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            smokePaint.setStyle(Paint.Style.STROKE);
            smokePaint.setStrokeCap(Paint.Cap.ROUND);
            smokePaint.setStrokeWidth(Math.max(1f, Ui.dp(context, 0.7f)));
        }

        /**
         * Applies the current burn offset to the new image at once, so an image linked
         * mid-animation jumps to the right place.
         */
        void setCandleImage(View image) {
            candleImage = image;
            applyBurnTransform(true);
        }

        /**
         * Restarts from zero: the candle image's animation is cancelled and it is made visible,
         * opaque, unscaled and back at its original offset. drawType 9 gets a larger boost (3.75
         * versus 3.25) and a longer burst (1480 versus 1280ms).
         */
        void beginDraw(int drawType) {
            drawRunning = true;
            resultResolved = false;
            burnProgress = 0f;
            targetBurn = 0f;
            renderedSection = -1;
            shaderSection = -1;
            burnFinished = false;
            flameAlpha = 1f;
            if (candleImage != null) {
                candleImage.animate().cancel();
                candleImage.setVisibility(VISIBLE);
                candleImage.setAlpha(1f);
                candleImage.setScaleX(1f);
                candleImage.setScaleY(1f);
                candleImage.setTranslationY(0f);
            }
            // burnProgress was just set to 0, so the target here is exactly 0.44.
            targetBurn = Math.max(burnProgress, .44f);
            flameBoost = drawType == 9 ? 3.75f : 3.25f;
            flameAlpha = Math.max(.45f, flameAlpha);
            extinguishing = false;
            stopAtHalf = false;
            // Setting lastFrame to now keeps the first frame's delta near zero instead of counting
            // the idle time since the last animation.
            lastFrame = SystemClock.uptimeMillis();
            burstUntil = lastFrame + (drawType == 9 ? 1480L : 1280L);
            applyBurnTransform(true);
            postInvalidateOnAnimation();
        }

        /**
         * Ignored unless a draw is running. Half mode targets at least 0.5 and later stops with a
         * dim flame; full mode targets 1. The burst is stretched to last at least 620ms from now.
         */
        void completeDraw(boolean halfOnly) {
            if (!drawRunning) return;
            resultResolved = true;
            stopAtHalf = halfOnly;
            targetBurn = halfOnly ? Math.max(burnProgress, .5f) : 1f;
            extinguishing = false;
            burstUntil = Math.max(burstUntil, SystemClock.uptimeMillis() + 620L);
            postInvalidateOnAnimation();
        }

        void cancelDraw() {
            reset();
        }

        /**
         * Puts every field back to idle and the candle image at full opacity and original
         * position; the redraw loop keeps running while the view is shown.
         */
        void reset() {
            drawRunning = false;
            resultResolved = false;
            burnProgress = 0f;
            targetBurn = 0f;
            flameBoost = 0f;
            flameAlpha = 1f;
            extinguishing = false;
            stopAtHalf = false;
            burnFinished = false;
            renderedSection = -1;
            shaderSection = -1;
            if (candleImage != null) candleImage.setAlpha(1f);
            applyBurnTransform(true);
            invalidate();
        }

        /**
         * Clamps the period to 120..2400ms, then the multiplier is 480/ms clamped to 0.25..4:
         * 480ms gives 1, 240ms gives 2, 120ms gives 4, and 2400ms gives 0.2, raised to 0.25.
         */
        void setSpeedMs(int speedMs) {
            speedMultiplier = Math.max(.25f, Math.min(4f, 480f / Math.max(120, Math.min(2400, speedMs))));
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            attached = true;
            postInvalidateOnAnimation();
        }

        @Override protected void onDetachedFromWindow() {
            attached = false;
            super.onDetachedFromWindow();
        }

        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (w <= 0 || h <= 0) return;
            // Builds the glow shaders unconditionally for the new size, then the edge masks: the
            // horizontal one fades the outer 15% of each side, the vertical one the top 12% and
            // bottom 16%.
            updateGlowShaders(w, h, true);
            updateEdgeShaders(w, h);
            effectMaskHorizontal = new LinearGradient(0f, 0f, w, 0f,
                new int[]{Color.TRANSPARENT, Color.WHITE, Color.WHITE, Color.TRANSPARENT},
                new float[]{0f, .15f, .85f, 1f}, Shader.TileMode.CLAMP);
            effectMaskVertical = new LinearGradient(0f, 0f, 0f, h,
                new int[]{Color.TRANSPARENT, Color.WHITE, Color.WHITE, Color.TRANSPARENT},
                new float[]{0f, .12f, .84f, 1f}, Shader.TileMode.CLAMP);
            applyBurnTransform(true);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (getWidth() <= 0 || getHeight() <= 0) return;
            int saveLayer = canvas.saveLayer(0f, 0f, getWidth(), getHeight(), null);
            long now = SystemClock.uptimeMillis();
            if (lastFrame == 0L) lastFrame = now;
            // Frame time is clamped to 0..50ms so a pause or a hidden period does not make the
            // burn jump forward.
            float delta = Math.min(.05f, Math.max(0f, (now - lastFrame) / 1000f));
            lastFrame = now;
            if (burnProgress < targetBurn) {
                // Burn speed per second is 0.18 * speedMultiplier + 0.66; at multiplier 1 that is
                // 0.84/s, so 0.44 is reached in about 0.52s and the climb from 0.44 to 1 takes
                // about 0.67s.
                burnProgress = Math.min(targetBurn, burnProgress + (speedMultiplier * .18f + .66f) * delta);
                applyBurnTransform(false);
                // Once the result is known and progress is within 0.003 of a positive target, the
                // flame starts to go out.
                if (resultResolved && burnProgress >= targetBurn - .003f && targetBurn > 0f) extinguishing = true;
            }
            flameBoost = Math.max(0f, flameBoost - delta * .28f);
            if (extinguishing) {
                // Half mode fades at 0.9 per second and never below 0.24; full mode fades at 1.2
                // per second to 0, about 0.83s from full brightness.
                float floor = stopAtHalf ? .24f : 0f;
                flameAlpha = Math.max(floor, flameAlpha - delta * (stopAtHalf ? .9f : 1.2f));
                // In half mode the run ends with the flame held at the 0.24 floor and the candle
                // left visible.
                if (stopAtHalf && flameAlpha <= floor + .005f && burnProgress >= targetBurn - .003f) drawRunning = false;
                // In full mode the candle image is hidden once the flame is nearly gone and
                // progress is essentially 1.
                if (!stopAtHalf && flameAlpha <= .01f && burnProgress >= .995f) {
                    burnFinished = true;
                    drawRunning = false;
                    if (candleImage != null) candleImage.setAlpha(0f);
                }
            } else {
                // When not going out, the flame recovers towards full at 2.4 per second.
                flameAlpha = Math.min(1f, flameAlpha + delta * 2.4f);
            }
            // Effect time comes from uptime scaled by speed, so faster settings flicker and sway
            // faster as well as burning faster.
            float time = now / 1000f * speedMultiplier;
            boolean burst = now < burstUntil;
            float alpha = extinguishing ? flameAlpha : 1f;
            float cx = getWidth() / 2f;
            float h = getHeight();
            // Cheap on most frames: the glow shaders are rebuilt only when the burn crosses into a
            // new tenth.
            updateGlowShaders(getWidth(), getHeight(), false);
            double t = time;
            float flicker = (float) (Math.sin(12.9 * t) * .055 + Math.sin(21.7 * t) * .032);
            float sway = (float) (Math.sin(6.7 * t) * Ui.dp(getContext(), 1.8f) + Math.sin(2.1 * t) * Ui.dp(getContext(), .9f));
            // Floor glow alpha is 168 during a burst, otherwise 92 plus or minus 22 with a slow
            // sine, all scaled by the fade alpha.
            floorPaint.setAlpha(Math.round((burst ? 168f : (float) Math.sin(3.3 * t) * 22f + 92f) * alpha));
            canvas.drawRect(0f, h * .27f, getWidth(), h, floorPaint);
            // Overall glow alpha is capped at 218 so boost and burst together cannot saturate it.
            glowPaint.setAlpha(Math.round(Math.min(218f,
                (burst ? 176 : 104) + (float) Math.sin(5.4 * t) * 22f + flameBoost * 18f) * alpha));
            canvas.drawRect(0f, 0f, getWidth(), getHeight(), glowPaint);

            // 火焰底部随蜡烛燃烧下移
            float base = .512f * h + (candleImage != null && candleImage.getHeight() > 0 ? candleImage.getHeight() : h) * .54f * burnProgress;
            // With no burst, no boost, no flicker and full alpha the flame is 0.154h tall, e.g.
            // 154px when h = 1000; it shrinks to 46% of that as alpha reaches 0.
            float flameHeight = h * ((burst ? .018f : 0f) + flameBoost * .027f + .154f) * (flicker + 1f) * (.54f * alpha + .46f);
            float flameWidth = Math.min(getWidth(), h) * ((burst ? .006f : 0f) + .021f + flameBoost * .007f) * (.48f * alpha + .52f);
            lightFlame.reset();
            lightFlame.moveTo(cx, base);
            float tip = base - flameHeight;
            lightFlame.cubicTo(cx - flameWidth, base - flameHeight * .28f, cx - flameWidth * .18f + sway, base - .76f * flameHeight,
                cx + .86f * sway, tip);
            lightFlame.cubicTo(flameWidth * .24f + cx + sway, base - .72f * flameHeight, cx + flameWidth, base - .25f * flameHeight, cx, base);
            lightFlame.close();
            // A new gradient from base to tip is built every frame because both ends move.
            paint.setShader(new LinearGradient(0f, base, 0f, tip,
                new int[]{Color.argb(92, 255, 246, 211), Color.argb(135, 206, 255, 198),
                    Color.argb(86, 58, 210, 113), Color.argb(18, 0, 86, 44), Color.TRANSPARENT}, null, Shader.TileMode.CLAMP));
            paint.setAlpha(Math.round(255f * alpha));
            canvas.drawPath(lightFlame, paint);

            float coreHeight = .57f * flameHeight;
            float coreWidth = flameWidth * .42f;
            flameCore.reset();
            flameCore.moveTo(cx, base - Ui.dp(getContext(), 1.2f));
            float coreSway = sway * .2f;
            float coreTip = base - coreHeight;
            flameCore.cubicTo(cx - coreWidth, base - .3f * coreHeight, cx - coreWidth * .18f + .22f * sway, base - .77f * coreHeight,
                cx + coreSway, coreTip);
            flameCore.cubicTo(coreWidth * .24f + cx + coreSway, base - .7f * coreHeight, cx + coreWidth, base - coreHeight * .27f, cx,
                base - Ui.dp(getContext(), 1.2f));
            flameCore.close();
            paint.setShader(new LinearGradient(0f, base, 0f, coreTip,
                new int[]{Color.argb(242, 255, 255, 242), Color.argb(226, 255, 241, 174),
                    Color.argb(128, 208, 255, 194), Color.TRANSPARENT}, null, Shader.TileMode.CLAMP));
            paint.setAlpha(Math.round(220f * alpha));
            canvas.drawPath(flameCore, paint);
            paint.setAlpha(255);
            paint.setShader(null);

            // Three smoke strands rise from near the flame tip to 2dp below the top edge; their
            // start is kept at least 8dp down so the curve never inverts.
            for (int index = 0; index < 3; index++) {
                float n = index;
                float start = Math.max(Ui.dp(getContext(), 8f), base - .88f * flameHeight + Ui.dp(getContext(), 1.4f) * n);
                float top = Ui.dp(getContext(), 2f);
                float drift = (float) Math.sin((.045f * n + .24f) * time + 1.31f * n) * Ui.dp(getContext(), n * 2f + 7f);
                smoke.reset();
                smoke.moveTo(.5f * sway + cx, start);
                smoke.cubicTo(cx - Ui.dp(getContext(), 7f) + drift, start * .66f,
                    Ui.dp(getContext(), 10f) + cx - .45f * drift, start * .26f, cx + drift * 1.25f, top);
                // Smoke alpha uses at least 0.18 of the fade alpha, so faint wisps remain while
                // the flame is dim.
                smokePaint.setColor(Color.argb(Math.round((burst ? 62f : 31f) * Math.max(.18f, alpha)), 154, 238, 194));
                canvas.drawPath(smoke, smokePaint);
            }

            // Seven sparks during a burst, two otherwise.
            int sparks = burst ? 7 : 2;
            for (int index = 0; index < sparks; index++) {
                float n = index;
                // Each spark's life is the fractional part of a phase that grows with time; it
                // rises up to 0.38h (burst) or 0.24h, shrinks by up to 62% and fades as life nears
                // 1.
                float life = ((n * .021f + .42f) * time + .173f * n) % 1f;
                float y = base - .62f * flameHeight - life * h * (burst ? .38f : .24f);
                float x = (float) Math.sin((.17f * n + 2.3f) * time + n * 1.7f) * Ui.dp(getContext(), burst ? 42 : 24) + cx;
                float radius = Ui.dp(getContext(), index % 3 * .28f + .65f) * (1f - .62f * life);
                paint.setColor(Color.argb(Math.max(0, Math.round((burst ? 238f : 172f) * (1f - life) * alpha)), 71, 255, 158));
                canvas.drawCircle(x, y, radius, paint);
            }

            // The DST_IN masks fade every effect drawn into the saved layer at the view's edges.
            effectMaskPaint.setXfermode(effectMaskMode);
            effectMaskPaint.setShader(effectMaskHorizontal);
            canvas.drawRect(0f, 0f, getWidth(), getHeight(), effectMaskPaint);
            effectMaskPaint.setShader(effectMaskVertical);
            canvas.drawRect(0f, 0f, getWidth(), getHeight(), effectMaskPaint);
            effectMaskPaint.setShader(null);
            effectMaskPaint.setXfermode(null);
            canvas.restoreToCount(saveLayer);
            // The loop stops when the view is hidden or detached; attaching again or calling
            // beginDraw or completeDraw starts it once more.
            if (attached && isShown()) postInvalidateOnAnimation();
        }

        private float currentSteppedBurn() {
            // Rounds the burn down to tenths and caps it at 0.9: 0.47 gives 0.4 and 1 gives 0.9.
            return Math.min(.9f, (float) Math.floor(burnProgress * 10.0001f) / 10f);
        }

        /**
         * Records the burn tenth, cancels any running animation on the image and forces its scale
         * to 1, then slides it down by 0.54 of its height times the burn: an 800px candle at 0.44
         * moves 190px. With no height yet, this view's height is used instead.
         */
        private void applyBurnTransform(boolean force) {
            View image = candleImage;
            if (image == null) return;
            // The extra 0.0001 in the factor lets a value a hair below a tenth land in that tenth:
            // 0.699995 gives 7.00002, section 7 instead of 6.
            renderedSection = Math.min(9, Math.max(0, (int) Math.floor(burnProgress * 10.0001f)));
            image.animate().cancel();
            image.setScaleX(1f);
            image.setScaleY(1f);
            image.setTranslationY((image.getHeight() > 0 ? image.getHeight() : getHeight()) * .54f * burnProgress);
        }

        /**
         * Rebuilds the two radial glows only when forced or when the burn tenth changes. The flame
         * glow is centred 0.075h above the current flame base with radius 0.42 of the smaller
         * side; the floor glow is fixed at 0.76h with radius 0.68.
         */
        private void updateGlowShaders(int w, int h, boolean force) {
            if (w <= 0 || h <= 0) return;
            int section = Math.min(9, Math.max(0, (int) Math.floor(burnProgress * 10.0001f)));
            if (!force && section == shaderSection) return;
            shaderSection = section;
            float candleHeight = candleImage != null && candleImage.getHeight() > 0 ? (float) candleImage.getHeight() : h;
            float height = h;
            float base = .512f * height + candleHeight * .54f * burnProgress;
            float cx = w / 2f;
            glowPaint.setShader(new RadialGradient(cx, base - .075f * height, Math.min(w, h) * .42f,
                new int[]{Color.argb(108, 255, 245, 207), Color.argb(52, 84, 218, 125), Color.argb(9, 0, 104, 52), Color.TRANSPARENT},
                new float[]{0f, .16f, .52f, 1f}, Shader.TileMode.CLAMP));
            floorPaint.setShader(new RadialGradient(cx, height * .76f, Math.min(w, h) * .68f,
                new int[]{Color.argb(72, 12, 138, 78), Color.argb(22, 0, 72, 39), Color.TRANSPARENT},
                new float[]{0f, .56f, 1f}, Shader.TileMode.CLAMP));
        }

        /**
         * Builds four gradients running from the opaque app background colour to its fully
         * transparent version: 14% of the width at each side and 9.5% of the height at top and
         * bottom.
         */
        private void updateEdgeShaders(int w, int h) {
            int background = Ui.BG;
            int clear = Color.argb(0, Color.red(background), Color.green(background), Color.blue(background));
            float width = w;
            edgeLeftPaint.setShader(new LinearGradient(0f, 0f, width * .14f, 0f, new int[]{background, clear}, null,
                Shader.TileMode.CLAMP));
            edgeRightPaint.setShader(new LinearGradient(width, 0f, width * .86f, 0f, new int[]{background, clear}, null,
                Shader.TileMode.CLAMP));
            float height = h;
            edgeTopPaint.setShader(new LinearGradient(0f, 0f, 0f, height * .095f, new int[]{background, clear}, null,
                Shader.TileMode.CLAMP));
            edgeBottomPaint.setShader(new LinearGradient(0f, height, 0f, height * .905f, new int[]{background, clear}, null,
                Shader.TileMode.CLAMP));
        }
    }

    /**
     * Container that fills a dark rounded card behind its children and strokes a rarity-specific
     * border on top of them. Ranks S+, SS and X animate: two rotating colour sweeps and, for SS,
     * small diamond glints travelling along the outline, redrawn about every 40ms while partly on
     * screen.
     */
    static class RarityFrameLayout extends FrameLayout {
        private final Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thin = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect visible = new Rect();
        private final RectF bounds = new RectF();
        private final Path shinePath = new Path();
        private final Path flowPath = new Path();
        private final PathMeasure pathMeasure = new PathMeasure();
        private final float[] flowPoint = new float[2];
        private final float[] flowTangent = new float[2];
        private final Matrix flowMatrix = new Matrix();
        private String rarity = "C";
        private boolean animated;
        private LinearGradient diamondGradient;
        private SweepGradient spectrum;
        private SweepGradient mysticSpectrum;
        private float pathLength;
        /**
         * Start time for the 7600ms animation cycle, so each frame begins its rotation from its
         * own creation.
         */
        private final long epoch;

        RarityFrameLayout(Context context) {
            super(context);
            // A ViewGroup skips onDraw by default; clearing this flag lets the card background be
            // drawn.
            setWillNotDraw(false);
            setClipChildren(false);
            setClipToPadding(false);
            base.setStyle(Paint.Style.FILL);
            base.setColor(Color.rgb(13, 14, 19));
            thin.setStyle(Paint.Style.STROKE);
            thin.setStrokeWidth(Math.max(Ui.dp(context, 1.35f), 2f));
            glint.setStyle(Paint.Style.FILL);
            epoch = SystemClock.uptimeMillis();
        }

        /**
         * Null becomes "C" and the value is uppercased, so "s+" selects the S+ style. Only S+, SS
         * and X keep the redraw loop running.
         */
        void setRarity(String value) {
            rarity = value == null ? "C" : value.toUpperCase(Locale.US);
            animated = "S+".equals(rarity) || "SS".equals(rarity) || "X".equals(rarity);
            invalidate();
        }

        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (w <= 0 || h <= 0) return;
            // Gradients are sized to the view, so a new size needs new shaders; the glint path is
            // the outline inset by 1.25dp with 12dp corners, measured once here so glints can be
            // placed by fraction of its length.
            diamondGradient = new LinearGradient(0, 0, w, h,
                new int[]{Color.rgb(70, 142, 255), Color.WHITE, Color.rgb(154, 226, 255), Color.WHITE, Color.rgb(54, 120, 245)},
                new float[]{0f, .22f, .50f, .72f, 1f}, Shader.TileMode.CLAMP);
            spectrum = new SweepGradient(w * .5f, h * .5f,
                new int[]{Color.rgb(255, 64, 110), Color.rgb(255, 219, 83), Color.rgb(85, 241, 171),
                    Color.rgb(90, 173, 255), Color.rgb(198, 108, 255), Color.rgb(255, 64, 110)}, null);
            mysticSpectrum = new SweepGradient(w * .5f, h * .5f,
                new int[]{Color.rgb(25, 207, 178), Color.rgb(110, 255, 226), Color.rgb(34, 168, 153),
                    Color.rgb(180, 255, 239), Color.rgb(23, 221, 190), Color.rgb(25, 207, 178)}, null);
            float inset = Ui.dp(getContext(), 1.25f);
            bounds.set(inset, inset, w - inset, h - inset);
            shinePath.reset();
            shinePath.addRoundRect(bounds, Ui.dp(getContext(), 12), Ui.dp(getContext(), 12), Path.Direction.CW);
            pathMeasure.setPath(shinePath, true);
            pathLength = pathMeasure.getLength();
        }

        @Override protected void onDraw(Canvas canvas) {
            // Fills the card background before children are drawn, so content always sits on the
            // dark base.
            float inset = Ui.dp(getContext(), 1.2f);
            bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.drawRoundRect(bounds, Ui.dp(getContext(), 12), Ui.dp(getContext(), 12), base);
            super.onDraw(canvas);
        }

        @Override protected void dispatchDraw(Canvas canvas) {
            // Drawing after the children keeps the border on top of them.
            super.dispatchDraw(canvas);
            if (getWidth() <= 0 || getHeight() <= 0) return;
            float inset = Ui.dp(getContext(), 1.25f);
            bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
            float corner = Ui.dp(getContext(), 12);
            long now = SystemClock.uptimeMillis();
            // Phase in 0..1 over a 7600ms cycle since epoch; S+ rotates once per cycle.
            float progress = (float) (((now - epoch) % 7600L) / 7600d);
            if ("X".equals(rarity)) {
                thin.setStrokeWidth(Ui.dp(getContext(), 2.35f));
                // X rotates once every 6800ms from absolute uptime instead of the epoch, so all X
                // frames turn in step.
                flowMatrix.setRotate((float) (now / 6800d % 1d) * 360f, getWidth() * .5f, getHeight() * .5f);
                if (mysticSpectrum != null) mysticSpectrum.setLocalMatrix(flowMatrix);
                thin.setShader(mysticSpectrum);
                canvas.drawRoundRect(bounds, corner, corner, thin);
                thin.setShader(null);
            } else if ("SS".equals(rarity)) {
                thin.setStrokeWidth(Ui.dp(getContext(), 2.15f));
                thin.setShader(diamondGradient);
                canvas.drawRoundRect(bounds, corner, corner, thin);
                thin.setShader(null);
                glint.setColor(Color.argb(210, 232, 251, 255));
                // Three glints a third of the outline apart (phase offsets 0, 0.34, 0.67), two
                // bright and a smaller blue one.
                drawFrameGlint(canvas, progress, Ui.dp(getContext(), 3.5f));
                drawFrameGlint(canvas, wrapPhase(progress + .34f), Ui.dp(getContext(), 2.7f));
                glint.setColor(Color.argb(110, 84, 174, 255));
                drawFrameGlint(canvas, wrapPhase(progress + .67f), Ui.dp(getContext(), 2.2f));
            } else if ("S+".equals(rarity)) {
                thin.setStrokeWidth(Ui.dp(getContext(), 2.15f));
                flowMatrix.setRotate(progress * 360f, getWidth() * .5f, getHeight() * .5f);
                if (spectrum != null) spectrum.setLocalMatrix(flowMatrix);
                thin.setShader(spectrum);
                canvas.drawRoundRect(bounds, corner, corner, thin);
                thin.setShader(null);
            } else {
                thin.setStrokeWidth(Ui.dp(getContext(), 1.25f));
                thin.setColor(solidRarityColor(rarity));
                canvas.drawRoundRect(bounds, corner, corner, thin);
            }
            // Reschedules only for animated ranks that are shown and at least partly inside their
            // parent's visible area, so off-screen frames stop redrawing.
            if (animated && isShown() && getLocalVisibleRect(visible)) postInvalidateDelayed(40);
        }

        /**
         * Keeps the fractional part, including for negatives: 1.25 gives 0.25 and -0.1 gives 0.9.
         */
        private static float wrapPhase(float value) { return value - (float) Math.floor(value); }

        private void drawFrameGlint(Canvas canvas, float phase, float size) {
            // Draws nothing before onSizeChanged has measured the outline, or when PathMeasure
            // cannot find the point.
            if (pathLength <= 0f || !pathMeasure.getPosTan(pathLength * wrapPhase(phase), flowPoint, flowTangent)) return;
            drawDiamond(canvas, flowPoint[0], flowPoint[1], size);
        }

        /**
         * A diamond with half-width 0.62 of its half-height, centred on the given point.
         */
        private void drawDiamond(Canvas canvas, float x, float y, float radius) {
            flowPath.reset();
            flowPath.moveTo(x, y - radius);
            flowPath.lineTo(x + radius * .62f, y);
            flowPath.lineTo(x, y + radius);
            flowPath.lineTo(x - radius * .62f, y);
            flowPath.close();
            canvas.drawPath(flowPath, glint);
        }

        private int solidRarityColor(String rank) {
            if ("C".equals(rank)) return Color.argb(176, 76, 205, 143);
            if ("B".equals(rank)) return Color.argb(194, 92, 163, 255);
            if ("A".equals(rank)) return Color.argb(210, 176, 112, 255);
            if ("S".equals(rank)) return Color.argb(224, 245, 190, 65);
            // Any rank not listed, such as "D", gets a translucent white border.
            return Color.argb(128, 255, 255, 255);
        }
    }

    /**
     * Plays animated images with the legacy Movie decoder, or a Drawable when Movie cannot decode
     * the bytes, scaled to cover the view and clipped to rounded corners. The bound token is set
     * on every bind and checked both off and on the UI thread, so results from an earlier bind are
     * dropped.
     */
    static final class AnimatedGifView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF clipBox = new RectF();
        private final Path clipPath = new Path();
        private final float radius;
        /**
         * Volatile because worker threads read it to decide whether a result is still wanted.
         */
        private volatile String bound = "";
        private Movie movie;
        private Drawable animatedDrawable;
        private long started;
        private boolean attached;

        AnimatedGifView(Context context, int radiusDp) {
            super(context);
            radius = Ui.dp(context, radiusDp);
            setBackgroundColor(Color.TRANSPARENT);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        /**
         * Clears the current animation, then fetches up to 12 MiB through loadBytes. Its callback
         * runs on the IO pool, so decoding happens off the UI thread; only the finished Movie or
         * Drawable is posted to the view.
         */
        void bind(String raw) {
            final String url = absoluteUrl(raw);
            bound = url;
            movie = null;
            stopDrawable();
            animatedDrawable = null;
            started = 0;
            invalidate();
            // GIF 字节和解码放在后台执行，界面只接收已经准备好的 Movie。
            ImageLoader.loadBytes(getContext(), url, 12 * 1024 * 1024, new BytesCallback() {
                @Override public void onLoaded(final String loaded, final byte[] bytes) {
                    // Checking the token before decoding skips the decode work when the view was
                    // rebound during the download.
                    if (!url.equals(bound) || bytes == null) return;
                    Movie decoded = null;
                    Drawable drawable = null;
                    try {
                        decoded = Movie.decodeByteArray(bytes, 0, bytes.length);
                        // Movie returns null for data it cannot read; the Drawable fallback is
                        // then tried on the same bytes.
                        if (decoded == null) drawable = Drawable.createFromStream(new ByteArrayInputStream(bytes), "card_animation");
                    } catch (Throwable ignored) {}
                    final Movie result = decoded;
                    final Drawable drawableResult = drawable;
                    post(new Runnable() {
                        @Override public void run() {
                            // Checked again because another bind may have happened while the
                            // result was being posted.
                            if (!url.equals(bound)) return;
                            movie = result;
                            animatedDrawable = drawableResult;
                            started = 0L;
                            if (drawableResult instanceof Animatable) {
                                try { ((Animatable) drawableResult).start(); } catch (Throwable ignored) {}
                            }
                            postInvalidateOnAnimation();
                        }
                    });
                }
            });
        }

        void bindAsset(String raw) {
            final String fileName = raw == null ? "" : raw.trim();
            final String key = "asset://" + fileName;
            bound = key;
            movie = null;
            stopDrawable();
            animatedDrawable = null;
            started = 0;
            invalidate();
            if (fileName.length() == 0) return;
            ImageLoader.IO.execute(new Runnable() {
                @Override public void run() {
                    byte[] bytes = null;
                    InputStream input = null;
                    try {
                        input = getContext().getAssets().open(fileName);
                        bytes = ImageLoader.readLimited(input, 12 * 1024 * 1024);
                    } catch (Throwable ignored) {}
                    finally { try { if (input != null) input.close(); } catch (Throwable ignored) {} }
                    if (!key.equals(bound) || bytes == null) return;
                    Movie decoded = null;
                    Drawable drawable = null;
                    try {
                        decoded = Movie.decodeByteArray(bytes, 0, bytes.length);
                        if (decoded == null) drawable = Drawable.createFromStream(new ByteArrayInputStream(bytes), fileName);
                    } catch (Throwable ignored) {}
                    final Movie result = decoded;
                    final Drawable drawableResult = drawable;
                    post(new Runnable() {
                        @Override public void run() {
                            if (!key.equals(bound)) return;
                            movie = result;
                            animatedDrawable = drawableResult;
                            started = 0L;
                            if (drawableResult instanceof Animatable) {
                                try { ((Animatable) drawableResult).start(); } catch (Throwable ignored) {}
                            }
                            postInvalidateOnAnimation();
                        }
                    });
                }
            });
        }

        /**
         * Clearing the token makes any pending result drop itself, and the view draws nothing
         * until bound again.
         */
        void cancel() { bound = ""; movie = null; stopDrawable(); animatedDrawable = null; started = 0L; }

        private void stopDrawable() {
            if (animatedDrawable instanceof Animatable) {
                try { ((Animatable) animatedDrawable).stop(); } catch (Throwable ignored) {}
            }
        }

        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; postInvalidateOnAnimation(); }
        @Override protected void onDetachedFromWindow() { attached = false; super.onDetachedFromWindow(); }

        /**
         * Scales to cover: scale is the larger of the width and height ratios and the image is
         * centred. A 100x100 GIF in a 300x200 view gets scale 3, is drawn 300x300 and shifted up
         * 50px, with the overflow clipped by the rounded rect.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Movie current = movie;
            Drawable drawable = animatedDrawable;
            if ((current == null && drawable == null) || getWidth() <= 0 || getHeight() <= 0) return;
            int iw = Math.max(1, current != null ? current.width() : drawable.getIntrinsicWidth());
            int ih = Math.max(1, current != null ? current.height() : drawable.getIntrinsicHeight());
            float scale = Math.max(getWidth() / (float) iw, getHeight() / (float) ih);
            float dx = (getWidth() - iw * scale) * .5f;
            float dy = (getHeight() - ih * scale) * .5f;
            clipBox.set(0, 0, getWidth(), getHeight());
            clipPath.reset();
            clipPath.addRoundRect(clipBox, radius, radius, Path.Direction.CW);
            int save = canvas.save();
            canvas.clipPath(clipPath);
            canvas.translate(dx, dy);
            canvas.scale(scale, scale);
            if (current != null) {
                int duration = current.duration();
                // A duration of zero or less is treated as one second so the modulo below never
                // divides by zero.
                if (duration <= 0) duration = 1000;
                // With started at 0, the frame comes from uptime modulo the duration.
                current.setTime((int) ((SystemClock.uptimeMillis() - started) % duration));
                current.draw(canvas, 0f, 0f, paint);
            } else {
                drawable.setBounds(0, 0, iw, ih);
                drawable.draw(canvas);
            }
            canvas.restoreToCount(save);
            // Redraws about every 33ms while attached and shown, but only for a Movie or an
            // Animatable drawable; a still drawable is drawn once.
            if (attached && isShown() && (current != null || drawable instanceof Animatable)) postInvalidateDelayed(33);
        }
    }

    static final class RoundedImageView extends RemoteImageView {
        private final float radius;
        private final Path clipPath = new Path();
        private final RectF clipBox = new RectF();
        private final Rect visible = new Rect();
        RoundedImageView(Context context, int radiusDp) {
            super(context);
            radius = Ui.dp(context, radiusDp);
        }
        /**
         * Clips all drawing, background included, to a rounded rect of the given dp radius.
         */
        @Override public void draw(Canvas canvas) {
            int save = canvas.save();
            clipBox.set(0, 0, getWidth(), getHeight());
            clipPath.reset();
            clipPath.addRoundRect(clipBox, radius, radius, Path.Direction.CW);
            canvas.clipPath(clipPath);
            super.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    /**
     * Segmented switch: equal-width bold labels over a white rounded slider that slides under the
     * selected one. Selection is an index clamped to the label range.
     */
    static final class SlidingSegmentedControl extends FrameLayout {
        interface Listener { void onSelected(int index); }
        private final FrameLayout track;
        private final View slider;
        private final LinearLayout row;
        private TextView[] labels = new TextView[0];
        private Listener listener;
        private int selected;

        SlidingSegmentedControl(Context context) {
            super(context);
            setPadding(Ui.dp(context, 5), Ui.dp(context, 5), Ui.dp(context, 5), Ui.dp(context, 5));
            setClipChildren(true);
            setClipToPadding(true);
            setBackground(Ui.glass(context, 20));
            track = new FrameLayout(context);
            track.setClipChildren(true);
            addView(track, new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(context, 42), Gravity.CENTER_VERTICAL));
            slider = new View(context);
            slider.setBackground(Ui.rounded(Ui.WHITE, 16, context));
            // Starts 1px wide; positionSlider sets the real width once the track has been laid
            // out.
            track.addView(slider, new LayoutParams(1, Ui.dp(context, 42), Gravity.START | Gravity.CENTER_VERTICAL));
            row = Ui.row(context);
            track.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(context, 42), Gravity.CENTER_VERTICAL));
            slider.setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        /**
         * Rebuilds every label and always resets the selection to 0. A null array gives no labels.
         * The slider is placed in a posted Runnable because the track has no width until layout
         * runs.
         */
        void setItems(String[] items, Listener callback) {
            listener = callback;
            selected = 0;
            row.removeAllViews();
            labels = new TextView[items == null ? 0 : items.length];
            for (int index = 0; index < labels.length; index += 1) {
                TextView label = Ui.text(getContext(), items[index], 13f, index == selected ? Ui.BLACK : Ui.MUTED);
                label.setGravity(Gravity.CENTER);
                label.setIncludeFontPadding(false);
                label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                labels[index] = label;
                row.addView(label, new LinearLayout.LayoutParams(0, Ui.dp(getContext(), 42), 1));
                final int value = index;
                label.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) { select(value, true); }
                });
            }
            post(new Runnable() { @Override public void run() { positionSlider(false); } });
        }

        /**
         * Clamps the index and lifts the selected label by 1dp. The listener is called even when
         * the index did not change; the slider only animates when it did.
         */
        void select(int index, boolean notify) {
            if (labels.length == 0) return;
            int safe = Math.max(0, Math.min(labels.length - 1, index));
            boolean changed = safe != selected;
            selected = safe;
            for (int item = 0; item < labels.length; item += 1) {
                labels[item].animate().translationY(item == selected ? -Ui.dp(getContext(), 1) : 0f)
                    .setDuration(220).start();
            }
            positionSlider(changed);
            if (notify && listener != null) listener.onSelected(selected);
        }

        /**
         * Rounding both segment edges makes the widths add up to the track width exactly: a 1000px
         * track with three labels gives 0-333, 333-667 and 667-1000. The slider is resized only
         * when its width changes, then moved by translation.
         */
        private void positionSlider(boolean animate) {
            if (labels.length == 0 || track.getWidth() <= 0) return;
            float segmentWidth = track.getWidth() / (float) labels.length;
            int right = Math.round((selected + 1) * segmentWidth);
            int left = Math.round(selected * segmentWidth);
            int width = Math.max(1, right - left);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slider.getLayoutParams();
            if (params.width != width) {
                params.width = width;
                params.leftMargin = 0;
                slider.setLayoutParams(params);
            }
            float target = left;
            slider.animate().cancel();
            if (animate) slider.animate().translationX(target).setDuration(220)
                .setInterpolator(new DecelerateInterpolator(1.65f)).start();
            else slider.setTranslationX(target);
            for (int index = 0; index < labels.length; index += 1) {
                // Label colours follow the selection here, so any call that repositions the slider
                // also recolours the labels.
                labels[index].setTextColor(index == selected ? Ui.BLACK : Ui.MUTED);
            }
        }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // Posted on the track because the track's own new size is only known after this layout
            // pass.
            track.post(new Runnable() { @Override public void run() { positionSlider(false); } });
        }
    }

    /**
     * Evenly spaced tab labels with a 28dp by 3dp gold bar at the bottom, centred under the
     * selected tab. The bar starts fully transparent and is shown by its first positioning.
     */
    static final class UnderlineTabs extends FrameLayout {
        interface Listener { void onSelected(int index); }
        private final LinearLayout row;
        private final View indicator;
        private TextView[] labels = new TextView[0];
        private Listener listener;
        private int selected;

        UnderlineTabs(Context context) {
            super(context);
            setClipChildren(false);
            row = Ui.row(context);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            indicator = new View(context);
            indicator.setBackground(Ui.rounded(Color.rgb(229, 196, 126), 2, context));
            indicator.setLayerType(LAYER_TYPE_NONE, null);
            addView(indicator, new LayoutParams(Ui.dp(context, 28), Ui.dp(context, 3), Gravity.START | Gravity.BOTTOM));
            indicator.setAlpha(0f);
        }

        /**
         * Clamps the initial index into range (0 for null or empty items), styles that label bold
         * and places the bar after layout.
         */
        void setItems(String[] items, int initialSelected, Listener callback) {
            listener = callback;
            selected = items == null || items.length == 0 ? 0 :
                Math.max(0, Math.min(items.length - 1, initialSelected));
            row.removeAllViews();
            labels = new TextView[items == null ? 0 : items.length];
            for (int index = 0; index < labels.length; index += 1) {
                TextView label = Ui.text(getContext(), items[index], 12.5f,
                    index == selected ? Ui.TEXT : Ui.MUTED);
                label.setGravity(Gravity.CENTER);
                label.setSingleLine(true);
                label.setTypeface(Typeface.DEFAULT, index == selected ? Typeface.BOLD : Typeface.NORMAL);
                labels[index] = label;
                row.addView(label, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
                label.setOnTouchListener(pressScale(.96f));
                final int value = index;
                label.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) { select(value, true); }
                });
            }
            post(new Runnable() { @Override public void run() { position(false); } });
        }

        /**
         * Unlike SlidingSegmentedControl, the listener is called only when the selection actually
         * changes.
         */
        void select(int index, boolean notify) {
            if (labels.length == 0) return;
            int safe = Math.max(0, Math.min(labels.length - 1, index));
            boolean changed = safe != selected;
            selected = safe;
            for (int item = 0; item < labels.length; item += 1) {
                boolean active = item == selected;
                labels[item].setTextColor(active ? Ui.TEXT : Ui.MUTED);
                labels[item].setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
            }
            position(changed);
            if (changed && notify && listener != null) listener.onSelected(selected);
        }

        /**
         * The bar's left edge is the tab's start plus half the leftover width: width 900 with
         * three tabs gives 300 per tab, and an 84px bar under tab 1 sits at 300 + 108 = 408. The
         * result is rounded to whole pixels.
         */
        private void position(boolean animate) {
            if (labels.length == 0 || getWidth() <= 0) return;
            float width = getWidth() / (float) labels.length;
            float center = selected * width + (width - indicator.getWidth()) * .5f;
            float target = Math.round(center);
            indicator.animate().cancel();
            if (animate) {
                indicator.setAlpha(1f);
                indicator.animate().translationX(target).setDuration(220)
                    .setInterpolator(new DecelerateInterpolator(1.65f)).start();
            } else {
                indicator.setTranslationX(target);
                indicator.setAlpha(1f);
            }
        }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // Runs directly rather than posted, keeping the bar in place when the width changes.
            position(false);
        }
    }

    /**
     * Icon with a count beside it, shrinking while pressed. setState sets fill, colours and
     * number, and plays a pop only when the state turns from inactive to active.
     */
    static final class IconActionView extends LinearLayout {
        final VectorIconView icon;
        final TextView count;
        private boolean initialized;
        private boolean lastActive;

        IconActionView(Context context, String kind) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(Ui.dp(context, 9), Ui.dp(context, 6), Ui.dp(context, 7), Ui.dp(context, 6));
            icon = new VectorIconView(context, kind);
            addView(icon, new LayoutParams(Ui.dp(context, 18), Ui.dp(context, 18)));
            count = Ui.text(context, "0", 11f, Ui.MUTED);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = Ui.dp(context, 4);
            addView(count, params);
            setOnTouchListener(pressScale(.90f));
        }

        void setState(boolean active, int countValue) {
            icon.setFilled(active);
            icon.setIconColor(active ? Ui.TEXT : Ui.MUTED);
            count.setText(String.valueOf(countValue));
            count.setTextColor(active ? Ui.TEXT : Ui.MUTED);
            // The first setState never animates, so binding a liked item does not pop; a later
            // change plays 0.72, then 1.13 over 150ms, then 1 over 190ms.
            if (initialized && active && !lastActive) {
                icon.setScaleX(.72f); icon.setScaleY(.72f);
                icon.animate().scaleX(1.13f).scaleY(1.13f).setDuration(150).withEndAction(new Runnable() {
                    @Override public void run() {
                        icon.animate().scaleX(1f).scaleY(1f).setDuration(190).start();
                    }
                }).start();
            }
            lastActive = active;
            initialized = true;
        }
    }

    static final class CircleImageView extends RemoteImageView {
        private final Path clip = new Path();
        CircleImageView(Context context) {
            super(context);
            setScaleType(ScaleType.CENTER_CROP);
        }
        @Override public void draw(Canvas canvas) {
            // Radius is half the smaller side minus half a pixel, so the anti-aliased edge stays
            // inside the view; it is never negative.
            float radius = Math.max(0f, Math.min(getWidth(), getHeight()) / 2f - .5f);
            int save = canvas.save();
            clip.reset();
            clip.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
            canvas.clipPath(clip);
            super.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    /**
     * ScrollView that fills its viewport, never overscrolls, and reports each vertical scroll
     * change to one listener.
     */
    static final class ObservableScrollView extends ScrollView {
        interface Listener { void onChanged(int top, int oldTop); }
        private Listener listener;
        ObservableScrollView(Context context) {
            super(context);
            setFillViewport(true);
            setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        void setListener(Listener value) { listener = value; }
        @Override protected void onScrollChanged(int x, int y, int oldX, int oldY) {
            super.onScrollChanged(x, y, oldX, oldY);
            if (listener != null) listener.onChanged(y, oldY);
        }
    }

    /**
     * ImageView target for ImageLoader. boundUrl and boundKey record the latest request so older
     * downloads can tell they are stale.
     */
    static class RemoteImageView extends ImageView {
        String boundUrl = "";
        String boundKey = "";
        RemoteImageView(Context context) { super(context); init(); }
        RemoteImageView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
        private void init() {
            setScaleType(ScaleType.CENTER_CROP);
            setBackgroundColor(Ui.CARD_3);
        }
        void bind(String url) { ImageLoader.load(url, this); }
        void bind(String url, int maxSide) { ImageLoader.load(url, this, maxSide); }
        @Override public void setImageBitmap(Bitmap bitmap) {
            super.setImageBitmap(bitmap);
            // Subclasses get a hook for each non-null bitmap, whether it came from the cache or
            // from a download.
            if (bitmap != null) onBitmapLoaded(bitmap);
        }
        protected void onBitmapLoaded(Bitmap bitmap) {
        }
    }

    /**
     * Full-screen image with pinch zoom between the fitted scale and five times it, panning while
     * zoomed, and a snap back to the fitted view when a gesture ends near the base scale.
     */
    static final class ZoomImageView extends RemoteImageView {
        private final Matrix imageMatrix = new Matrix();
        private final ScaleGestureDetector detector;
        private float baseScale = 1f;
        private float currentScale = 1f;
        private float lastX, lastY;
        private boolean dragging;

        ZoomImageView(Context context) {
            super(context);
            setScaleType(ScaleType.MATRIX);
            setBackgroundColor(Color.BLACK);
            detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector detector) {
                    // The detector's factor is applied relative to the current scale after
                    // clamping: at 5x base with a factor of 1.2 the target stays 5x, so the
                    // applied factor is 1 and nothing changes.
                    float target = currentScale * detector.getScaleFactor();
                    target = Math.max(baseScale, Math.min(baseScale * 5f, target));
                    float applied = target / currentScale;
                    imageMatrix.postScale(applied, applied, detector.getFocusX(), detector.getFocusY());
                    currentScale = target;
                    setImageMatrix(imageMatrix);
                    return true;
                }
            });
        }

        /**
         * Fitting is posted so it runs after the new image, and layout, are in place.
         */
        @Override public void setImageBitmap(Bitmap bitmap) { super.setImageBitmap(bitmap); post(new Runnable() { @Override public void run() { fit(); } }); }
        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(w, h, oldw, oldh); post(new Runnable() { @Override public void run() { fit(); } }); }
        /**
         * Fits the whole image and centres it. A 2000x1000 image in a 1080x1920 view gets base
         * scale min(0.54, 1.92) = 0.54, is drawn 1080x540, and is moved down (1920 - 540)/2 =
         * 690px. Zoom state is reset to that base.
         */
        private void fit() {
            if (getDrawable() == null || getWidth() <= 0 || getHeight() <= 0) return;
            int iw = getDrawable().getIntrinsicWidth();
            int ih = getDrawable().getIntrinsicHeight();
            if (iw <= 0 || ih <= 0) return;
            baseScale = Math.min(getWidth() / (float) iw, getHeight() / (float) ih);
            currentScale = baseScale;
            imageMatrix.reset();
            imageMatrix.postScale(baseScale, baseScale);
            imageMatrix.postTranslate((getWidth() - iw * baseScale) / 2f, (getHeight() - ih * baseScale) / 2f);
            setImageMatrix(imageMatrix);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Every event goes to the scale detector first; single-finger handling below then
            // decides on panning.
            detector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: lastX = event.getX(); lastY = event.getY(); dragging = true; return true;
                case MotionEvent.ACTION_MOVE:
                    // Pans only when not pinching and zoomed past the base by more than 0.1%, so a
                    // fitted image cannot be dragged.
                    if (dragging && !detector.isInProgress() && currentScale > baseScale * 1.001f) {
                        imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                        setImageMatrix(imageMatrix); lastX = event.getX(); lastY = event.getY();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A release within 1% of the base scale refits, removing any drift left by the
                    // gesture.
                    dragging = false; if (currentScale <= baseScale * 1.01f) fit(); return true;
                default: return true;
            }
        }
    }

    /**
     * Receives the normalized URL and the bytes, or null bytes on failure. loadBytes always calls
     * it on the IO pool, never on the UI thread.
     */
    interface BytesCallback { void onLoaded(String url, byte[] bytes); }

    /**
     * Downloads, decodes and caches remote images and raw bytes for the views above. Bitmaps are
     * cached by URL plus size bucket, raw bytes by URL, and concurrent bitmap requests for one key
     * share a single download.
     */
    static final class ImageLoader {
        private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
            @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
        };
        private static final LruCache<String, byte[]> BYTE_CACHE = new LruCache<String, byte[]>(8 * 1024 * 1024) {
            @Override protected int sizeOf(String key, byte[] value) { return value == null ? 0 : value.length; }
        };
        /**
         * Maps a key to every view waiting for it; all access is inside synchronized(IN_FLIGHT).
         */
        private static final Map<String, List<RemoteImageView>> IN_FLIGHT = new HashMap<String, List<RemoteImageView>>();
        /**
         * Two worker threads, so at most two downloads or decodes from this class run at once and
         * the rest queue.
         */
        private static final ExecutorService IO = Executors.newFixedThreadPool(2);
        private static final Handler MAIN = new Handler(Looper.getMainLooper());
        /**
         * Default size hint of 1800, which thumbnailUrl maps to its 960 bucket.
         */
        static void load(String rawUrl, RemoteImageView target) { load(rawUrl, target, 1800); }
        static void load(String rawUrl, final RemoteImageView target, int maxSideHint) {
            final String url = absoluteUrl(rawUrl);
            // The hint is clamped to 240..2200: 180 becomes 240 and 3000 becomes 2200.
            final int maxSide = Math.max(240, Math.min(2200, maxSideHint));
            // The size is part of the key, so one URL at different sizes is cached separately,
            // e.g. "...a.jpg#s320" and "...a.jpg#s1800".
            final String key = url + "#s" + maxSide;
            // The view records its newest request before any return, which lets results for an
            // older key skip this view.
            target.boundUrl = url;
            target.boundKey = key;
            // An empty URL clears the image and the key, so nothing pending can land on the view.
            if (url.length() == 0) { target.boundKey = ""; target.setImageDrawable(null); return; }
            Bitmap cached = CACHE.get(key);
            // Cache hits are applied at once on the calling thread, without the fade used for
            // downloads.
            if (cached != null && !cached.isRecycled()) { target.setImageBitmap(cached); return; }
            // 同一 key 的并发请求合并为一次下载
            synchronized (IN_FLIGHT) {
                List<RemoteImageView> waiting = IN_FLIGHT.get(key);
                if (waiting != null) {
                    // The contains check keeps one view from being listed twice when it is bound
                    // to the same key repeatedly.
                    if (!waiting.contains(target)) waiting.add(target);
                    return;
                }
                List<RemoteImageView> fresh = new ArrayList<RemoteImageView>();
                fresh.add(target);
                IN_FLIGHT.put(key, fresh);
            }
            IO.execute(new Runnable() {
                @Override public void run() {
                    Bitmap bitmap = null;
                    // The thumbnail variant is what gets fetched, while the cache key stays the
                    // original URL and size.
                    String fetchUrl = thumbnailUrl(url, maxSide);
                    // Up to two attempts; the second has longer timeouts (connect 8.5s, read 14.5s
                    // instead of 5s and 9.5s).
                    for (int attempt = 0; attempt < 2 && bitmap == null; attempt += 1) {
                        InputStream input = null;
                        try {
                            HttpURLConnection connection = (HttpURLConnection) new URL(fetchUrl).openConnection();
                            connection.setConnectTimeout(5000 + attempt * 3500);
                            connection.setReadTimeout(9500 + attempt * 5000);
                            connection.setRequestProperty("User-Agent", "YGZNative/1.0.0 Android");
                            connection.setRequestProperty("Cache-Control", "max-stale=2592000, stale-if-error=604800");
                            connection.setRequestProperty("Accept", "image/avif,image/webp,image/*,*/*;q=.6");
                            connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
                            // Identity encoding asks for an uncompressed body.
                            connection.setRequestProperty("Accept-Encoding", "identity");
                            connection.setRequestProperty("Connection", "keep-alive");
                            connection.setUseCaches(true);
                            // Session cookies are sent only to the site's own https hosts, and
                            // only when there is a cookie to send.
                            if (isForumUrl(fetchUrl)) {
                                String cookie = ApiClient.get(target.getContext()).cookieHeaderForMedia();
                                if (cookie.length() > 0) connection.setRequestProperty("Cookie", cookie);
                            }
                            connection.setInstanceFollowRedirects(true);
                            int status = connection.getResponseCode();
                            // Statuses outside 200..399 are thrown as failures and trigger the
                            // retry.
                            if (status < 200 || status >= 400) throw new IllegalStateException("HTTP " + status);
                            input = connection.getInputStream();
                            // The body limit is 8 MiB for sizes up to 800 and 12 MiB above; an
                            // oversized body throws and is retried like any other failure.
                            byte[] data = readLimited(input, maxSide <= 800 ? 8 * 1024 * 1024 : 12 * 1024 * 1024);
                            bitmap = decodeSampled(data, maxSide);
                            if (bitmap != null) CACHE.put(key, bitmap);
                        } catch (Throwable ignored) {
                            // Waits 250ms after the first failure and 500ms after the second; an
                            // interrupt ends the wait early and restores the interrupt flag.
                            try { Thread.sleep(250L * (attempt + 1)); }
                            catch (InterruptedException ignoredSleep) { Thread.currentThread().interrupt(); }
                        } finally { try { if (input != null) input.close(); } catch (Throwable ignored) {} }
                    }
                    final Bitmap result = bitmap;
                    List<RemoteImageView> waiting;
                    synchronized (IN_FLIGHT) {
                        // The entry is removed before results are posted, so a load for this key
                        // that starts later begins a new download instead of joining a finished
                        // one.
                        waiting = IN_FLIGHT.remove(key);
                        if (waiting == null) waiting = new ArrayList<RemoteImageView>();
                    }
                    final List<RemoteImageView> targets = waiting;
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            // On failure, waiting views keep whatever they already show; no error
                            // is reported.
                            if (result == null) return;
                            for (RemoteImageView view : targets) {
                                // Only views still bound to this exact key are updated; a view
                                // rebound while waiting is skipped.
                                if (view != null && key.equals(view.boundKey)) {
                                    // Fades in over 180ms only when the view was empty; a
                                    // replacement cancels any fade and shows fully opaque to avoid
                                    // flicker.
                                    boolean firstReveal = view.getDrawable() == null;
                                    view.setImageBitmap(result);
                                    if (firstReveal) {
                                        // 首次出现使用短淡入，避免同一屏图片同时硬切造成跳动。
                                        view.setAlpha(0f);
                                        view.animate().alpha(1f).setDuration(180).start();
                                    } else {
                                        view.animate().cancel(); view.setAlpha(1f);
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }

        /**
         * Fetches raw bytes for GIF playback, capped at max(1 MiB, maxBytes). The callback runs on
         * the IO pool for cache hits too, and gets null bytes on any failure. A null callback or
         * an empty URL returns without calling anything.
         */
        static void loadBytes(Context context, final String rawUrl, final int maxBytes, final BytesCallback callback) {
            final String url = absoluteUrl(rawUrl);
            if (callback == null || url.length() == 0) return;
            byte[] cached = BYTE_CACHE.get(url);
            if (cached != null) { IO.execute(new Runnable() { @Override public void run() { callback.onLoaded(url, cached); } }); return; }
            IO.execute(new Runnable() {
                @Override public void run() {
                    byte[] bytes = null;
                    HttpURLConnection connection = null; InputStream input = null;
                    try {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setConnectTimeout(6000); connection.setReadTimeout(15000);
                        connection.setRequestProperty("User-Agent", "YGZNative/1.0.0 Android");
                        connection.setRequestProperty("Cache-Control", "max-stale=2592000, stale-if-error=604800");
                        connection.setRequestProperty("Accept", "image/gif,image/webp,image/*,*/*;q=.5");
                        connection.setRequestProperty("Accept-Encoding", "identity");
                        connection.setRequestProperty("Connection", "keep-alive");
                        connection.setUseCaches(true);
                        if (isForumUrl(url)) {
                            String cookie = ApiClient.get(context).cookieHeaderForMedia();
                            if (cookie.length() > 0) connection.setRequestProperty("Cookie", cookie);
                        }
                        int status = connection.getResponseCode();
                        if (status >= 200 && status < 400) {
                            input = connection.getInputStream();
                            // Small limits are raised to 1 MiB: a request for 500,000 bytes
                            // accepts up to 1,048,576.
                            bytes = readLimited(input, Math.max(1024 * 1024, maxBytes));
                            // Only successful bodies are cached; a body over the 8 MiB budget is
                            // evicted at once by the cache's size trim.
                            if (bytes != null) BYTE_CACHE.put(url, bytes);
                        }
                    } catch (Throwable ignored) {}
                    finally { try { if (input != null) input.close(); } catch (Throwable ignored) {} try { if (connection != null) connection.disconnect(); } catch (Throwable ignored) {} }
                    // Always called once, so callers can tell failure apart by null bytes.
                    callback.onLoaded(url, bytes);
                }
            });
        }

        /**
         * Gets a video poster by extracting the sync frame nearest the start with
         * MediaMetadataRetriever, scaling it down so its long side is at most 320..1200, and
         * caching it under its own video-frame key. Unlike load, requests are not merged and there
         * is no retry.
         */
        static void loadVideoFrame(String rawUrl, final RemoteImageView target, int maxSideHint) {
            final String url = absoluteUrl(rawUrl);
            final int maxSide = Math.max(320, Math.min(1200, maxSideHint));
            final String key = url + "#video-frame-" + maxSide;
            target.boundUrl = url; target.boundKey = key;
            Bitmap cached = CACHE.get(key);
            if (cached != null && !cached.isRecycled()) { target.setImageBitmap(cached); return; }
            IO.execute(new Runnable() {
                @Override public void run() {
                    Bitmap frame = null;
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        // Site URLs are opened with the app's media headers; others with an empty
                        // header map.
                        if (isForumUrl(url)) retriever.setDataSource(url, ApiClient.get(target.getContext()).mediaHeaders());
                        else retriever.setDataSource(url, new HashMap<String, String>());
                        frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (frame != null && Math.max(frame.getWidth(), frame.getHeight()) > maxSide) {
                            // 首帧超过目标尺寸时按比例缩小。
                            float scale = maxSide / (float) Math.max(frame.getWidth(), frame.getHeight());
                            Bitmap scaled = Bitmap.createScaledBitmap(frame,
                                Math.max(1, Math.round(frame.getWidth() * scale)),
                                Math.max(1, Math.round(frame.getHeight() * scale)),
                                true);
                            // The original is recycled only when a separate scaled bitmap was
                            // produced, never when the same object came back.
                            if (scaled != frame) frame.recycle();
                            frame = scaled;
                        }
                        if (frame != null) CACHE.put(key, frame);
                    } catch (Throwable ignored) {}
                    finally {try { retriever.release(); } catch (Throwable ignored) {}}
                    final Bitmap result = frame;
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            // Dropped if the view has been rebound since, or if no frame was
                            // produced.
                            if (!key.equals(target.boundKey) || result == null) return;
                            target.setImageBitmap(result); target.animate().alpha(1f).setDuration(170).start();
                        }
                    });
                }
            });
        }

        /**
         * True only for an https URL whose host is exactly the site's bare or www host, any case;
         * malformed URLs, plain http and other hosts give false.
         */
        private static boolean isForumUrl(String url) {
            try {
                URL parsed = new URL(url);
                String host = parsed.getHost();
                return "https".equalsIgnoreCase(parsed.getProtocol()) && host != null
                    && ("forum.example".equalsIgnoreCase(host) || "www.forum.example".equalsIgnoreCase(host));
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Reads 16 KiB at a time and throws as soon as the running total exceeds the limit; a body
         * of exactly maxBytes is accepted.
         */
        private static byte[] readLimited(InputStream input, int maxBytes) throws Exception {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int total = 0, count;
            while ((count = input.read(chunk)) >= 0) {
                total += count;
                if (total > maxBytes) throw new IllegalStateException("image too large");
                output.write(chunk, 0, count);
            }
            return output.toByteArray();
        }

        /**
         * Reads only the bounds first, then doubles the sample size until both sides fit. A
         * 4000x3000 image with maxSide 960 goes 1, 2, 4, 8 (1000 > 960 at 4) and decodes at
         * 500x375. If the bounds cannot be read the sample stays 1 and the real decode returns
         * null.
         */
        private static Bitmap decodeSampled(byte[] data, int maxSide) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            int sample = 1;
            while (bounds.outWidth / sample > maxSide || bounds.outHeight / sample > maxSide) sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
    }

    /** 背景模糊视图：截取 source 对应区域绘制，并叠加半透明色和描边。 */
    static final class BackdropBlurView extends View {
        /**
         * The view whose drawing is captured; it must not be this view itself.
         */
        private final View source;
        private final float radius;
        private final int downsample;
        private final long captureIntervalMs;
        private final boolean gpuBlur;
        private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path clip = new Path();
        private final Rect src = new Rect();
        private final RectF dst = new RectF();
        private final Handler main = new Handler(Looper.getMainLooper());
        private boolean windowVisible = true;
        private Bitmap buffer;
        private boolean attached;
        private boolean blurPending;
        private long lastCapture;
        /**
         * Chooses the blur path once, by SDK level: capture downsample and interval come from the
         * modern or legacy constants, and on the modern path the system effect is attached here.
         */
        BackdropBlurView(Context context, View source, int radiusDp) {
            super(context);
            this.source = source;
            radius = Ui.dp(context, radiusDp);
            // Android 12 及以上使用系统 RenderEffect 模糊；旧版本使用 Java 盒式模糊。
            gpuBlur = Build.VERSION.SDK_INT >= 31;
            downsample = gpuBlur ? MODERN_CAPTURE_DOWNSAMPLE : LEGACY_CAPTURE_DOWNSAMPLE;
            captureIntervalMs = gpuBlur ? MODERN_CAPTURE_INTERVAL_MS : LEGACY_CAPTURE_INTERVAL_MS;
            setWillNotDraw(false);
            // 系统组合模糊必须承载在硬件图层，软件图层只会剩下半透明底板。
            setLayerType(gpuBlur ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
            // The effect applies to everything this view draws, so the captured image, tint and
            // border are blurred together.
            if (gpuBlur) Api31.applyBlur(this, Ui.dp(context, 22f));
            tintPaint.setColor(Color.argb(61, 8, 10, 16));
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(Math.max(1f, Ui.dp(context, 1)));
            borderPaint.setColor(Color.argb(76, 158, 170, 194));
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Resetting lastCapture makes the first frame after attaching capture immediately.
            attached = true; lastCapture = 0L; postInvalidateOnAnimation();
        }
        @Override protected void onDetachedFromWindow() {
            attached = false;
            // The buffer is cleared before recycling so a draw running later never sees a recycled
            // bitmap.
            Bitmap oldBuffer = buffer;
            buffer = null;
            if (oldBuffer != null && !oldBuffer.isRecycled()) oldBuffer.recycle();
            super.onDetachedFromWindow();
        }

        @Override protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            windowVisible = visibility == VISIBLE;
            if (windowVisible && attached) {
                // Becoming visible again forces an immediate recapture so stale content is not
                // shown.
                lastCapture = 0L;
                postInvalidateOnAnimation();
            }
        }

        /**
         * Clips to the rounded rect, refreshes the capture when due, stretches the capture to fill
         * the view with bitmap filtering, lays the tint over it, then strokes the border outside
         * the clip. It keeps redrawing every frame while attached and the window is visible.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (getWidth() <= 0 || getHeight() <= 0) return;
            dst.set(0, 0, getWidth(), getHeight());
            clip.reset(); clip.addRoundRect(dst, radius, radius, Path.Direction.CW);
            int save = canvas.save(); canvas.clipPath(clip);
            captureIfNeeded();
            Bitmap current = buffer;
            if (current != null && !current.isRecycled()) {
                src.set(0, 0, current.getWidth(), current.getHeight());
                canvas.drawBitmap(current, src, dst, bitmapPaint);
            }
            canvas.drawRect(dst, tintPaint); canvas.restoreToCount(save);
            canvas.drawRoundRect(dst, radius, radius, borderPaint);
            if (attached && windowVisible) postInvalidateOnAnimation();
        }

        /**
         * At most one capture per interval (16ms) and none while a legacy blur is still running.
         * The source is drawn into a reduced bitmap shifted by the screen offset between the two
         * views, so the part of the source behind this view lands at the bitmap origin.
         */
        private void captureIfNeeded() {
            long now = SystemClock.uptimeMillis();
            if (!attached || !windowVisible || blurPending || now - lastCapture < captureIntervalMs
                || source == null || source == this || source.getWidth() <= 0 || source.getHeight() <= 0) return;
            lastCapture = now;
            // On the legacy path a 600x200 view gives a 300x100 capture; each side is at least 2px
            // so the blur always has pixels to average.
            final Bitmap raw = Bitmap.createBitmap(Math.max(2, getWidth() / downsample),
                Math.max(2, getHeight() / downsample), Bitmap.Config.ARGB_8888);
            raw.eraseColor(Color.TRANSPARENT);
            Canvas offscreen = new Canvas(raw);
            int[] sourceLocation = new int[2];
            int[] selfLocation = new int[2];
            try {
                source.getLocationOnScreen(sourceLocation);
                getLocationOnScreen(selfLocation);
                float dx = selfLocation[0] - sourceLocation[0];
                float dy = selfLocation[1] - sourceLocation[1];
                int save = offscreen.save();
                Matrix drawMatrix = new Matrix();
                // Scales by 1/downsample and translates by the offset divided by downsample: this
                // view at (40, 900) and the source at (0, 0), with downsample 2, give a shift of
                // (-20, -450).
                drawMatrix.setValues(new float[]{1f / downsample, 0f, -dx / downsample, 0f, 1f / downsample, -dy / downsample, 0f, 0f, 1f});
                offscreen.setMatrix(drawMatrix);
                source.draw(offscreen);
                offscreen.restoreToCount(save);
            } catch (Throwable ignored) {
                // A failed capture releases its bitmap and keeps the old buffer; lastCapture was
                // already advanced, so the next try waits a full interval.
                raw.recycle();
                return;
            }
            // The system effect blurs at draw time, so the raw capture is swapped in directly on
            // the UI thread.
            if (gpuBlur) {
                // 系统模糊路径：直接使用截图，不启动模糊线程。
                Bitmap oldBuffer = buffer;
                buffer = raw;
                if (oldBuffer != null && !oldBuffer.isRecycled()) oldBuffer.recycle();
                invalidate();
                return;
            }
            // Blocks further captures until the worker result is posted back, so blurs never pile
            // up on the two threads.
            blurPending = true;
            BLUR_IO.execute(new Runnable() {
                @Override public void run() {
                    try {
                        // Radius 6 on a half-size capture averages 13 samples per axis.
                        boxBlur(raw, 6);
                        main.post(new Runnable() {
                            @Override public void run() {
                                // A result that arrives after detach or while hidden is discarded
                                // and its bitmap recycled.
                                if (!attached || !isShown()) {
                                    if (!raw.isRecycled()) raw.recycle();
                                    blurPending = false;
                                    return;
                                }
                                Bitmap oldBuffer = buffer;
                                buffer = raw;
                                if (oldBuffer != null && !oldBuffer.isRecycled()) oldBuffer.recycle();
                                blurPending = false; invalidate();
                            }
                        });
                    } catch (Throwable ignored) {
                        if (!raw.isRecycled()) raw.recycle();
                        // Even on failure the flag is cleared on the UI thread, so later captures
                        // are not blocked for good.
                        main.post(new Runnable() { @Override public void run() { blurPending = false; } });
                    }
                }
            });
        }

        private static final int LEGACY_CAPTURE_DOWNSAMPLE = 2;
        private static final int LEGACY_DOWNSAMPLE = 4;
        private static final int MODERN_CAPTURE_DOWNSAMPLE = 1;
        private static final int MODERN_DOWNSAMPLE = 2;
        private static final long LEGACY_CAPTURE_INTERVAL_MS = 16L;
        private static final long MODERN_CAPTURE_INTERVAL_MS = 16L;
        /**
         * A separate two-thread pool, so legacy blur work does not queue behind image downloads.
         */
        private static final ExecutorService BLUR_IO = Executors.newFixedThreadPool(2);

        /**
         * Holds the API 31 call in its own class; it is only reached after the SDK check in the
         * constructor.
         */
        private static final class Api31 {
            static void applyBlur(View target, float radius) {
                target.setRenderEffect(RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP));
            }
        }

        /**
         * Separable box blur: a horizontal pass from source into destination, then a vertical pass
         * back into source, each averaging 2r+1 samples and clamping at the edges, so border
         * pixels repeat the edge value. Integer division truncates. A 300x100 bitmap at radius 6
         * costs 30,000 pixels x 13 samples x 2 passes, about 780,000 reads. Bitmaps under 2px on a
         * side, or a radius under 1, are left unchanged.
         */
        private static void boxBlur(Bitmap bitmap, int passRadius) {
            int width = bitmap.getWidth(); int height = bitmap.getHeight();
            if (width < 2 || height < 2 || passRadius < 1) return;
            int[] source = new int[width * height]; int[] destination = new int[width * height];
            bitmap.getPixels(source, 0, width, 0, 0, width, height);
            // 先横向再纵向两次均值模糊
            for (int y = 0; y < height; y += 1) {
                int base = y * width;
                for (int x = 0; x < width; x += 1) {
                    int a = 0, r = 0, g = 0, b = 0, count = 0;
                    for (int offset = -passRadius; offset <= passRadius; offset += 1) {
                        int sx = Math.max(0, Math.min(width - 1, x + offset));
                        int value = source[base + sx];
                        a += Color.alpha(value); r += Color.red(value); g += Color.green(value); b += Color.blue(value); count += 1;
                    }
                    destination[base + x] = Color.argb(a / count, r / count, g / count, b / count);
                }
            }
            for (int y = 0; y < height; y += 1) {
                for (int x = 0; x < width; x += 1) {
                    int a = 0, r = 0, g = 0, b = 0, count = 0;
                    for (int offset = -passRadius; offset <= passRadius; offset += 1) {
                        int sy = Math.max(0, Math.min(height - 1, y + offset));
                        int value = destination[sy * width + x];
                        a += Color.alpha(value); r += Color.red(value); g += Color.green(value); b += Color.blue(value); count += 1;
                    }
                    source[y * width + x] = Color.argb(a / count, r / count, g / count, b / count);
                }
            }
            bitmap.setPixels(source, 0, width, 0, 0, width, height);
        }
    }

    /**
     * Circular avatar with an optional frame overlay above it. Construction and binding are
     * wrapped so that a failure leaves whichever child was created before it, and calls on missing
     * children are skipped.
     */
    static final class AvatarView extends FrameLayout {
        final NativeViews.CircleImageView avatar;
        final RevivalFrameView frame;

        AvatarView(Context context) {
            super(context);
            RevivalFrameView frameView = null;
            NativeViews.CircleImageView avatarView = null;
            try {
                setClipChildren(false);
                setClipToPadding(false);
                avatarView = new NativeViews.CircleImageView(context);
                avatarView.setBackgroundColor(Ui.CARD_3);
                frameView = new RevivalFrameView(context);
                frameView.setBackgroundColor(Color.TRANSPARENT);
                frameView.setVisibility(View.GONE);
                addView(avatarView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
                addView(frameView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            } catch (Throwable th) {
            }
            this.avatar = avatarView;
            this.frame = frameView;
            // Ensures both children start with scale 1 and no translation.
            resetGeometry();
        }

        /**
         * A null or blank avatar is replaced by a fixed relative path, which absoluteUrl then
         * resolves against the site like any relative link. Avatars load with size hint 320.
         */
        void bind(String avatarUrl, String frameUrl) {
            try {
                resetGeometry();
                String safeAvatar = avatarUrl == null ? "" : avatarUrl.trim();
                if (safeAvatar.length() == 0) {
                    safeAvatar = "assets/default-avatar.png";
                }
                if (this.avatar != null) {
                    try {
                        this.avatar.bind(safeAvatar, 320);
                    } catch (Throwable th) {
                    }
                }
                if (this.frame != null) {
                    String safeFrame = frameUrl == null ? "" : frameUrl.trim().toLowerCase(Locale.US);
                    // The frame is shown only when the lowercased frame URL contains either of two
                    // marker substrings; any other frame keeps it GONE.
                    boolean revival = safeFrame.contains("ghost_domain_revival_v0830")
                            || safeFrame.contains("ghost-domain-revival-frame");
                    // The raw values are View.VISIBLE (0) and View.GONE (8).
                    this.frame.setVisibility(revival ? 0 : 8);
                    if (revival) {
                        this.frame.setAlpha(1.0f);
                        this.frame.invalidate();
                        // Brought to the front so the frame draws over the avatar.
                        this.frame.bringToFront();
                    }
                }
            } catch (Throwable th2) {
            }
        }

        /**
         * Puts scale and translation of both children back to identity, so each bind starts from a
         * known geometry whatever other code has set.
         */
        private void resetGeometry() {
            try {
                if (this.avatar != null) {
                    this.avatar.setScaleX(1.0f);
                    this.avatar.setScaleY(1.0f);
                    this.avatar.setTranslationX(0.0f);
                    this.avatar.setTranslationY(0.0f);
                }
                if (this.frame != null) {
                    this.frame.setScaleX(1.0f);
                    this.frame.setScaleY(1.0f);
                    this.frame.setTranslationX(0.0f);
                    this.frame.setTranslationY(0.0f);
                }
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Media card that shows a still image and, when allowed, plays muted looping video or an
     * animated image over it. Cards that want motion register in a shared weak pool; a main-thread
     * rebalance pass scores them by how much of each is on screen and lets only the top two videos
     * and eight animated images run, rotating videos when more compete. A failed card rests for
     * 15s (animated image) or 30s (video) before it may be picked again.
     */
    static final class CardMediaView extends FrameLayout {
        private static final int MAX_VISIBLE_GIFS = 8;
        private static final int MAX_VISIBLE_VIDEOS = 2;
        private static final long VIDEO_ROTATION_MS = 4800;
        private static final Handler MAIN = new Handler(Looper.getMainLooper());
        /**
         * Weak references let cards that are no longer referenced drop out; all access is inside
         * synchronized(POOL).
         */
        private static final ArrayList<WeakReference<CardMediaView>> POOL = new ArrayList<>();
        private static boolean scheduled;
        /**
         * Uptime of the pending rebalance, or Long.MAX_VALUE when none is pending, so schedule can
         * keep only the earliest run.
         */
        private static long scheduledFor = Long.MAX_VALUE;
        private static final Runnable REBALANCE = new Runnable() {
            public void run() {
                ArrayList<CardMediaView> orderedViews;
                synchronized (CardMediaView.POOL) {
                    // Clearing the flags first lets the schedule(520) at the end of this run queue
                    // the next pass.
                    CardMediaView.scheduled = false;
                    CardMediaView.scheduledFor = Long.MAX_VALUE;
                    orderedViews = new ArrayList<>();
                    // Walks backwards so removing cleared references does not skip entries; as a
                    // result the list holds cards newest-registered first.
                    for (int i = CardMediaView.POOL.size() - 1; i >= 0; i--) {
                        WeakReference<CardMediaView> ref = CardMediaView.POOL.get(i);
                        CardMediaView view = ref.get();
                        if (view == null) {
                            CardMediaView.POOL.remove(i);
                        } else {
                            orderedViews.add(view);
                        }
                    }
                }
                long now = SystemClock.uptimeMillis();
                ArrayList<CardMediaView> videos = new ArrayList<>();
                ArrayList<CardMediaView> gifs = new ArrayList<>();
                for (CardMediaView view : orderedViews) {
                    long visibilityScore = view.visibilityScore();
                    view.rebalanceScore = visibilityScore;
                    // Cards that no longer want motion, have no URL, are in a failure cooldown or
                    // are not visible are stopped here and skip ranking.
                    if (!view.requestedActive || view.bound.length() == 0 || view.failedUntil > now || visibilityScore == Long.MIN_VALUE) {
                        view.setMotionActive(false);
                    } else if (view.videoKind) {
                        videos.add(view);
                    } else if (view.motionImageKind) {
                        gifs.add(view);
                    }
                }
                // Highest score first; Collections.sort is stable, so cards with equal scores keep
                // their list order.
                Comparator<CardMediaView> byScore = new Comparator<CardMediaView>() {
                    public int compare(CardMediaView left, CardMediaView right) {
                        return left.rebalanceScore == right.rebalanceScore ? 0 : left.rebalanceScore > right.rebalanceScore ? -1 : 1;
                    }
                };
                Collections.sort(videos, byScore);
                Collections.sort(gifs, byScore);
                Set<CardMediaView> active = new HashSet<>();
                int videoCount = Math.min(MAX_VISIBLE_VIDEOS, videos.size());
                // With more candidates than slots, rotate which videos play over time.
                int videoOffset = videos.size() > MAX_VISIBLE_VIDEOS ? (int) (MAX_VISIBLE_VIDEOS * (now / VIDEO_ROTATION_MS) % videos.size()) : 0;
                for (int i = 0; i < videoCount; i++) {
                    active.add(videos.get((videoOffset + i) % videos.size()));
                }
                // Animated images are not rotated: the eight best-scored run.
                int gifCount = Math.min(MAX_VISIBLE_GIFS, gifs.size());
                for (int i = 0; i < gifCount; i++) {
                    active.add(gifs.get(i));
                }
                for (CardMediaView view : orderedViews) {
                    // Every pooled card is told its state; setMotionActive ignores calls that
                    // change nothing.
                    view.setMotionActive(active.contains(view));
                }
                if (!orderedViews.isEmpty()) {
                    // Repeats every 520ms while any card is registered, to follow scrolling and
                    // rotation; an empty pool lets the loop stop.
                    CardMediaView.schedule(520);
                }
            }
        };
        private final NativeViews.RoundedImageView still;
        private final NativeViews.AnimatedGifView gif;
        private final VideoView video;
        private final NativeViews.VectorIconView play;
        private String bound = "";
        private String mediaType = "image";
        private boolean videoKind;
        private boolean motionImageKind;
        private boolean posterRequested;
        private boolean requestedActive;
        private boolean motionActive;
        private boolean windowVisible = true;
        private long failedUntil;
        /**
         * Score from the latest rebalance, used only for sorting inside that pass.
         */
        private long rebalanceScore = Long.MIN_VALUE;
        private final Rect visibleRect = new Rect();
        /**
         * Size for the still and the poster; bind keeps it within 320..1200.
         */
        private int requestedSize = 520;

        CardMediaView(Context context, int radius) {
            super(context);
            setClipChildren(true);
            setClipToPadding(true);
            setBackgroundColor(Ui.CARD_3);
            this.still = new NativeViews.RoundedImageView(context, radius);
            this.still.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(this.still, new FrameLayout.LayoutParams(-1, -1));
            this.gif = new NativeViews.AnimatedGifView(context, radius);
            this.gif.setVisibility(View.GONE);
            addView(this.gif, new FrameLayout.LayoutParams(-1, -1));
            this.video = new VideoView(context);
            this.video.setBackgroundColor(Color.TRANSPARENT);
            this.video.setVisibility(View.GONE);
            addView(this.video, new FrameLayout.LayoutParams(-1, -1));
            this.play = new NativeViews.VectorIconView(context, "play");
            this.play.setIconColor(Ui.TEXT);
            this.play.setVisibility(View.GONE);
            addView(this.play, new FrameLayout.LayoutParams(Ui.dp(context, 28), Ui.dp(context, 28), Gravity.CENTER));
        }

        /**
         * Size is clamped to 320..1200. Video wins over motion image, and animated marks any non-video
         * as a motion image. Repeating the same request only updates registration and does not reload.
         */
        void bind(String url, String requestedType, boolean animated, int requestSize, boolean prepareMotion) {
            String safeUrl = NativeViews.absoluteUrl(url == null ? "" : url);
            String kind = requestedType == null ? "image" : requestedType.trim().toLowerCase(Locale.US);
            int safeSize = Math.max(320, Math.min(1200, requestSize));
            // The query is dropped before the extension test, so "clip.mp4?t=3" counts as video.
            String lower = safeUrl.toLowerCase(Locale.US).split("\\?", 2)[0];
            boolean isVideo = "video".equals(kind) || lower.endsWith(".mp4") || lower.endsWith(".webm") || lower.endsWith(".mov") || lower.endsWith(".m4v");
            boolean isGif = !isVideo && (animated || "gif".equals(kind) || lower.endsWith(".gif") || lower.endsWith(".apng"));
            // Size is not part of the comparison, so rebinding the same media at a new size does
            // not reload it.
            boolean sameRequest = this.bound.equals(safeUrl) && this.mediaType.equals(kind) && this.videoKind == isVideo && this.motionImageKind == isGif;
            // Stored even for a repeated request, so turning motion on or off works without a
            // reload.
            this.requestedActive = prepareMotion;
            this.requestedSize = safeSize;
            if (sameRequest) {
                // Turning motion off takes the card out of the pool and stops playback at once.
                if (!prepareMotion) {
                    unregister(this);
                    setMotionActive(false);
                } else if (this.windowVisible && (isVideo || isGif)) {
                    register(this);
                }
                schedule(0);
                return;
            }
            // A new request stops motion and falls back to the card-back asset before anything
            // else loads.
            unregister(this);
            setMotionActive(false);
            this.bound = safeUrl;
            this.mediaType = kind;
            this.videoKind = isVideo;
            this.motionImageKind = isGif;
            this.posterRequested = false;
            this.failedUntil = 0;
            resetFallback();
            // An empty URL leaves the card-back image on show.
            if (safeUrl.length() == 0) {
                return;
            }
            if (isVideo) {
                // Videos show only the play icon here; their poster frame is fetched when motion
                // first starts.
                this.play.setVisibility(View.VISIBLE);
            } else {
                try {
                    // Non-video stills load at the clamped size through the shared loader.
                    this.still.bind(safeUrl, safeSize);
                } catch (Throwable th) {
                }
            }
            if (this.windowVisible && prepareMotion && (isVideo || isGif)) {
                register(this);
            }
            schedule(0);
        }

        /**
         * Stops video and animation and shows the bundled card-back image. Binding an empty URL
         * first clears the still's bound key, so a download pending for the old URL cannot replace
         * the fallback.
         */
        private void resetFallback() {
            try {
                this.video.stopPlayback();
            } catch (Throwable th) {
            }
            try {
                this.gif.cancel();
            } catch (Throwable th2) {
            }
            this.video.setVisibility(View.GONE);
            this.video.setAlpha(0.0f);
            this.gif.setVisibility(View.GONE);
            this.play.setVisibility(View.GONE);
            this.still.setVisibility(View.VISIBLE);
            this.still.setAlpha(1.0f);
            try {
                this.still.bind("");
                NativeViews.bindAsset(this.still, "card_back.jpg");
                this.still.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } catch (Throwable th3) {
            }
        }

        /**
         * Long.MIN_VALUE means not eligible: hidden, detached, zero-sized, an ancestor not
         * VISIBLE, combined alpha under 0.035, or 16 or fewer visible pixels. Otherwise the score
         * is visible area x 16 minus the distance of the visible centre from mid-screen; a fully
         * visible 400x300 card 500px from centre scores 1,920,000 - 500 = 1,919,500, so area
         * dominates and distance breaks near ties.
         */
        private long visibilityScore() {
            if (!this.windowVisible || !isAttachedToWindow() || getVisibility() != View.VISIBLE || !isShown() || getWidth() <= 0 || getHeight() <= 0) {
                return Long.MIN_VALUE;
            }
            float inheritedAlpha = getAlpha();
            ViewParent parent = getParent();
            while (parent instanceof View) {
                View parentView = (View) parent;
                // Alpha is multiplied up the parent chain, so a card inside a faded-out container
                // counts as invisible.
                inheritedAlpha *= parentView.getAlpha();
                if (inheritedAlpha < 0.035f || parentView.getVisibility() != View.VISIBLE) {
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
                        * Math.max(0, this.visibleRect.bottom - this.visibleRect.top);
                if (visibleArea <= 16) {
                    return Long.MIN_VALUE;
                }
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                int center = screenHeight / 2;
                long centerY = (((long) this.visibleRect.top) + ((long) this.visibleRect.bottom)) / 2;
                return (visibleArea * 16) - Math.abs(centerY - center);
            }
            return Long.MIN_VALUE;
        }

        /**
         * Does nothing when the state is unchanged. Turning off stops video and animation and
         * shows the still, with the play icon only for a video that has a URL; turning on starts
         * the video or the animated image.
         */
        private void setMotionActive(boolean active) {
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
                this.video.setVisibility(View.GONE);
                this.gif.setVisibility(View.GONE);
                this.still.setVisibility(View.VISIBLE);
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
                this.still.setVisibility(View.VISIBLE);
                // The still stays visible under the animation, which draws nothing until its bytes
                // are decoded.
                this.gif.setVisibility(View.VISIBLE);
                this.gif.bind(expected);
            } catch (Throwable th) {
                // Fifteen seconds of cooldown; motionActive is cleared directly so a later
                // activation runs the start again.
                this.failedUntil = SystemClock.uptimeMillis() + 15000;
                this.motionActive = false;
                this.gif.setVisibility(View.GONE);
            }
        }

        private void startVideo() {
            final String expected = this.bound;
            try {
                // The poster is requested once per bind, into the still view, using the same size
                // as the still.
                if (!this.posterRequested) {
                    this.posterRequested = true;
                    NativeViews.ImageLoader.loadVideoFrame(expected, this.still, this.requestedSize);
                }
                this.video.setVisibility(View.VISIBLE);
                // Kept transparent until prepared, so the still or poster shows until the first
                // frame is ready.
                this.video.setAlpha(0.0f);
                Map<String, String> headers = NativeViews.ImageLoader.isForumUrl(expected)
                        ? ApiClient.get(getContext()).mediaHeaders() : new HashMap<String, String>();
                this.video.setVideoURI(Uri.parse(expected), headers);
                this.video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer player) {
                        // Ignored if the card was rebound or deactivated while preparing.
                        if (!expected.equals(CardMediaView.this.bound) || !CardMediaView.this.motionActive) {
                            return;
                        }
                        try {
                            player.setLooping(true);
                            player.setVolume(0.0f, 0.0f);
                            // Muted, looping and cropped to fill; the still and play icon are
                            // hidden and the video fades in over 180ms.
                            player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                            CardMediaView.this.video.start();
                            CardMediaView.this.still.setVisibility(View.GONE);
                            CardMediaView.this.play.setVisibility(View.GONE);
                            CardMediaView.this.video.animate().alpha(1.0f).setDuration(180).start();
                        } catch (Throwable th) {
                            CardMediaView.this.failMotion();
                        }
                    }
                });
                this.video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer player, int what, int extra) {
                        // Returning true marks the error as handled, so VideoView does not show
                        // its own error dialog; only the current URL triggers the cooldown.
                        if (expected.equals(CardMediaView.this.bound)) {
                            CardMediaView.this.failMotion();
                            return true;
                        }
                        return true;
                    }
                });
            } catch (Throwable th) {
                failMotion();
            }
        }

        /**
         * Thirty seconds of cooldown; until it ends the rebalance pass keeps this card inactive. A
         * rebalance is scheduled in 540ms to reassign the freed slot.
         */
        private void failMotion() {
            this.failedUntil = SystemClock.uptimeMillis() + 30000;
            this.motionActive = false;
            try {
                this.video.stopPlayback();
            } catch (Throwable th) {
            }
            this.video.setVisibility(View.GONE);
            this.gif.setVisibility(View.GONE);
            this.still.setVisibility(View.VISIBLE);
            this.still.setAlpha(1.0f);
            this.play.setVisibility(this.videoKind ? 0 : 8);
            schedule(540);
        }

        /**
         * Does not unregister, so a later rebalance may start the card again if it is still wanted
         * and visible.
         */
        void stopVideo() {
            setMotionActive(false);
        }

        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Registers again after reattachment only when motion was requested and the window is
            // visible.
            if (this.windowVisible && this.requestedActive && (this.videoKind || this.motionImageKind)) {
                register(this);
            }
            schedule(0);
        }

        /**
         * Detached cards leave the pool and stop at once.
         */
        protected void onDetachedFromWindow() {
            unregister(this);
            setMotionActive(false);
            super.onDetachedFromWindow();
        }

        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            this.windowVisible = visibility == View.VISIBLE;
            // A hidden window stops motion and leaves the pool; becoming visible registers again
            // if motion is still wanted.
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

        /**
         * Adds the card once, pruning cleared references on the way, and asks for an immediate
         * rebalance whether or not it was already present.
         */
        private static void register(CardMediaView view) {
            if (view == null) {
                return;
            }
            synchronized (POOL) {
                for (int i = POOL.size() - 1; i >= 0; i--) {
                    WeakReference<CardMediaView> item = POOL.get(i);
                    CardMediaView current = item.get();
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

        /**
         * Also prunes cleared references; it schedules nothing, since callers stop motion
         * themselves.
         */
        private static void unregister(CardMediaView view) {
            synchronized (POOL) {
                for (int i = POOL.size() - 1; i >= 0; i--) {
                    WeakReference<CardMediaView> item = POOL.get(i);
                    CardMediaView current = item.get();
                    if (current == null || current == view) {
                        POOL.remove(i);
                    }
                }
            }
        }

        /**
         * Keeps only the earliest pending run: with a run due in 520ms, schedule(0) removes it and
         * posts now, while with a run due now, schedule(540) is ignored. Negative delays count as
         * zero.
         */
        private static void schedule(long delayMs) {
            long safeDelay = Math.max(0L, delayMs);
            long fireAt = SystemClock.uptimeMillis() + safeDelay;
            synchronized (POOL) {
                if (scheduled && scheduledFor <= fireAt) {
                    return;
                }
                if (scheduled) {
                    MAIN.removeCallbacks(REBALANCE);
                }
                scheduled = true;
                scheduledFor = fireAt;
            }
            if (safeDelay <= 0) {
                MAIN.post(REBALANCE);
            } else {
                MAIN.postDelayed(REBALANCE, safeDelay);
            }
        }
    }

}
