/*
 * Shows a modal action menu for one chat message and picks which actions appear from its recalled,
 * mine and canRecall flags. Reply and recall call a method by name on the owner object through
 * reflection, so the owner's class must declare setReply or confirmRecall taking a
 * ChatApi.Message. Report opens NativeMessageReportActivity with the message id. Each action
 * button dismisses the dialog before acting. Failures while building the dialog, calling the owner
 * or starting the report screen are caught and shown as toasts instead of being thrown.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

final class NativeMessageMenu {
    private NativeMessageMenu() {
    }

    static void show(final Context context, final Object owner, final ChatApi.Message message) {
        // Nothing is shown when any argument is null or the id is not positive.
        if (context == null || owner == null || message == null || message.id <= 0) return;
        // Any Throwable while building or showing the dialog ends in a single toast.
        try {
            final Dialog dialog = Ui.dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            LinearLayout root = Ui.column(context);
            int pad = Ui.dp(context, 18);
            root.setPadding(pad, Ui.dp(context, 17), pad, Ui.dp(context, 16));
            root.setBackground(Ui.bordered(Color.rgb(18, 19, 26), Color.rgb(69, 72, 84), 26, context));

            TextView title = Ui.text(context, "消息操作", 18, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            root.addView(title, new LinearLayout.LayoutParams(-1, -2));
            TextView hint = Ui.text(context, "选择要执行的操作", 12, Ui.MUTED);
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
            hintParams.topMargin = Ui.dp(context, 5);
            hintParams.bottomMargin = Ui.dp(context, 12);
            root.addView(hint, hintParams);

            // Reply needs an unrecalled message, report only someone else's, recall only one's own
            // recallable, unrecalled one; cancel is always there. An own recallable message gets
            // reply, recall, cancel; someone else's recalled one gets report, cancel.
            if (!message.recalled) {
                root.addView(action(context, "引用回复", false, new View.OnClickListener() {
                    public void onClick(View view) {
                        Ui.dismissDialog(dialog);
                        invokeOwner(context, owner, "setReply", message);
                    }
                }), actionParams(context));
            }
            if (!message.mine) {
                root.addView(action(context, "举报并选择证据", true, new View.OnClickListener() {
                    public void onClick(View view) {
                        Ui.dismissDialog(dialog);
                        openReport(context, message.id);
                    }
                }), actionParams(context));
            }
            if (message.mine && message.canRecall && !message.recalled) {
                root.addView(action(context, "撤回", true, new View.OnClickListener() {
                    public void onClick(View view) {
                        Ui.dismissDialog(dialog);
                        invokeOwner(context, owner, "confirmRecall", message);
                    }
                }), actionParams(context));
            }
            root.addView(action(context, "取消", false, new View.OnClickListener() {
                public void onClick(View view) {
                    Ui.dismissDialog(dialog);
                }
            }), actionParams(context));

            // Entry preparation happens before the content is attached, and the enter animation
            // starts only after show and window setup.
            Ui.prepareDialogEnter(root);
            dialog.setContentView(root);
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background leaves the rounded, bordered root as the visible
                // shape, with the screen behind dimmed to 0.58.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setDimAmount(0.58f);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // On a 1080px-wide screen at density 3, 1080 - 84 = 996 is below 390dp = 1170, so
                // the width is 996px; wider screens are capped at 390dp.
                int width = Math.min(
                        context.getResources().getDisplayMetrics().widthPixels - Ui.dp(context, 28),
                        Ui.dp(context, 390));
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
            }
            Ui.dialogEnter(root);
        } catch (Throwable ignored) {
            Ui.toast(context, "消息菜单暂时无法打开");
        }
    }

    /**
     * danger switches text, fill and border to the red palette used for report and recall.
     */
    private static TextView action(Context context, String text, boolean danger, View.OnClickListener listener) {
        TextView view = Ui.text(context, text, 15,
                danger ? Color.rgb(255, 183, 188) : Ui.TEXT);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setClickable(true);
        view.setBackground(Ui.bordered(danger ? Color.rgb(65, 25, 34) : Ui.CARD_3,
                danger ? Color.rgb(145, 65, 79) : Ui.LINE, 16, context));
        view.setOnTouchListener(NativeViews.pressScale(0.965f));
        view.setOnClickListener(listener);
        return view;
    }

    private static LinearLayout.LayoutParams actionParams(Context context) {
        // -1 is MATCH_PARENT; each action is a fixed 50dp tall with an 8dp gap above.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(context, 50));
        params.topMargin = Ui.dp(context, 8);
        return params;
    }

    // Calls a handler on the owning screen by name, since the owner type is not known here.
    private static void invokeOwner(Context context, Object owner, String name, ChatApi.Message message) {
        try {
            // getDeclaredMethod finds only methods declared on the owner's own class with this
            // exact parameter type, not inherited ones. setAccessible lets a private handler be
            // called. Lookup failures and exceptions thrown by the handler both end in the toast.
            Method method = owner.getClass().getDeclaredMethod(name, ChatApi.Message.class);
            method.setAccessible(true);
            method.invoke(owner, message);
        } catch (Throwable ignored) {
            Ui.toast(context, "操作失败，请稍后重试");
        }
    }

    private static void openReport(Context context, int messageId) {
        try {
            // Starting the screen here needs an Activity context; any other context throws into
            // the catch and shows the toast.
            if (!(context instanceof Activity)) throw new IllegalStateException("Activity required");
            Intent intent = new Intent(context, NativeMessageReportActivity.class);
            intent.putExtra("message_id", messageId);
            ((Activity) context).startActivity(intent);
        } catch (Throwable ignored) {
            Ui.toast(context, "举报页面暂时无法打开");
        }
    }
}
