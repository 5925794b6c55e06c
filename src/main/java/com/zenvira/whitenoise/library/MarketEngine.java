/*
 * Fetches one promotional post from a JSON feed, caches its image as a PNG in the app cache
 * directory, and tracks whether the user has seen the post. requestUpdate checks
 * shouldRequestUpdate and the INTERNET permission. requestUpdateBackground then starts a worker
 * thread that downloads the feed and parses it into mLatestPost through parseInputStream. When
 * hasNewPost is true, the worker looks up scenes by the post's uid and then calls Utils.notifyApp
 * with ACTION_NEW_POST. The volatile mBusy, mLatestPost and mHaveSoundForPost fields are shared
 * between callers and that worker. recordPostViewed saves the title in the marketEngine
 * preferences, which keeps hasNewPost false until a post with another title arrives.
 */
package com.zenvira.whitenoise.library;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenvira.library.Log;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MarketEngine
{
  public static final String TAG = "MarketEngine";

  /**
   * When true, the time and title checks always pass, and neither the request time nor the viewed
   * title is saved, so the post is fetched and treated as new every time.
   */
  public static boolean DEBUG = false;

  public static final String ACTION_NEW_POST = "com.zenvira.whitenoise.app.ACTION_NEW_POST";
  public static final String ACTION_READ_POST = "com.zenvira.whitenoise.app.ACTION_READ_POST";
  /**
   * 3,600,000 ms; shouldRequestUpdate uses 18 of these, 64,800,000 ms, as the minimum gap between
   * feed requests.
   */
  public static final long HOUR_MILLIS = (1000 * 60) * 60;

  private static MarketEngine _self;

  private final Context mAppContext;
  /**
   * Replaced whole by the worker thread after each parse and set to null when parsing fails, so
   * readers see either a fully filled post or none.
   */
  private volatile MarketPost mLatestPost;
  /**
   * Set before the worker starts and cleared when it finishes, fails or the scene lookup calls
   * back; while it is set, shouldRequestUpdate and hasNewPost both answer false.
   */
  private volatile boolean mBusy;
  /**
   * True only after a scene lookup for the current post's uid returned at least one scene.
   */
  private volatile boolean mHaveSoundForPost = false;

  /**
   * Every text field except uid starts as an empty string; uid stays null until parseInputStream
   * sets it.
   */
  public static class MarketPost
  {
    public String uid;
    public String title;
    public String description;
    public String link;
    public String imageLink;
    public String localImagePath;
    public boolean isNews;

    public MarketPost()
    {
      this.title = "";
      this.description = "";
      this.link = "";
      this.imageLink = "";
      this.localImagePath = "";
      this.isNews = false;
    }
  }

  /**
   * Synchronized on the class so that threads calling this at the same time get one shared
   * instance; contexts passed to later calls are ignored.
   */
  public static MarketEngine sharedInstance(Context context)
  {
    synchronized (MarketEngine.class) {
      if (_self == null) _self = new MarketEngine(context);
      return _self;
    }
  }

  private MarketEngine(Context context)
  {
    if (context == null) throw new IllegalArgumentException("Context must not be null.");

    mAppContext = context.getApplicationContext();
  }

  /**
   * Checks run in order: busy, DEBUG, no post loaded, then elapsed time. With no post in memory a
   * request is allowed whatever the stored time. Otherwise a last request 10 hours ago gives
   * 36,000,000 ms, under 64,800,000, so the answer is false; a stored 0 from a first run passes.
   */
  public boolean shouldRequestUpdate()
  {
    Log.d(TAG, "shouldRequestUpdate busy: " + mBusy);
    if (mBusy) return false;

    if (DEBUG) return true;

    if (mLatestPost == null) return true;

    final SharedPreferences prefs = mAppContext.getSharedPreferences("marketEngine", Context.MODE_PRIVATE);
    final Calendar calendar = Calendar.getInstance();
    final long lastTimestamp = prefs.getLong("last_market_request", 0);
    if ((calendar.getTimeInMillis() - lastTimestamp) >= (HOUR_MILLIS * 18)) return true; else return false;
  }

  /**
   * A post counts as new when its title differs, ignoring case, from the last viewed title; the
   * stored default is empty, so any non-empty title is new before the first recordPostViewed.
   */
  public boolean hasNewPost()
  {
    if (mBusy) {
      return false;
    }

    if (mLatestPost == null) return false;

    if (DEBUG) return true;

    final SharedPreferences prefs = mAppContext.getSharedPreferences("marketEngine", Context.MODE_PRIVATE);
    final String postName = prefs.getString("latest_post", "");

    return !postName.equalsIgnoreCase(mLatestPost.title);
  }

  public boolean havePostSound()
  {
    if (mLatestPost == null) {
      return false;
    }

    return (mLatestPost != null && mHaveSoundForPost);
  }

  /**
   * Also calls Utils.notifyApp with ACTION_READ_POST; in DEBUG mode nothing is saved or sent, so
   * the post stays new.
   */
  public void recordPostViewed()
  {
    if (mLatestPost == null) return;

    if (!DEBUG) {
      final SharedPreferences prefs = mAppContext.getSharedPreferences("marketEngine", Context.MODE_PRIVATE);
      prefs.edit().putString("latest_post", mLatestPost.title).apply();
      Utils.notifyApp(mAppContext, ACTION_READ_POST, null);
    }
  }

  /**
   * The cache check runs on the caller's thread and only the download moves to a new thread; the
   * saved path is not returned, so callers read it later through getLocalPhotoPath.
   */
  public void fetchPhotoIfNeeded(final String imageUrl)
  {
    if (havePhoto(imageUrl)) return;

    final Thread thread = new Thread(new Runnable() {
      @Override
      public void run()
      {
        fetchPhotoIfNeededBackground(imageUrl);
      }
    });
    thread.start();
  }

  /**
   * Walks each anchor tag in turn and reports whether the text after its href contains .wna; for
   * an anchor whose href is s.wna, the URL read is s.wna, giving true.
   */
  private boolean hasArchiveFile(String html)
  {
    if (html == null) return false;

    int pos = 0;
    while (true) {
      // find start of a tag
      pos = html.indexOf("<a", pos);
      if (pos < 0) {
        return false;
      }

      // find where the href starts
      int httpstart = html.indexOf("href=", pos);
      // Skips the six characters href=" so the URL starts just after the opening quote.
      httpstart += 6;

      // find the end of the URL
      int end = html.indexOf("\"", httpstart);

      // get the url
      final String url = html.substring(httpstart, end);

      // check url
      if (url.contains(".wna")) {
        // found an archive
        return true;
      }

      pos += 2;
    }
  }

  /**
   * The cached name keeps the last path segment, drops its extension and adds .png, so a URL
   * ending in /img/cover.jpg maps to cover.png in the cache directory. getLocalPhotoPath and
   * fetchPhotoIfNeededBackground use the same mapping, so all three must change together.
   */
  public boolean havePhoto(String photoUrl)
  {
    if (photoUrl == null || photoUrl.length() == 0) return false;

    final String fileName = photoUrl.substring(photoUrl.lastIndexOf("/") + 1);
    final int ext = fileName.lastIndexOf(".");
    String fixedName = (ext >= 0) ? fileName.substring(0, ext) : fileName;

    // all photos are saved as PNG
    fixedName += ".png";

    String path = getPhotoPath(fixedName);
    File file = new File(path);
    return file.exists();
  }

  /**
   * Returns the absolute path of the cached PNG, or null for an empty URL or an image not yet
   * downloaded.
   */
  public String getLocalPhotoPath(String photoUrl)
  {
    if (photoUrl == null || photoUrl.length() == 0) return null;

    final String fileName = photoUrl.substring(photoUrl.lastIndexOf("/") + 1);
    final int ext = fileName.lastIndexOf(".");
    String fixedName = (ext >= 0) ? fileName.substring(0, ext) : fileName;

    // all photos are saved as PNG
    fixedName += ".png";

    String path = getPhotoPath(fixedName);
    File file = new File(path);
    if (file.exists()) {
      return file.getAbsolutePath();
    }

    return null;
  }

  public MarketPost getLatestPost()
  {
    return mLatestPost;
  }

  /**
   * Synchronized, and requestUpdateBackground sets mBusy before returning, so a second caller
   * waiting here then sees busy and skips. The request time is saved once the worker has started,
   * not on success, so after a failed fetch the next try waits 18 hours unless no post is in
   * memory.
   */
  public synchronized void requestUpdate()
  {
    if (!shouldRequestUpdate()) {
      Log.d(TAG, "Skipping update request, not enough time has passed.");
      return;
    }

    if (!haveInternetPermission()) {
      Log.e(TAG, "Unable to request update: missing INTERNET permission.");
      return;
    }

    // The "postcard_url" setting points the feed at another server, such as a local one in runs.
    requestUpdateBackground(mAppContext.getSharedPreferences("marketEngine", Context.MODE_PRIVATE).getString("postcard_url", "https://shop.example/api/postcard"));

    if (!DEBUG) {

      // store the timestamp
      Calendar calendar = Calendar.getInstance();
      SharedPreferences prefs = mAppContext.getSharedPreferences("marketEngine", Context.MODE_PRIVATE);
      prefs.edit().putLong("last_market_request", calendar.getTimeInMillis()).apply();
    }
  }

  /**
   * Matches names whose extension contains jpg or png in all lower or all upper case, so a
   * mixed-case .Jpg file is kept.
   */
  private void deleteCachedPhotos()
  {
    // get our cached files
    final File cacheDir = mAppContext.getCacheDir();
    final File[] imageFiles = cacheDir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(java.io.File file, String s)
      {
        // only certain files
        int extPos = s.lastIndexOf(".");
        if (extPos < 0) return false;

        final String ext = s.substring(extPos);
        if (ext == null || ext.length() == 0) return false;

        return (ext.contains("jpg") || ext.contains("png") || ext.contains("JPG") || ext.contains("PNG"));
      }
    });

    if (imageFiles == null) return;

    // delete them
    for (final File imageFile : imageFiles) {
      Log.d(TAG, "Removing cached photo " + imageFile.getName());
      imageFile.delete();
    }
  }

  private boolean haveInternetPermission()
  {
    try {
      final int permission = mAppContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET);
      return permission == PackageManager.PERMISSION_GRANTED;
    } catch (Exception e) {
      Log.e(TAG, "Failed to check for INTERNET permission: " + e.getMessage());
      return false;
    }
  }

  /**
   * Returns the response entity with its stream unread, so the caller must read and close it;
   * returns null when the permission is missing or the request throws.
   */
  private HttpEntity executeHttpRequest(String url)
  {
    if (!PermissionUtils.hasPermission(mAppContext, Manifest.permission.INTERNET)) {
      Log.e(TAG, "Unable to execute http request: missing " + Manifest.permission.INTERNET);
      return null;
    }

    try {

      Log.d(TAG, "Executing http request for: " + url);

      final HttpClient client = new DefaultHttpClient();
      final HttpGet request = new HttpGet(url);
      final HttpResponse response = client.execute(request);

      final HttpEntity entity = response.getEntity();
      Log.d(TAG, "Received response for request with content length: " + entity.getContentLength());

      return entity;
    } catch (Exception e) {
      Log.e(TAG, "Error executing request: " + e.getMessage());
      return null;
    }
  }

  private String getPhotoPath(String fileName)
  {
    File cache = mAppContext.getCacheDir();
    return cache.getAbsolutePath() + File.separator + fileName;
  }

  /**
   * Runs the download on the calling thread. The body is buffered first so its length is known,
   * and a length of zero or below returns null. The image is re-encoded as PNG, which ignores the
   * quality value 60; a failed save or an IOException deletes the partial file.
   */
  private String fetchPhotoIfNeededBackground(String photoUrl)
  {
    if (photoUrl == null || photoUrl.length() == 0) return null;

    final String fileName = photoUrl.substring(photoUrl.lastIndexOf("/") + 1);
    final int ext = fileName.lastIndexOf(".");
    String fixedName = (ext >= 0) ? fileName.substring(0, ext) : fileName;

    // all photos are saved as PNG
    fixedName += ".png";

    // check file cache
    String path = getPhotoPath(fixedName);
    File file = new File(path);
    if (file.exists()) {
      return file.getAbsolutePath();
    }

    // download image
    final HttpEntity entity = executeHttpRequest(photoUrl);
    if (entity == null) return null;

    // read into a bitmap
    try {
      final BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(entity);
      if (bufferedHttpEntity.getContentLength() <= 0) return null;

      final InputStream inputStream = bufferedHttpEntity.getContent();
      final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
      inputStream.close();

      if (bitmap == null) {
        Log.d(TAG, "Failed to retrieve photo.");
        return null;
      }

      // save bitmap as PNG
      final FileOutputStream outputStream = new FileOutputStream(file);
      final boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 60, outputStream);
      outputStream.close();

      if (!success) {
        Log.d(TAG, "Failed to save photo.");
        file.delete();

        return null;
      }

      Log.d(TAG, "Saved photo to: " + file.getAbsolutePath());
      return file.getAbsolutePath();
    } catch (IOException e) {
      Log.e(TAG, "Failed to save photo: " + e.getMessage());
      file.delete();
    }

    return null;
  }

  /**
   * Reads the whole stream, then uses only the first element of Results. A missing Uid, Label,
   * Description, ImageUrl or Slug makes getString throw, which sets mLatestPost to null. The image
   * is downloaded before mLatestPost is assigned, so the new post appears only after that attempt.
   */
  private void parseInputStream(InputStream inputStream)
  {
    try {
      StringBuilder sb = new StringBuilder();
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      String line;
      while ((line = reader.readLine()) != null) {
        sb.append(line);
        sb.append("\n");
      }
      String json = sb.toString();

      if (json.length() == 0) throw new Exception("Failed to receive data from server");

      JSONObject jdoc = new JSONObject(json);
      final JSONArray jresults = jdoc.getJSONArray("Results");
      if (jresults.length() == 0) throw new Exception("Failed to get Results from server");

      final JSONObject jresult = jresults.getJSONObject(0);
      final String uid = jresult.getString("Uid");
      final String label = jresult.getString("Label");
      final String desc = jresult.getString("Description");
      final String imageUrl = jresult.getString("ImageUrl");
      final String slug = jresult.getString("Slug");

      final MarketPost post = new MarketPost();
      post.uid = uid;
      post.title = label;
      post.description = desc;
      // Example: Slug rain and Uid 42 give a link ending in /sound/rain?id=42.
      post.link = "http://shop.example/sound/" + slug + "?id=" + uid;
      post.imageLink = imageUrl;
      post.localImagePath = fetchPhotoIfNeededBackground(imageUrl);
      mLatestPost = post;

      Log.d(TAG, "Title: " + mLatestPost.title + "\n" +
              "Description: " + mLatestPost.description + "\n" +
              "Link: " + mLatestPost.link + "\n" +
              "Image Link: " + mLatestPost.imageLink + "\n" +
              "Local Image Path: " + mLatestPost.localImagePath);

    } catch (Exception e) {
      Log.e(TAG, "Failed to read market postcard: " + e.getMessage());
      mLatestPost = null;
    }
  }

  /**
   * The worker is started with mBusy already set, and join waits at most 100 ms, so this usually
   * returns while the fetch is still running.
   */
  private void requestUpdateBackground(final String url)
  {
    Runnable runnableTask = new Runnable() {
      @Override
      public void run()
      {
        mBusy = true;

        final HttpEntity entity = executeHttpRequest(url);
        if (entity == null) {
          mBusy = false;
          return;
        }

        try {
          final InputStream inputStream = entity.getContent();
          parseInputStream(inputStream);
          inputStream.close();

          // hasNewPost() always reports false while busy
          mBusy = false;
          if (hasNewPost()) {
            // Busy again while the scene lookup runs, so no new request starts and hasNewPost
            // stays false until the callback.
            mBusy = true;

            // Without a uid the lookup is skipped and the post has no sound.
            if (mLatestPost.uid == null || mLatestPost.uid.length() == 0) {
              mHaveSoundForPost = false;
              mBusy = false;
              Utils.notifyApp(mAppContext, ACTION_NEW_POST, null);
              return;
            }

            WhiteNoiseDBAsync.sharedInstance().getScenes(mLatestPost.uid, new WhiteNoiseDBAsync.DatabaseResultsCallback<SoundScene>() {
              @Override
              public void onCompleted(List<SoundScene> results)
              {
                // The callback both records whether scenes exist and clears mBusy, so
                // ACTION_NEW_POST is sent only after the lookup answers.
                mHaveSoundForPost = (results.size() > 0);
                mBusy = false;

                Utils.notifyApp(mAppContext, ACTION_NEW_POST, null);
              }
            });
          }

        } catch (IOException e) {
          Log.e(TAG, "Error fetching market feed: " + e.getMessage());
          mBusy = false;
        }
      }
    };

    mBusy = true;
    try {
      Thread thread = new Thread(runnableTask);
      thread.start();
      thread.join(100);
    } catch (InterruptedException e) {
      Log.e(TAG, "Error joining market request thread: " + e.getMessage());
    }
  }
}
