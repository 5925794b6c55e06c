/*
 * Displays one web page in a WebView under a toolbar with an up button and a share action.
 * onCreate reads the link, title, Referer and user-agent suffix from intent extras, falling back
 * to a fixed address and title when no link is given. It then shows a loading overlay and starts
 * the load. The anonymous WebViewClient reaches the activity's private state through the static
 * helpers below. After the first page finishes, it reveals the web view, hides the overlay and
 * fills in a missing title from the page; from then on, link navigations are handed to other apps
 * instead of loading in place.
 */
package com.zenvira.library.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvira.library.AppResources;
import com.zenvira.library.Log;

import java.util.HashMap;
import java.util.Map;

public class WebActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate; the name extra may be either a CharSequence or a String.
     */
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_WEB_LINK = "webLink";
    public static final String EXTRA_REFERER = "referer";
    public static final String EXTRA_USER_AGENT = "userAgent";

    private static final String HEADER_REFERER = "Referer";

    public static final String TAG = "WebActivity";
    private WebView _webView;
    private CharSequence _title;
    private String _referer = "https://www.vendor.example/app/";
    private String _webLink;
    private String _appUserAgent;

    /**
     * Static accessors that the anonymous client in onCreate uses to read and write this
     * activity's fields.
     */
    static CharSequence peekTitle(WebActivity instance) {
        return instance._title;
    }

    static WebView getWebView(WebActivity instance) {
        return instance._webView;
    }

    static void setPageTitle(WebActivity instance, CharSequence title) {
        instance._title = title;
    }

    static void dismissLoadingView(WebActivity instance) {
        instance.hideLoadingView();
    }

    private void hideLoadingView(){
        // Looked up on each call; a layout without the loading view makes this a no-op.
        LoadingView loadingView = findViewById(AppResources.id.loadingView);
        if ( loadingView != null ){
            loadingView.stopAnimating();
            loadingView.hide();
        }
    }

    private void showLoadingView(String message, boolean animated){
        LoadingView loadingView = findViewById(AppResources.id.loadingView);
        if ( loadingView != null ){

            // The message and animation state are set before show, so the overlay appears in its
            // final state.
            if ( animated ){
                loadingView.startAnimating();
            } else {
                loadingView.stopAnimating();
            }

            loadingView.setText(message);
            loadingView.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_web);

        Toolbar toolbar = findViewById(AppResources.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null ) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        WebViewClient webViewClient = new WebViewClient() {

            // Stays false until the first onPageFinished, so redirects during the first load stay
            // inside the web view.
            private boolean _pageLoaded;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                WebView webView = WebActivity.getWebView(WebActivity.this);
                webView.setVisibility(View.VISIBLE);
                WebActivity.dismissLoadingView(WebActivity.this);

                // Only a title missing from the intent is replaced by the page's own title;
                // setTitle ignores an empty page title.
                if (WebActivity.peekTitle(WebActivity.this) == null || WebActivity.peekTitle(WebActivity.this).length() == 0) {

                    CharSequence pageTitle = view.getTitle();
                    WebActivity.setPageTitle(WebActivity.this, pageTitle);
                    setTitle(WebActivity.peekTitle(WebActivity.this));

                }

                _pageLoaded = true;

            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // On API 26 and later, returning true tells the system the crash is handled, so
                // the app process is not killed, and the dead web view is detached from its parent
                // and destroyed. On older versions, false leaves the default handling in place.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                    super.onRenderProcessGone(view, detail);

                    if (view != null) {
                        // The webview is already gone - we only need to clean up our code.
                        ViewGroup parent = (ViewGroup) view.getParent();
                        parent.removeView(view);
                        view.destroy();
                    }

                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // After the first page, each navigation is opened with ACTION_VIEW in whatever app
                // handles the address, and returning true stops the web view from loading it. A
                // failure to start that app is only logged.
                if ( _pageLoaded ){
                    try {
                        Uri pageUri = Uri.parse(url);
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, pageUri);
                        startActivity(webIntent);
                    } catch (Exception e){
                        Log.e(TAG, "Failed to open link externally: " + e.getMessage());
                    }

                    return true;
                }

                return false;
            }

        };

        _webView = findViewById(AppResources.id.webView);
        _webView.setWebViewClient(webViewClient);

        // Hide the web view until it's ready
        showLoadingView(getString(AppResources.string.loading), true);
        _webView.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();

        // Each field is taken straight from the extras, so a missing referer or user agent leaves
        // it null.
        _webLink = intent.getStringExtra(EXTRA_WEB_LINK);
        _referer = intent.getStringExtra(EXTRA_REFERER);
        _appUserAgent = intent.getStringExtra(EXTRA_USER_AGENT);
        CharSequence title = intent.getCharSequenceExtra(EXTRA_NAME);
        // Falls back to reading the same key as a String.
        if (title == null){
           title = intent.getStringExtra(EXTRA_NAME);
        }
        _title = title;

        // With no link, both the title and the address are replaced with fixed defaults.
        if (_webLink == null || _webLink.length() == 0){
            _title = "VENDOR";
            _webLink = "https://www.vendor.example/";
        }

        Map<String,String> headers = new HashMap<>();
        // The Referer header is sent only when it is non-empty.
        if (_referer != null && _referer.length() > 0){
            headers.put(HEADER_REFERER, _referer);
        }

        WebSettings settings = _webView.getSettings();
        String currentUserAgent = "";
        // A missing settings object or user agent is treated as an empty string, so the checks
        // below need no null handling.
        if ( settings != null ){
            currentUserAgent = settings.getUserAgentString();
            if ( currentUserAgent == null ){
                currentUserAgent = "";
            }
        }

        // Appends the app's user agent once, separated by a space: a current "UA" with the extra
        // "App" gives "UA App", and an empty current gives just "App". A current string that
        // already contains "App" is left as it is.
        if ( _appUserAgent != null && !currentUserAgent.contains(_appUserAgent)){
            String userAgent = currentUserAgent;
            if ( userAgent.length() > 0 ){
                userAgent += " ";
            }
            userAgent += _appUserAgent;
            _webView.getSettings().setUserAgentString(userAgent);
        }

        // The load starts while the web view is still hidden; onPageFinished reveals it.
        _webView.loadUrl(_webLink, headers);

        // Uses a fixed resource title when neither the intent nor the default supplied one; the
        // page title may replace it once the page finishes.
        if (_title == null || _title.length() == 0) {
            setTitle(getString(AppResources.string.web_info));
        } else {
            setTitle(_title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.menu.web_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Up finishes this activity.
        if (itemId == android.R.id.home) {

            finish();
            return true;

        } else if (itemId == AppResources.id.shareItem) {

            try {
                // Shares plain text, with the title as subject and "title link" as body; for
                // example, "Help" with link L gives "Help L". The share path then falls through to
                // super.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, _title);
                shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s %s", _title, _webLink));
                startActivity(Intent.createChooser(shareIntent, getString(AppResources.string.share_to)));
            } catch (Exception e){
                Log.e(TAG, "Failed to share url: " + e.getMessage());
            }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // If we have a web location, show the share menu item.
        boolean hasWebLink = _webLink != null && _webLink.length() > 0;
        MenuItem shareItem = menu.findItem(AppResources.id.shareItem);
        if ( shareItem != null ){
            // Hidden when there is no link to share.
            shareItem.setVisible(hasWebLink);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void setTitle(CharSequence title) {

        // Null or empty titles are ignored, so the current title stays. A non-empty one is set on
        // both the activity and the support action bar.
        if (title != null && title.length() > 0) {
            super.setTitle(title);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setTitle(title);
            }
        }

    }
}
