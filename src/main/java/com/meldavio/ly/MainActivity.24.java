package com.meldavio.ly;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private ApiClient api;
    private int cardPageGeneration;
    private ListView list;
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private int activeTab = 0;

    /**
     * One screen per cards-page generation. Its token and busy flag are read and written only on
     * the main thread: from click handlers or from callbacks posted to main.
     */
    private final class NativeSynthesisScreen {
        private final int generation;
        private final LinearLayout recipeHost;
        private final TextView status;
        private String token = "";
        private boolean busy;

        /**
         * The generation is captured here so that late network replies can be told apart from
         * replies for a rebuilt page.
         */
        NativeSynthesisScreen(int generation) {
            this.generation = generation;
            recipeHost = Ui.column(MainActivity.this);
            status = Ui.text(MainActivity.this, "", 12, Ui.MUTED);
            status.setGravity(Gravity.CENTER);
        }

        View build() {
            LinearLayout layout = standardContent();
            layout.setPadding(Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 124));
            TextView title = Ui.text(MainActivity.this, "合成", 27, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            layout.addView(title);
            status.setPadding(0, Ui.dp(MainActivity.this, 8), 0, Ui.dp(MainActivity.this, 10));
            layout.addView(status);
            // The spinner stays until load() delivers its result. Both outcomes clear recipeHost.
            recipeHost.addView(Ui.centerProgress(MainActivity.this));
            layout.addView(recipeHost);
            return pageScroll(layout);
        }

        void load() {
            io.execute(new Runnable() {
                @Override
                public void run() {
                    final ApiClient.Result result = api.synthesisState();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // Ignore results that arrive after the cards page was left or rebuilt.
                            if (generation != cardPageGeneration || activeTab != 3) return;
                            if (!result.ok || result.data == null) {
                                status.setText(result.message);
                                recipeHost.removeAllViews();
                                return;
                            }
                            // This token is required by synthesize(). While it is empty, every
                            // synthesis request is dropped.
                            token = ((Models.SynthesisState) result.data).token;
                            status.setText("");
                            render(((Models.SynthesisState) result.data).recipes);
                        }
                    });
                }
            });
        }

        private void render(List<Models.SynthesisRecipe> recipes) {
            recipeHost.removeAllViews();
            // An empty or null list shows a placeholder instead of cards.
            if (recipes == null || recipes.isEmpty()) {
                recipeHost.addView(emptyText("暂无可用合成配方"));
                return;
            }
            for (int index = 0; index < recipes.size(); index++) {
                final Models.SynthesisRecipe recipe = recipes.get(index);
                LinearLayout card = Ui.column(MainActivity.this);
                card.setPadding(Ui.dp(MainActivity.this, 10), Ui.dp(MainActivity.this, 11), Ui.dp(MainActivity.this, 10), Ui.dp(MainActivity.this, 11));
                card.setBackground(Ui.bordered(Color.rgb(16, 17, 23), Color.argb(78, 255, 255, 255), 17, MainActivity.this));

                TextView name = Ui.text(MainActivity.this, recipe.name, 14, Ui.TEXT);
                name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                card.addView(name);

                HorizontalScrollView scroll = new HorizontalScrollView(MainActivity.this);
                scroll.setHorizontalScrollBarEnabled(false);
                scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
                LinearLayout row = Ui.row(MainActivity.this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, Ui.dp(MainActivity.this, 9), 0, Ui.dp(MainActivity.this, 4));
                // recipe.ingredients must be non-null. With n ingredients, n - 1 plus signs are
                // inserted between them.
                for (int ingredientIndex = 0; ingredientIndex < recipe.ingredients.size(); ingredientIndex++) {
                    Models.SynthesisIngredient ingredient = recipe.ingredients.get(ingredientIndex);
                    // The caption shows owned / required. For example, 2 / 3 is not satisfied, so
                    // the image is dimmed and the caption turns red.
                    row.addView(synthesisCard(ingredient.card, ingredient.owned + " / " + ingredient.quantity, ingredient.owned >= ingredient.quantity),
                            new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 78), Ui.dp(MainActivity.this, 146)));
                    if (ingredientIndex + 1 < recipe.ingredients.size()) {
                        TextView plusSign = Ui.text(MainActivity.this, "+", 20, Ui.MUTED);
                        plusSign.setGravity(Gravity.CENTER);
                        row.addView(plusSign, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 28), Ui.dp(MainActivity.this, 112)));
                    }
                }
                TextView equalsSign = Ui.text(MainActivity.this, "=", 21, Ui.TEXT);
                equalsSign.setGravity(Gravity.CENTER);
                row.addView(equalsSign, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 34), Ui.dp(MainActivity.this, 112)));
                // The result card is always drawn as owned. When the result is missing, its
                // caption falls back to a fixed label.
                row.addView(synthesisCard(recipe.result, recipe.result == null ? "成品" : recipe.result.name, true),
                        new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 78), Ui.dp(MainActivity.this, 146)));
                scroll.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                card.addView(scroll);

                Button synthesize = Ui.button(MainActivity.this, "合成", recipe.ready);
                // busy is read only when the card is rendered. Setting busy later does not disable
                // buttons that are already shown.
                synthesize.setEnabled(recipe.ready && !busy);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 43));
                buttonParams.topMargin = Ui.dp(MainActivity.this, 8);
                card.addView(synthesize, buttonParams);
                synthesize.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click handler checks again because the button may still look enabled
                        // while a request is in flight.
                        if (recipe.ready && !busy) synthesize(recipe.key);
                    }
                });
                recipeHost.addView(card);
                // Spacers go only between cards, never after the last one.
                if (index + 1 < recipes.size()) recipeHost.addView(Ui.spacer(MainActivity.this, 10));
            }
        }

        private View synthesisCard(final Models.CardItem card, String caption, boolean owned) {
            LinearLayout layout = Ui.column(MainActivity.this);
            layout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            NativeViews.RarityFrameLayout frame = new NativeViews.RarityFrameLayout(MainActivity.this);
            // A null card gets the "C" frame, no image and no click handler.
            frame.setRarity(card == null ? "C" : card.rarity);
            frame.setPadding(Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2));
            NativeViews.CardMediaView image = new NativeViews.CardMediaView(MainActivity.this, 9);
            if (card != null) image.bind(card.image, card.mediaType, card.animated, 640, false);
            // Unmet ingredients are drawn at 38% opacity.
            image.setAlpha(owned ? 1f : 0.38f);
            frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (card != null) frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCardMedia(card);
                }
            });
            layout.addView(frame, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 72), Ui.dp(MainActivity.this, 108)));

            TextView label = Ui.text(MainActivity.this, caption, 10.5f, owned ? Ui.TEXT : Color.rgb(244, 99, 116));
            label.setGravity(Gravity.CENTER);
            label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 28));
            params.topMargin = Ui.dp(MainActivity.this, 4);
            layout.addView(label, params);
            return layout;
        }

        private void synthesize(final String key) {
            // This blocks a second request while one is running, and blocks any request before
            // state with a token has loaded.
            if (busy || token.length() == 0) return;
            busy = true;
            status.setText("合成中…");
            io.execute(new Runnable() {
                @Override
                public void run() {
                    final ApiClient.Result result = api.synthesize(key, token);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // A reply for a stale screen returns before busy is reset. Only the
                            // current screen clears its flag.
                            if (generation != cardPageGeneration || activeTab != 3) return;
                            busy = false;
                            if (!result.ok || result.data == null) {
                                status.setText(result.message);
                                // On failure the whole state is reloaded, which fetches a new
                                // token and recipe list and replaces the cards.
                                load();
                                return;
                            }
                            status.setText("合成成功");
                            // On success the returned recipes are rendered again, but the token
                            // from the last load is kept.
                            render(((Models.SynthesisState) result.data).recipes);
                        }
                    });
                }
            });
        }
    }

}
