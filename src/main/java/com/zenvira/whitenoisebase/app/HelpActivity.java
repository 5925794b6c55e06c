/*
 * Shows a swipeable help tutorial. onCreate builds eight pages (a logo page with empty title and
 * text, then seven pages with a title and text from string resources plus an image file name) and
 * hands them to a ViewPager adapter. It also ties a circle indicator to the pager and wires the
 * dismiss button and the up button to closing. A shared Timer field schedules a hint task 2.5
 * seconds after resume when the first page is showing. onPause and any touch reaching the activity
 * cancel and clear that timer, so at most one hint is pending.
 */
package com.zenvira.whitenoisebase.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Button;

import com.zenvira.whitenoise.pro.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Timer;

public class HelpActivity extends BaseActivity {

    /**
     * Pending hint timer, or null when none is scheduled; every place that cancels it also nulls
     * it, which the null checks rely on.
     */
    Timer timer;
    private ArrayList<HelpPage> pages;

    /**
     * Result code 2 is set before finish so the calling activity receives it.
     */
    void closeHelp(){
        setResult(2);
        finish();
    }

    /**
     * The order of the add calls is the page order in the pager. This must run before the adapter
     * is created in onCreate, or the adapter would get a null list.
     */
    private void initPages() {
        pages = new ArrayList<HelpPage>();

        HelpPage page = new HelpPage(this, "", "", "logo.png");
        pages.add(page);

        String title = getString(R.string.help_welcome_title);
        String text = getString(R.string.help_welcome_text);
        page = new HelpPage(this, title, text, "welcome.jpg");
        pages.add(page);

        title = getString(R.string.help_menu_title);
        text = getString(R.string.help_menu_text);
        page = new HelpPage(this, title,text,"menu.jpg");
        pages.add(page);

        title = getString(R.string.help_market_title);
        text = getString(R.string.help_market_text);
        page = new HelpPage(this, title, text, "market.jpg");
        pages.add(page);

        title = getString(R.string.help_mix_title);
        text = getString(R.string.help_mix_text);
        page = new HelpPage(this, title, text, "mix.jpg");
        pages.add(page);

        title = getString(R.string.help_clock_title);
        text = getString(R.string.help_clock_text);
        page = new HelpPage(this, title, text, "sleepclock.jpg");
        pages.add(page);

        title = getString(R.string.help_alarm_title);
        text = getString(R.string.help_alarm_text);
        page = new HelpPage(this, title, text, "alarm.jpg");
        pages.add(page);

        title = getString(R.string.help_relax_title);
        text = getString(R.string.help_relax_text);
        page = new HelpPage(this, title, text, "relax.jpg");
        pages.add(page);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("\u5e2e\u52a9");

        initPages();

        // The detector is handed to the pager's touch listener together with this activity.
        GestureDetector detector = new GestureDetector(this,new HelpGestureListener(this));
        ViewPager pager = findViewById(R.id.Help_ViewPager);
        pager.setAdapter(new HelpPagerAdapter(this,pages));
        pager.setOnTouchListener(new HelpTouchListener(this,detector));

        CirclePageIndicator indicator = findViewById(R.id.Help_PageIndicator);
        indicator.setViewPager(pager);
        indicator.setSnap(true);

        Button button = findViewById(R.id.Help_DismissButton);
        button.setOnClickListener(new DismissClickListener(this));
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        // Only the home (up) item is handled; any other item returns false so it can be handled
        // elsewhere.
        switch (item.getItemId()) {
            case android.R.id.home:
            	closeHelp();
				handled = true;
                break;
            default:
            	break;
		}
		return handled;
	}
	
	@Override
    public void onPause()
    {
    	super.onPause();
        // Cancelling here keeps a hint from firing while the activity is not in the foreground.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	ViewPager pager = findViewById(R.id.Help_ViewPager);
   		// The hint is scheduled only on the first page; resuming on, say, page 3 schedules
   		// nothing. Any older timer is cancelled first so two hints are never pending.
   		if(pager.getCurrentItem() == 0){
            if(timer != null){
                timer.cancel();
                timer = null;
            }
            timer = new Timer();
            // The delay is 2500 ms after each resume on the first page.
            timer.schedule(new HelpHintTask(this),2500L);
    	}

        // Reapplied on every resume, locking the screen to portrait in either direction as the
        // sensor reports.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

	@Override
	public void onStart()
	{
		super.onStart();
			
		// Runs on every start with the activity's current intent, so the same intent can be
		// handled more than once.
		handleIntent(this.getIntent());
	}

	@Override
    public void onStop()
    {
    	super.onStop();
    }
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every touch that reaches the activity, and cancelling here means
		// touching the screen suppresses a pending hint.
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		return true;
	}
}
