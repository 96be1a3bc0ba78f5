/*
 * Shows a city-and-weather backdrop. setState reduces a JSON state to an allowlisted city key and
 * weather key, passes the weather key to the CityAtmosphereView layered on top, and binds the
 * matching WebP asset to the ImageView underneath. Binding takes a decoded bitmap from a
 * process-wide LRU cache, or decodes the asset on a two-thread pool and posts the result back to
 * the main looper. The field bound records the latest requested asset. A decode that finishes
 * after a newer setState is therefore cached but not shown.
 */
package com.meldavio.ly;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class CityWeatherSceneView extends FrameLayout {
    private static final Set<String> CITIES = new HashSet<>(Arrays.asList("dachang", "dajing", "dahai", "dahan", "dachuan", "dadong", "zhongzhou", "xiaochun"));
    private static final Set<String> WEATHERS = new HashSet<>(Arrays.asList("clear", "partly_cloudy", "cloudy", "overcast", "drizzle", "rain", "heavy_rain", "thunderstorm", "storm", "fog", "haze", "snow", "blizzard", "sleet", "gale", "heatwave", "coldwave", "ash"));
    /**
     * The budget is counted in bytes through getByteCount: 12 × 1024 × 1024 = 12,582,912. An
     * RGB_565 bitmap of 1080 × 1920 costs 1080 × 1920 × 2 = 4,147,200 bytes, so three such scenes
     * fit before the least recently used one is evicted. The cache is static, so all instances
     * share it.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return value == null ? 0 : value.getByteCount();
        }
    };
    private static final ExecutorService DECODER = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final ImageView image;
    private final CityAtmosphereView atmosphere;
    /**
     * The asset path last requested by bind. It starts empty, so the first bind always proceeds
     * past the duplicate check.
     */
    private String bound = "";

    CityWeatherSceneView(Context context) {
        super(context);
        setClipChildren(true);
        setClipToPadding(true);
        setBackground(Ui.rounded(Color.rgb(10, 12, 16), 21, context));
        // Clipping to the outline of the rounded background makes the image and the overlay follow
        // its rounded corners.
        setClipToOutline(true);
        image = createImage();
        addView(image, new LayoutParams(-1, -1));
        // The overlay is added after the image, so it draws above it, and it is handed the image
        // view itself.
        atmosphere = new CityAtmosphereView(getContext(), image);
        addView(atmosphere, new LayoutParams(-1, -1));
        setClickable(false);
        setContentDescription("城市天气场景");
    }

    private ImageView createImage() {
        ImageView view = new ImageView(getContext());
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackgroundColor(Color.rgb(10, 12, 16));
        return view;
    }

    void setState(JSONObject state) {
        JSONObject city = state == null ? null : state.optJSONObject("city");
        JSONObject profile = state == null ? null : state.optJSONObject("profile");
        JSONObject weather = state == null ? null : state.optJSONObject("weather");
        String cityCode = city == null ? "" : city.optString("code");
        // When city.code is missing or empty, profile.city_code is tried next; safe() then maps
        // anything unknown to "dachang".
        if (cityCode.length() == 0 && profile != null) cityCode = profile.optString("city_code");
        String weatherCode = weather == null ? "cloudy" : weather.optString("code", "cloudy");
        // Example: "DaHai!" is lowercased to "dahai!" and stripped to "dahai", which is allowed.
        // "Heavy-Rain" becomes "heavyrain", which is not in WEATHERS, so "cloudy" is used.
        final String cityKey = safe(cityCode, CITIES, "dachang");
        final String weatherKey = safe(weatherCode, WEATHERS, "cloudy");
        atmosphere.setWeather(weatherKey);
        // This builds a path such as "city_weather/dahai_fog.webp". The overlay's weather is
        // updated even when bind returns early for an unchanged asset.
        bind("city_weather/" + cityKey + "_" + weatherKey + ".webp");
        setContentDescription((profile != null ? profile.optString("city_name", "城市") : "城市") + "，" + (weather != null ? weather.optString("name", "多云") : "多云"));
    }

    private String safe(String value, Set<String> allowed, String fallback) {
        // Only a–z, 0–9 and underscore survive, and the result must be in the allowlist. The asset
        // path can therefore only be built from the names listed above.
        String lower = value == null ? "" : value.toLowerCase(Locale.US).replaceAll("[^a-z0-9_]", "");
        return allowed.contains(lower) ? lower : fallback;
    }

    private void bind(final String asset) {
        // A repeated setState with the same keys stops here without touching the cache or the
        // decoder.
        if (asset.equals(bound)) return;
        bound = asset;
        final Bitmap cached = CACHE.get(asset);
        // On a cache hit the bitmap is shown synchronously on the calling thread.
        if (cached != null) { reveal(asset, cached); return; }
        DECODER.execute(new Runnable() {
            @Override public void run() {
                Bitmap decoded = null;
                InputStream input = null;
                // Any failure opening or decoding leaves decoded null. Nothing is then cached or
                // revealed, and the current image stays.
                try {
                    input = getContext().getAssets().open(asset);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 stores 2 bytes per pixel and has no alpha channel, half the cache
                    // cost of ARGB_8888.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inDither = true;
                    decoded = BitmapFactory.decodeStream(input, null, options);
                } catch (Throwable ignored) {
                } finally {
                    try { if (input != null) input.close(); } catch (Throwable ignored) { }
                }
                if (decoded != null) CACHE.put(asset, decoded);
                final Bitmap result = decoded;
                // Checking bound again on the main looper drops a result whose asset was
                // superseded while it decoded; that bitmap still stays in CACHE.
                MAIN.post(new Runnable() { @Override public void run() { if (asset.equals(bound) && result != null) reveal(asset, result); } });
            }
        });
    }

    private void reveal(String asset, Bitmap bitmap) {
        // Both callers have already checked these conditions; the guard keeps reveal correct if it
        // is called from anywhere else.
        if (!asset.equals(bound) || bitmap == null) return;
        // Cancelling any pending view animation keeps it from overriding the scale and translation
        // set below.
        image.animate().cancel();
        image.setImageBitmap(bitmap);
        // 轻微放大，不做偏移，也不加淡入动画。
        image.setAlpha(1f);
        image.setScaleX(1.055f);
        image.setScaleY(1.055f);
        image.setTranslationX(0f);
        image.setTranslationY(0f);
    }
}
