/*
 * Opens help from the main screen with AppUtils.navigateToHelp and builds HelpActivity from the
 * recorded intent. It checks eight pages and waits for the pager to move to item 1 by itself,
 * where the welcome title must show. Then the dismiss button must finish the activity with result
 * code 2. shows searches a view tree for exact text.
 */
package com.zenvira.whitenoisebase.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.pro.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {

    @Test
    public void helpPagesShowAndHintUntilDismissed() {
        Activity main = StartApp.launch();
        AppUtils.navigateToHelp(main);
        Intent open = shadowOf(main).getNextStartedActivity();
        Activity help = Robolectric.buildActivity(HelpActivity.class, open).setup().get();
        ViewPager pager = help.findViewById(R.id.Help_ViewPager);
        assertEquals(8, pager.getAdapter().getCount());

        // Nothing swipes the pager, so the activity has to advance it to item 1 by itself.
        AppRun.idleUntil(() -> pager.getCurrentItem() == 1);
        assertTrue(shows(pager.getChildAt(1), help.getString(R.string.help_welcome_title)));

        help.findViewById(R.id.Help_DismissButton).performClick();
        assertTrue(help.isFinishing());
        // Dismissing sets result code 2 on the help activity.
        assertEquals(2, shadowOf(help).getResultCode());
    }

    /**
     * Depth first, returning at the first match. Visibility is not checked, so hidden views count
     * too.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            // contentEquals compares the text exactly. A TextView answers here and its children,
            // if any, are not searched.
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
