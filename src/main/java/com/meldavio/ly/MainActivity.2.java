package com.meldavio.ly;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class MainActivity extends Activity {
    private ApiClient api; private NativeGamePages nativeGames; private NativeFeaturePages nativeFeatures; FrameLayout pageHost; private View currentPage; private View composeOrb;
    private HorizontalScrollView navScroller; private LinearLayout navTrack; private TextView[] navLabels = new TextView[0];
    private View[] navIndicators = new View[0]; private View[] navSlots = new View[0]; private int[] navTargets = new int[0];
    private int activeTab=0,tabBeforeCardMenu=0,tabBeforeAssetMenu=0,tabBeforeMineMenu=0,tabBeforeGameMenu=0;
    private boolean cardMenu,assetMenu,mineMenu,gameMenu; private View pageBeforeCardMenu,pageBeforeAssetMenu,pageBeforeMineMenu,pageBeforeGameMenu;
    private boolean nativeConversationOpen; private int socialPageGeneration;
    private int nativeConversationUserId; private int nativeMineTarget;
    private NativeChatScreen activeChatScreen;

    private void enterCardMenu(){
        // Every submenu requires a login. Otherwise the login screen opens and the menu state is
        // untouched.
        if(!api.isLoggedIn()){startActivity(new Intent(this,LoginActivity.class));
            return;}
        // Re-entry is ignored so the saved tab and page are not overwritten with submenu state.
        if(cardMenu)return;tabBeforeCardMenu=activeTab;
        pageBeforeCardMenu=currentPage;rebuildCardNavigation(-1);
    }
    // Navigation targets: 100-107 card menu, 200-211 asset menu, 300-303 mine menu, 400-410 game menu.
    private void rebuildCardNavigation(int selected){
        // Labels and targets are parallel arrays, so display order is set here, not by the numeric
        // order of the targets.
        cardMenu=true;assetMenu=false;mineMenu=false;gameMenu=false;rebuildNavigation(new String[]{"抽卡","刮刮乐","合成","皮肤商店","碎片商店","卡册","返回"},new int[]{100,103,104,106,107,102,101},selected,Ui.dp(this,82));
    }
    private void enterAssetMenu(){
        if(!api.isLoggedIn()){startActivity(new Intent(this,LoginActivity.class));
            return;}
        if(assetMenu)return;tabBeforeAssetMenu=activeTab;
        pageBeforeAssetMenu=currentPage;rebuildAssetNavigation(-1);
    }
    private void leaveAssetMenu(){
        // If another page was opened while the asset menu was up, returning lands on the asset tab
        // (2) rather than the tab saved on entry.
        if(!assetMenu)return;boolean changedPage=pageBeforeAssetMenu!=null&&currentPage!=pageBeforeAssetMenu;
        int next=changedPage?2:tabBeforeAssetMenu;
        // The compose orb is shown only on tab 1.
        assetMenu=false;activeTab=next;pageBeforeAssetMenu=null;composeOrb.setVisibility(next==1?View.VISIBLE:View.GONE);
        rebuildPrimaryNavigation(next);
    }
    private void rebuildAssetNavigation(int selected){
        assetMenu=true;cardMenu=false;mineMenu=false;gameMenu=false;rebuildNavigation(new String[]{"货币","任务","图鉴","商店","市场","银行","返回"},new int[]{200,201,202,203,204,205,211},selected,Ui.dp(this,82));
    }
    private void enterMineMenu(){
        if(!api.isLoggedIn()){startActivity(new Intent(this,LoginActivity.class));
            return;}
        if(mineMenu)return;tabBeforeMineMenu=activeTab;
        pageBeforeMineMenu=currentPage;rebuildMineNavigation(-1);
    }
    private void leaveMineMenu(){
        // Same rule as the asset menu. A page opened inside the mine menu makes the return tab 4.
        if(!mineMenu)return;boolean changedPage=pageBeforeMineMenu!=null&&currentPage!=pageBeforeMineMenu;
        int next=changedPage?4:tabBeforeMineMenu;
        mineMenu=false;activeTab=next;pageBeforeMineMenu=null;composeOrb.setVisibility(next==1?View.VISIBLE:View.GONE);
        rebuildPrimaryNavigation(next);
    }
    private void rebuildMineNavigation(int selected){
        mineMenu=true;cardMenu=false;assetMenu=false;gameMenu=false;rebuildNavigation(new String[]{"个人主页","好友","消息","返回"},new int[]{300,301,302,303},selected,Ui.dp(this,88));
    }
    private void enterGameMenu(){
        if(!api.isLoggedIn()){startActivity(new Intent(this,LoginActivity.class));
            return;}
        if(gameMenu)return;tabBeforeGameMenu=activeTab;
        pageBeforeGameMenu=currentPage;rebuildGameNavigation(-1);
    }
    private void leaveGameMenu(){
        // The game menu always returns to the tab saved on entry, whatever page is showing.
        if(!gameMenu)return;gameMenu=false;activeTab=tabBeforeGameMenu;
        pageBeforeGameMenu=null;composeOrb.setVisibility(activeTab==1?View.VISIBLE:View.GONE);
        rebuildPrimaryNavigation(activeTab);
    }
    private void rebuildGameNavigation(int selected){
        gameMenu=true;cardMenu=false;assetMenu=false;mineMenu=false;
        rebuildNavigation(new String[]{"城市养成","身份转盘","轮盘赌","灵异清扫","卡牌对战","AI档案","每日一卦","人生模拟","故事集","角色猜谜","返回"},new int[]{400,401,402,403,404,405,406,407,408,409,410},selected,Ui.dp(this,92));
    }
    private void rebuildNavigation(String[] labels,int[] navigationTargets,int selected,int slotWidth){
        // The track may not exist yet, so nothing is built then. Any running fade is cancelled
        // before the slots are replaced.
        if(navTrack==null)return;navTrack.animate().cancel();navTrack.removeAllViews();navTargets=navigationTargets;
        navLabels=new TextView[labels.length];navIndicators=new View[labels.length];navSlots=new View[labels.length];
        for(int i=0;i<labels.length;i++){
            final int slot=i;final int target=navigationTargets[i];
            FrameLayout button=new FrameLayout(this);navSlots[slot]=button;
            navTrack.addView(button,new LinearLayout.LayoutParams(slotWidth,LinearLayout.LayoutParams.MATCH_PARENT));
            TextView label=Ui.text(this,labels[i],14.5f,Ui.MUTED);label.setGravity(Gravity.CENTER);
            label.setIncludeFontPadding(false);label.setTypeface(Typeface.DEFAULT,Typeface.BOLD);navLabels[slot]=label;
            FrameLayout.LayoutParams labelParams=new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER);
            labelParams.bottomMargin=Ui.dp(this,2);button.addView(label,labelParams);
            View indicator=new View(this);indicator.setBackground(Ui.rounded(Ui.WHITE,2,this));indicator.setAlpha(0f);indicator.setScaleX(.25f);navIndicators[slot]=indicator;
            FrameLayout.LayoutParams indicatorParams=new FrameLayout.LayoutParams(Ui.dp(this,20),Ui.dp(this,2),Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
            indicatorParams.bottomMargin=Ui.dp(this,3);button.addView(indicator,indicatorParams);
            button.setOnTouchListener(NativeViews.pressScale(.96f));
            button.setOnClickListener(new View.OnClickListener(){public void onClick(View v){selectNavigationTarget(target);}});
        }
        // Submenus slide in from 6dp below, and the primary bar from 4dp above.
        updateNavigationSelection(selected,false);navTrack.setAlpha(0f);navTrack.setTranslationY(Ui.dp(this,(cardMenu||assetMenu||mineMenu||gameMenu)?6:-4));navTrack.setTranslationX(0f);
        navTrack.animate().alpha(1f).translationY(0f).setDuration(260).setInterpolator(new DecelerateInterpolator(1.8f)).start();
        // With nothing selected, no slot triggers centring, so the bar is reset to its start.
        if(selected<0)navScroller.post(new Runnable(){public void run(){navScroller.scrollTo(0,0);}});
    }
    private void selectNavigationTarget(final int target){
        if(target==100){showCardDraw();return;}if(target==102){showCardAlbum();return;}
        if(target==103){showNativeScratch();return;}if(target==104){showNativeSynthesis();return;}
        if(target==106){showNativeSkinShop();return;}if(target==107){showNativeShardShop();return;}
        if(target==101){leaveCardMenu();return;}if(target==211){leaveAssetMenu();return;}
        // The exit targets are checked before the 400-409 range, so 410 never reaches
        // showNativeGame.
        if(target==303){leaveMineMenu();return;}if(target==410){leaveGameMenu();return;}
        if(target>=400&&target<=409){showNativeGame(target);return;}
        // The tab and highlight are set before the account page is shown.
        if(target==300){activeTab=4;updateNavigationSelection(300,true);showAccount();return;}
        if(target==200){showNativeWallet();return;}if(target==201){showNativeTasks();return;}
        if(target==202){showNativeAsset("collection","图鉴",target);return;}if(target==203){showNativeAsset("shop","商店",target);return;}
        if(target==204){showNativeAsset("market","市场",target);return;}if(target==205){showNativeAsset("bank","银行",target);return;}
        if(target==301){showNativeFriends();return;}if(target==302){showNativeMessages();return;}
        // Anything not matched above is treated as a primary tab id.
        selectTab(target);
    }
    private View buildComposeOrb(){
        FrameLayout orb=new FrameLayout(this);
        orb.setBackground(Ui.bordered(Color.argb(248,250,250,252),Color.argb(130,255,255,255),29,this));
        orb.setElevation(Ui.dp(this,18));
        NativeViews.VectorIconView icon=new NativeViews.VectorIconView(this,"pen");icon.setIconColor(Ui.BLACK);
        orb.addView(icon,new FrameLayout.LayoutParams(Ui.dp(this,27),Ui.dp(this,27),Gravity.CENTER));
        orb.setContentDescription("发布帖子");orb.setOnTouchListener(NativeViews.pressScale(.86f));
        // The composer opens at once. The rotation nudge and its reset to 0 play independently.
        orb.setOnClickListener(new View.OnClickListener(){public void onClick(final View v){v.animate().rotationBy(12f).setDuration(150).withEndAction(new Runnable(){public void run(){v.animate().rotation(0).setDuration(220).start();}}).start();showComposer();}});
        return orb;
    }
    /**
     * Any id not listed, for example 6, opens settings.
     */
    private void selectTab(int target){ if(target==0)showHome(); else if(target==1)showForum(false); else if(target==2)enterAssetMenu(); else if(target==3)enterCardMenu(); else if(target==7)enterGameMenu(); else if(target==4)enterMineMenu(); else if(target==5)showNotices(); else if(target==8)showDonation(); else showSettings(); }
    /**
     * If a submenu is open and the new tab is not its own, the primary bar is rebuilt. With no
     * submenu open, only the highlight moves. With the owning submenu open, the bar is left alone.
     */
    private void setActiveTab(int id){ activeTab=id; composeOrb.setVisibility(id==1?View.VISIBLE:View.GONE); if(id!=0)stopHomeClock(); if((id!=3&&cardMenu)||(id!=2&&assetMenu)||(id!=4&&mineMenu)||(id!=7&&gameMenu))rebuildPrimaryNavigation(id); else if(!cardMenu&&!assetMenu&&!mineMenu&&!gameMenu)updateNavigationSelection(id,true); }
    private void updateNavigationSelection(int selected,boolean animate){
        for(int i=0;i<navLabels.length;i++){
            // The length check keeps a label without a matching target unselected.
            boolean active=i<navTargets.length&&navTargets[i]==selected; navLabels[i].setTextColor(active?Ui.TEXT:Ui.MUTED);
            if(animate){navLabels[i].animate().translationY(active?-Ui.dp(this,2):0f).setDuration(240).start();navIndicators[i].animate().alpha(active?1f:0f).scaleX(active?1f:.25f).setDuration(260).start();}
            else{navLabels[i].setTranslationY(active?-Ui.dp(this,2):0f);navIndicators[i].setAlpha(active?1f:0f);navIndicators[i].setScaleX(active?1f:.25f);}
            // Posted so the slot has been laid out before it is measured. This scrolls so the
            // active slot sits centred, clamped at 0. Example: slot left 300, scroller width 400,
            // slot width 82 gives (400-82)/2=159, so it scrolls to 141.
            if(active&&navScroller!=null&&i<navSlots.length){final View activeSlot=navSlots[i];navScroller.post(new Runnable(){public void run(){int max=Math.max(0,activeSlot.getLeft()-Math.max(0,(navScroller.getWidth()-activeSlot.getWidth())/2));if(animate)navScroller.smoothScrollTo(max,0);else navScroller.scrollTo(max,0);}});}
        }
    }
    private void replacePage(View page){
        View old=currentPage;
        // Leaving a native game page releases the game resources.
        if(old!=null&&"ygz-native-game-page-v154".equals(old.getTag())&&!"ygz-native-game-page-v154".equals(page.getTag())&&nativeGames!=null)nativeGames.dispose();
        currentPage=page;
        // The new page is added before the old one is removed, so the host is never left empty.
        // The old page's pending animation is cancelled before removal.
        pageHost.addView(page,new FrameLayout.LayoutParams(-1,-1));
        page.setAlpha(1f);
        page.setTranslationY(0f);
        if(old!=null){old.animate().cancel();pageHost.removeView(old);}
    }
    private ScrollView pageScroll(LinearLayout content){
        ScrollView page=new ScrollView(this);
        page.setFillViewport(true);
        page.setClipChildren(false);
        page.setClipToPadding(false);
        page.setOverScrollMode(View.OVER_SCROLL_NEVER);
        page.setBackgroundColor(Ui.BG);
        page.addView(content,new FrameLayout.LayoutParams(-1,-2));
        return page;
    }
    private LinearLayout standardContent(){
        LinearLayout content=Ui.column(this);
        content.setClipChildren(false);
        content.setClipToPadding(false);
        content.setPadding(Ui.dp(this,18),Ui.dp(this,22),Ui.dp(this,18),Ui.dp(this,112));
        return content;
    }
    private void showNativeGame(int target){
        // Targets 400-408 are matched in turn. Anything else, including 409, falls through to the
        // guessing page at the end.
        if(target==400){activeTab=7;updateNavigationSelection(target,true);
            composeOrb.setVisibility(View.GONE);replacePage(nativeGames.city());return;}
        if(target==401){activeTab=7;updateNavigationSelection(target,true);
            composeOrb.setVisibility(View.GONE);replacePage(nativeGames.identity());return;}
        if(target==402){activeTab=7;updateNavigationSelection(target,true);
            composeOrb.setVisibility(View.GONE);replacePage(nativeGames.roulette());return;}
        if(target==403){activeTab=7;updateNavigationSelection(target,true);
            composeOrb.setVisibility(View.GONE);replacePage(nativeGames.cleaning());return;}
        if(target==404){activeTab=7;updateNavigationSelection(target,true);
            // The card battle opens in a separate activity, so the current page and compose orb
            // are left unchanged.
            openWebFeature("卡牌对战","card_battle.php");return;}
        if(target==405){activeTab=7;updateNavigationSelection(target,true);
            composeOrb.setVisibility(View.GONE);replacePage(nativeFeatures.aiArchive());return;}
        if(target==406){activeTab=7;updateNavigationSelection(target,true);
            composeOrb.setVisibility(View.GONE);replacePage(nativeFeatures.divination());return;}
        if(target==407){activeTab=7;updateNavigationSelection(target,true);
            composeOrb.setVisibility(View.GONE);replacePage(nativeFeatures.lifeSimulation());return;}
        if(target==408){activeTab=7;updateNavigationSelection(target,true);
            composeOrb.setVisibility(View.GONE);replacePage(nativeFeatures.stories());return;}
        activeTab=7;updateNavigationSelection(target,true);
        composeOrb.setVisibility(View.GONE);replacePage(nativeFeatures.guess());
    }
    private void openWebFeature(String title,String route){
        if(!api.isLoggedIn()){startActivity(new Intent(this,LoginActivity.class));return;}
        Intent intent=new Intent(this,WebFeatureActivity.class);
        intent.putExtra("title",title==null?"":title);
        // A null title becomes empty and a null route becomes index.php.
        intent.putExtra("route",route==null?"index.php":route);
        startActivity(intent);
    }
    private int beginNativeMinePage(int target){if(!api.isLoggedIn()){startActivity(new Intent(this,LoginActivity.class));
        // On first entry from outside the mine menu, the return tab and page are recorded, and the
        // bar is built with the target already selected.
        return -1;}if(!mineMenu){tabBeforeMineMenu=activeTab;pageBeforeMineMenu=currentPage;
        rebuildMineNavigation(target);}activeTab=4;composeOrb.setVisibility(View.GONE);
        updateNavigationSelection(target,true);nativeMineTarget=target;nativeConversationOpen=false;
        // Each call returns a new, larger generation number, which is handed to the screen being
        // built. A return of -1 means the login screen was started instead.
        nativeConversationUserId=0;activeChatScreen=null;setBottomNavigationVisible(true);return ++socialPageGeneration;}
    private void showNativeFriends(){int generation=beginNativeMinePage(301);if(generation<0)return;NativeSocialScreen screen=new NativeSocialScreen(generation,true);replacePage(screen.build());screen.load();}
    private void showNativeMessages(){int generation=beginNativeMinePage(302);if(generation<0)return;NativeSocialScreen screen=new NativeSocialScreen(generation,false);replacePage(screen.build());screen.load();}
    /**
     * A user id of zero or less falls back to the message list. An open chat hides the bottom
     * navigation.
     */
    private void showNativeConversation(int userId){if(userId<=0){showNativeMessages();return;}int generation=beginNativeMinePage(302);if(generation<0)return;nativeConversationOpen=true;nativeConversationUserId=userId;NativeChatScreen screen=new NativeChatScreen(generation,userId);activeChatScreen=screen;setBottomNavigationVisible(false);replacePage(screen.build());screen.load();}
}
