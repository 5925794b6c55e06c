/*
 * Implements J_2 by passing each call to a, with its view and B0_2 value, to
 * NavigationActivity.applyInsets for the stored owner and returning that result unchanged.
 */
package app.navigation;

import android.view.View;

import androidx.core.view.B0_2;
import androidx.core.view.J_2;

import com.zenvira.whitenoise.app.navigation.NavigationActivity;

public final class NavigationInsetsListener implements J_2 {
    public final NavigationActivity owner;

    public NavigationInsetsListener(NavigationActivity owner) {
        this.owner = owner;
    }

    @Override
    public final B0_2 a(View p0, B0_2 p1) {
        return NavigationActivity.applyInsets(this.owner, p0, p1);
    }
}
