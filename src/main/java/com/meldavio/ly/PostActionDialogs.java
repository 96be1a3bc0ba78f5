/*
 * Shows the modal dialogs for acting on a forum post. The post's owner gets a menu that leads to
 * an editor or a delete confirmation, and anyone else gets a report form. show() picks the branch,
 * and every dialog is built by panel() and then prepare(). Network calls run on the io executor,
 * and their results are posted back to the main handler before any view is touched. The editor
 * keeps one static EditorSession so the host activity can route picker results through
 * onActivityResult; the host should call release when it goes away.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

final class PostActionDialogs {
    /**
     * Both methods run on the main thread, and only after the server reports success. onUpdated
     * receives the trimmed title and content. The report flow never calls back.
     */
    interface Callback {
        void onUpdated(String title, String content);
        void onDeleted();
    }

    /**
     * Request code for the attachment picker launched from the editor; onActivityResult uses it to
     * recognise results that belong to this class.
     */
    private static final int PICK_POST_MEDIA = 19041;
    /**
     * Holds at most one editor at a time. showEditor sets it, and the editor's dismiss listener or
     * release clears it. It keeps a strong reference to the activity and the editor's views until
     * cleared.
     */
    private static EditorSession editorSession;

    private PostActionDialogs() {
    }

    /**
     * Clears the session only when it belongs to the given activity, so releasing an unrelated
     * activity leaves a live editor intact.
     */
    static void release(Activity activity) {
        if (editorSession != null && editorSession.activity == activity) {
            editorSession = null;
        }
    }

    /**
     * Returns true for every result carrying this request code, even when no matching session
     * exists, so the caller treats the result as consumed. A cancelled pick, a null intent or a
     * save in progress (locked) leaves the lists untouched.
     */
    static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_POST_MEDIA) {
            return false;
        }
        EditorSession session = editorSession;
        if (session == null || session.activity != activity) {
            return true;
        }
        if (resultCode == Activity.RESULT_OK && data != null && !session.locked) {
            // Math.max stops the count handed to AttachmentPick.append from going negative; with
            // 12 kept items it is 0, not -2.
            int remaining = Math.max(0, 10 - session.keptMedia.size());
            AttachmentPick.append(activity, data, session.newFiles, remaining);
            // Re-renders so the new rows and the updated counter on the add button appear.
            session.renderMedia();
        }
        return true;
    }

    static void show(Activity activity, ApiClient api, ExecutorService io, Handler main, Models.Post post,
                     Callback callback) {
        // Invalid input returns silently; a post needs a positive id.
        if (activity == null || api == null || post == null || post.id <= 0) return;
        // A post counts as the user's own when the post says so or the ids match. The
        // currentUserId() > 0 check stops an unknown or zero user id from matching a post whose
        // userId is also 0.
        boolean mine = post.mine || (api.currentUserId() > 0 && api.currentUserId() == post.userId);
        if (mine) showOwnerMenu(activity, api, io, main, post, callback);
        else showReport(activity, api, io, main, post);
    }

    /**
     * Builds the shared dark rounded card with a bold title; callers append the rest of their
     * content to the returned column.
     */
    private static LinearLayout panel(Activity activity, String title) {
        LinearLayout panel = Ui.column(activity);
        panel.setPadding(Ui.dp(activity, 19), Ui.dp(activity, 17), Ui.dp(activity, 19), Ui.dp(activity, 18));
        panel.setBackground(Ui.bordered(Color.rgb(17, 19, 25), Color.argb(76, 255, 255, 255), 25, activity));
        TextView titleView = Ui.text(activity, title, 19, Ui.TEXT);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        panel.addView(titleView);
        return panel;
    }

    /**
     * Wraps the panel in a ScrollView inside a title-less, transparent, dimmed dialog.
     * ADJUST_RESIZE lets the keyboard shrink the window instead of covering the inputs.
     */
    private static Dialog prepare(Activity activity, LinearLayout panel) {
        Dialog dialog = Ui.dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(panel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(scroll);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.72f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Sizing waits for the show callback because the panel only has a measured height after
        // layout. For example, with 2000 px of screen height the cap is 1680; a panel measuring
        // 1900 gets a 1680 px window and scrolls, while a 900 px panel stays wrap-content. Width
        // is 92%, so 1080 px gives 993.
        dialog.setOnShowListener(item -> {
            Window current = dialog.getWindow();
            if (current != null) {
                int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.84f);
                int preferred = panel.getMeasuredHeight();
                int height = preferred > maxHeight
                        ? maxHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
                current.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f), height);
            }
            Ui.dialogEnter(panel);
        });
        // Prepares the panel's starting state before the dialog is shown; the matching
        // Ui.dialogEnter call runs in the show listener above.
        Ui.prepareDialogEnter(panel);
        return dialog;
    }

    private static void showOwnerMenu(Activity activity, ApiClient api, ExecutorService io, Handler main,
                                      Models.Post post, Callback callback) {
        LinearLayout panel = panel(activity, "帖子操作");
        TextView hint = Ui.text(activity, "选择要对自己的帖子执行的操作", 12, Ui.MUTED);
        hint.setPadding(0, Ui.dp(activity, 7), 0, Ui.dp(activity, 13));
        panel.addView(hint);
        // The dialog is built before the buttons are added. That still works because the panel is
        // the same object, so later addView calls land in the dialog's content.
        Dialog dialog = prepare(activity, panel);
        Button edit = Ui.button(activity, "编辑帖子", false);
        panel.addView(edit, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 48)));
        panel.addView(Ui.spacer(activity, 9));
        Button delete = Ui.button(activity, "删除帖子", false);
        delete.setTextColor(Color.rgb(238, 106, 117));
        panel.addView(delete, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 48)));
        // Each handler dismisses the menu before opening the next dialog, so only one dialog is on
        // screen.
        edit.setOnClickListener(item -> {
            Ui.dismissDialog(dialog);
            showEditor(activity, api, io, main, post, callback);
        });
        delete.setOnClickListener(item -> {
            Ui.dismissDialog(dialog);
            showDelete(activity, api, io, main, post, callback);
        });
        dialog.show();
    }

    private static void showEditor(Activity activity, ApiClient api, ExecutorService io, Handler main,
                                   Models.Post post, Callback callback) {
        // Builds a form prefilled from the post, creates an EditorSession and registers it as the
        // static session before showing, so picker results arriving through onActivityResult find
        // it.
        LinearLayout panel = panel(activity, "编辑帖子");
        panel.addView(Ui.spacer(activity, 13));
        EditText title = Ui.input(activity, "标题", false);
        title.setText(post.title);
        panel.addView(title, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 52)));
        panel.addView(Ui.spacer(activity, 9));
        EditText content = Ui.input(activity, "正文", false);
        content.setSingleLine(false);
        content.setGravity(Gravity.TOP);
        content.setText(post.content);
        panel.addView(content, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 166)));
        panel.addView(Ui.spacer(activity, 11));
        TextView mediaTitle = Ui.text(activity, "图片与附件", 13, Ui.TEXT);
        mediaTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        panel.addView(mediaTitle);
        LinearLayout mediaList = Ui.column(activity);
        LinearLayout.LayoutParams mediaLp = new LinearLayout.LayoutParams(-1, -2);
        mediaLp.topMargin = Ui.dp(activity, 8);
        panel.addView(mediaList, mediaLp);
        Button addMedia = Ui.button(activity, "添加图片或文件", false);
        LinearLayout.LayoutParams addMediaLp =
                new LinearLayout.LayoutParams(-1, Ui.dp(activity, 46));
        addMediaLp.topMargin = Ui.dp(activity, 4);
        panel.addView(addMedia, addMediaLp);
        panel.addView(Ui.spacer(activity, 11));
        Button save = Ui.button(activity, "保存修改", true);
        panel.addView(save, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 49)));
        TextView status = Ui.text(activity, "", 11.5f, Ui.MUTED);
        status.setPadding(0, Ui.dp(activity, 8), 0, 0);
        panel.addView(status);
        Dialog dialog = prepare(activity, panel);
        EditorSession session = new EditorSession(activity, api, io, main, post, callback, dialog,
                title, content, mediaList, addMedia, save, status);
        editorSession = session;
        session.renderMedia();
        // Clears the static session only if it is still this one, so dismissing an older editor
        // cannot erase a newer one.
        dialog.setOnDismissListener(item -> {
            if (editorSession == session) editorSession = null;
        });
        addMedia.setOnClickListener(item -> {
            if (session.locked) return;
            // The cap of 10 counts kept and new attachments together. At 10 a message is shown and
            // the picker is never launched.
            if (session.keptMedia.size() + session.newFiles.size() >= 10) {
                status.setText("每个帖子最多保留 10 个附件");
                return;
            }
            activity.startActivityForResult(AttachmentPick.chooser(true), PICK_POST_MEDIA);
        });
        save.setOnClickListener(item -> {
            String newTitle = title.getText().toString().trim();
            String newContent = content.getText().toString().trim();
            // Both fields are trimmed, must be non-empty after trimming, and the trimmed values
            // are what gets sent and stored.
            if (newTitle.isEmpty() || newContent.isEmpty()) {
                status.setText("标题和正文不能为空");
                return;
            }
            // Locks first so the inputs, dialog cancel, remove buttons and picker results are
            // frozen while the request runs. The upload list and the kept URLs are copied here on
            // the main thread. Kept media with a null or empty URL are left out of the request.
            session.setLocked(true);
            status.setText(session.newFiles.isEmpty() ? "正在保存" : "正在上传附件");
            List<AttachmentPick> uploads = new ArrayList<>(session.newFiles);
            List<String> kept = new ArrayList<>();
            for (Models.Media media : session.keptMedia) {
                if (media != null && media.url != null && media.url.length() > 0) kept.add(media.url);
            }
            // Uploads new files first, posting "done / total" progress to the main thread, then
            // calls editPost with the kept URLs and the uploaded attachment references. An
            // UploadFailure unlocks the form and shows its message, and editPost is then never
            // called.
            io.execute(() -> {
                ApiClient.Result result;
                try {
                    List<String> attachments = AttachmentPick.uploadAll(api, uploads, (done, total) ->
                            main.post(() -> status.setText("正在上传附件 " + done + " / " + total)));
                    result = api.editPost(post.id, newTitle, newContent, kept, attachments);
                } catch (AttachmentPick.UploadFailure failed) {
                    main.post(() -> {
                        session.setLocked(false);
                        status.setText(failed.getMessage());
                    });
                    return;
                }
                // A failure unlocks the form and shows the server message. On success the Post
                // object passed in is updated in place, and its media list is replaced by the
                // media of the returned post. If the result carries no data, the media list is
                // left empty.
                main.post(() -> {
                    if (!result.ok) {
                        session.setLocked(false);
                        status.setText(result.message);
                        return;
                    }
                    post.title = newTitle;
                    post.content = newContent;
                    post.media.clear();
                    if (result.data != null) post.media.addAll(((Models.Post) result.data).media);
                    Ui.dismissDialog(dialog);
                    Ui.toast(activity, "帖子已更新");
                    if (callback != null) callback.onUpdated(newTitle, newContent);
                });
            });
        });
        dialog.show();
    }

    /**
     * Ties the editor's views to its mutable attachment state. keptMedia starts as a copy of the
     * post's media list, so removals only touch this copy until a save succeeds.
     */
    private static final class EditorSession {
        final Activity activity;
        final ApiClient api;
        final ExecutorService io;
        final Handler main;
        final Models.Post post;
        final Callback callback;
        final Dialog dialog;
        final EditText title;
        final EditText content;
        final LinearLayout mediaHost;
        final Button addMedia;
        final Button save;
        final TextView status;
        final List<Models.Media> keptMedia = new ArrayList<>();
        final List<AttachmentPick> newFiles = new ArrayList<>();
        /**
         * True while a save is in flight; remove buttons and picker results check it.
         */
        boolean locked;

        EditorSession(Activity activity, ApiClient api, ExecutorService io, Handler main,
                      Models.Post post, Callback callback, Dialog dialog, EditText title,
                      EditText content, LinearLayout mediaHost, Button addMedia,
                      Button save, TextView status) {
            this.activity = activity;
            this.api = api;
            this.io = io;
            this.main = main;
            this.post = post;
            this.callback = callback;
            this.dialog = dialog;
            this.title = title;
            this.content = content;
            this.mediaHost = mediaHost;
            this.addMedia = addMedia;
            this.save = save;
            this.status = status;
            keptMedia.addAll(post.media);
        }

        /**
         * Toggles cancellation and every input together. It re-renders the rows so the remove
         * icons switch between the dim and normal colours.
         */
        void setLocked(boolean value) {
            locked = value;
            dialog.setCancelable(!value);
            dialog.setCanceledOnTouchOutside(!value);
            title.setEnabled(!value);
            content.setEnabled(!value);
            addMedia.setEnabled(!value);
            save.setEnabled(!value);
            save.setText(value ? "保存中…" : "保存修改");
            renderMedia();
        }

        /**
         * Rebuilds every row from the two lists, kept media first and then new files. count runs
         * across both lists, so only the very first row has no top margin. Each remove closure
         * captures its index at render time; this stays valid because every removal triggers a
         * full rebuild. Example: 2 kept and 1 new give rows 0, 1 and 2, and removing row 1
         * re-renders two rows.
         */
        void renderMedia() {
            mediaHost.removeAllViews();
            int count = 0;
            for (int i = 0; i < keptMedia.size(); i++, count++) {
                Models.Media media = keptMedia.get(i);
                // A kept item with a null or blank name gets a generic label.
                String name = media.name == null || media.name.trim().isEmpty()
                        ? "已上传附件" : media.name;
                int index = i;
                mediaHost.addView(mediaRow(name, () -> {
                    if (locked) return;
                    keptMedia.remove(index);
                    renderMedia();
                }), rowParams(count));
            }
            for (int i = 0; i < newFiles.size(); i++, count++) {
                int index = i;
                mediaHost.addView(mediaRow(newFiles.get(i).name, () -> {
                    if (locked) return;
                    newFiles.remove(index);
                    renderMedia();
                }), rowParams(count));
            }
            // With no attachments at all, a placeholder line is shown instead of an empty area.
            if (count == 0) {
                TextView empty = Ui.text(activity, "当前没有附件", 11.5f, Ui.MUTED);
                empty.setPadding(Ui.dp(activity, 3), Ui.dp(activity, 4), 0, Ui.dp(activity, 8));
                mediaHost.addView(empty);
            }
            // The counter shows kept plus new, so 3 kept and 2 new show 5/10.
            addMedia.setText("添加图片或文件  " + (keptMedia.size() + newFiles.size()) + "/10");
        }

        /**
         * One attachment row: an icon, the name and a remove button. Middle ellipsizing keeps both
         * the start and the end of a long name visible.
         */
        private LinearLayout mediaRow(String name, Runnable onRemove) {
            LinearLayout row = Ui.row(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(activity, 11), Ui.dp(activity, 8), Ui.dp(activity, 7), Ui.dp(activity, 8));
            row.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 13, activity));
            NativeViews.VectorIconView icon = new NativeViews.VectorIconView(activity, "attach");
            icon.setIconColor(Ui.MUTED);
            row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(activity, 18), Ui.dp(activity, 18)));
            TextView label = Ui.text(activity, name, 11.5f, Ui.TEXT);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            LinearLayout.LayoutParams labelLp =
                    new LinearLayout.LayoutParams(0, -2, 1f);
            labelLp.leftMargin = Ui.dp(activity, 8);
            row.addView(label, labelLp);
            NativeViews.VectorIconView remove = new NativeViews.VectorIconView(activity, "close");
            remove.setIconColor(locked ? Ui.DIM : Ui.MUTED);
            row.addView(remove, new LinearLayout.LayoutParams(
                    Ui.dp(activity, 30), Ui.dp(activity, 30)));
            remove.setOnClickListener(item -> onRemove.run());
            return row;
        }

        /**
         * Every row gets a bottom margin; rows after the first also get a top margin.
         */
        private LinearLayout.LayoutParams rowParams(int index) {
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(-1, -2);
            if (index > 0) lp.topMargin = Ui.dp(activity, 6);
            lp.bottomMargin = Ui.dp(activity, 7);
            return lp;
        }
    }

    /**
     * Confirms deletion. While the request runs, the dialog cannot be cancelled and the button is
     * disabled. A failure restores both and shows the server message; success dismisses, shows a
     * toast and calls onDeleted.
     */
    private static void showDelete(Activity activity, ApiClient api, ExecutorService io, Handler main,
                                   Models.Post post, Callback callback) {
        LinearLayout panel = panel(activity, "删除帖子");
        TextView description = Ui.text(activity, "帖子和全部回复将被删除，此操作无法恢复。", 13, Ui.MUTED);
        description.setLineSpacing(Ui.dp(activity, 3), 1.1f);
        description.setPadding(0, Ui.dp(activity, 9), 0, Ui.dp(activity, 14));
        panel.addView(description);
        Button delete = Ui.button(activity, "确认删除", false);
        delete.setTextColor(Color.rgb(238, 106, 117));
        panel.addView(delete, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 49)));
        TextView status = Ui.text(activity, "", 11.5f, Ui.MUTED);
        status.setPadding(0, Ui.dp(activity, 8), 0, 0);
        panel.addView(status);
        Dialog dialog = prepare(activity, panel);
        delete.setOnClickListener(item -> {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            delete.setEnabled(false);
            delete.setText("删除中…");
            io.execute(() -> {
                ApiClient.Result result = api.deletePost(post.id);
                main.post(() -> {
                    if (!result.ok) {
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                        delete.setEnabled(true);
                        delete.setText("确认删除");
                        status.setText(result.message);
                        return;
                    }
                    Ui.dismissDialog(dialog);
                    Ui.toast(activity, "帖子已删除");
                    if (callback != null) callback.onDeleted();
                });
            });
        });
        dialog.show();
    }

    private static void showReport(Activity activity, ApiClient api, ExecutorService io, Handler main,
                                   Models.Post post) {
        // The first reason is preselected. selected is a one-element array so the click lambdas
        // can change it.
        final String[] reasons = {"广告营销", "色情低俗", "辱骂攻击", "违法违规", "剧透/刷屏", "其他"};
        final String[] selected = {reasons[0]};
        LinearLayout panel = panel(activity, "举报帖子");
        TextView target = Ui.text(activity, "举报 @" + post.username + " 的帖子", 12, Ui.MUTED);
        target.setPadding(0, Ui.dp(activity, 7), 0, Ui.dp(activity, 12));
        panel.addView(target);
        final TextView[] reasonViews = new TextView[reasons.length];
        LinearLayout reasonList = Ui.column(activity);
        for (int i = 0; i < reasons.length; i++) {
            TextView reason = Ui.text(activity, reasons[i], 13, Ui.TEXT);
            reason.setGravity(Gravity.CENTER_VERTICAL);
            reason.setPadding(Ui.dp(activity, 14), 0, Ui.dp(activity, 14), 0);
            reason.setBackground(Ui.bordered(
                    i == 0 ? Color.argb(245, 246, 246, 249) : Ui.CARD_2, Ui.LINE, 16, activity));
            if (i == 0) reason.setTextColor(Ui.BLACK);
            reasonViews[i] = reason;
            LinearLayout.LayoutParams reasonLp =
                    new LinearLayout.LayoutParams(-1, Ui.dp(activity, 43));
            if (i > 0) reasonLp.topMargin = Ui.dp(activity, 7);
            reasonList.addView(reason, reasonLp);
            int index = i;
            // A tap records the reason and repaints every row, so only the tapped one is
            // highlighted.
            reason.setOnClickListener(item -> {
                selected[0] = reasons[index];
                for (int j = 0; j < reasonViews.length; j++) {
                    boolean on = j == index;
                    reasonViews[j].setTextColor(on ? Ui.BLACK : Ui.TEXT);
                    reasonViews[j].setBackground(Ui.bordered(
                            on ? Color.argb(245, 246, 246, 249) : Ui.CARD_2, Ui.LINE, 16, activity));
                }
            });
        }
        panel.addView(reasonList);
        panel.addView(Ui.spacer(activity, 10));
        EditText detail = Ui.input(activity, "补充说明（选择其他时必填）", false);
        detail.setSingleLine(false);
        detail.setGravity(Gravity.TOP);
        panel.addView(detail, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 84)));
        panel.addView(Ui.spacer(activity, 11));
        Button submit = Ui.button(activity, "提交举报", true);
        panel.addView(submit, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 49)));
        TextView status = Ui.text(activity, "", 11.5f, Ui.MUTED);
        status.setPadding(0, Ui.dp(activity, 8), 0, 0);
        panel.addView(status);
        Dialog dialog = prepare(activity, panel);
        submit.setOnClickListener(item -> {
            String extra = detail.getText().toString().trim();
            // Extra detail is required only when the last reason is chosen; any other reason may
            // be submitted with an empty detail.
            if ("其他".equals(selected[0]) && extra.isEmpty()) {
                status.setText("请选择原因或填写补充说明");
                return;
            }
            // Locks the dialog and the button while the report is sent; a failure undoes this and
            // shows the server message.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            submit.setEnabled(false);
            submit.setText("提交中…");
            io.execute(() -> {
                ApiClient.Result result = api.reportPost(post.id, selected[0], extra);
                main.post(() -> {
                    if (!result.ok) {
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                        submit.setEnabled(true);
                        submit.setText("提交举报");
                        status.setText(result.message);
                        return;
                    }
                    Ui.dismissDialog(dialog);
                    // The toast uses the server's message when the result carries one, otherwise a
                    // default text. Reporting triggers no callback.
                    Ui.toast(activity, result.data == null ? "举报已提交" : (String) result.data);
                });
            });
        });
        dialog.show();
    }
}
