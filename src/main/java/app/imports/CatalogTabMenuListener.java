/*
 * Adapts a Material NavigationBarView item selection to the bottom-tab fragment: each selected
 * item is passed, with the stored fragment, to the static
 * CatalogTabBottomFragment.onMenuItemSelected, and its boolean becomes the listener's result.
 */
package app.imports;

import android.view.MenuItem;

import com.zenvira.whitenoise.app.catalog.CatalogTabBottomFragment;

public final class CatalogTabMenuListener implements com.google.android.material.navigation.NavigationBarView.OnItemSelectedListener {
    public final CatalogTabBottomFragment fragment;

    public CatalogTabMenuListener(CatalogTabBottomFragment catalogTabBottomFragment) {
        this.fragment = catalogTabBottomFragment;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        return CatalogTabBottomFragment.onMenuItemSelected(this.fragment, menuItem);
    }
}
