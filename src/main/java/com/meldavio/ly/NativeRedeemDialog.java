/*
 * Builds and shows a centred modal card that reports the result of a redemption, using the fields
 * of a Models.TaskAction. showFailure fills a fresh TaskAction with failure text and passes it to
 * show, so both paths share one layout. show draws, in order, a title, an optional card media view
 * with caption, body text and a confirm button, then sizes the window once it is shown. Every text
 * field goes through value, so blank or null fields fall back to default text. If anything in
 * building or showing throws, a toast with the action message replaces the dialog.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativeRedeemDialog {
    private NativeRedeemDialog() {
    }

    /**
     * The message is normalised once and reused as the body, so the body differs from the fixed
     * failure title and is shown under it.
     */
    static void showFailure(Activity activity, String message) {
        Models.TaskAction action = new Models.TaskAction();
        action.message = value(message, "兑换失败，请稍后重试");
        action.redeemTitle = "兑换失败";
        action.redeemBody = action.message;
        action.redeemPopup = true;
        show(activity, action);
    }

    static void show(Activity activity, Models.TaskAction action) {
        // A dialog cannot be shown on a finishing or destroyed activity, so the method returns
        // quietly here and no toast is shown either.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            Dialog dialog = Ui.dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout box = Ui.column(activity);
            box.setGravity(Gravity.CENTER_HORIZONTAL);
            box.setPadding(Ui.dp(activity, 22), Ui.dp(activity, 20), Ui.dp(activity, 22), Ui.dp(activity, 20));
            box.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 26, activity));
            // Called before show, and paired with Ui.dialogEnter after the window is sized at the
            // end of the try block.
            Ui.prepareDialogEnter(box);
            // The action may be null, so every field read is guarded, and a null action produces
            // the default success title.
            String title = value(action == null ? null : action.redeemTitle, "兑换成功");
            TextView heading = Ui.text(activity, title, 21, Ui.TEXT);
            heading.setGravity(Gravity.CENTER);
            heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            box.addView(heading, new LinearLayout.LayoutParams(-1, -2));
            NativeViews.CardMediaView media = null;
            String image = value(action == null ? null : action.redeemCardImage, "");
            // The media section appears only for a non-blank image. A null action yields an empty
            // image, so the action is known to be non-null inside this block.
            if (image.length() > 0) {
                box.addView(Ui.spacer(activity, 15));
                media = new NativeViews.CardMediaView(activity, 15);
                media.setContentDescription(value(action.redeemCardName, "兑换奖励卡牌"));
                media.bind(image, value(action.redeemCardMediaType, "image"), false, 900, false);
                LinearLayout.LayoutParams mediaLp = new LinearLayout.LayoutParams(Ui.dp(activity, 172), Ui.dp(activity, 238));
                mediaLp.gravity = Gravity.CENTER_HORIZONTAL;
                box.addView(media, mediaLp);
                String caption = value(action.redeemCardCaption, "");
                // With no explicit caption, a caption is built from the card name when one is
                // present. If both are blank, no caption view is added.
                if (caption.length() == 0 && value(action.redeemCardName, "").length() > 0) {
                    caption = "恭喜你获得" + action.redeemCardName;
                }
                if (caption.length() > 0) {
                    TextView captionText = Ui.text(activity, caption, 14, Ui.TEXT);
                    captionText.setGravity(Gravity.CENTER);
                    captionText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    captionText.setPadding(0, Ui.dp(activity, 12), 0, 0);
                    box.addView(captionText, new LinearLayout.LayoutParams(-1, -2));
                }
            }
            // Body precedence is redeemBody, then message, then the default issued text.
            String body = value(action == null ? null : action.redeemBody, action == null ? "奖励已发放" : value(action.message, "奖励已发放"));
            // Skipped when identical to the title, so a body that merely repeats the heading is
            // not shown twice.
            if (body.length() > 0 && !body.equals(title)) {
                TextView text = Ui.text(activity, body, 13, Ui.MUTED);
                text.setGravity(Gravity.CENTER);
                text.setPadding(0, Ui.dp(activity, 11), 0, 0);
                box.addView(text, new LinearLayout.LayoutParams(-1, -2));
            }
            box.addView(Ui.spacer(activity, 17));
            Button ok = Ui.button(activity, "确定", true);
            ok.setOnTouchListener(NativeViews.pressScale(0.94f));
            // Final copy for capture by the listener. Stopping the video before dismissing keeps
            // playback from running on after the card closes.
            final NativeViews.CardMediaView confirmMedia = media;
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmMedia != null) confirmMedia.stopVideo();
                    Ui.dismissDialog(dialog);
                }
            });
            box.addView(ok, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 48)));
            dialog.setContentView(box);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background lets the rounded, bordered card draw its own
                // corners.
                window.setBackgroundDrawable(new ColorDrawable(0));
                window.setDimAmount(0.76f);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setGravity(Gravity.CENTER);
            }
            dialog.show();
            if (window != null) {
                // Width is screen width minus 32 dp, capped at 410 dp. For example, on a 1080 px
                // screen where 32 dp is 96 px and 410 dp is 1230 px, width = min(984, 1230) = 984.
                int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 32), Ui.dp(activity, 410));
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            Ui.dialogEnter(box);
        } catch (Throwable ignored) {
            Ui.toast(activity, action == null ? "兑换成功" : value(action.message, "兑换成功"));
        }
    }

    // Trimmed text, or the fallback (never null) when the text is blank.
    private static String value(String candidate, String fallback) {
        return candidate == null || candidate.trim().length() == 0 ? (fallback == null ? "" : fallback) : candidate.trim();
    }
}
