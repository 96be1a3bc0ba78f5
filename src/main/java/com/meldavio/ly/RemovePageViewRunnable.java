/*
 * Runnable that removes the given old page view from the activity's pageHost container when it
 * runs.
 */
package com.meldavio.ly;

class RemovePageViewRunnable implements Runnable {
  final com.meldavio.ly.MainActivity activity;
  final android.view.View oldView;
  RemovePageViewRunnable(com.meldavio.ly.MainActivity activity, android.view.View oldView) { this.activity = activity; this.oldView = oldView; }
  @Override public void run() { activity.pageHost.removeView(oldView); }
}
