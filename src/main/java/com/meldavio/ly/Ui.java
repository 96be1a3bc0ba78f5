/*
 * Builds the app's dark-themed views, drawables and dialogs in code, and holds the color palette
 * they share. Sizes passed in as plain ints go through dp before they reach the platform. Enter
 * and exit animations run on the view's own animator and cancel any animation already running on
 * that view. Dialogs come from an inner Dialog subclass that controls cancel and back-key
 * handling, and dismissDialog delays the real dismiss until a fade-out ends.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

final class Ui {
    /**
     * Palette shared by every factory below; all entries are fully opaque except GLASS, whose
     * alpha is 238 of 255.
     */
    static final int BG = Color.rgb(6, 7, 10);
    static final int CARD = Color.rgb(17, 18, 24);
    static final int CARD_2 = Color.rgb(23, 24, 31);
    static final int CARD_3 = Color.rgb(30, 31, 40);
    static final int GLASS = Color.argb(238, 18, 19, 25);
    static final int TEXT = Color.rgb(248, 248, 250);
    static final int MUTED = Color.rgb(166, 168, 181);
    static final int DIM = Color.rgb(111, 114, 128);
    static final int LINE = Color.rgb(51, 53, 65);
    static final int WHITE = Color.rgb(250, 250, 252);
    static final int BLACK = Color.rgb(11, 12, 16);

    private Ui() {
    }

    /**
     * Converts density-independent units to whole pixels, rounding to nearest; for example 16 at
     * density 2.625 gives 42.0, returned as 42, and 10 gives 26.25, returned as 26.
     */
    static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Float variant with no rounding, for APIs that take fractional pixels such as elevation.
     */
    static float dp(Context c, float value) {
        return value * c.getResources().getDisplayMetrics().density;
    }

    static GradientDrawable rounded(int color, int radius, Context c) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(c, radius));
        return drawable;
    }

    /**
     * The stroke width is fixed at 1dp; only its color is a parameter, and the radius still goes
     * through dp inside rounded.
     */
    static GradientDrawable bordered(int color, int stroke, int radius, Context c) {
        GradientDrawable drawable = rounded(color, radius, c);
        drawable.setStroke(dp(c, 1), stroke);
        return drawable;
    }

    static GradientDrawable pill(int color, int stroke, Context c) {
        // A 999dp radius is far taller than any control here, so GradientDrawable, which limits
        // corner radii to half the shape's size, draws the ends as full semicircles.
        return bordered(color, stroke, 999, c);
    }

    static Dialog dialog(Context context) {
        return new AnimatedDialog(context);
    }

    /**
     * The system dialogs (AlertDialog) take the dark Material alert theme, so they match Ui.BG.
     */
    static int dialogTheme() {
        return android.R.style.Theme_Material_Dialog_Alert;
    }

    /**
     * A three-stop translucent gradient from top-left to bottom-right with a faint 1dp border;
     * every stop keeps partial alpha, so what lies underneath shows through.
     */
    static GradientDrawable glass(Context context, int radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                Color.argb(150, 25, 26, 34), Color.argb(136, 12, 13, 19), Color.argb(160, 20, 21, 28)
        });
        drawable.setCornerRadius(dp(context, radius));
        drawable.setStroke(dp(context, 1), Color.argb(105, 150, 154, 176));
        return drawable;
    }

    static GradientDrawable glassLight(Context context, int radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                Color.argb(54, 255, 255, 255), Color.argb(16, 255, 255, 255), Color.argb(36, 255, 255, 255)
        });
        drawable.setCornerRadius(dp(context, radius));
        drawable.setStroke(dp(context, 1), Color.argb(80, 255, 255, 255));
        return drawable;
    }

    static GradientDrawable circle(int color, Context c) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    static LinearLayout column(Context c) {
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout row(Context c) {
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    static TextView text(Context c, String value, float size, int color) {
        TextView view = new TextView(c);
        // A null value shows as empty text rather than reaching setText.
        view.setText(value == null ? "" : value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setLineSpacing(0, 1.15f);
        // Dropping font padding lets the 1.15 line-spacing multiplier alone set the vertical
        // rhythm.
        view.setIncludeFontPadding(false);
        return view;
    }

    static TextView title(Context c, String value) {
        TextView view = text(c, value, 24, TEXT);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    static Button button(Context c, String value, boolean primary) {
        Button button = new Button(c);
        button.setText(value);
        button.setTextColor(primary ? BLACK : TEXT);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(c, 16), 0, dp(c, 16), 0);
        button.setMinHeight(dp(c, 48));
        // Clearing the state-list animator removes the platform's press-elevation animation,
        // leaving only the scale effect from the touch listener.
        button.setStateListAnimator(null);
        button.setBackground(primary ? rounded(WHITE, 16, c) : bordered(CARD_2, LINE, 16, c));
        button.setOnTouchListener(NativeViews.pressScale(0.975f));
        // The theme's background tint would otherwise recolor the custom drawable, so it is
        // cleared after the background is set.
        button.setBackgroundTintList(null);
        return button;
    }

    static EditText input(Context c, String hint, boolean password) {
        EditText view = new EditText(c);
        view.setHint(hint);
        view.setHintTextColor(DIM);
        view.setTextColor(TEXT);
        view.setTextSize(15);
        // The field is single-line unless the hint contains a particular substring, in which case
        // it accepts multiple lines.
        view.setSingleLine(!hint.contains("内容"));
        view.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
        view.setBackground(bordered(Color.rgb(11, 12, 17), LINE, 15, c));
        view.setSelectAllOnFocus(false);
        // Password fields mask input; all other fields capitalize the first letter of each
        // sentence.
        if (password) {
            view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        // The call goes through reflection, and any Throwable it raises is ignored, so the field
        // still builds whatever the API level.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                // The value 2 is passed to setImportantForAutofill.
                View.class.getMethod("setImportantForAutofill", int.class).invoke(view, 2);
            } catch (Throwable ignored) {
            }
        }
        return view;
    }

    static void setAutofillHints(EditText view, String... hints) {
        if (view == null || Build.VERSION.SDK_INT < 26) return;
        try {
            // Null hints become an empty array, and the cast to Object makes invoke treat the
            // array as one argument instead of spreading it as varargs.
            View.class.getMethod("setAutofillHints", String[].class).invoke(view, (Object) (hints == null ? new String[0] : hints));
        } catch (Throwable ignored) {
        }
    }

    static View spacer(Context c, int height) {
        View view = new View(c);
        // Width is 1 pixel; only the height, in dp, matters in a vertical column.
        view.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, height)));
        return view;
    }

    static LinearLayout.LayoutParams match(int height) {
        // The height is used as given, in raw pixels or a LayoutParams constant; it is not
        // converted from dp.
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
    }

    static LinearLayout.LayoutParams weight(float value) {
        // Zero width with a weight lets a horizontal row split its spare space by weight.
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, value);
    }

    static void toast(Context c, String value) {
        // A null or empty message is replaced by a fixed fallback text, so the toast never shows
        // up blank.
        TextView view = text(c, value == null || value.length() == 0 ? "操作失败" : value, 13, TEXT);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setPadding(dp(c, 18), dp(c, 11), dp(c, 18), dp(c, 11));
        view.setBackground(bordered(Color.argb(238, 29, 31, 40), Color.argb(125, 255, 255, 255), 22, c));
        view.setElevation(dp(c, 8));
        Toast toast = new Toast(c);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        // Shown 92dp above the bottom edge, centered horizontally.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dp(c, 92));
        toast.show();
    }

    static ProgressBar centerProgress(Activity activity) {
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(WHITE));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(activity, 34), dp(activity, 34));
        params.gravity = Gravity.CENTER;
        params.topMargin = dp(activity, 34);
        params.bottomMargin = dp(activity, 34);
        progressBar.setLayoutParams(params);
        return progressBar;
    }

    /**
     * The view starts invisible, 10dp lower and at 98.8% scale, then settles to rest over 300ms
     * after delay milliseconds.
     */
    static void enter(View view, int delay) {
        view.setAlpha(0f);
        view.setTranslationY(dp(view.getContext(), 10));
        view.setScaleX(0.988f);
        view.setScaleY(0.988f);
        view.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                .setStartDelay(delay)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator(2.25f))
                .start();
    }

    /**
     * Must run before dialogEnter: it hides the target, shifts it 22dp down and gives it a
     * hardware layer, which dialogEnter then animates back and releases. Scale is reset to 1
     * because dialogEnter does not animate it.
     */
    static void prepareDialogEnter(View target) {
        if (target == null) return;
        target.animate().cancel();
        target.setAlpha(0f);
        target.setScaleX(1f);
        target.setScaleY(1f);
        target.setTranslationY(dp(target.getContext(), 22));
        target.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    static void dialogEnter(View target) {
        if (target == null) return;
        // Cancelling first keeps an older animation on the same view from fighting this one.
        target.animate().cancel();
        target.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(280)
                .setInterpolator(new DecelerateInterpolator(2.35f))
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The hardware layer is kept only while the animation runs and is removed
                        // when it finishes.
                        target.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                })
                .start();
    }

    static void dismissDialog(final Dialog dialog) {
        // Does nothing for a null dialog or one that is not showing.
        if (dialog == null || !dialog.isShowing()) return;
        final View decor = dialog.getWindow() == null ? null : dialog.getWindow().getDecorView();
        // Without a decor view there is nothing to animate, so the dialog closes at once.
        if (decor == null) {
            dialog.dismiss();
            return;
        }
        decor.animate().cancel();
        decor.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Fades the whole window out and slides it 18dp down over 180ms; the real dismiss happens
        // only in the end action.
        decor.animate()
                .alpha(0f)
                .translationY(dp(decor.getContext(), 18))
                .setDuration(180)
                .setInterpolator(new DecelerateInterpolator(1.72f))
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any Throwable from this delayed dismiss is swallowed.
                            dialog.dismiss();
                        } catch (Throwable ignored) {
                        }
                    }
                })
                .start();
    }

    /**
     * Keeps its own copy of the cancelable flag so cancel and the back key can check it, and lets
     * cancel proceed at most once per instance.
     */
    private static final class AnimatedDialog extends Dialog {
        private boolean cancelable = true;
        /**
         * Set on the first accepted cancel and never cleared, so repeat cancel calls return early.
         */
        private boolean exitStarted;

        AnimatedDialog(Context context) {
            super(context);
        }

        @Override
        public void show() {
            // Window attributes are adjusted only after super.show, once the window exists.
            // Gravity is forced to center and any horizontal offset on the decor is reset.
            super.show();
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = Gravity.CENTER;
                window.setAttributes(params);
                window.getDecorView().setTranslationX(0f);
            }
        }

        @Override
        public void setCancelable(boolean flag) {
            cancelable = flag;
            super.setCancelable(flag);
        }

        @Override
        public void cancel() {
            // Ignored when the dialog is not cancelable, is already exiting, or is not showing.
            if (!cancelable || exitStarted || !isShowing()) return;
            exitStarted = true;
            super.cancel();
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back is always consumed here, so it never reaches the default handling; it cancels
            // only when the dialog is cancelable.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (cancelable) cancel();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
    }
}
