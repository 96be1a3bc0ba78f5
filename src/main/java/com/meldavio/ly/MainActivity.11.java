package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds the account page, its section feeds and the profile editor. Network calls run on the io
 * pool, and their results are posted to the main looper before any view is touched.
 */
public final class MainActivity extends Activity {

    private ApiClient api;

    /**
     * Four worker threads run blocking ApiClient calls. The UI thread never waits on them.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());

    private int activeTab = 0;
    private int nativeMineTarget = 0;
    private int nativeConversationUserId = 0;
    private boolean nativeConversationOpen = false;
    private int socialPageGeneration = 0;

    private Dialog profileDialog;
    private TextView profileUploadStatus;
    private Button profileSave;
    private Button profileAvatarButton;
    private View profileBackgroundButton;
    private NativeViews.AvatarView editingAvatarPreview;
    private NativeViews.RoundedImageView editingBackgroundPreview;
    private boolean profileImageUploading = false;
    private Models.User editingUser;

    private void renderNoticeDetail(LinearLayout content, Models.Notice item) {
        LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 20), Ui.dp(this, 21), Ui.dp(this, 20), Ui.dp(this, 22));
        card.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));

        TextView title = Ui.text(this, item.title, 23, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        card.addView(title);

        String author = item.username;
        // username must be non-null. When it is empty, only the timestamp is shown, without the
        // separator.
        TextView meta = Ui.text(this, author.length() > 0 ? author + "   ·   " + item.createdAt : item.createdAt, 11.0f, Ui.MUTED);
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(-1, -2);
        metaParams.topMargin = Ui.dp(this, 10);
        card.addView(meta, metaParams);

        View line = new View(this);
        line.setBackgroundColor(Ui.LINE);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, 1);
        // The chained assignment gives the divider 18dp above and 18dp below.
        lineParams.topMargin = lineParams.bottomMargin = Ui.dp(this, 18);
        card.addView(line, lineParams);

        TextView body = Ui.text(this, item.content, 15, Color.rgb(222, 223, 230));
        body.setLineSpacing(Ui.dp(this, 4), 1.16f);
        card.addView(body);
        content.addView(card);
        Ui.enter(card, 0);
    }

    private void showAccount() {
        // Conversation and mine-target state is cleared whenever the account tab is shown.
        nativeMineTarget = 0;
        nativeConversationOpen = false;
        nativeConversationUserId = 0;
        socialPageGeneration++;
        setActiveTab(4);
        LinearLayout content = standardContent();
        LinearLayout host = Ui.column(this);
        content.addView(host);
        // The page is swapped in before the login check, so both branches fill the same host.
        replacePage(pageScroll(content));

        if (!api.isLoggedIn()) {
            LinearLayout notice = Ui.column(this);
            notice.setGravity(Gravity.CENTER);
            notice.setPadding(Ui.dp(this, 18), Ui.dp(this, 80), Ui.dp(this, 18), Ui.dp(this, 40));
            TextView title = Ui.text(this, "登录后查看主页", 24, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setGravity(Gravity.CENTER);
            notice.addView(title);
            TextView detail = Ui.text(this, "同步头像、背景图、动态、点赞与收藏", 13, Ui.MUTED);
            detail.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
            detailParams.topMargin = Ui.dp(this, 10);
            notice.addView(detail, detailParams);
            Button login = Ui.button(this, "登录账号", true);
            LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(-1, Ui.dp(this, 52));
            loginParams.topMargin = Ui.dp(this, 24);
            notice.addView(login, loginParams);
            login.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { startActivity(new Intent(MainActivity.this, LoginActivity.class)); }
            });
            host.addView(notice);
            // When logged out, no profile request is made.
            return;
        }

        host.addView(Ui.centerProgress(this));
        io.execute(new Runnable() {
            @Override public void run() {
                final ApiClient.Result result = api.profile();
                main.post(new Runnable() {
                    @Override public void run() {
                        // Ignore the result if the user has already left the account tab.
                        if (activeTab != 4) return;
                        host.removeAllViews();
                        // A failed call and an ok call with null data both show the server
                        // message.
                        if (!result.ok || result.data == null) host.addView(emptyText(result.message));
                        else renderProfile(host, (Models.User) result.data);
                    }
                });
            }
        });
    }

    private void renderProfile(LinearLayout host, final Models.User user) {
        LinearLayout profile = Ui.column(this);
        profile.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 27, this));
        // The card does not clip its children, which leaves room for the avatar's negative top
        // margin.
        profile.setClipChildren(false);

        FrameLayout header = new FrameLayout(this);
        header.setClipToOutline(false);
        NativeViews.RoundedImageView background = new NativeViews.RoundedImageView(this, 27);
        background.setBackground(Ui.glassLight(this, 27));
        background.bind(user.background);
        background.setContentDescription("查看背景图");
        background.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { openImage(user.background, "背景图"); } });
        header.addView(background, new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(this);
        // Black at alpha 72 of 255 (about 28%) darkens the background image under the avatar and
        // text.
        shade.setBackgroundColor(Color.argb(72, 0, 0, 0));
        header.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        profile.addView(header, new LinearLayout.LayoutParams(-1, Ui.dp(this, 194)));

        FrameLayout body = new FrameLayout(this);
        LinearLayout info = Ui.column(this);
        info.setPadding(Ui.dp(this, 20), Ui.dp(this, 52), Ui.dp(this, 20), Ui.dp(this, 20));
        body.addView(info, new FrameLayout.LayoutParams(-1, -2));

        NativeViews.AvatarView avatar = new NativeViews.AvatarView(this);
        avatar.bind(user.avatar, user.avatarFrame);
        avatar.setContentDescription("查看头像");
        avatar.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { openImage(user.avatar, "头像"); } });
        // The avatar overlaps the bottom edge of the background header.
        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(Ui.dp(this, 104), Ui.dp(this, 104), Gravity.START | Gravity.TOP);
        avatarParams.leftMargin = Ui.dp(this, 19);
        // The avatar is 104dp tall and shifted up 53dp, so 53dp sits over the header and 51dp
        // reaches into the body. The info column's 52dp top padding starts the name just below the
        // avatar.
        avatarParams.topMargin = -Ui.dp(this, 53);
        body.addView(avatar, avatarParams);

        Button edit = Ui.button(this, "编辑", false);
        FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams(Ui.dp(this, 82), Ui.dp(this, 40), Gravity.END | Gravity.TOP);
        editParams.rightMargin = Ui.dp(this, 18);
        editParams.topMargin = Ui.dp(this, 15);
        body.addView(edit, editParams);
        edit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { showEditProfile(user); } });

        info.addView(NativeViews.identityLine(this, user.username, user.nicknameColor, user.activeTitle, user.titleStyle, 24));
        // ipProvince must be non-null. An empty value displays as 未知.
        TextView ip = Ui.text(this, "IP: " + (user.ipProvince.length() > 0 ? user.ipProvince : "未知"), 11.0f, Ui.MUTED);
        LinearLayout.LayoutParams ipParams = new LinearLayout.LayoutParams(-1, -2);
        ipParams.topMargin = Ui.dp(this, 5);
        info.addView(ip, ipParams);
        // bio must be non-null. An empty bio adds no view.
        if (user.bio.length() > 0) {
            TextView bio = Ui.text(this, user.bio, 13, Color.rgb(214, 215, 222));
            bio.setPadding(0, Ui.dp(this, 13), 0, 0);
            info.addView(bio);
        }
        info.addView(Ui.spacer(this, 19));

        LinearLayout counts = Ui.row(this);
        counts.addView(profileStat("动态", user.activity));
        counts.addView(profileStat("关注", user.following));
        counts.addView(profileStat("粉丝", user.followers));
        info.addView(counts);
        profile.addView(body);
        host.addView(profile);
        Ui.enter(profile, 0);

        host.addView(Ui.spacer(this, 14));
        // labels and sections are matched by index. The selected index picks the section key sent
        // to the server.
        final String[] labels = new String[]{"动态", "点赞", "收藏"};
        final String[] sections = new String[]{"activity", "likes", "favorites"};
        final LinearLayout feedHost = Ui.column(this);
        NativeViews.SlidingSegmentedControl tabs = new NativeViews.SlidingSegmentedControl(this);
        tabs.setItems(labels, new NativeViews.SlidingSegmentedControl.Listener() {
            @Override public void onSelected(int index) { loadProfileFeed(feedHost, sections[index]); }
        });
        host.addView(tabs);
        host.addView(Ui.spacer(this, 12));
        host.addView(feedHost);
        // The first section is loaded directly rather than through the selection listener.
        // "activity" matches index 0.
        loadProfileFeed(feedHost, "activity");
    }

    private View profileStat(String label, int value) {
        LinearLayout item = Ui.column(this);
        item.setGravity(Gravity.CENTER);
        TextView number = Ui.text(this, String.valueOf(value), 18, Ui.TEXT);
        number.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        number.setGravity(Gravity.CENTER);
        item.addView(number);
        TextView text = Ui.text(this, label, 10.5f, Ui.MUTED);
        text.setGravity(Gravity.CENTER);
        item.addView(text);
        // Zero width with weight 1 gives each of the three stats an equal share of the row.
        item.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        return item;
    }

    private void loadProfileFeed(LinearLayout host, String section) {
        // Any previous feed is replaced by a spinner until this request returns.
        host.removeAllViews();
        host.addView(Ui.centerProgress(this));
        io.execute(new Runnable() {
            @Override public void run() {
                final ApiClient.Result result = api.profileFeed(section);
                main.post(new Runnable() {
                    @Override public void run() {
                        host.removeAllViews();
                        if (!result.ok || result.data == null) { host.addView(emptyText(result.message)); return; }
                        // result.data is expected to be a List of ProfileEntry. An empty list
                        // shows a placeholder instead of nothing.
                        if (((List) result.data).isEmpty()) { host.addView(emptyText("暂无内容")); return; }
                        for (int index = 0; index < ((List) result.data).size(); index++) {
                            View card = profileEntryCard((Models.ProfileEntry) ((List) result.data).get(index));
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                            // Spacing goes only between cards, never above the first one.
                            if (index > 0) params.topMargin = Ui.dp(MainActivity.this, 18);
                            host.addView(card, params);
                        }
                    }
                });
            }
        });
    }

    private View profileEntryCard(final Models.ProfileEntry entry) {
        LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 15), Ui.dp(this, 14), Ui.dp(this, 15), Ui.dp(this, 14));
        card.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 21, this));
        TextView title = Ui.text(this, entry.title, 14, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title);
        if (entry.content.length() > 0) {
            TextView content = Ui.text(this, entry.content, 12.5f, Ui.MUTED);
            content.setMaxLines(3);
            content.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, -2);
            contentParams.topMargin = Ui.dp(this, 7);
            card.addView(content, contentParams);
        }
        if (!entry.media.isEmpty()) card.addView(NativeViews.attachmentCount(this, entry.media.size()));
        TextView time = Ui.text(this, entry.createdAt, 10.5f, Ui.DIM);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(-2, -2);
        timeParams.topMargin = Ui.dp(this, 10);
        card.addView(time, timeParams);
        card.setOnTouchListener(NativeViews.pressScale(0.985f));
        // Entries with a targetId of zero or less are not clickable targets, so the tap does
        // nothing.
        card.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { if (entry.targetId > 0) openPost(entry.targetId); } });
        return card;
    }

    private void showEditProfile(final Models.User user) {
        // Editing state is reset each time the dialog opens, so an upload flag left from an
        // earlier dialog cannot block saving.
        editingUser = user;
        profileImageUploading = false;
        profileDialog = Ui.dialog(this);
        // This must come before setContentView, which is later in this method. Android rejects
        // window features requested after content is set.
        profileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        LinearLayout panel = Ui.column(this);
        panel.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 20));
        panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        Ui.prepareDialogEnter(panel);

        TextView title = Ui.text(this, "编辑主页", 20, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        panel.addView(title);
        panel.addView(Ui.spacer(this, 14));

        FrameLayout backgroundButton = new FrameLayout(this);
        // The button is kept in a field so code outside this method can reach it after an image is
        // picked.
        profileBackgroundButton = backgroundButton;
        editingBackgroundPreview = new NativeViews.RoundedImageView(this, 18);
        editingBackgroundPreview.setBackground(Ui.glassLight(this, 18));
        editingBackgroundPreview.bind(user.background);
        backgroundButton.addView(editingBackgroundPreview, new FrameLayout.LayoutParams(-1, -1));
        // Request code 703 is used for the background pick. The avatar button uses 702.
        backgroundButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { pickImage(703); } });
        panel.addView(backgroundButton, new LinearLayout.LayoutParams(-1, Ui.dp(this, 142)));
        TextView backgroundHint = Ui.text(this, "点击背景图直接从手机选择", 11.0f, Ui.MUTED);
        backgroundHint.setGravity(Gravity.CENTER);
        panel.addView(backgroundHint, new LinearLayout.LayoutParams(-1, Ui.dp(this, 34)));

        LinearLayout avatarRow = Ui.row(this);
        editingAvatarPreview = new NativeViews.AvatarView(this);
        editingAvatarPreview.bind(user.avatar, user.avatarFrame);
        avatarRow.addView(editingAvatarPreview, new LinearLayout.LayoutParams(Ui.dp(this, 76), Ui.dp(this, 76)));
        Button avatarButton = Ui.button(this, "更换头像", false);
        profileAvatarButton = avatarButton;
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1);
        avatarParams.leftMargin = Ui.dp(this, 14);
        avatarRow.addView(avatarButton, avatarParams);
        avatarButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { pickImage(702); } });
        panel.addView(avatarRow);

        panel.addView(Ui.spacer(this, 12));
        final EditText nickname = Ui.input(this, "昵称", false);
        nickname.setText(user.username);
        panel.addView(nickname, new LinearLayout.LayoutParams(-1, Ui.dp(this, 54)));
        panel.addView(Ui.spacer(this, 9));
        final EditText bio = Ui.input(this, "个人简介", false);
        // The bio allows multiple lines with at least three visible. The nickname stays
        // single-line.
        bio.setSingleLine(false);
        bio.setMinLines(3);
        bio.setText(user.bio);
        panel.addView(bio, new LinearLayout.LayoutParams(-1, Ui.dp(this, 92)));

        panel.addView(Ui.spacer(this, 10));
        TextView hint = Ui.text(this, "头像框与网站同步，不能自行上传", 12.0f, Ui.MUTED);
        hint.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 15, this));
        hint.setPadding(Ui.dp(this, 12), Ui.dp(this, 11), Ui.dp(this, 12), Ui.dp(this, 11));
        panel.addView(hint);

        panel.addView(Ui.spacer(this, 13));
        profileSave = Ui.button(this, "保存", true);
        panel.addView(profileSave, new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)));
        profileUploadStatus = Ui.text(this, "", 12.0f, Ui.MUTED);
        profileUploadStatus.setPadding(0, Ui.dp(this, 8), 0, 0);
        panel.addView(profileUploadStatus);

        scrollView.addView(panel);
        profileDialog.setContentView(scrollView);
        Window window = profileDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // System window animations are turned off because the panel runs its own entry
            // animation: prepared earlier, then started in onShow.
            window.setWindowAnimations(0);
            window.setDimAmount(0.70f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Resizing for the keyboard lets the ScrollView keep the nickname and bio fields
            // reachable while typing.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        profileSave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Saving is refused while an image upload is flagged as running.
                if (profileImageUploading) {
                    profileUploadStatus.setText("图片上传完成后才能保存");
                    return;
                }
                // The button is disabled so repeated taps cannot send duplicate updates. It is
                // re-enabled on both success and failure.
                profileSave.setEnabled(false);
                profileSave.setText("保存中…");
                io.execute(new Runnable() {
                    @Override public void run() {
                        // Both fields are trimmed before sending. profileCode comes from the User
                        // passed into this dialog, not from the form.
                        final ApiClient.Result result = api.updateProfile(nickname.getText().toString().trim(), bio.getText().toString().trim(), user.profileCode);
                        main.post(new Runnable() {
                            @Override public void run() {
                                profileSave.setEnabled(true);
                                profileSave.setText("保存");
                                if (!result.ok) {
                                    profileUploadStatus.setText(result.message);
                                    return;
                                }
                                Ui.dismissDialog(profileDialog);
                                Ui.toast(MainActivity.this, "资料已保存");
                                // Reloads the account page so the saved nickname and bio are
                                // fetched from the server again.
                                showAccount();
                            }
                        });
                    }
                });
            }
        });
        profileDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {
                Window window = profileDialog.getWindow();
                // Sizing happens in onShow, once the dialog window exists. For example, a
                // 1080x2400 screen gives a 1015x2016 dialog, since the int cast truncates 1015.2.
                if (window != null) window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.94f), (int) (getResources().getDisplayMetrics().heightPixels * 0.84f));
                Ui.dialogEnter(panel);
            }
        });
        profileDialog.show();
    }

}
