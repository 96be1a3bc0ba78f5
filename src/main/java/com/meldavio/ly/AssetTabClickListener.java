/*
 * Reacts to a tab tap by restyling the labels, sliding the indicator under the tapped slot over
 * 220 ms, then letting TabSwitchDoneRunnable report the value and clear the busy flag. One-element
 * arrays let listeners built with the same arrays share that flag and indicator.
 */
package com.meldavio.ly;

class AssetTabClickListener implements android.view.View.OnClickListener {
  final com.meldavio.ly.MainActivity.NativeAssetScreen screen;
  final String value;
  final boolean[] switching;
  final android.view.View[] indicatorRef;
  final android.widget.TextView[] labelViews;
  final int index;
  final android.widget.FrameLayout tabs;
  final String[] values;
  final com.meldavio.ly.MainActivity.NativeAssetScreen.AssetTabListener listener;
  AssetTabClickListener(com.meldavio.ly.MainActivity.NativeAssetScreen screen, String value, boolean[] switching, android.view.View[] indicatorRef, android.widget.TextView[] labelViews, int index, android.widget.FrameLayout tabs, String[] values, com.meldavio.ly.MainActivity.NativeAssetScreen.AssetTabListener listener) { this.screen = screen; this.value = value; this.switching = switching; this.indicatorRef = indicatorRef; this.labelViews = labelViews; this.index = index; this.tabs = tabs; this.values = values; this.listener = listener; }
  @Override public void onClick(android.view.View view) {
        // Ignores taps on the tab matching screen.bankFilter, taps during a switch, and taps
        // before the indicator view exists.
        if (value.equals(screen.bankFilter) || switching[0] || indicatorRef[0] == null) return;
        // Stays true until TabSwitchDoneRunnable runs, so taps during the slide are dropped.
        switching[0] = true;
        for (int i = 0; i < labelViews.length; i++) {
          boolean active = i == index;
          labelViews[i].setTextColor(active ? android.graphics.Color.rgb(235, 207, 145) : com.meldavio.ly.Ui.MUTED);
          labelViews[i].setTypeface(android.graphics.Typeface.DEFAULT, active ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
        // Center the indicator under the selected tab slot
        float slotWidth = tabs.getWidth() / (float) values.length;
        // Example: a 300 px strip with 3 values gives 100 px slots, so a 40 px indicator at index
        // 2 lands at 200 + 30 = 230.
        float targetX = Math.round(index * slotWidth + (slotWidth - indicatorRef[0].getWidth()) / 2f);
        indicatorRef[0].animate().cancel();
        indicatorRef[0].animate().translationX(targetX).setDuration(220).setInterpolator(new android.view.animation.DecelerateInterpolator(1.65f)).start();
        // The delay matches the animation duration, so the selection is reported once the
        // indicator settles.
        indicatorRef[0].postDelayed(new com.meldavio.ly.TabSwitchDoneRunnable(this), 220);
      }
}
