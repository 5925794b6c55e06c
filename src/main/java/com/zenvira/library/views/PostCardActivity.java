package com.zenvira.library.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.whitenoise.pro.R;

/**
 * Shows a post (a market post or a news item) as a card: an image, a text and two buttons, all
 * given by intent extras. The action button returns RESULT_OK with "post.url" and "post.news" to
 * the caller; the sub-action button and Back close the card without a result.
 */
public class PostCardActivity extends AppCompatActivity {

    public static final String TAG = "PostCardActivity";

    /**
     * True while a card exists, so callers do not stack a second one.
     */
    public static boolean isShowing = false;

    private static PostCardActivity sActive;

    private String mUrl;
    private boolean mNews;
    private String mTrackingName;

    public static void finishIfActive() {
        if(sActive != null) {
            sActive.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_card_activity);

        sActive = this;
        isShowing = true;

        Intent intent = getIntent();
        mUrl = intent.getStringExtra("post.url");
        mNews = intent.getBooleanExtra("post.news", false);
        mTrackingName = intent.getStringExtra("tracking.name");

        ImageView image = findViewById(R.id.postImage);
        String imagePath = intent.getStringExtra("post.image");
        Bitmap bitmap = (imagePath != null) ? BitmapFactory.decodeFile(imagePath) : null;
        if(bitmap != null) {
            image.setImageBitmap(bitmap);
            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.GONE);
        }

        TextView text = findViewById(R.id.postText);
        text.setText(intent.getStringExtra("post.text"));

        Button actionButton = findViewById(R.id.postActionButton);
        String action = intent.getStringExtra("post.action");
        // Without an action text or a url there is nothing to open.
        if(action != null && action.length() > 0 && mUrl != null && mUrl.length() > 0) {
            actionButton.setText(action);
            actionButton.setOnClickListener(this::onActionClicked);
        } else {
            actionButton.setVisibility(View.GONE);
        }

        Button subactionButton = findViewById(R.id.postSubactionButton);
        String subaction = intent.getStringExtra("post.subaction");
        if(subaction != null && subaction.length() > 0) {
            subactionButton.setText(subaction);
        }
        subactionButton.setOnClickListener(this::onSubactionClicked);

        if(mTrackingName != null) {
            TMAnalytics.logEvent("postcard", "view", mTrackingName);
        }
    }

    @Override
    public void onDestroy() {
        if(sActive == this) {
            sActive = null;
            isShowing = false;
        }
        super.onDestroy();
    }

    private void onActionClicked(View v) {
        if(mTrackingName != null) {
            TMAnalytics.logEvent("postcard", "action", mTrackingName);
        }

        Intent data = new Intent();
        data.putExtra("post.url", mUrl);
        data.putExtra("post.news", mNews);
        setResult(RESULT_OK, data);
        finish();
    }

    private void onSubactionClicked(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
