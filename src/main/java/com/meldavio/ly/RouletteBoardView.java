package com.meldavio.ly;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import org.json.JSONArray;

/**
 * The roulette board: cells numbered from 1 in a grid. A tap picks the cell the bet goes on; while
 * the bet is pending a light runs over the cells, and the settlement reveals the ghost cells
 * (鬼) against the safe ones (安).
 */
final class RouletteBoardView extends View {
    interface Listener {
        void onSelected(int cell);
    }

    /** The callers never pass a size; the difficulties only change how many of these are ghosts. */
    private static final int CELLS = 12;
    private static final int COLUMNS = 4;
    private static final int GOLD = Color.rgb(232, 205, 146);
    private static final int GHOST = Color.rgb(237, 79, 102);
    private static final int SAFE = Color.rgb(85, 218, 151);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /** ghosts[n] is true for a revealed ghost cell n; index 0 is unused. */
    private final boolean[] ghosts = new boolean[CELLS + 1];
    private boolean revealed;
    private int selected;
    /** The cell the running light is on, 0 when none. */
    private int lit;
    private ValueAnimator spin;
    private Listener listener;

    RouletteBoardView(Context context) {
        super(context);
        setClickable(true);
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The cell picked by the last tap, 0 before any. */
    int selectedCell() {
        return selected;
    }

    /**
     * Starts the light running over the cells until reveal or resetReveal. It stops by itself
     * after 20 s so a request that never answers leaves no endless frame loop behind.
     */
    void startSpin() {
        stopSpin();
        clearReveal();
        final ValueAnimator animator = ValueAnimator.ofInt(0, 250);
        animator.setDuration(250 * 80);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                if (spin != animator) return;
                int cell = (Integer) animation.getAnimatedValue() % CELLS + 1;
                if (cell != lit) {
                    lit = cell;
                    invalidate();
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // Timed out without an answer: taps work again.
                if (spin != animator) return;
                spin = null;
                lit = 0;
                invalidate();
            }
        });
        spin = animator;
        animator.start();
    }

    /** Ends the spin and marks the given cell numbers as ghosts; every other cell reads safe. */
    void reveal(JSONArray ghostCells) {
        stopSpin();
        clearReveal();
        for (int i = 0; ghostCells != null && i < ghostCells.length(); i++) {
            int cell = ghostCells.optInt(i);
            if (cell >= 1 && cell <= CELLS) ghosts[cell] = true;
        }
        revealed = true;
        invalidate();
    }

    /** Ends any spin and hides the last result; the selected cell stays for the next bet. */
    void resetReveal() {
        stopSpin();
        clearReveal();
        invalidate();
    }

    private void stopSpin() {
        ValueAnimator running = spin;
        spin = null;
        lit = 0;
        if (running != null) running.cancel();
    }

    private void clearReveal() {
        revealed = false;
        for (int i = 0; i < ghosts.length; i++) ghosts[i] = false;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private int rows() {
        return (CELLS + COLUMNS - 1) / COLUMNS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Square cells: the height follows the width the page gives (match_parent, wrap_content).
        float cell = (width - dp(8) * (COLUMNS - 1)) / COLUMNS;
        int height = Math.round(rows() * cell + dp(8) * (rows() - 1));
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    /** Cell number under (x, y), 0 for a gap or outside. */
    private int cellAt(float x, float y) {
        for (int n = 1; n <= CELLS; n++) {
            bounds(n);
            if (rect.contains(x, y)) return n;
        }
        return 0;
    }

    private void bounds(int n) {
        float gap = dp(8);
        float width = (getWidth() - gap * (COLUMNS - 1)) / COLUMNS;
        float height = (getHeight() - gap * (rows() - 1)) / rows();
        int column = (n - 1) % COLUMNS;
        int row = (n - 1) / COLUMNS;
        rect.set(column * (width + gap), row * (height + gap),
                column * (width + gap) + width, row * (height + gap) + height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps the DOWN so the UP arrives; the pick happens on release.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && spin == null) {
            int cell = cellAt(event.getX(), event.getY());
            if (cell > 0) {
                selected = cell;
                // A new pick starts a new round, so the previous result is hidden.
                clearReveal();
                invalidate();
                if (listener != null) listener.onSelected(cell);
                performClick();
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = dp(14);
        for (int n = 1; n <= CELLS; n++) {
            bounds(n);
            int tone = revealed ? (ghosts[n] ? GHOST : SAFE) : GOLD;
            paint.setStyle(Paint.Style.FILL);
            if (revealed) paint.setColor(Color.argb(ghosts[n] ? 70 : 34, Color.red(tone), Color.green(tone), Color.blue(tone)));
            else if (n == lit) paint.setColor(Color.argb(90, Color.red(GOLD), Color.green(GOLD), Color.blue(GOLD)));
            else paint.setColor(n == selected ? Ui.CARD_3 : Ui.CARD_2);
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(n == selected ? 2 : 1));
            paint.setColor(n == selected ? GOLD : Ui.LINE);
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setFakeBoldText(true);
            paint.setTextSize(dp(18));
            paint.setColor(n == selected ? GOLD : Ui.TEXT);
            float textY = rect.centerY() + (revealed ? 0 : dp(6));
            canvas.drawText(String.valueOf(n), rect.centerX(), textY, paint);
            paint.setFakeBoldText(false);
            if (revealed) {
                paint.setTextSize(dp(12));
                paint.setColor(tone);
                canvas.drawText(ghosts[n] ? "鬼" : "安", rect.centerX(), textY + dp(18), paint);
            }
        }
    }
}
