package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private ApiClient api;
    private int activeTab = 0;
    private int assetPageGeneration;

    /**
     * Network calls run on this pool. Their results are always posted back through main before
     * touching views or state.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * One asset tab screen. generation ties background results to this instance: results are
     * applied only while it matches assetPageGeneration and tab 2 is active.
     */
    final class NativeAssetScreen {
		private final int generation;
		private final String section;
		private final String title;
		private Models.AssetState state;
		private boolean busy;
		private String marketFilter = "home";

		private View bankEntryArtwork(Models.AssetItem item, int icon) {
			FrameLayout art = new FrameLayout(MainActivity.this);
			art.setClipChildren(false);
			art.setClipToPadding(false);
			// The gradient runs from the icon colour lightened by 30 per channel (clamped at 255),
			// through the icon colour, to it darkened by 18 (clamped at 0). For example,
			// rgb(240,100,10) gives (255,130,40) and (222,82,0).
			GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
				Color.argb(255, Math.min(255, Color.red(icon)+30), Math.min(255, Color.green(icon)+30), Math.min(255, Color.blue(icon)+30)),
				icon,
				Color.rgb(Math.max(0, Color.red(icon)-18), Math.max(0, Color.green(icon)-18), Math.max(0, Color.blue(icon)-18))
			});
			fill.setCornerRadius(Ui.dp(MainActivity.this, 15));
			fill.setStroke(Ui.dp(MainActivity.this, 1), Color.argb(105, 255, 255, 255));
			art.setBackground(fill);
			art.setElevation(Ui.dp(MainActivity.this, 8));
			art.setTranslationZ(Ui.dp(MainActivity.this, 1));
			ImageView mark = new ImageView(MainActivity.this);
			// Deposits get the deposit mark and active loans get the loan mark. Inactive loans and
			// every other type fall back to the repay mark.
			mark.setImageResource("deposit".equals(item.type) ? R.drawable.ic_bank_deposit :
				("loan".equals(item.type) && item.active ? R.drawable.ic_bank_loan : R.drawable.ic_bank_repay));
			mark.setColorFilter(Ui.WHITE);
			mark.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			art.addView(mark, new FrameLayout.LayoutParams(Ui.dp(MainActivity.this, 34), Ui.dp(MainActivity.this, 34), Gravity.CENTER));
			View sheen = new View(MainActivity.this);
			GradientDrawable gloss = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.argb(74, 255, 255, 255), Color.TRANSPARENT, Color.argb(48, 0, 0, 0)});
			gloss.setCornerRadius(Ui.dp(MainActivity.this, 15));
			sheen.setBackground(gloss);
			art.addView(sheen, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			// A slight X/Y tilt gives the tile a 3D look. Clipping is off on the frame so the
			// raised tile is not clipped by its own bounds.
			art.setRotationX(2.2F);
			art.setRotationY(-2.2F);
			return art;
		}

		/**
		 * Maps an item to the action key sent to the server. The result is "" when nothing
		 * applies: unknown market types, inactive bank items, and any other section.
		 */
		private String actionForItem(Models.AssetItem item) {
			if ("collection".equals(section)) return "collection_equip";
			if ("shop".equals(section)) return "shop_purchase";
			if ("market".equals(section)) {
				if ("inventory".equals(item.type)) return "market_create";
				if ("fixed".equals(item.type)) return "market_buyout";
				if ("auction".equals(item.type)) return "market_bid";
			}
			// Bank actions exist only for active items. A finished deposit or loan has no button.
			if ("bank".equals(section) && item.active) {
				if ("deposit".equals(item.type)) return "bank_withdraw";
				if ("loan".equals(item.type)) return "bank_repay";
			}
			return "";
		}

		private String actionLabel(Models.AssetItem item, String action) {
			// An active item always reads as in use, whatever its type.
			if ("collection_equip".equals(action)) return item.active ? "使用中" : ("frame".equals(item.type) ? "装备" : "佩戴");
			if ("shop_purchase".equals(action)) return item.owned ? "已拥有" : "购买";
			if ("market_create".equals(action)) return "挂牌";
			if ("bank_withdraw".equals(action)) return "取出";
			if ("bank_repay".equals(action)) return "还款";
			// Owned items in the market show "mine" instead of a bid or buy label. Shop items are
			// handled above, so they never reach this line.
			if (item.owned) return "我的";
			return "market_bid".equals(action) ? "出价" : "买入";
		}

		private void performAssetAction(final String action, final Models.AssetItem item, final String amount) {
			// Only one asset request runs at a time. busy is set and rendered before the
			// background call, and cleared only in the main-thread callback. A screen whose result
			// is dropped by the generation check stays busy.
			if (busy) return;
			busy = true;
			render();
			io.execute(new Runnable() { public void run() {
				// The second id is the listing id when the item has one (listingId > 0), otherwise
				// the item id again. With no item, both ids are 0 and the type is empty.
				final ApiClient.Result result = api.assetAction(action, item == null ? 0 : item.id, item == null ? 0 : (item.listingId > 0 ? item.listingId : item.id), amount, 1, item == null ? "" : item.type);
				main.post(new Runnable() { public void run() {
					// Ignore results for a screen that is no longer shown.
					if (generation != assetPageGeneration || activeTab != 2) return;
					busy = false;
					if (result.ok && result.data != null && ((Models.AssetAction) result.data).asset != null) {
						state = ((Models.AssetAction) result.data).asset;
						Ui.toast(MainActivity.this, ((Models.AssetAction) result.data).message);
						render();
					} else {
						Ui.toast(MainActivity.this, result.message);
						render();
					}
				} });
			} });
		}

		private void showMarketListingDialog(final Models.AssetItem item) {
			final Dialog dialog = Ui.dialog(MainActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout panel = assetActionDialogPanel("挂牌出售");
			// The available count shown is at least 1, matching the limit enforced on submit.
			TextView hint = Ui.text(MainActivity.this, item.title + " · 可用 " + Math.max(1, item.quantity), 11, Ui.MUTED);
			hint.setPadding(0, 0, 0, Ui.dp(MainActivity.this, 10));
			panel.addView(hint);
			// The allowed currencies depend on rarity: "SS" allows gold only, "X" allows silver
			// then gold, and everything else uses points. Index 0 is the default shown first.
			final String[] currencies = "SS".equals(item.rarity) ? new String[]{"gold"} : ("X".equals(item.rarity) ? new String[]{"silver", "gold"} : new String[]{"points"});
			final String[] listingType = new String[]{"fixed"};
			final int[] currencyIndex = new int[]{0};
			final Button typeButton = Ui.button(MainActivity.this, "交易方式：一口价", false);
			panel.addView(typeButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 44)));
			typeButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				listingType[0] = "fixed".equals(listingType[0]) ? "auction" : "fixed";
				typeButton.setText("交易方式：" + ("auction".equals(listingType[0]) ? "限时拍卖" : "一口价"));
			} });
			final Button currencyButton = Ui.button(MainActivity.this, "结算货币：" + marketCurrencyLabel(currencies[0]), false);
			LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 44));
			cp.topMargin = Ui.dp(MainActivity.this, 8);
			panel.addView(currencyButton, cp);
			currencyButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				// The button cycles through the allowed currencies and wraps around. With a single
				// currency, the index stays 0.
				currencyIndex[0] = (currencyIndex[0] + 1) % currencies.length;
				currencyButton.setText("结算货币：" + marketCurrencyLabel(currencies[currencyIndex[0]]));
			} });
			final EditText quantity = Ui.input(MainActivity.this, "数量（最多 " + Math.max(1, item.quantity) + "）", false);
			quantity.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			quantity.setText("1");
			final EditText price = Ui.input(MainActivity.this, "售价 / 起拍价", false);
			price.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			final EditText buyout = Ui.input(MainActivity.this, "拍卖一口价（可选）", false);
			buyout.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			final EditText duration = Ui.input(MainActivity.this, "有效时长（小时）", false);
			duration.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			duration.setText("24");
			for (EditText edit : new EditText[]{quantity, price, buyout, duration}) {
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 46));
				p.topMargin = Ui.dp(MainActivity.this, 8);
				panel.addView(edit, p);
			}
			TextView rule = Ui.text(MainActivity.this, "SS 仅黄金 · X 可选白银/黄金 · 其他卡牌使用鬼钱", 9.5f, Ui.MUTED);
			rule.setGravity(Gravity.CENTER);
			rule.setPadding(0, Ui.dp(MainActivity.this, 9), 0, 0);
			panel.addView(rule);
			Button submit = Ui.button(MainActivity.this, "确认挂牌", true);
			LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 44));
			sp.topMargin = Ui.dp(MainActivity.this, 9);
			panel.addView(submit, sp);
			submit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				int qty = 0, timeHours = 24;
				// If parsing fails (non-numeric or overflowing text), qty stays 0 and the check
				// below rejects it. A bad duration silently falls back to 24 hours.
				try { qty = Integer.parseInt(quantity.getText().toString().trim()); } catch (Throwable ignored) {}
				try { timeHours = Integer.parseInt(duration.getText().toString().trim()); } catch (Throwable ignored) {}
				// The cap is at least 1, so an item with quantity 0 still allows listing 1. The
				// price is only checked for being non-empty. The buyout may be empty and is passed
				// as typed.
				if (qty <= 0 || qty > Math.max(1, item.quantity) || price.getText().toString().trim().length() == 0) {
					Ui.toast(MainActivity.this, "请检查挂牌数量和价格");
					return;
				}
				Ui.dismissDialog(dialog);
				performMarketCreate(item, listingType[0], currencies[currencyIndex[0]], qty, price.getText().toString(), buyout.getText().toString(), timeHours);
			} });
			showAssetActionDialog(dialog, panel);
		}

		private void performMarketCreate(final Models.AssetItem item, final String listingType, final String currency, final int quantity, final String price, final String buyout, final int hours) {
			if (busy) return;
			busy = true;
			render();
			io.execute(new Runnable() { public void run() {
				final ApiClient.Result result = api.createMarketListing(item, listingType, currency, quantity, price, buyout, hours);
				main.post(new Runnable() { public void run() {
					// This uses the same stale-screen check as performAssetAction, so a result
					// never writes state into a screen that has been replaced or left.
					if (generation != assetPageGeneration || activeTab != 2) return;
					busy = false;
					if (result.ok && result.data != null && ((Models.AssetAction) result.data).asset != null) {
						state = ((Models.AssetAction) result.data).asset;
						// After a listing is created, the market filter switches to the tab that
						// now holds it. Any type other than "fixed" counts as an auction.
						marketFilter = "fixed".equals(listingType) ? "fixed" : "auction";
						Ui.toast(MainActivity.this, ((Models.AssetAction) result.data).message);
						render();
					} else {
						Ui.toast(MainActivity.this, result.message);
						render();
					}
				} });
			} });
		}

		private String marketCurrencyLabel(String code) {
			if ("gold".equals(code)) return "黄金";
			if ("silver".equals(code)) return "白银";
			return "鬼钱";
		}

		private void showConfirmActionDialog(String heading, String message, final String action, final Models.AssetItem item) {
			final Dialog dialog = Ui.dialog(MainActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout panel = assetActionDialogPanel(heading);
			TextView copy = Ui.text(MainActivity.this, message, 11, Ui.MUTED);
			copy.setPadding(0, 0, 0, Ui.dp(MainActivity.this, 12));
			panel.addView(copy);
			Button confirm = Ui.button(MainActivity.this, "确认", true);
			panel.addView(confirm, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 44)));
			confirm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				Ui.dismissDialog(dialog);
				// Confirmed actions carry no amount, so an empty string is sent.
				performAssetAction(action, item, "");
			} });
			showAssetActionDialog(dialog, panel);
		}

		private void showBankRepayDialog(final Models.AssetItem item) {
			final Dialog dialog = Ui.dialog(MainActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout panel = assetActionDialogPanel("贷款还款");
			TextView hint = Ui.text(MainActivity.this, item.title + " · " + item.subtitle, 10.5f, Ui.MUTED);
			hint.setPadding(0, 0, 0, Ui.dp(MainActivity.this, 10));
			panel.addView(hint);
			final EditText amount = Ui.input(MainActivity.this, "还款金额", false);
			amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			panel.addView(amount, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 46)));
			Button confirm = Ui.button(MainActivity.this, "确认还款", true);
			LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 44));
			cp.topMargin = Ui.dp(MainActivity.this, 9);
			panel.addView(confirm, cp);
			confirm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				String value = amount.getText().toString().trim();
				// Empty input leaves the dialog open without feedback.
				if (value.length() == 0) return;
				Ui.dismissDialog(dialog);
				performAssetAction("bank_repay", item, value);
			} });
			showAssetActionDialog(dialog, panel);
		}

		private void showBidDialog(final Models.AssetItem item) {
			final Dialog dialog = Ui.dialog(MainActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout panel = assetActionDialogPanel("出价");
			TextView hint = Ui.text(MainActivity.this, "当前 " + MainActivity.this.formatAmount(item.currentPrice) + " " + marketCurrencyLabel(item.currency) + " · 最低 " + MainActivity.this.formatAmount(item.minBid), 10.5f, Ui.MUTED);
			hint.setPadding(0, 0, 0, Ui.dp(MainActivity.this, 10));
			panel.addView(hint);
			final EditText amount = Ui.input(MainActivity.this, "金额", false);
			amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			// The bid field is prefilled with the minimum bid only when one is set.
			if (item.minBid > 0) amount.setText(String.valueOf(item.minBid));
			panel.addView(amount, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 46)));
			Button bid = Ui.button(MainActivity.this, "确认", true);
			LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 43));
			bp.topMargin = Ui.dp(MainActivity.this, 9);
			panel.addView(bid, bp);
			bid.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				String value = amount.getText().toString().trim();
				if (value.length() == 0) return;
				Ui.dismissDialog(dialog);
				performAssetAction("market_bid", item, value);
			} });
			// The buyout button appears only when the auction has a buyout price. It sends no
			// amount.
			if (item.buyoutPrice > 0) {
				Button buyout = Ui.button(MainActivity.this, "一口价 " + MainActivity.this.formatAmount(item.buyoutPrice) + " " + marketCurrencyLabel(item.currency), false);
				LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 43));
				op.topMargin = Ui.dp(MainActivity.this, 8);
				panel.addView(buyout, op);
				buyout.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					Ui.dismissDialog(dialog);
					performAssetAction("market_buyout", item, "");
				} });
			}
			showAssetActionDialog(dialog, panel);
		}

		private void showBankActionDialog(final boolean loan) {
			final Dialog dialog = Ui.dialog(MainActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout panel = assetActionDialogPanel(loan ? "贷款" : "存款");
			// This reads state directly, so state must already be loaded. A cap of 0 or less shows
			// the bank-review text instead of a number.
			int cap = loan ? state.loanLimit : state.depositLimit;
			TextView hint = Ui.text(MainActivity.this, (loan ? "当前可贷上限 " : "账户存款上限 ") + (cap > 0 ? MainActivity.this.formatAmount(cap) + " 鬼钱" : "以银行审核为准"), 10.5f, Ui.MUTED);
			hint.setPadding(0, 0, 0, Ui.dp(MainActivity.this, 9));
			panel.addView(hint);
			final EditText amount = Ui.input(MainActivity.this, "金额", false);
			amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			panel.addView(amount, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 46)));
			final int[] term = new int[]{1};
			final Button termButton = Ui.button(MainActivity.this, "期限：1 天", false);
			LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 46));
			tp.topMargin = Ui.dp(MainActivity.this, 8);
			panel.addView(termButton, tp);
			termButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				// The term cycles 1 → 3 → 7 → 1 days. Any other value resets to 1.
				term[0] = term[0] == 1 ? 3 : (term[0] == 3 ? 7 : 1);
				termButton.setText("期限：" + term[0] + " 天");
			} });
			Button confirm = Ui.button(MainActivity.this, "确认", true);
			LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 43));
			cp.topMargin = Ui.dp(MainActivity.this, 9);
			panel.addView(confirm, cp);
			confirm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				String value = amount.getText().toString().trim();
				if (value.length() == 0) return;
				Ui.dismissDialog(dialog);
				performBankAction(loan ? "bank_loan" : "bank_deposit", value, term[0]);
			} });
			showAssetActionDialog(dialog, panel);
		}

		private LinearLayout assetActionDialogPanel(String heading) {
			LinearLayout panel = Ui.column(MainActivity.this);
			panel.setPadding(Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 16));
			panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 22, MainActivity.this));
			// The panel is prepared for the entrance animation before its content is added.
			// showAssetActionDialog starts the animation once the dialog is shown.
			Ui.prepareDialogEnter(panel);
			TextView title = Ui.text(MainActivity.this, heading, 18, Ui.TEXT);
			title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			title.setPadding(0, 0, 0, Ui.dp(MainActivity.this, 12));
			panel.addView(title);
			return panel;
		}

		private void showAssetActionDialog(final Dialog dialog, final LinearLayout panel) {
			dialog.setContentView(panel);
			Window window = dialog.getWindow();
			if (window != null) {
				// A transparent window background lets the panel's rounded bordered background
				// define the visible shape.
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				// The window animation is turned off, so only Ui.dialogEnter on the panel animates
				// the entrance.
				window.setWindowAnimations(0);
				window.setDimAmount(0.76f);
				window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
			dialog.setOnShowListener(new DialogInterface.OnShowListener() { public void onShow(DialogInterface d) {
				Window next = dialog.getWindow();
				// The width is the screen width minus 30dp, capped at 390dp. For example, a
				// 360dp-wide screen gives 330dp, and a 480dp screen gives 390dp. Height wraps the
				// panel.
				if (next != null) next.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - Ui.dp(MainActivity.this, 30), Ui.dp(MainActivity.this, 390)), LinearLayout.LayoutParams.WRAP_CONTENT);
				Ui.dialogEnter(panel);
			} });
			dialog.show();
		}

	}

}
