package com.meldavio.ly;

import android.content.Context;
import android.view.View;

/**
 * Opens the captured media in MediaViewerActivity with the captured context.
 */
class NativeViews$3 implements View.OnClickListener {
        final Context val$context;
        final Models.Media val$media;

        NativeViews$3(Context context, Models.Media media) {
            this.val$context = context;
            this.val$media = media;
        }

        @Override
        public void onClick(View view) {
            MediaViewerActivity.open(this.val$context, this.val$media);
        }
    }
