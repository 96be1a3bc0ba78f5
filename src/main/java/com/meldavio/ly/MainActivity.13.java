package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputType;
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
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private NativeChatScreen activeChatScreen;
    private ApiClient api;
    /**
     * All network work from this screen shares these four threads.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AttachmentPick> picked = new ArrayList<>();
    private Uri selectedGhostImage;
    private Dialog composerDialog;
    private EditText composerTitle;
    private EditText composerContent;
    private LinearLayout composerPostFields;
    private LinearLayout composerRedFields;
    private LinearLayout attachmentPreview;
    private Button composerAttach;
    private Button composerPublish;
    private TextView composerStatus;
    private TextView composerHeading;
    private View composerClose;
    private NativeViews.VectorIconView composerModeToggle;
    private EditText composerRedTotal;
    private EditText composerRedCount;
    private EditText composerRedExpire;
    private EditText composerRedMessage;
    private String composerRedCurrency = "points";
    private boolean composerRedMode;
    private boolean composerUploading;
    private NativeViews.AvatarView editingAvatarPreview;
    private NativeViews.RoundedImageView editingBackgroundPreview;
    private Models.User editingUser;
    private boolean nativeConversationOpen;
    private NativeGamePages nativeGames;
    private boolean profileImageUploading;
    private TextView profileUploadStatus;

    /**
     * Defaults stand when the provider gives no name, type or size.
     */
    private static final class AttachmentPick {
        Uri uri;
        String name = "附件";
        String mime = "application/octet-stream";
        long size;
    }

    private void showComposer() {
        if (!api.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // Opening again while the composer is showing does nothing, which keeps the state below
        // intact.
        if (composerDialog != null && composerDialog.isShowing()) return;
        // Each new composer starts empty, in post mode, with points as the currency.
        picked.clear();
        composerUploading = false;
        composerRedMode = false;
        composerRedCurrency = "points";
        composerDialog = Ui.dialog(this);
        composerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout form = Ui.column(this);
        form.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 18));
        form.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 26, this));
        // Pairs with Ui.dialogEnter in the show listener.
        Ui.prepareDialogEnter(form);

        LinearLayout header = Ui.row(this);
        composerModeToggle = new NativeViews.VectorIconView(this, "swap");
        composerModeToggle.setIconColor(Ui.MUTED);
        composerModeToggle.setContentDescription("切换为发红包");
        header.addView(composerModeToggle, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        composerHeading = Ui.text(this, "发布帖子", 20, Ui.TEXT);
        composerHeading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        composerHeading.setGravity(Gravity.CENTER);
        header.addView(composerHeading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        FrameLayout closeButton = new FrameLayout(this);
        composerClose = closeButton;
        NativeViews.VectorIconView closeIcon = new NativeViews.VectorIconView(this, "close");
        closeIcon.setIconColor(Ui.MUTED);
        closeButton.addView(closeIcon, new FrameLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22), Gravity.CENTER));
        header.addView(closeButton, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        form.addView(header);
        form.addView(Ui.spacer(this, 12));

        composerPostFields = Ui.column(this);
        composerTitle = Ui.input(this, "标题", false);
        composerPostFields.addView(composerTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 54)));
        composerPostFields.addView(Ui.spacer(this, 10));
        composerContent = Ui.input(this, "内容", false);
        composerContent.setSingleLine(false);
        composerContent.setGravity(Gravity.TOP);
        composerContent.setMinLines(6);
        composerPostFields.addView(composerContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 178)));
        composerPostFields.addView(Ui.spacer(this, 10));
        attachmentPreview = Ui.column(this);
        composerPostFields.addView(attachmentPreview);
        composerAttach = Ui.button(this, "添加附件", false);
        composerPostFields.addView(composerAttach, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));
        form.addView(composerPostFields);

        composerRedFields = Ui.column(this);
        composerRedFields.setVisibility(View.GONE);
        TextView currencyLabel = Ui.text(this, "金额类型", 12, Ui.MUTED);
        composerRedFields.addView(currencyLabel);
        composerRedFields.addView(Ui.spacer(this, 8));
        LinearLayout currencyRow = Ui.row(this);
        Button points = Ui.button(this, "鬼钱", false);
        Button gold = Ui.button(this, "黄金", false);
        Button silver = Ui.button(this, "白银", false);
        Button[] currencyButtons = new Button[] {points, gold, silver};
        for (int i = 0; i < currencyButtons.length; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1);
            // Only the gaps between buttons get a margin, so the row lines up with the fields'
            // edges.
            if (i > 0) params.leftMargin = Ui.dp(this, 7);
            currencyRow.addView(currencyButtons[i], params);
        }
        composerRedFields.addView(currencyRow);
        composerRedFields.addView(Ui.spacer(this, 11));
        composerRedTotal = Ui.input(this, "红包总额（最低100）", false);
        composerRedTotal.setText("100");
        // The total accepts decimals; the count and expiry accept whole numbers only.
        composerRedTotal.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        addComposerField(composerRedFields, "红包总额", composerRedTotal);
        composerRedCount = Ui.input(this, "10–100个", false);
        composerRedCount.setText("10");
        composerRedCount.setInputType(InputType.TYPE_CLASS_NUMBER);
        addComposerField(composerRedFields, "红包数量", composerRedCount);
        composerRedExpire = Ui.input(this, "30–10080分钟", false);
        // The default is 1440 minutes, which is one day, inside the hinted 30–10080 minute range.
        composerRedExpire.setText("1440");
        composerRedExpire.setInputType(InputType.TYPE_CLASS_NUMBER);
        addComposerField(composerRedFields, "失效时间（分钟）", composerRedExpire);
        composerRedMessage = Ui.input(this, "红包留言", false);
        composerRedMessage.setText("恭喜发财，大吉大利！");
        addComposerField(composerRedFields, "红包留言", composerRedMessage);
        form.addView(composerRedFields);
        points.setOnClickListener(view -> selectComposerRedCurrency("points", currencyButtons));
        gold.setOnClickListener(view -> selectComposerRedCurrency("gold", currencyButtons));
        silver.setOnClickListener(view -> selectComposerRedCurrency("silver", currencyButtons));
        // Called once so the initial state is highlighted before the user touches anything.
        selectComposerRedCurrency("points", currencyButtons);

        form.addView(Ui.spacer(this, 10));
        composerPublish = Ui.button(this, "发布", true);
        form.addView(composerPublish, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 50)));
        composerStatus = Ui.text(this, "", 12, Ui.MUTED);
        composerStatus.setPadding(0, Ui.dp(this, 8), 0, 0);
        form.addView(composerStatus);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.addView(form, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        composerDialog.setContentView(scrollView);
        Window window = composerDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The inner panel owns the composer animation.
            window.setWindowAnimations(0);
            window.setDimAmount(0.68f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        closeButton.setOnClickListener(view -> {
            // Leaving is blocked while attachments upload.
            if (composerUploading) Ui.toast(this, "附件上传完成前不能退出");
            else Ui.dismissDialog(composerDialog);
        });
        composerModeToggle.setOnTouchListener(NativeViews.pressScale(0.88f));
        composerModeToggle.setOnClickListener(view -> {
            // The mode can't change mid-upload, so the field groups don't swap under an upload in
            // progress.
            if (!composerUploading) setComposerRedMode(!composerRedMode);
        });
        composerAttach.setOnClickListener(view -> {
            if (!composerUploading) pickAttachments();
        });
        composerPublish.setOnClickListener(view -> {
            if (composerRedMode) publishRedPacketFromDialog();
            else publishFromDialog();
        });
        composerDialog.setOnShowListener(dialog -> {
            Window created = composerDialog.getWindow();
            if (created != null) {
                // The dialog is 92% of the screen wide and wraps its content until the form is
                // taller than 84% of the screen. For example, a 1080×2400 screen gives 993 px wide
                // and a cap of 2016 px; a taller form scrolls inside the ScrollView.
                int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.84f);
                int contentHeight = form.getMeasuredHeight();
                created.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.92f),
                        contentHeight <= maxHeight ? ViewGroup.LayoutParams.WRAP_CONTENT : maxHeight);
            }
            // Runs once the dialog is shown, because the window animation is turned off and the
            // panel animates itself.
            Ui.dialogEnter(form);
        });
        composerDialog.show();
    }

    private void addComposerField(LinearLayout parent, String label, EditText input) {
        parent.addView(Ui.text(this, label, 12, Ui.MUTED));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 52));
        params.topMargin = Ui.dp(this, 7);
        params.bottomMargin = Ui.dp(this, 10);
        parent.addView(input, params);
    }

    private void selectComposerRedCurrency(String value, Button[] buttons) {
        // A null value falls back to points.
        composerRedCurrency = value == null ? "points" : value;
        // The order must match the button order built in showComposer (points, gold, silver).
        String[] values = {"points", "gold", "silver"};
        for (int i = 0; i < buttons.length && i < values.length; i++) {
            boolean selected = values[i].equals(composerRedCurrency);
            buttons[i].setTextColor(selected ? Ui.BLACK : Ui.TEXT);
            buttons[i].setBackground(selected ? Ui.rounded(Color.rgb(83, 225, 199), 15, this) :
                    Ui.bordered(Ui.CARD_2, Ui.LINE, 15, this));
        }
    }

    private void setComposerRedMode(boolean red) {
        // Does nothing until showComposer has built both field groups.
        if (composerPostFields == null || composerRedFields == null) return;
        final View outgoing = red ? composerPostFields : composerRedFields;
        final View incoming = red ? composerRedFields : composerPostFields;
        composerRedMode = red;
        composerHeading.setText(red ? "发布红包" : "发布帖子");
        composerPublish.setText(red ? "发布红包" : "发布");
        composerModeToggle.setIconColor(red ? Color.rgb(255, 112, 104) : Ui.MUTED);
        composerModeToggle.setContentDescription(red ? "切换为发帖" : "切换为发红包");

        // Stop any running transition, then place the incoming fields at their start state.
        outgoing.animate().cancel();
        incoming.animate().cancel();
        // The incoming view starts invisible and 12 dp low, so the first frame doesn't flash at
        // full opacity.
        incoming.setAlpha(0f);
        incoming.setTranslationY(Ui.dp(this, 12));
        incoming.setVisibility(View.VISIBLE);

        // Fade the outgoing fields out and hide and reset them at the end;
        // the incoming fields fade in after a short delay.
        outgoing.animate().alpha(0f)
                .translationY(-Ui.dp(this, 8))
                .setDuration(150)
                .withEndAction(() -> {
                    outgoing.setVisibility(View.GONE);
                    // Restored so the view is at its resting state the next time it becomes the
                    // incoming view.
                    outgoing.setAlpha(1f);
                    outgoing.setTranslationY(0f);
                }).start();
        incoming.animate().alpha(1f)
                .translationY(0f)
                .setStartDelay(70)
                .setDuration(260)
                .start();
    }

    private void pickAttachments() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Asks the picker for a grant that can be persisted, so takePersistableUriPermission can
        // succeed when the result comes back.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*", "audio/*", "application/pdf", "text/plain", "application/zip"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, 701);
    }

    /**
     * The result comes back to onActivityResult, where 702, 703 and 704 are each handled as a
     * single image.
     */
    private void pickImage(int request) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp", "image/gif"});
        startActivityForResult(intent, request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Delegates get the result before the RESULT_OK and null checks, so they also see
        // cancelled picks. A code they consume never reaches the handlers below.
        if (PostActionDialogs.onActivityResult(this, requestCode, resultCode, data)) return;
        if (nativeGames != null && nativeGames.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // Cancelled or empty results end here for every code below.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        if (requestCode == 706) {
            // Files picked after the conversation has closed are dropped.
            if (activeChatScreen != null && nativeConversationOpen) {
                activeChatScreen.onFilesPicked(data);
            }
            return;
        }
        if (requestCode == 702 || requestCode == 703) {
            if (data.getData() != null) {
                try {
                    // A failed persistable grant is ignored, and the upload still goes ahead with
                    // the grant from the picker result.
                    getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Throwable ignored) {}
                uploadProfileImage(requestCode, data.getData());
            }
            return;
        }
        if (requestCode == 704) {
            // Set even when the result carries no URI, so a result without data clears the earlier
            // ghost image.
            selectedGhostImage = data.getData();
            if (selectedGhostImage != null) {
                try { getContentResolver().takePersistableUriPermission(selectedGhostImage, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Throwable ignored) {}
            }
            renderGhostImagePick();
            return;
        }
        // Only 701 reaches the attachment path; any other code is ignored.
        if (requestCode != 701) return;
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            // The cap counts attachments already picked, so a second pick can add only what is
            // left of the 10; extra items are dropped silently. Duplicates don't count, because
            // addPick returns before adding them.
            for (int i = 0; i < clipData.getItemCount() && picked.size() < 10; i++) {
                addPick(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            addPick(data.getData());
        }
        renderAttachmentPicks();
    }

    private void uploadProfileImage(final int request, final Uri uri) {
        // Only one profile image upload runs at a time. A missing user or URI is ignored without
        // changing the status.
        if (editingUser == null || uri == null || profileImageUploading) return;
        setProfileUploadLocked(true);
        if (profileUploadStatus != null) profileUploadStatus.setText(request == 702 ? "正在上传头像" : "正在上传背景图");
        final String type = request == 702 ? "avatar" : "background";
        // The name and MIME type are looked up here, on the main thread, before the work moves to
        // the pool.
        final String name = queryDisplayName(uri);
        final String mime = getContentResolver().getType(uri);
        // Read on the main thread before the upload starts, so it holds the frame from before the
        // change. An empty string means there was no frame.
        final String preservedFrame = editingUser.avatarFrame == null ? "" : editingUser.avatarFrame;
        io.execute(() -> {
            // Runs on the pool thread; everything that touches views is posted back to the main
            // looper.
            ApiClient.Result result = api.updateProfileImage(type, uri, name, mime);
            main.post(() -> {
                if (result.ok && result.data != null) {
                    Models.User user = (Models.User) result.data;
                    // Keep the previous avatar frame when the response carries none.
                    if (request == 702
                            && (user.avatarFrame == null
                            || user.avatarFrame.trim().length() == 0)
                            && preservedFrame.length() > 0) {
                        user.avatarFrame = preservedFrame;
                    }
                    editingUser = user;
                    if (request == 702 && editingAvatarPreview != null)
                        editingAvatarPreview.bind(user.avatar, user.avatarFrame);
                    if (request == 703 && editingBackgroundPreview != null)
                        editingBackgroundPreview.bind(user.background);
                    if (profileUploadStatus != null) profileUploadStatus.setText("已同步网站");
                    // The lock is released on both paths, so a failed upload doesn't leave profile
                    // editing blocked.
                    setProfileUploadLocked(false);
                } else {
                    if (profileUploadStatus != null) profileUploadStatus.setText(result.message);
                    setProfileUploadLocked(false);
                }
            });
        });
    }

    /**
     * Returns "image.jpg" when there is no row, no name column, or the query throws.
     */
    private String queryDisplayName(Uri uri) {
        final String fallback = "image.jpg";
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // A null display name falls through to the fallback.
                if (index >= 0 && cursor.getString(index) != null) return cursor.getString(index);
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return fallback;
    }

    private void addPick(Uri uri) {
        if (uri == null) return;
        // Picking the same URI twice keeps the first entry.
        for (AttachmentPick pick : picked) if (uri.equals(pick.uri)) return;
        try {
            // A provider that refuses a persistable grant still gets the pick added.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Throwable ignored) {
        }
        AttachmentPick pick = new AttachmentPick();
        pick.uri = uri;
        // getType can return null, and that null replaces the field default.
        pick.mime = getContentResolver().getType(uri);
        pick.name = "附件";
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int size = cursor.getColumnIndex(OpenableColumns.SIZE);
                // A provider without a size column leaves size at 0.
                if (name >= 0) pick.name = cursor.getString(name);
                if (size >= 0) pick.size = cursor.getLong(size);
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        picked.add(pick);
    }

    /**
     * Rebuilds every row from picked, so the preview always matches the list.
     */
    private void renderAttachmentPicks() {
        if (attachmentPreview == null) return;
        attachmentPreview.removeAllViews();
        for (int i = 0; i < picked.size(); i++) {
            LinearLayout row = Ui.row(this);
            row.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 9), Ui.dp(this, 9));
            row.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 14, this));
            NativeViews.VectorIconView icon = new NativeViews.VectorIconView(this, "attach");
            icon.setIconColor(Ui.MUTED);
            row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 19), Ui.dp(this, 19)));
            TextView label = Ui.text(this, picked.get(i).name, 12, Ui.TEXT);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            labelLp.leftMargin = Ui.dp(this, 8);
            row.addView(label, labelLp);
            final int index = i;
            NativeViews.VectorIconView remove = new NativeViews.VectorIconView(this, "close");
            remove.setIconColor(Ui.MUTED);
            row.addView(remove, new LinearLayout.LayoutParams(Ui.dp(this, 28), Ui.dp(this, 28)));
            remove.setOnClickListener(view -> {
                // Attachments can't be removed while an upload is running.
                if (composerUploading) return;
                // The index is captured when the row is built. It stays valid because every
                // removal rebuilds all rows from the list at once.
                picked.remove(index);
                renderAttachmentPicks();
            });
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.bottomMargin = Ui.dp(this, 7);
            attachmentPreview.addView(row, rowLp);
        }
    }

}
