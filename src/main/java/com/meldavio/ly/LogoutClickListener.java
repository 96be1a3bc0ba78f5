/*
 * Forwards a tap on its view to the activity's performLogout and keeps no state of its own.
 */
package com.meldavio.ly;

class LogoutClickListener implements android.view.View.OnClickListener {
  final com.meldavio.ly.MainActivity activity;
  LogoutClickListener(com.meldavio.ly.MainActivity activity) { this.activity = activity; }
  @Override public void onClick(android.view.View view) { activity.performLogout(); }
}
