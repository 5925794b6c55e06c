/*
 * Click handler for the secondary button. It runs openMarketWebFirst, which sends users for whom
 * isNboUser holds to the market web page before trying the app or store.
 */
package app.imports;

import android.view.View;

public final class MarketFallbackClickListener implements View.OnClickListener {
    public final ImportFragment fragment;

    public MarketFallbackClickListener(ImportFragment importFragment) {
        this.fragment = importFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ImportFragment.onMarketWebFirstClick(this.fragment, view);
    }
}
