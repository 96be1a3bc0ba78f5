/*
 * On tap, asks NotificationCenter to request notification permission with request code 707, and
 * opens notification settings when that call returns false.
 */
package com.meldavio.ly;

class NotificationClickListener implements android.view.View.OnClickListener {
  final com.meldavio.ly.MainActivity activity;
  NotificationClickListener(com.meldavio.ly.MainActivity activity) { this.activity = activity; }
  @Override public void onClick(android.view.View view) {
                      if (!com.meldavio.ly.NotificationCenter.requestPermissionIfNeeded(activity, 707)) activity.openNotificationSettings();
                    }
}
