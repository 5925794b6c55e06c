/*
 * Serves a one-post feed and its image from a local HTTP server, points the app's feed address at
 * it, and follows the post from the home screen's badge to the post card and its shop link. It
 * then opens the drawer's news entry and checks that the web screen loads the link it was given.
 * The server runs only for the first part.
 */
package com.zenvira.whitenoise.pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenvira.library.views.PostCardActivity;
import com.zenvira.library.views.WebActivity;
import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import app.res.BlockIds;

@RunWith(RobolectricTestRunner.class)
public class MarketFeedTest {

    @Test
    public void localFeedPostShowsFromTheHomeBadgeAndItsLinkOpens() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String base = "http://localhost:" + server.getAddress().getPort();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 60 PNG is served under the rain.jpg path; the body is PNG whatever the name
        // says.
        Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        serve(server, "/api/postcard", ("{\"Results\":[{\"Uid\":\"feed1\",\"Label\":\"Rain Post\",\"Description\":\"A new rain sound\","
                + "\"ImageUrl\":\"" + base + "/rain.jpg\",\"Slug\":\"rain\"}]}").getBytes("UTF-8"));
        serve(server, "/rain.jpg", png.toByteArray());
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // commit writes the preference synchronously, so the feed address is in place before the
        // app starts.
        app.getSharedPreferences("marketEngine", 0).edit().putString("postcard_url", base + "/api/postcard").commit();
        // A returning user's start: the first one shows help instead of asking the feed.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        AppSettings.sharedInstance(app).setIntForKey("lastversion", info.versionCode);
        AppSettings.sharedInstance(app).setStringForKey("lastversionname", info.versionName);

        Activity main = StartApp.launch();
        View badge = main.findViewById(BlockIds.toolbarSlot2Badge);
        // Waiting on the badge waits for the feed fetch made at start.
        AppRun.idleUntil(() -> badge.getVisibility() == View.VISIBLE);
        main.findViewById(BlockIds.toolbarSlot2Group).performClick();
        Intent card = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PostCardActivity.class.getName(), card.getComponent().getClassName());
        // Opening the post card clears the badge.
        AppRun.idleUntil(() -> badge.getVisibility() != View.VISIBLE);

        PostCardActivity post = Robolectric.buildActivity(PostCardActivity.class, card).setup().get();
        assertEquals("A new rain sound", ((TextView) post.findViewById(R.id.postText)).getText().toString());
        post.findViewById(R.id.postActionButton).performClick();
        // Robolectric does not deliver activity results itself, so the post's result is handed
        // back to main by hand.
        shadowOf(main).receiveResult(card, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        // The expected shop link carries the post's Slug and Uid from the served feed.
        assertEquals("http://shop.example/sound/rain?id=feed1", shadowOf(main).getNextStartedActivity().getDataString());
        server.stop(0);

        // The drawer's news row opens its page in the app's web screen.
        ViewGroup drawer = main.findViewById(BlockIds.navigationList);
        drawer.getChildAt(Arrays.asList(main.getResources().getStringArray(R.array.drawerTypes)).indexOf("NEWS")).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        // The web view is found by walking the decor view, since the test has no id for it.
        assertEquals(web.getStringExtra(WebActivity.EXTRA_WEB_LINK), shadowOf(findWebView(page.getWindow().getDecorView())).getLastLoadedUrl());
    }

    /**
     * Answers every request on the path with status 200 and the whole body. Giving the length up
     * front sends a fixed-length response, and closing the stream ends the exchange.
     */
    private static void serve(HttpServer server, String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Depth-first search that returns the first WebView met, or null when the tree has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
