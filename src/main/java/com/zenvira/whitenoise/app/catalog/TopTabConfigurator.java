/*
 * Plugs TopTabViews into TabLayoutMediator. For each tab, onConfigureTab passes the tab and its
 * position to TopTabViews.configureTab, which sets the tab's text to the adapter's title for that
 * position.
 */
package com.zenvira.whitenoise.app.catalog;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public final class TopTabConfigurator implements TabLayoutMediator.TabConfigurationStrategy
{
	public final CatalogTabTopFragment.TopTabViews owner;

	public TopTabConfigurator(CatalogTabTopFragment.TopTabViews topTabViews)
	{
		owner = topTabViews;
	}

	@Override
	public final void onConfigureTab(TabLayout.Tab tab, int position)
	{
		CatalogTabTopFragment.TopTabViews.configureTab(owner, tab, position);
	}
}
