package com.zenvira.whitenoise.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import androidx.fragment.app.FragmentActivity;

import com.zenvira.whitenoise.app.catalog.CatalogTabTopFragment;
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
        assertEquals(com.zenvira.whitenoise.recorder.RecorderActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static void press(FragmentActivity main, int button) {
        AppUtils.showOptionsDialog(main, false);
        AppRun.idleFor(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        AppRun.idleFor(200);
        assertFalse(dialog.isShowing());
    }
}
