/*
 * Catalog button that calls R15Features.switchCatalogPage with the given dialog, the page after
 * page.browserPage and a final argument of 1.
 */
package com.meldavio.ly;

import android.app.Dialog;
import android.view.View;

class NextPageClick implements View.OnClickListener {
    final NativeCardBattlePage page;
    final Dialog dialog;

    NextPageClick(NativeCardBattlePage page, Dialog d) {
        this.page = page;
        dialog = d;
    }

    @Override
    public void onClick(View view) {
        R15Features.switchCatalogPage(page, dialog, page.browserPage + 1, 1);
    }
}
