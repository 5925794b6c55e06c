/*
 * Checks that, with pro access but without the generator purchase, openGenerator starts
 * CustomAdActivity for a result with request code 2000.
 */
package app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.zenvira.whitenoise.app.shared.CustomAdActivity;
import com.zenvira.whitenoise.library.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GeneratorGateTest {

    @Test
    public void generatorAnswersUnpaidWithThePurchaseOffer() {
        // Starts the engine and waits for its INIT_COMPLETE broadcast before the access checks
        // run.
        AppRun.engine();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(AppUtils.hasProAccess());
        assertFalse(AppUtils.isGeneratorPurchased());

        AppUtils.openGenerator(activity);

        // Robolectric only records activities started for a result, so the test reads the recorded
        // intent and request code.
        ShadowActivity.IntentForResult offer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CustomAdActivity.class.getName(), offer.intent.getComponent().getClassName());
        assertEquals(2000, offer.requestCode);
    }
}
