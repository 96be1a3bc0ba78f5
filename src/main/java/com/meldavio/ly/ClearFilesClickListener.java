/*
 * Clears the chat screen's selected files and re-renders the list, but ignores taps while
 * screen.sending is true.
 */
package com.meldavio.ly;

class ClearFilesClickListener implements android.view.View.OnClickListener {
  final com.meldavio.ly.MainActivity.NativeChatScreen screen;
  ClearFilesClickListener(com.meldavio.ly.MainActivity.NativeChatScreen screen) { this.screen = screen; }
  @Override public void onClick(android.view.View view) { if (screen.sending) return; screen.files.clear(); screen.renderSelectedFiles(); }
}
