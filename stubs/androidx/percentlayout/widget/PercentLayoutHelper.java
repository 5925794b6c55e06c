// Stand-in for AndroidX Percent Layout's PercentLayoutHelper (androidx.percentlayout:percentlayout,
// which no registry here serves): the percent values a child of a PercentRelativeLayout carries.
// Only the height percent the code sets is kept; -1 means unset, as in the library.
package androidx.percentlayout.widget;

import android.view.ViewGroup;

public class PercentLayoutHelper {

    public static class PercentLayoutInfo {

        /** Share of the parent's height (0..1) the child gets, or -1 to keep its own height. */
        public float heightPercent = -1f;

        // The child's own height while a percent height is applied during measuring.
        int preservedHeight;
        boolean heightApplied;

        void apply(ViewGroup.LayoutParams params, int parentHeight) {
            if (heightPercent >= 0) {
                if (!heightApplied) {
                    preservedHeight = params.height;
                    heightApplied = true;
                }
                params.height = Math.round(parentHeight * heightPercent);
            }
        }

        void restore(ViewGroup.LayoutParams params) {
            if (heightApplied) {
                params.height = preservedHeight;
                heightApplied = false;
            }
        }
    }

    public interface PercentLayoutParams {
        PercentLayoutInfo getPercentLayoutInfo();
    }
}
