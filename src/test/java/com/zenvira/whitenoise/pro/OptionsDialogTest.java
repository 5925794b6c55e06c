/*
 * Checks the options dialog's buttons, and that a catalog reached through the mix flow survives
 * recreation. Each button press goes through press, which shows the dialog anew, clicks the button
 * and checks that the dialog is gone. Fragment screens are then checked through StartApp.shown and
 * closed with a back press.
 */
package com.zenvira.whitenoise.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import androidx.fragment.app.FragmentActivity;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.zenvira.whitenoise.app.catalog.CatalogTabTopFragment;
import com.zenvira.whitenoise.app.mixes.MixCreateFragment;
import com.zenvira.whitenoise.app.mixes.MixPadFragment;
import com.zenvira.whitenoise.app.settings.SettingsFragment;
import com.zenvira.whitenoise.library.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.res.BlockIds;
import app.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class OptionsDialogTest {

    @Test
    public void optionsDialogButtonsOpenTheirScreens() {
        FragmentActivity main = (FragmentActivity) StartApp.launch();

        press(main, BlockIds.importButton);
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof CatalogTabTopFragment);
        main.getOnBackPressedDispatcher().onBackPressed();

        press(main, BlockIds.settingsButton);
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof SettingsFragment);
        main.getOnBackPressedDispatcher().onBackPressed();

        press(main, BlockIds.recorderButton);
        // The recorder opens as its own activity, so only the recorded start is checked.
        assertEquals(com.zenvira.whitenoise.recorder.RecorderActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A catalog opened to create a mix stays the catalog when the screen rotates. */
    @Test
    public void catalogOpenedForAMixStaysAfterRotation() {
        FragmentActivity main = (FragmentActivity) StartApp.launch();
        // The mix button leads through the create and pad screens; two back presses return to the
        // catalog beneath them.
        press(main, BlockIds.mixButton);
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof MixCreateFragment);
        main.getOnBackPressedDispatcher().onBackPressed();
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof MixPadFragment);
        main.getOnBackPressedDispatcher().onBackPressed();
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof CatalogTabTopFragment);

        // recreate() rebuilds the activity from its saved state, as a rotation does.
        main.recreate();
        AppRun.idleFor(1000);
        // The rebuilt instance is found among resumed activities by class, since recreate does not
        // return it.
        FragmentActivity rotated = (FragmentActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).stream()
                .filter(a -> a.getClass() == main.getClass()).findFirst().get();
        assertNotSame(main, rotated);
        assertEquals(CatalogTabTopFragment.class, StartApp.shown(rotated).getClass());
    }

    /**
     * The 200 ms idles give the dialog time to show and then to dismiss after the click. The
     * latest dialog is taken to be the options one.
     */
    private static void press(FragmentActivity main, int button) {
        AppUtils.showOptionsDialog(main, false);
        AppRun.idleFor(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        AppRun.idleFor(200);
        assertFalse(dialog.isShowing());
    }
}
