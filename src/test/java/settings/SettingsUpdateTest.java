/*
 * Checks that SettingsStore.update(55) copies the string list values into int keys while
 * settings_version is absent, and that a second call with the same version changes nothing. The
 * test then opens the settings screen, which must hold a ListPreference for each string key and
 * show the value set last.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;

import com.zenvira.whitenoise.pro.StartApp;
import com.zenvira.whitenoise.app.settings.SettingsFragment;
import com.zenvira.whitenoise.library.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsUpdateTest {

    @Test
    public void updateMirrorsListChoicesOnceAndTheScreenFindsThem() {
        FragmentActivity main = (FragmentActivity) StartApp.launch();
        SettingsStore store = SettingsStore.sharedInstance(main);
        // Removing the version key is what lets update run its copy.
        store.removeKey("settings_version");
        store.setStringForKey("alarm_snooze_time_str", "10");
        store.setStringForKey("clockType_str", "2");
        store.setStringForKey("bufferSize_str3", "big");
        // bufferSize3 is set to 4 beside the non-numeric "big", and it must still be 4 after
        // update.
        store.setIntForKey("bufferSize3", 4);
        store.update(55);
        assertEquals(10, store.getIntForKey("alarm_snooze_time", 0));
        assertEquals(2, store.getIntForKey("clockType", 0));
        assertEquals(4, store.getIntForKey("bufferSize3", 0));
        store.setStringForKey("clockType_str", "1");
        // clockType stays 2 although its string is now "1", since the copy does not run again for
        // version 55.
        store.update(55);
        assertEquals(2, store.getIntForKey("clockType", 0));
        store.setStringForKey("clockType_str", "2");
        // These values are set before the screen opens, so the clockType_str list reads "2".
        store.setStringForKey("bufferSize_str3", "2");

        AppUtils.navigateToSettings(main);
        // Navigation is not immediate, so the test waits until the nav host shows the settings
        // fragment.
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof SettingsFragment);
        SettingsFragment settings = (SettingsFragment) StartApp.shown(main);
        for (String key : new String[] {"alarm_snooze_time_str", "clockType_str", "bufferSize_str3"}) {
            assertNotNull(key, settings.<ListPreference>findPreference(key));
        }
        assertEquals("2", settings.<ListPreference>findPreference("clockType_str").getValue());
    }
}
