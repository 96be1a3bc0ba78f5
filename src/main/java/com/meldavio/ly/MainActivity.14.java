package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private ApiClient api;
    private final List<Models.Post> posts = new ArrayList<>(); private int activeTab = 0; private ListView list;
    private final List<AttachmentPick> picked = new ArrayList<>(); private LinearLayout attachmentPreview;
    private Dialog composerDialog; private EditText composerTitle, composerContent, composerRedTotal, composerRedCount, composerRedExpire, composerRedMessage; private Button composerPublish, composerAttach; private TextView composerStatus; private String composerRedCurrency = "points"; private View composerClose; private NativeViews.VectorIconView composerModeToggle; private boolean composerUploading;
    private Dialog profileDialog; private Button profileAvatarButton; private View profileBackgroundButton; private Button profileSave; private boolean profileImageUploading;
    private boolean mineMenu, assetMenu, gameMenu, cardMenu, nativeConversationOpen; private int nativeConversationUserId;
    private NativeFeaturePages nativeFeatures; private NativeGamePages nativeGames; private AppUpdateManager appUpdater; private int socialPageGeneration; private NativeChatScreen activeChatScreen;

    private static final class AttachmentPick {
        Uri uri;
        String name = "附件", mime = "application/octet-stream";
        long size;
    }
    private final class PostAdapter extends BaseAdapter {
        public int getCount() { return posts.size(); }
        public Models.Post getItem(int i) { return posts.get(i); }
        public long getItemId(int i) { return getItem(i).id; }
        public View getView(int i, View v, ViewGroup p) {
            Models.Post item = getItem(i);
            if ("red_packet".equals(item.kind)) return redPacketCard(item, i);
            // Entries with a negative id are shown as a centred message using their title, not as
            // a post card.
            if (item.id < 0) { LinearLayout b=Ui.column(MainActivity.this); b.setGravity(Gravity.CENTER); b.setPadding(Ui.dp(MainActivity.this,22),Ui.dp(MainActivity.this,50),Ui.dp(MainActivity.this,22),Ui.dp(MainActivity.this,50)); TextView t=Ui.text(MainActivity.this,item.title,14,Ui.MUTED); t.setGravity(Gravity.CENTER); b.addView(t); return b; }
            return postCard(item,i);
        }
    }
    private void publishFromDialog() {
        if (composerUploading) return;
        final String title = composerTitle.getText().toString().trim(), body = composerContent.getText().toString().trim();
        if (title.length()==0 || body.length()==0) { Ui.toast(this,"标题和内容不能为空"); return; }
        setComposerUploadLocked(true); composerPublish.setText("发布中…"); composerStatus.setText(picked.isEmpty()?"正在发布":"正在上传附件");
        // Copies the picked attachments so the background loop works on a fixed list, whatever
        // changes in picked meanwhile.
        final List<AttachmentPick> files=new ArrayList<>(picked);
        // Runs off the main thread. Uploads go one at a time, with a 1-based "n / total" status
        // posted to the UI first. The first failed upload ends the run with that upload's message,
        // and no post is created.
        io.execute(new Runnable(){public void run(){List<String> urls=new ArrayList<>();for(int i=0;i<files.size();i++){AttachmentPick f=files.get(i);final int n=i+1;main.post(new Runnable(){public void run(){composerStatus.setText("正在上传附件 "+n+" / "+files.size());}});ApiClient.Result<String> up=api.upload(f.uri,f.name,f.mime,f.size);if(!up.ok){finishPublish(ApiClient.Result.fail(up.message));return;}urls.add(up.data);}finishPublish(api.createPost(title,body,urls));}});
    }
    private void publishRedPacketFromDialog() {
        if (composerUploading) return;
        final String total = composerRedTotal.getText().toString().trim(), msg = composerRedMessage.getText().toString().trim(); int count, expiry;
        // Any parse failure, including an empty field, ends in one toast. The total is only
        // checked numerically here and is sent on as the trimmed string.
        try { count = Integer.parseInt(composerRedCount.getText().toString().trim()); expiry = Integer.parseInt(composerRedExpire.getText().toString().trim()); if(Double.parseDouble(total) < 100){Ui.toast(this,"红包总额不能少于100"); return;} } catch(Throwable e){Ui.toast(this,"请填写正确的金额、数量和失效时间");return;}
        // Expiry is in minutes: 10080 = 7 × 24 × 60, so the range is 30 minutes to 7 days. Both
        // bounds are inclusive.
        if(count < 10 || count > 100){Ui.toast(this,"红包数量需为10至100个"); return;} if(expiry < 30 || expiry > 10080){Ui.toast(this,"失效时间需为30分钟至7天"); return;}
        // Captured now so that switching currency during the request does not change what is sent.
        final String currency = composerRedCurrency;
        setComposerUploadLocked(true); composerPublish.setText("托管中…"); composerStatus.setText("正在安全托管红包资产");
        // A "duplicate" flag in the response still counts as success; the toast then reports that
        // no second charge was made.
        io.execute(new Runnable(){public void run(){final ApiClient.Result<JSONObject> result=api.createRedPacket(currency,total,count,expiry,msg);main.post(new Runnable(){public void run(){setComposerUploadLocked(false);composerPublish.setText("发布红包");if(result.ok && result.data!=null){Ui.dismissDialog(composerDialog);Ui.toast(MainActivity.this,result.data.optBoolean("duplicate")?"红包已发布，无重复扣款":"红包发布成功");showForum(true);}else composerStatus.setText(result.message);}});}});
    }
    /**
     * Called from the io thread, so every view change is posted to the main looper. Success needs
     * ok, non-null data and an id above zero. That id is then opened.
     */
    private void finishPublish(final ApiClient.Result<Integer> result) { main.post(new Runnable(){public void run(){setComposerUploadLocked(false); composerPublish.setText("发布"); if(result.ok && result.data!=null && result.data>0){ Ui.dismissDialog(composerDialog); Ui.toast(MainActivity.this,"发布成功"); showForum(true); openPost(result.data);} else composerStatus.setText(result.message);} }); }

    /**
     * Same locking as the composer, applied to the profile dialog while an image upload runs.
     */
    private void setProfileUploadLocked(boolean locked) {
        profileImageUploading=locked;
        if(profileSave!=null)profileSave.setEnabled(!locked);
        if(profileAvatarButton!=null)profileAvatarButton.setEnabled(!locked);
        if(profileBackgroundButton!=null)profileBackgroundButton.setEnabled(!locked);
        if(profileDialog!=null){profileDialog.setCancelable(!locked);profileDialog.setCanceledOnTouchOutside(!locked);}
    }
    /**
     * While locked, every input, the close control and the mode toggle are disabled, and the
     * dialog cannot be cancelled. The composerUploading flag also turns away repeat publish calls.
     */
    private void setComposerUploadLocked(boolean locked) {
        composerUploading=locked;
        if(composerPublish!=null)composerPublish.setEnabled(!locked);
        if(composerAttach!=null)composerAttach.setEnabled(!locked);
        if(composerClose!=null)composerClose.setEnabled(!locked);
        if(composerModeToggle!=null)composerModeToggle.setEnabled(!locked);
        if(composerTitle!=null)composerTitle.setEnabled(!locked);
        if(composerContent!=null)composerContent.setEnabled(!locked);
        if(composerRedTotal!=null)composerRedTotal.setEnabled(!locked);
        if(composerRedCount!=null)composerRedCount.setEnabled(!locked);
        if(composerRedExpire!=null)composerRedExpire.setEnabled(!locked);
        if(composerRedMessage!=null)composerRedMessage.setEnabled(!locked);
        if(composerDialog!=null){composerDialog.setCancelable(!locked);composerDialog.setCanceledOnTouchOutside(!locked);}
    }
    @Override
    public void onBackPressed() {
        // An open conversation is handled first. Then game, card, asset and mine menus are left in
        // that order. Only when none is open does the default back behaviour run.
        if (nativeConversationOpen) {
            if (activeChatScreen != null && activeChatScreen.isBusy()) { Ui.toast(this,"文件或消息发送完成前不能退出"); return; }
            showNativeFriends(); return;
        }
        if (gameMenu) { leaveGameMenu(); return; }
        if (cardMenu) { leaveCardMenu(); return; }
        if (assetMenu) { leaveAssetMenu(); return; }
        if (mineMenu) { leaveMineMenu(); return; }
        super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        stopHomeClock(); PostActionDialogs.release(this);
        if(nativeGames!=null)nativeGames.dispose();
        if(nativeFeatures!=null)nativeFeatures.dispose();
        if(appUpdater!=null)appUpdater.dispose();
        // Drops posted UI callbacks so no result touches views after destroy. shutdownNow
        // interrupts running uploads and requests.
        main.removeCallbacksAndMessages(null); io.shutdownNow();
        super.onDestroy();
    }
    private final class CardAlbumAdapter extends BaseAdapter {
        private final List<Models.CardItem> allItems=new ArrayList<>(), items=new ArrayList<>();
        /**
         * Maps userCardId to the count chosen for decomposition. Insertion order is kept in
         * snapshots.
         */
        private final Map<Integer,Integer> selected=new LinkedHashMap<>(); private String filter="ghost";
        private boolean decomposeMode; private Runnable selectionChanged;
        CardAlbumAdapter(List<Models.CardItem> source){replaceAll(source);}
        void replaceAll(List<Models.CardItem> source){allItems.clear();if(source!=null)allItems.addAll(source);applyFilter();}
        /**
         * A null filter falls back to "ghost".
         */
        void setFilter(String value){filter=value==null?"ghost":value;applyFilter();}
        void setSelectionChanged(Runnable changed){selectionChanged=changed;}
        boolean isDecomposeMode(){return decomposeMode;}
        /**
         * Leaving decompose mode discards every selection.
         */
        void setDecomposeMode(boolean enabled){decomposeMode=enabled;if(!enabled)selected.clear();notifyDataSetChanged();selectionChanged();}
        // Stepping past the maximum wraps the selection back to zero.
        void increment(Models.CardItem item,boolean max){if(!decomposeMode||item==null||item.userCardId<=0||item.maxDecompose<=0)return;int next=selected.containsKey(item.userCardId)?selected.get(item.userCardId):0;next=max?item.maxDecompose:next+1;next=next<=item.maxDecompose?next:0;if(next<=0)selected.remove(item.userCardId);else selected.put(item.userCardId,next);notifyDataSetChanged();selectionChanged();}
        /**
         * Only cards visible under the current filter are set to their maximum. Selections under
         * other filters are kept.
         */
        void selectAllVisible(){if(!decomposeMode)return;for(Models.CardItem item:items)if(item!=null&&item.userCardId>0&&item.maxDecompose>0)selected.put(item.userCardId,item.maxDecompose);notifyDataSetChanged();selectionChanged();}
        void clearSelection(){selected.clear();notifyDataSetChanged();selectionChanged();}
        /**
         * Clamps the stored count into 0..maxDecompose.
         */
        int selectedFor(Models.CardItem item){if(item==null||!selected.containsKey(item.userCardId))return 0;return Math.min(item.maxDecompose,Math.max(0,selected.get(item.userCardId)));}
        /**
         * Sums over all cards, not only the visible ones, so selections made under other filters
         * still count.
         */
        int selectedCount(){int total=0;for(Models.CardItem item:allItems)total+=selectedFor(item);return total;}
        int selectedShardGain(){int total=0;for(Models.CardItem item:allItems)if(item!=null)total+=selectedFor(item)*item.shardValue;return total;}
        int eligibleVisibleCount(){int total=0;for(Models.CardItem item:items)if(item!=null&&item.maxDecompose>0)total++;return total;}
        Map<Integer,Integer> selectedSnapshot(){return new LinkedHashMap<>(selected);}
        private void selectionChanged(){if(selectionChanged!=null)selectionChanged.run();}
        private void applyFilter(){items.clear();for(Models.CardItem item:allItems)if(item!=null&&filter.equals(item.type))items.add(item);notifyDataSetChanged();}
        // Each list row shows three cards.
        public int getCount(){return(items.size()+2)/3;}
        /**
         * Row i starts at card i*3. With 7 cards there are (7+2)/3 = 3 rows, and the last row
         * holds only card 6.
         */
        public Models.CardItem getItem(int index){int base=index*3;return base>=0&&base<items.size()?items.get(base):null;}
        /**
         * Falls back to the row index when the row has no first card.
         */
        public long getItemId(int index){Models.CardItem item=getItem(index);return item!=null?item.id:index;}
        public View getView(int index,View convert,ViewGroup parent){CardAlbumRow row=convert instanceof CardAlbumRow?(CardAlbumRow)convert:new CardAlbumRow(this);row.bind(index*3);return row;}
        Models.CardItem itemAt(int index){return index>=0&&index<items.size()?items.get(index):null;}
    }
    final class NativeChatScreen {
        private int lastMessageId; private boolean loading; boolean sending; private Models.ChatState state;
        private final LinearLayout messages = Ui.column(MainActivity.this);
        private final ScrollView scroll = new ScrollView(MainActivity.this);
        private final EditText input = Ui.input(MainActivity.this, "输入消息", false);
        private final Button send = Ui.button(MainActivity.this, "发送", true);
        private final NativeViews.AvatarView headerAvatar = new NativeViews.AvatarView(MainActivity.this);
        private final TextView headerName = Ui.text(MainActivity.this, "私信", 15, Ui.TEXT);
        private final TextView headerMeta = Ui.text(MainActivity.this, "正在连接…", 10, Ui.MUTED);
        private final TextView attachmentStatus = Ui.text(MainActivity.this, "", 10, Ui.MUTED);
        private final HorizontalScrollView attachmentStrip = new HorizontalScrollView(MainActivity.this);
        private final LinearLayout attachmentPreview = Ui.row(MainActivity.this);
        final List<AttachmentPick> files;
        private final Set<Integer> animatedMessageIds;
        private String lastDate;
        private final Runnable poll;
        private final int generation;
        private final int otherId;

        NativeChatScreen(int generation, int otherId) {
            attachmentStrip.addView(attachmentPreview);
            files = new ArrayList<>();
            animatedMessageIds = new HashSet<>();
            lastDate = "";
            // Polls only while this conversation is still the one shown on the chat tab.
            poll = new Runnable() { public void run() {
                // A screen built under an older socialPageGeneration stops loading, even if the
                // same user is reopened later.
                if (NativeChatScreen.this.generation == socialPageGeneration && nativeConversationOpen
                        && nativeConversationUserId == NativeChatScreen.this.otherId && activeTab == 4) {
                    NativeChatScreen.this.loadIncremental();
                }
            } };
            // Assigned after poll is built. This is valid because poll reads these fields only
            // when it runs.
            this.generation = generation;
            this.otherId = otherId;
        }
    }
}
