/*
 * Reports the tapped tab's value to its listener, then clears the busy flag so taps resume.
 */
package com.meldavio.ly;

class TabSwitchDoneRunnable implements Runnable {
  final com.meldavio.ly.AssetTabClickListener parent;
  TabSwitchDoneRunnable(com.meldavio.ly.AssetTabClickListener parent) { this.parent = parent; }
  @Override public void run() { parent.listener.select(parent.value); parent.switching[0] = false; }
}
