package com.meldavio.ly;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Network calls run on the four-thread io pool, and every result is posted back through main,
 * because the views built here may only be touched on the UI thread.
 */
public final class MainActivity extends Activity {
    private ApiClient api;
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());

    private int activeTab = 0;
    /**
     * Each built shop screen captures this value, and async callbacks drop their result once it
     * has moved on, so a stale load cannot write into a page that is no longer shown.
     */
    private int cardPageGeneration;

    /**
     * Skin shop page bound to one cardPageGeneration; its callbacks only apply while that
     * generation is current and activeTab is 3.
     */
    private final class NativeSkinShopScreen {
        private final int generation;
        private final TextView balance;
        private final TextView status;
        private final LinearLayout poolHost;
        private Models.SkinShopState state;
        /**
         * True while an exchange request is in flight; render() reads it to disable every exchange
         * button, not just the one tapped.
         */
        private boolean busy;

        NativeSkinShopScreen(int generation) {
            this.generation = generation;
            balance = Ui.text(MainActivity.this, "—", 17, Ui.TEXT);
            status = Ui.text(MainActivity.this, "", 11.5f, Ui.MUTED);
            poolHost = Ui.column(MainActivity.this);
        }

        View build() {
            LinearLayout page = standardContent();
            page.setPadding(Ui.dp(MainActivity.this,14), Ui.dp(MainActivity.this,16), Ui.dp(MainActivity.this,14), Ui.dp(MainActivity.this,124));
            TextView title = Ui.text(MainActivity.this, "皮肤商店", 27, Ui.TEXT);
            title.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
            page.addView(title);
            page.addView(Ui.spacer(MainActivity.this,10));
            page.addView(shopBalanceBox(balance), new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this,54)));
            status.setGravity(Gravity.CENTER);
            status.setPadding(0,Ui.dp(MainActivity.this,9),0,Ui.dp(MainActivity.this,7));
            page.addView(status);
            page.addView(poolHost);
            return pageScroll(page);
        }

        /**
         * Shows a loading text, then fills state on success or shows the server message on
         * failure; a reply arriving after the page changed is ignored.
         */
        void load() {
            status.setText("加载中…");
            io.execute(new Runnable(){public void run(){
                ApiClient.Result result=api.skinShopState();
                main.post(new Runnable(){public void run(){
                    // Tab 3 is the tab these shop screens live on; a reply for another generation
                    // or tab is discarded untouched.
                    if(generation!=cardPageGeneration||activeTab!=3)return;
                    if(result.ok&&result.data!=null){
                        state=(Models.SkinShopState)result.data;
                        balance.setText(String.valueOf(state.shards));
                        status.setText("");
                        render();
                    } else status.setText(result.message);
                }});
            }});
        }

        /**
         * Rebuilds every pool panel from state, so it runs again after any change to busy, shards
         * or ownership.
         */
        private void render() {
            poolHost.removeAllViews();
            if(state==null||state.pools.isEmpty()){poolHost.addView(emptyText("暂无可兑换皮肤"));return;}
            for(int i=0;i<state.pools.size();i++){
                final Models.SkinShopPool pool=state.pools.get(i);
                LinearLayout panel=shopPanel();
                LinearLayout head=Ui.row(MainActivity.this);
                head.setGravity(Gravity.CENTER_VERTICAL);
                TextView grade=Ui.text(MainActivity.this,pool.grade+"皮肤",15,Ui.TEXT);
                grade.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);
                head.addView(grade,new LinearLayout.LayoutParams(0,-2,1));
                head.addView(Ui.text(MainActivity.this,pool.cost+" 碎片",11,Ui.MUTED));
                panel.addView(head);
                android.widget.HorizontalScrollView scroller=new android.widget.HorizontalScrollView(MainActivity.this);
                scroller.setHorizontalScrollBarEnabled(false);
                scroller.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
                LinearLayout row=Ui.row(MainActivity.this);
                row.setPadding(0,Ui.dp(MainActivity.this,10),0,Ui.dp(MainActivity.this,9));
                for(Models.SkinShopPreview preview:pool.previews){
                    row.addView(skinShopPreview(preview),new LinearLayout.LayoutParams(Ui.dp(MainActivity.this,88),Ui.dp(MainActivity.this,154)));
                    row.addView(Ui.spacer(MainActivity.this,9));
                }
                // A pool with no previews still gets its panel and footer, with a placeholder in
                // the scroll row.
                if(pool.previews.isEmpty())row.addView(emptyText("该区域暂无皮肤"));
                scroller.addView(row,new android.widget.FrameLayout.LayoutParams(-2,-2));
                panel.addView(scroller);
                LinearLayout footer=Ui.row(MainActivity.this);
                footer.setGravity(Gravity.CENTER_VERTICAL);
                footer.addView(Ui.text(MainActivity.this,"未拥有 "+pool.remaining+" 款",11,Ui.MUTED),new LinearLayout.LayoutParams(0,-2,1));
                // Precedence matters: an all-owned pool reads as owned even when shards are also
                // short.
                Button exchange=Ui.button(MainActivity.this,pool.remaining<=0?"已全部拥有":(state.shards<pool.cost?"碎片不足":"随机兑换"),true);
                exchange.setEnabled(!busy&&pool.remaining>0&&state.shards>=pool.cost);
                footer.addView(exchange,new LinearLayout.LayoutParams(Ui.dp(MainActivity.this,120),Ui.dp(MainActivity.this,42)));
                panel.addView(footer);
                exchange.setOnClickListener(new View.OnClickListener(){public void onClick(View v){exchange(pool);}});
                poolHost.addView(panel);
                // Spacers go only between panels, so the last panel has none below it.
                if(i+1<state.pools.size())poolHost.addView(Ui.spacer(MainActivity.this,11));
            }
        }

        private View skinShopPreview(final Models.SkinShopPreview preview){
            LinearLayout item=Ui.column(MainActivity.this);
            item.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
            NativeViews.RarityFrameLayout frame=new NativeViews.RarityFrameLayout(MainActivity.this);
            // "普通" maps to C, "稀有" to A, and every other grade, including unknown ones, to S+.
            frame.setRarity("普通".equals(preview.grade)?"C":"稀有".equals(preview.grade)?"A":"S+");
            frame.setPadding(Ui.dp(MainActivity.this,2),Ui.dp(MainActivity.this,2),Ui.dp(MainActivity.this,2),Ui.dp(MainActivity.this,2));
            NativeViews.CardMediaView media=new NativeViews.CardMediaView(MainActivity.this,9);
            media.bind(preview.image,preview.mediaType,preview.animated,540,false);
            // Owned skins stay visible but dimmed to 0.42 alpha.
            media.setAlpha(preview.owned?.42f:1f);
            frame.addView(media,new android.widget.FrameLayout.LayoutParams(-1,-1));
            item.addView(frame,new LinearLayout.LayoutParams(Ui.dp(MainActivity.this,82),Ui.dp(MainActivity.this,123)));
            TextView label=Ui.text(MainActivity.this,preview.owned?"已拥有":preview.name,9.5f,preview.owned?Ui.MUTED:Ui.TEXT);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            label.setEllipsize(android.text.TextUtils.TruncateAt.END);
            item.addView(label,new LinearLayout.LayoutParams(-1,Ui.dp(MainActivity.this,28)));
            frame.setOnClickListener(new View.OnClickListener(){public void onClick(View v){showSkinReward(preview,"皮肤预览");}});
            return item;
        }

        /**
         * The guard repeats the button's enable rule so a second tap before render() disables the
         * button does nothing.
         */
        private void exchange(final Models.SkinShopPool pool){
            if(busy||state==null||pool.remaining<=0||state.shards<pool.cost)return;
            // busy is set before render() so the redrawn buttons are already disabled while the
            // request runs.
            busy=true;status.setText("兑换中…");render();
            io.execute(new Runnable(){public void run(){
                ApiClient.Result result=api.exchangeSkin(pool.grade,state.token);
                main.post(new Runnable(){public void run(){
                    // If the page changed meanwhile, this returns before clearing busy; only the
                    // discarded screen keeps the flag.
                    if(generation!=cardPageGeneration||activeTab!=3)return;
                    busy=false;
                    if(result.ok&&result.data!=null){
                        state.shards=((Models.SkinShopResult)result.data).shards;
                        // Local count is clamped at 0 so a repeated or late success cannot push it
                        // negative.
                        pool.remaining=Math.max(0,pool.remaining-1);
                        if(((Models.SkinShopResult)result.data).skin!=null){
                            // Ownership is matched by id, so the preview of the won skin dims
                            // without a reload.
                            for(Models.SkinShopPreview preview:pool.previews)if(preview.id==((Models.SkinShopResult)result.data).skin.id)preview.owned=true;
                        }
                        balance.setText(String.valueOf(state.shards));
                        status.setText(((Models.SkinShopResult)result.data).message);
                        render();
                        if(((Models.SkinShopResult)result.data).skin!=null)showSkinReward(((Models.SkinShopResult)result.data).skin,"获得皮肤");
                    } else {status.setText(result.message);render();}
                }});
            }});
        }
    }

    private final class NativeShardShopScreen {
        private final int generation;
        private final TextView balance;
        private final TextView status;
        private final LinearLayout optionHost;
        private Models.ShardShopState state;
        private boolean busy;

        NativeShardShopScreen(int generation) {
            this.generation = generation;
            balance = Ui.text(MainActivity.this, "—", 17, Ui.TEXT);
            status = Ui.text(MainActivity.this, "", 11.5f, Ui.MUTED);
            optionHost = Ui.column(MainActivity.this);
        }

        View build() {
            LinearLayout page = standardContent();
            page.setPadding(Ui.dp(MainActivity.this,14), Ui.dp(MainActivity.this,16), Ui.dp(MainActivity.this,14), Ui.dp(MainActivity.this,124));
            TextView title = Ui.text(MainActivity.this, "碎片商店", 27, Ui.TEXT);
            title.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
            page.addView(title);
            page.addView(Ui.spacer(MainActivity.this,10));
            page.addView(shopBalanceBox(balance), new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this,54)));
            status.setGravity(Gravity.CENTER);
            status.setPadding(0,Ui.dp(MainActivity.this,9),0,Ui.dp(MainActivity.this,7));
            page.addView(status);
            page.addView(optionHost);
            return pageScroll(page);
        }

        void load() {
            status.setText("加载中…");
            io.execute(new Runnable(){public void run(){
                ApiClient.Result result=api.shardShopState();
                main.post(new Runnable(){public void run(){
                    if(generation!=cardPageGeneration||activeTab!=3)return;
                    if(result.ok&&result.data!=null){
                        state=(Models.ShardShopState)result.data;
                        balance.setText(String.valueOf(state.shards));
                        status.setText("");
                        render();
                    } else status.setText(result.message);
                }});
            }});
        }

        /**
         * Lays options out two per row, each cell with weight 1.
         */
        private void render() {
            optionHost.removeAllViews();
            if(state==null||state.options.isEmpty()){optionHost.addView(emptyText("暂无可兑换卡牌"));return;}
            for(int i=0;i<state.options.size();i+=2){
                LinearLayout row=Ui.row(MainActivity.this);
                row.setGravity(Gravity.TOP);
                for(int j=0;j<2;j++){
                    int position=i+j;
                    // An odd last option is paired with an empty View so it keeps half width; for
                    // 3 options the rows are [0,1] and [2,filler].
                    View card=position<state.options.size()?shardShopOptionCard(state.options.get(position)):new View(MainActivity.this);
                    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1);
                    if(j>0)params.leftMargin=Ui.dp(MainActivity.this,10);
                    row.addView(card,params);
                }
                optionHost.addView(row);
                if(i+2<state.options.size())optionHost.addView(Ui.spacer(MainActivity.this,10));
            }
        }

        private View shardShopOptionCard(final Models.ShardShopOption option){
            LinearLayout card=Ui.column(MainActivity.this);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setPadding(Ui.dp(MainActivity.this,12),Ui.dp(MainActivity.this,14),Ui.dp(MainActivity.this,12),Ui.dp(MainActivity.this,12));
            card.setBackground(Ui.bordered(Color.rgb(14,15,21),Color.argb(72,255,255,255),18,MainActivity.this));
            NativeViews.RarityFrameLayout frame=new NativeViews.RarityFrameLayout(MainActivity.this);
            frame.setRarity(option.rarity);
            frame.setPadding(Ui.dp(MainActivity.this,2),Ui.dp(MainActivity.this,2),Ui.dp(MainActivity.this,2),Ui.dp(MainActivity.this,2));
            if(!option.previews.isEmpty()){
                final NativeViews.CardMediaView preview=new NativeViews.CardMediaView(MainActivity.this,12);
                // The one-element array lets the click listener and rotate runnable share a
                // mutable index; masking with 0x7fffffff keeps the hash non-negative before the
                // modulo.
                final int[] previewIndex={((option.key+System.nanoTime()).hashCode()&0x7fffffff)%option.previews.size()};
                Models.CardItem first=option.previews.get(previewIndex[0]);
                preview.bind(first.image,first.mediaType,first.animated,720,false);
                frame.addView(preview,new android.widget.FrameLayout.LayoutParams(-1,-1));
                frame.setContentDescription(option.label+"兑换池，当前展示"+first.name);
                frame.setOnClickListener(new View.OnClickListener(){public void onClick(View v){openCardMedia(option.previews.get(previewIndex[0]));}});
                // Rotation needs at least two previews, since the step below divides by size-1.
                if(option.previews.size()>1){
                    // cycle the shown card while this page stays visible
                    final Runnable[] rotate=new Runnable[1];
                    rotate[0]=new Runnable(){public void run(){
                        // The loop ends itself once the view is detached or the page or tab
                        // changes, because it only reposts from here.
                        if(generation!=cardPageGeneration||activeTab!=3||preview.getWindowToken()==null)return;
                        // step lies in 1..size-1, so the next card always differs; with 4 previews
                        // step is 1, 2 or 3.
                        int step=1+Math.abs((int)(System.nanoTime()&Integer.MAX_VALUE))%(option.previews.size()-1);
                        previewIndex[0]=(previewIndex[0]+step)%option.previews.size();
                        final Models.CardItem item=option.previews.get(previewIndex[0]);
                        // Cancelling first keeps a still-running fade from overlapping the new
                        // one.
                        preview.animate().cancel();
                        preview.animate().alpha(.12f).setDuration(140).withEndAction(new Runnable(){public void run(){
                            // The 140 ms fade-out can finish after the page changed, so the check
                            // is repeated before rebinding.
                            if(generation!=cardPageGeneration||activeTab!=3)return;
                            preview.bind(item.image,item.mediaType,item.animated,720,false);
                            preview.setAlpha(.12f);
                            preview.animate().alpha(1f).setDuration(320).start();
                            frame.setContentDescription(option.label+"兑换池，当前展示"+item.name);
                        }}).start();
                        // Later swaps come every 2350 ms after the previous one started.
                        main.postDelayed(rotate[0],2350);
                    }};
                    // First swap comes after 1700–2599 ms depending on the option key, so cards on
                    // the same page do not all change together.
                    main.postDelayed(rotate[0],1700+Math.abs(option.key.hashCode()%900));
                }
            } else {
                TextView fallback=Ui.text(MainActivity.this,option.label,18,Ui.TEXT);
                fallback.setGravity(Gravity.CENTER);
                fallback.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);
                fallback.setBackgroundColor(Color.rgb(9,10,14));
                frame.addView(fallback,new android.widget.FrameLayout.LayoutParams(-1,-1));
            }
            card.addView(frame,new LinearLayout.LayoutParams(Ui.dp(MainActivity.this,102),Ui.dp(MainActivity.this,153)));
            TextView name=Ui.text(MainActivity.this,option.title,14,Ui.TEXT);
            name.setGravity(Gravity.CENTER);
            name.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);
            LinearLayout.LayoutParams titleParams=new LinearLayout.LayoutParams(-1,-2);
            titleParams.topMargin=Ui.dp(MainActivity.this,10);
            card.addView(name,titleParams);
            TextView price=Ui.text(MainActivity.this,option.cost+" 灵异碎片",10.5f,Ui.MUTED);
            price.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams priceParams=new LinearLayout.LayoutParams(-1,-2);
            priceParams.topMargin=Ui.dp(MainActivity.this,4);
            card.addView(price,priceParams);
            Button exchange=Ui.button(MainActivity.this,state.shards<option.cost?"碎片不足":"兑换",true);
            exchange.setTextSize(13);
            exchange.setEnabled(!busy&&state.shards>=option.cost);
            LinearLayout.LayoutParams buttonParams=new LinearLayout.LayoutParams(-1,Ui.dp(MainActivity.this,40));
            buttonParams.topMargin=Ui.dp(MainActivity.this,11);
            card.addView(exchange,buttonParams);
            exchange.setOnClickListener(new View.OnClickListener(){public void onClick(View v){exchange(option);}});
            return card;
        }

        /**
         * Same busy and balance guard as the skin shop, so a double tap cannot send two exchanges.
         */
        private void exchange(final Models.ShardShopOption option){
            if(busy||state==null||state.shards<option.cost)return;
            busy=true;status.setText("兑换中…");render();
            io.execute(new Runnable(){public void run(){
                ApiClient.Result result=api.exchangeShardCard(option.key,state.token);
                main.post(new Runnable(){public void run(){
                    if(generation!=cardPageGeneration||activeTab!=3)return;
                    busy=false;
                    if(result.ok&&result.data!=null){
                        state.shards=((Models.ShardShopResult)result.data).shards;
                        balance.setText(String.valueOf(state.shards));
                        status.setText("");
                        render();
                        // The card dialog is shown only after render(), so the page behind it
                        // already shows the new balance.
                        if(((Models.ShardShopResult)result.data).card!=null)showObtainedCard(((Models.ShardShopResult)result.data).card,"");
                    } else {status.setText(result.message);render();}
                }});
            }});
        }
    }

    /**
     * name and mime keep these defaults when no better value is set; size stays 0 until assigned.
     */
    private static final class AttachmentPick {
        Uri uri;
        String name = "附件";
        String mime = "application/octet-stream";
        long size;
    }
}
