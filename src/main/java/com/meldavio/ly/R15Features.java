/*
 * Static helpers for several screens: bundled card art, an animated switch between catalog pages,
 * height animations around content changes, an optional invite code on the registration form, and
 * a hidden admin entry on a title view. The shared state lives in weak maps keyed by owner, view
 * or activity, so entries go away with their keys. Some helpers need a set call order.
 * captureHeight must run before a view's content changes and animateCapturedHeight after it.
 * addRegistrationInvite must come before captureRegistrationInvite, whose stored result
 * registrationInvite() then returns. The catalog switch reaches the owner's catalogDialog field
 * and showCatalogDialog(int) method by reflection.
 */
package com.meldavio.ly;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class R15Features {
    private static final WeakHashMap<Activity, EditText> INVITE_INPUTS = new WeakHashMap<>();

    private static final WeakHashMap<Object, Boolean> CATALOG_SWITCHES = new WeakHashMap<>();

    private static final WeakHashMap<View, Integer> CAPTURED_HEIGHTS = new WeakHashMap<>();

    private static final WeakHashMap<View, ValueAnimator> HEIGHT_ANIMATORS = new WeakHashMap<>();

    private static final WeakHashMap<View, Integer> HEIGHT_GENERATIONS = new WeakHashMap<>();

    private static final Set<Activity> ADMIN_CHECKS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>()));

    private volatile static String registrationInvite = "";

    private R15Features() {
    }

    static void addBundledCardArt(FrameLayout art, String cardType) {
        // Only the one card type gets this image; every other type, and a null frame, is left
        // untouched.
        if (art == null || !"imitation_coffin_nail".equals(cardType)) return;
        try {
            ImageView image = new ImageView(art.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription("仿制棺材钉卡面");
            NativeViews.bindAsset(image, "r15_coffin_nail.jpg");
            int inset = Ui.dp(art.getContext(), 3);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The 3dp inset leaves the frame's own edge visible around the picture.
            params.setMargins(inset, inset, inset, inset);
            art.addView(image, params);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Starts a page turn in two stages: the old dialog is nudged and dimmed, and 70ms later
     * openCatalogPage shows the new one. direction signs every offset, so 1 and -1 slide the pages
     * opposite ways.
     */
    static void switchCatalogPage(final Object owner, final Dialog oldDialog, final int nextPage, final int direction) {
        if (owner == null || oldDialog == null) return;
        // Marks the owner as mid-switch so that repeated taps during the animation start no second
        // switch; openCatalogPage clears the mark on success and on failure.
        synchronized (CATALOG_SWITCHES) {
            if (CATALOG_SWITCHES.containsKey(owner)) return;
            CATALOG_SWITCHES.put(owner, Boolean.TRUE);
        }
        final View oldDecor = decor(oldDialog);
        try {
            if (oldDecor != null) {
                oldDecor.animate().cancel();
                oldDecor.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // The old window moves 10dp against the travel direction and dims to 0.94 while
                // the next page is prepared.
                oldDecor.animate().alpha(0.94f)
                        .translationX(Ui.dp(oldDecor.getContext(), -10 * direction))
                        .setDuration(85).setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f)).start();
            }
            // With no decor view this call throws, and the catch opens the next page at once.
            oldDecor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openCatalogPage(owner, oldDialog, oldDecor, nextPage, direction);
                }
            }, 70);
        } catch (Throwable ignored) {
            openCatalogPage(owner, oldDialog, oldDecor, nextPage, direction);
        }
    }

    /**
     * Reflection ties this to the owner's own dialog handling: the owner's catalogDialog is
     * cleared, showCatalogDialog fills it again, and the new value is read back as the dialog to
     * animate in.
     */
    private static void openCatalogPage(final Object owner, final Dialog oldDialog, final View oldDecor, final int nextPage, final int direction) {
        try {
            Field field = owner.getClass().getDeclaredField("catalogDialog");
            field.setAccessible(true);
            // The field is cleared only while it still holds the old dialog, so a different dialog
            // stored there in the meantime is left alone.
            if (field.get(owner) == oldDialog) field.set(owner, null);
            Method method = owner.getClass().getDeclaredMethod("showCatalogDialog", Integer.TYPE);
            method.setAccessible(true);
            method.invoke(owner, Integer.valueOf(nextPage));
            final Dialog newDialog = (Dialog) field.get(owner);
            final View newDecor = decor(newDialog);
            // Throwing here sends a missing new dialog or window down the same restore path as a
            // reflection failure.
            if (newDialog == null || newDecor == null) throw new IllegalStateException("catalog dialog");
            // The new page starts 34dp toward the travel side, fully transparent, then slides to
            // rest over 230ms.
            int offset = Ui.dp(newDecor.getContext(), 34 * direction);
            newDecor.animate().cancel();
            newDecor.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            newDecor.setAlpha(0f);
            newDecor.setTranslationX(offset);
            newDecor.animate().alpha(1f).translationX(0f).setDuration(230)
                    .setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f))
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            newDecor.setLayerType(View.LAYER_TYPE_NONE, null);
                        }
                    }).start();
            // The old page keeps sliding to -26dp and fades out over 150ms, and is dismissed only
            // once hidden, so the two windows cross-fade.
            if (oldDecor != null) {
                oldDecor.animate().alpha(0f).translationX(Ui.dp(oldDecor.getContext(), -26 * direction))
                        .setDuration(150).setInterpolator(new PathInterpolator(0.4f, 0f, 1f, 1f))
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    oldDialog.dismiss();
                                } catch (Throwable ignored) {
                                }
                                oldDecor.setLayerType(View.LAYER_TYPE_NONE, null);
                            }
                        }).start();
            } else {
                try {
                    oldDialog.dismiss();
                } catch (Throwable ignored) {
                }
            }
            // The switch lock is released at 260ms, just after the 230ms entrance ends.
            newDecor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (CATALOG_SWITCHES) {
                        CATALOG_SWITCHES.remove(owner);
                    }
                }
            }, 260);
        } catch (Throwable ignored) {
            // On any failure the owner gets the old dialog back, the old page snaps back into
            // place, and the lock is dropped so a later switch can run.
            try {
                Field field = owner.getClass().getDeclaredField("catalogDialog");
                field.setAccessible(true);
                field.set(owner, oldDialog);
            } catch (Throwable ignoredToo) {
            }
            if (oldDecor != null) {
                oldDecor.animate().cancel();
                oldDecor.animate().alpha(1f).translationX(0f).setDuration(120).start();
                oldDecor.setLayerType(View.LAYER_TYPE_NONE, null);
            }
            synchronized (CATALOG_SWITCHES) {
                CATALOG_SWITCHES.remove(owner);
            }
        }
    }

    private static View decor(Dialog dialog) {
        try {
            return dialog == null || dialog.getWindow() == null ? null : dialog.getWindow().getDecorView();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Records a view's height before its content changes. A view not yet laid out reports 0 from
     * getHeight, so the measured height is used instead.
     */
    static void captureHeight(View view) {
        if (view == null) return;
        int height = view.getHeight();
        if (height <= 0) height = view.getMeasuredHeight();
        synchronized (CAPTURED_HEIGHTS) {
            CAPTURED_HEIGHTS.put(view, Integer.valueOf(height));
        }
    }

    /**
     * Each captured height is used once, since remove takes it out of the map. Posting lets the
     * pending layout pass finish before the new height is measured.
     */
    static void animateCapturedHeight(final View host) {
        if (host == null) return;
        final Integer captured;
        synchronized (CAPTURED_HEIGHTS) {
            captured = CAPTURED_HEIGHTS.remove(host);
        }
        if (captured == null || captured.intValue() <= 0) return;
        host.post(new Runnable() {
            @Override
            public void run() {
                animateHeight(host, captured.intValue());
            }
        });
    }

    /**
     * Animates from the recorded height to the height the new content needs, then hands the view
     * back to WRAP_CONTENT.
     */
    private static void animateHeight(final View host, int oldHeight) {
        try {
            ViewGroup.LayoutParams params = host.getLayoutParams();
            if (params == null || host.getWidth() <= 0) return;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            host.setLayoutParams(params);
            // Measuring at the current exact width with unlimited height gives the natural wrap
            // height as the target.
            host.measure(View.MeasureSpec.makeMeasureSpec(host.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int target = host.getMeasuredHeight();
            // If there is no usable target or no change, the view stays at WRAP_CONTENT with no
            // animation.
            if (target <= 0 || target == oldHeight) return;
            final ValueAnimator oldAnimator;
            synchronized (HEIGHT_ANIMATORS) {
                oldAnimator = HEIGHT_ANIMATORS.remove(host);
            }
            // A running animation on the same view is cancelled so two animators never fight over
            // the height.
            if (oldAnimator != null) oldAnimator.cancel();
            // The height is pinned back to the old value before the first frame, so the change
            // does not jump. With old 200 and target 320, the animator steps the height from 200
            // up to 320 over 330ms.
            params.height = oldHeight;
            host.setLayoutParams(params);
            host.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            host.setAlpha(0.96f);
            Integer oldGeneration;
            synchronized (HEIGHT_GENERATIONS) {
                oldGeneration = HEIGHT_GENERATIONS.get(host);
            }
            // Each animation gets a new generation number, so only the latest one's delayed
            // cleanup may act.
            final int generation = (oldGeneration == null ? 0 : oldGeneration.intValue()) + 1;
            synchronized (HEIGHT_GENERATIONS) {
                HEIGHT_GENERATIONS.put(host, Integer.valueOf(generation));
            }
            ValueAnimator animator = ValueAnimator.ofInt(oldHeight, target);
            animator.setDuration(330);
            animator.setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        ViewGroup.LayoutParams p = host.getLayoutParams();
                        p.height = ((Integer) animation.getAnimatedValue()).intValue();
                        host.setLayoutParams(p);
                    } catch (Throwable ignored) {
                    }
                }
            });
            synchronized (HEIGHT_ANIMATORS) {
                HEIGHT_ANIMATORS.put(host, animator);
            }
            host.animate().alpha(1f).setDuration(230).setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f)).start();
            animator.start();
            // The cleanup runs at 360ms, after the 330ms animator. It returns the view to
            // WRAP_CONTENT so later content changes resize it normally.
            host.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (HEIGHT_GENERATIONS) {
                        Integer latest = HEIGHT_GENERATIONS.get(host);
                        // An older cleanup whose generation has been replaced does nothing, so it
                        // cannot release a height that a newer animation still drives.
                        if (latest == null || latest.intValue() != generation) return;
                    }
                    try {
                        ViewGroup.LayoutParams p = host.getLayoutParams();
                        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        host.setLayoutParams(p);
                        host.setLayerType(View.LAYER_TYPE_NONE, null);
                    } catch (Throwable ignored) {
                    }
                    synchronized (HEIGHT_ANIMATORS) {
                        HEIGHT_ANIMATORS.remove(host);
                    }
                }
            }, 360);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Adds the optional invite field to the form and remembers it per activity for
     * captureRegistrationInvite.
     */
    static void addRegistrationInvite(Activity activity, LinearLayout form) {
        if (activity == null || form == null) return;
        try {
            EditText invite = Ui.input(activity, "邀请码（选填）", false);
            invite.setSingleLine(true);
            String fromIntent = activity.getIntent() == null ? "" : activity.getIntent().getStringExtra("invite_code");
            // A code passed in the launch intent's "invite_code" extra is pre-filled, trimmed and
            // upper-cased.
            if (fromIntent != null && fromIntent.trim().length() > 0) invite.setText(fromIntent.trim().toUpperCase(Locale.US));
            form.addView(invite, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 56)));
            form.addView(Ui.spacer(activity, 10));
            synchronized (INVITE_INPUTS) {
                INVITE_INPUTS.put(activity, invite);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns an empty string when the code is acceptable and an error message otherwise. In both
     * cases it sets the code that registrationInvite() will return.
     */
    static String captureRegistrationInvite(Activity activity) {
        String raw = "";
        try {
            EditText input;
            synchronized (INVITE_INPUTS) {
                input = INVITE_INPUTS.get(activity);
            }
            raw = input == null || input.getText() == null ? "" : input.getText().toString();
        } catch (Throwable ignored) {
        }
        // An activity with no stored field, or a failed read, yields an empty code, which counts
        // as valid because the field is optional.
        String code = raw == null ? "" : raw.trim().toUpperCase(Locale.US);
        // After upper-casing, "ab12" becomes "AB12" and passes. "ab-1" fails because of the dash,
        // and a three-character code fails on length; on failure the stored code is cleared.
        if (code.length() > 0 && !code.matches("[A-Z0-9]{4,12}")) {
            registrationInvite = "";
            return "邀请码需为4-12位字母或数字";
        }
        registrationInvite = code;
        return "";
    }

    static String registrationInvite() {
        return registrationInvite == null ? "" : registrationInvite;
    }

    /**
     * Wires the title as a hidden admin entry. The server, not this check, decides admin access.
     */
    static void bindAdminEntry(final Activity activity, final TextView title) {
        if (activity == null || title == null) return;
        // Any earlier listeners are removed first, so a logged-out user, or a failed ApiClient
        // lookup, leaves a plain title that cannot be clicked.
        title.setClickable(false);
        title.setOnClickListener(null);
        title.setOnTouchListener(null);
        title.setContentDescription("首页时钟");
        final ApiClient api;
        try {
            api = ApiClient.get(activity);
            if (api == null || !api.isLoggedIn()) return;
        } catch (Throwable ignored) {
            return;
        }
        title.setClickable(true);
        title.setContentDescription("首页时钟，管理员可点击进入管理后台");
        title.setOnTouchListener(NativeViews.pressScale(0.965f));
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // One admin check per activity at a time; further taps are ignored until the
                // result comes back.
                synchronized (ADMIN_CHECKS) {
                    if (ADMIN_CHECKS.contains(activity)) return;
                    ADMIN_CHECKS.add(activity);
                }
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean ok = false;
                            try {
                                ApiClient.Result result = api.nativeFeature("native_admin_access", new HashMap<String, Object>());
                                // The network call runs off the UI thread. Access is granted only
                                // for an ok result whose data object carries is_admin set to true,
                                // and any exception counts as denied.
                                ok = result != null && result.ok && result.data != null && ((JSONObject) result.data).optBoolean("is_admin", false);
                            } catch (Throwable ignored) {
                            }
                            final boolean allowed = ok;
                            try {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The guard is cleared on the UI thread before the admin
                                        // screen opens, so a later tap can check again.
                                        ADMIN_CHECKS.remove(activity);
                                        if (allowed && !activity.isFinishing() && !activity.isDestroyed()) {
                                            try {
                                                Class<?> page = Class.forName("com.meldavio.ly.NativeAdminActivity");
                                                activity.startActivity(new Intent(activity, page));
                                            } catch (Throwable ignored) {
                                            }
                                        }
                                    }
                                });
                            } catch (Throwable ignored) {
                                // If the result cannot be posted, or the thread cannot start, the
                                // guard is cleared here instead, so taps are not blocked for good.
                                ADMIN_CHECKS.remove(activity);
                            }
                        }
                    }, "ygz-admin-access").start();
                } catch (Throwable ignored) {
                    ADMIN_CHECKS.remove(activity);
                }
            }
        });
    }
}
