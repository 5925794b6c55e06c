/*
 * Click handler for the primary empty-state button. It runs openMarketFirst, which prefers the
 * market app when installed at version 830 or later.
 */
package app.imports;

import android.view.View;

public final class MarketClickListener implements View.OnClickListener {
    public final ImportFragment fragment;

    public MarketClickListener(ImportFragment importFragment) {
        this.fragment = importFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ImportFragment.onMarketFirstClick(this.fragment, view);
    }
}
