/*
 * Forwards each click, with its view, to HelpActivity.HelpContent.onLinkClick.
 */
package com.zenvira.whitenoise.app;

import android.view.View;

public final class HelpLinkClickListener implements View.OnClickListener
{
	@Override
	public final void onClick(View view)
	{
		HelpActivity.HelpContent.onLinkClick(view);
	}
}
