/*
 * Opens the activity's username dialog for the SettingsState captured at construction whenever its
 * view is tapped.
 */
package com.meldavio.ly;

class UsernameClickListener implements android.view.View.OnClickListener {
  final com.meldavio.ly.MainActivity activity;
  final com.meldavio.ly.Models.SettingsState state;
  UsernameClickListener(com.meldavio.ly.MainActivity activity, com.meldavio.ly.Models.SettingsState state) { this.activity = activity; this.state = state; }
  @Override public void onClick(android.view.View view) { activity.showUsernameDialog(state); }
}
