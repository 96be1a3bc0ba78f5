/*
 * Turns one draw result, a JSONObject, into a stack of TextViews: a centred bold identity, a gold
 * rating line, a dim serial, then a fixed sequence of labelled rows. The rows read top-level
 * strings plus the nested "branch", "tools" and "events" objects, whose "items" arrays join
 * flattens into one line each. setResult rebuilds every child on each call, so the card can be
 * refilled as often as needed while the constructor's padding and border stay.
 */
package com.meldavio.ly;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The finished identity draw as a card: identity, rating and serial on top, then one line per
 * attribute. Built from TextViews rather than drawn, so long values wrap and the card's height
 * follows its content. Labels follow the poster's.
 */
final class IdentityResultCardView extends LinearLayout {
    /**
     * Padding and the bordered background are set once here; setResult only replaces the children
     * inside them.
     */
    IdentityResultCardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(Ui.dp(context, 18), Ui.dp(context, 18), Ui.dp(context, 18), Ui.dp(context, 14));
        setBackground(Ui.bordered(Ui.CARD, Color.argb(90, 232, 205, 146), 20, context));
    }

    void setResult(JSONObject r) {
        // Clearing first makes each call replace the previous result instead of appending to it.
        removeAllViews();
        // A null result is read as an empty object, giving the heading "未知", the default rating
        // label and a score of 0.
        if (r == null) r = new JSONObject();
        Context c = getContext();
        TextView identity = Ui.text(c, r.optString("identity", "未知"), 26, Ui.TEXT);
        identity.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        identity.setGravity(Gravity.CENTER);
        addView(identity);
        // optInt yields 0 for a missing or non-numeric "ratingScore", so an empty result shows
        // "实力评级 · 0分".
        TextView rating = Ui.text(c, r.optString("rating", "实力评级") + " · " + r.optInt("ratingScore") + "分",
                14, Color.rgb(232, 205, 146));
        rating.setGravity(Gravity.CENTER);
        rating.setPadding(0, Ui.dp(c, 6), 0, 0);
        addView(rating);
        // A missing "serial" becomes the empty string, yet the line is still added and keeps its
        // padding.
        TextView serial = Ui.text(c, r.optString("serial"), 11, Ui.DIM);
        serial.setGravity(Gravity.CENTER);
        serial.setPadding(0, Ui.dp(c, 4), 0, Ui.dp(c, 8));
        addView(serial);
        // For 厉鬼 the second row switches both label and key, reading "wisdom" under 智慧 instead of
        // "personality" under 性格.
        boolean ghost = "厉鬼".equals(r.optString("identity"));
        JSONObject branch = r.optJSONObject("branch");
        JSONObject tools = r.optJSONObject("tools");
        JSONObject events = r.optJSONObject("events");
        // As on the poster, the 鬼域 line shows the level when there is a domain.
        String[][] rows = {
                {"性别", r.optString("gender")},
                {ghost ? "智慧" : "性格", r.optString(ghost ? "wisdom" : "personality")},
                {"开局年代", r.optString("era")},
                {"开局地点", r.optString("location")},
                {"组织阵营", r.optString("faction")},
                {"灵异强度", r.optString("strength")},
                {"核心特性", r.optString("trait")},
                {"成长上限", r.optString("growth")},
                {"灵异完整", r.optString("complete")},
                {"鬼域", r.optString("有鬼域".equals(r.optString("ghostDomain")) ? "ghostDomainLevel" : "ghostDomain")},
                {branch == null ? "" : branch.optString("label"), branch == null ? "" : join(branch.optJSONArray("items"))},
                {"驾驭方式", branch == null ? "" : branch.optString("method")},
                {"灵异道具", tools == null ? "" : join(tools.optJSONArray("items"))},
                {"灵异事件", events == null ? "" : join(events.optJSONArray("items"))},
                {"队友", r.optString("teammate")},
                {"击杀对象", r.optString("killTarget")}
        };
        // The branch row takes its label from the data, so a result without "branch" gives an
        // empty label and that row is dropped along with its empty value.
        for (String[] row : rows) {
            // A 普通人 has no strength, domain or tools, so empty lines are left out.
            if (row[0].length() == 0 || row[1].length() == 0) continue;
            LinearLayout line = new LinearLayout(c);
            line.setOrientation(HORIZONTAL);
            line.setPadding(0, Ui.dp(c, 7), 0, Ui.dp(c, 7));
            TextView label = Ui.text(c, row[0], 12, Ui.MUTED);
            TextView value = Ui.text(c, row[1], 13, Ui.TEXT);
            value.setGravity(Gravity.END);
            // The label has a fixed 92dp width and the value takes the remaining width by weight 1
            // with wrap-content height, so a long value wraps onto extra lines and stays
            // right-aligned.
            line.addView(label, new LayoutParams(Ui.dp(c, 92), -2));
            line.addView(value, new LayoutParams(0, -2, 1));
            addView(line);
        }
    }

    /** Non-empty items joined with 、. */
    private static String join(JSONArray items) {
        // A null array skips the loop and returns "", and the separator is added only once
        // something precedes it, so ["a", "", "b"] becomes "a、b".
        StringBuilder out = new StringBuilder();
        for (int i = 0; items != null && i < items.length(); i++) {
            String item = items.optString(i, "");
            if (item.length() == 0) continue;
            if (out.length() > 0) out.append("、");
            out.append(item);
        }
        return out.toString();
    }
}
