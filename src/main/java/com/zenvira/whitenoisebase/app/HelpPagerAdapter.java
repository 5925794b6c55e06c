/*
 * Builds each page's view in code when the ViewPager asks for a position, adds it to the pager and
 * returns that same view as the page's key, which destroyItem and isViewFromObject both rely on.
 */
package com.zenvira.whitenoisebase.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Shows each help page as its picture, title and text, top to bottom.
 */
public class HelpPagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<HelpPage> pages;

    public HelpPagerAdapter(Context context, List<HelpPage> pages) {
        this.context = context;
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        HelpPage page = pages.get(position);
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView image = new ImageView(context);
        // getImage opens and decodes the asset on every call, so a page built again decodes its
        // picture again; a null result leaves the image empty.
        image.setImageBitmap(page.getImage());
        view.addView(image);

        TextView title = new TextView(context);
        title.setText(page.getTitle());
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        view.addView(title);

        TextView text = new TextView(context);
        text.setText(page.getText());
        text.setGravity(Gravity.CENTER);
        view.addView(text);

        // The pager needs the view added here; the returned object is what destroyItem later
        // removes and isViewFromObject compares.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
