package com.zenvira.whitenoise.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvira.whitenoisebase.app.HelpActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.res.BlockIds;

/**
 * The start command (see README): Robolectric hosts the app. Starts the manifest's launcher
 * activity, runs the main looper and follows each activity it starts until the app settles, then
 * prints the screen it reached with its visible texts and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        System.out.println("Screen: " + screen.getClass().getName());
        printTexts(screen.getWindow().getDecorView());
        System.out.println("Picture: " + snapshot(screen, new File("target/start-screen.png")).getAbsolutePath());
    }

    /** Starts the launcher activity and follows the activities it starts until none follows for 10 s. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> screen = null;
        for (int hops = 0; intent != null && hops < 10; hops++) {
            Class<? extends Activity> type = activityClass(intent);
            if (type == null) {
                System.out.println("Started " + intent.getComponent().getClassName() + ", which this build leaves out");
                break;
            }
            ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).setup();
            if (next.get() instanceof HelpActivity && screen != null) {
                // A new install opens the help pages over the main screen: close them as a user would.
                next.get().findViewById(R.id.Help_DismissButton).performClick();
                next.pause().stop().destroy();
                screen.pause().resume();
                break;
            }
            screen = next;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            do {
                intent = shadowOf(app).getNextStartedActivity();
            } while (intent != null && intent.getComponent() == null);
        }
        return screen == null ? null : screen.get();
    }

    /** The screen the main activity's navigation host shows. */
    public static Fragment shown(FragmentActivity main) {
        Fragment host = main.getSupportFragmentManager().findFragmentById(BlockIds.navHost);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The first fragment of the given type in the manager's tree, children included. */
    public static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T child = find(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    static File snapshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
