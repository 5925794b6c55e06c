/*
 * Converts between a ViewPager2's adapter positions and a CarouselAdapter's source positions, and
 * moves the pager to a source position. With any other adapter, or none, positions pass through
 * unchanged; a null pager yields 0 or does nothing.
 */
package app.main;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zenvira.library.views.carousel.CarouselAdapter;

public abstract class CarouselPagerUtils {
    public static int getCurrentSourcePosition(ViewPager2 pager) {
        if (pager == null) {
            return 0;
        }
        return toSourcePosition(pager, pager.getCurrentItem());
    }

    /**
     * The carousel adapter does the mapping; for any other adapter, including a missing one, the
     * position comes back as given.
     */
    public static int toSourcePosition(ViewPager2 pager, int position) {
        if (pager == null) {
            return 0;
        }
        RecyclerView.Adapter adapter = pager.getAdapter();
        if (adapter instanceof CarouselAdapter) {
            return ((CarouselAdapter) adapter).getSourcePosition(position);
        }
        return position;
    }

    // For a looping carousel, moves relative to the current item so the pager stays in the looped range.
    public static void setLoopedCurrentItem(ViewPager2 pager, int sourcePosition, boolean smoothScroll) {
        if (pager == null) {
            return;
        }
        RecyclerView.Adapter adapter = pager.getAdapter();
        if (adapter instanceof CarouselAdapter) {
            CarouselAdapter carouselAdapter = (CarouselAdapter) adapter;
            if (carouselAdapter.isLooping()) {
                int currentItem = pager.getCurrentItem();
                int currentSourcePosition = carouselAdapter.getSourcePosition(currentItem);
                // Example: current item 1003 maps to source 3, so a target of source 5 becomes
                // 1003 + (5 - 3) = 1005. A non-looping adapter uses the source position directly.
                sourcePosition = currentItem + (sourcePosition - currentSourcePosition);
            }
        }
        pager.setCurrentItem(sourcePosition, smoothScroll);
    }

    public static void resetLoopedCurrentItem(ViewPager2 pager, int sourcePosition) {
        if (pager == null) {
            return;
        }
        RecyclerView.Adapter adapter = pager.getAdapter();
        if (adapter instanceof CarouselAdapter) {
            int itemCount = ((CarouselAdapter) adapter).getItemCount();
            // Jumps to the middle item without animation first, so the relative move starts from
            // the centre; for example, 10000 items puts the pager at 5000.
            pager.setCurrentItem(itemCount / 2, false);
        }
        setLoopedCurrentItem(pager, sourcePosition, false);
    }
}
