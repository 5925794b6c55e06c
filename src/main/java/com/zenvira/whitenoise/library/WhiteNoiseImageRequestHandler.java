/*
 * A Picasso request handler that serves bitmaps for custom whitenoise URIs whose authority is
 * image or thumb. canHandleRequest filters requests by scheme and authority. load takes the first
 * path segment as an id and looks it up as both a scene and a group in the shared WhiteNoiseDB. It
 * then reads integer size parameters from the query string and asks SoundInfoUtils for the
 * matching picture or thumbnail. An unresolved id, an unknown authority or a null bitmap is
 * reported as an IOException.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.io.IOException;
import java.util.List;

public class WhiteNoiseImageRequestHandler extends RequestHandler {
    public static final String TAG = "WhiteNoiseImageRequestHandler";

    /**
     * Query keys: s and rounded are read for thumb URIs, and w, h, vw and vh are read for image
     * URIs, giving the image size and the view size.
     */
    public static final String PARAM_SIZE = "s";
    public static final String PARAM_WIDTH = "w";
    public static final String PARAM_HEIGHT = "h";
    public static final String PARAM_VIEW_WIDTH = "vw";
    public static final String PARAM_VIEW_HEIGHT = "vh";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_ROUNDED = "rounded";

    public static final String TAG_THUMB = "thumb";
    public static final String TAG_IMAGE = "image";

    private Context _context;

    public WhiteNoiseImageRequestHandler(Context context) {
        // The application context is stored, so a short-lived activity passed in is not retained
        // by this handler.
        _context = context.getApplicationContext();
    }

    /**
     * Parses a query value as an int and returns 0 for null, empty or non-numeric input; for
     * example "120" gives 120 and "12px" gives 0. Callers test values with > 0, so 0 means the
     * parameter is absent.
     */
    private int getIntFromParam(String param) {
        int ret = 0;
        try
        {
            if( param != null && param.length() != 0 )
            {
                return Integer.parseInt(param);
            }
        }
        catch(Exception ignore)
        {
        }

        return ret;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // A request matches only when the scheme is whitenoise and the authority is image or
        // thumb, both ignoring case. A null scheme or authority becomes an empty string so the
        // comparisons never throw.
        boolean match = false;
        Uri uri = data.uri;
        if( uri == null )
            return false;

        String scheme = uri.getScheme();
        if( scheme == null )
            scheme = "";

        String authority = data.uri.getAuthority();
        if( authority == null )
            authority = "";

        if( scheme.equalsIgnoreCase("whitenoise"))
        {
            match = authority.equalsIgnoreCase(TAG_IMAGE) || authority.equalsIgnoreCase(TAG_THUMB);
        }

        return match;
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {
        Bitmap image = null;

        // The first path segment is the id. With no segments, the empty string is looked up.
        List<String> pathSegments = data.uri.getPathSegments();
        int count = pathSegments.size();
        String tag = "";
        if( count > 0 )
        {
            tag = pathSegments.get(0);
        }

        // The same id is tried as both a scene and a group. If both resolve, the group branch wins
        // below.
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        SoundScene scene = db.getScene(tag);
        SceneGroup group = db.getGroup(tag);

        // An id that matches neither a scene nor a group fails before the authority is checked.
        if( ( scene == null ) && ( group == null ) )
        {
            throw new IOException("Failed to resolve URI: Invalid sound or group id.");
        }

        String authority = data.uri.getAuthority();
        if( authority == null )
            authority = "";

        // Image branch: a group always gets the two-size call, even when some of the sizes are 0.
        if( authority.equalsIgnoreCase(TAG_IMAGE))
        {
            String w_string = data.uri.getQueryParameter(PARAM_WIDTH);
            String h_string = data.uri.getQueryParameter(PARAM_HEIGHT);
            String vw_string = data.uri.getQueryParameter(PARAM_VIEW_WIDTH);
            String vh_string = data.uri.getQueryParameter(PARAM_VIEW_HEIGHT);

            int w = getIntFromParam(w_string);
            int h = getIntFromParam(h_string);
            int vw = getIntFromParam(vw_string);
            int vh = getIntFromParam(vh_string);

            if( group != null )
            {
                ImageUtils.Size imgSize = new ImageUtils.Size(w, h);
                ImageUtils.Size viewSize = new ImageUtils.Size(vw, vh);
                image = SoundInfoUtils.getPictureForGroup(_context, group, imgSize, viewSize);
            }
            else if( scene != null )
            {
                // The scene call depends on which size pairs are fully positive. For example,
                // w=300,h=200 with no vw or vh uses the fixed-size call, and vw=400,vh=300 alone
                // uses the view-size call. A pair with either half at 0 counts as missing.
                if( w > 0 && h > 0 && vw > 0 && vh > 0 )
                {
                    ImageUtils.Size imgSize = new ImageUtils.Size(w, h);
                    ImageUtils.Size viewSize = new ImageUtils.Size(vw, vh);
                    image = SoundInfoUtils.getPictureForScene(_context, scene, imgSize, viewSize);
                }
                else if( w > 0 && h > 0 )
                {
                    image = SoundInfoUtils.getPictureForSceneWithSize(_context, scene, w, h);
                }
                else if( vw > 0 && vh > 0 )
                {
                    image = SoundInfoUtils.getPictureForSceneForViewSize(_context, scene, vw, vh);
                }
                else
                {
                    image = SoundInfoUtils.getPictureForScene(_context, scene);
                }
            }

            // A null bitmap from either branch is reported as an IOException that names the URI.
            if( image == null )
            {
                throw new IOException("Failed to get image for URI: " + data.uri);
            }
            // Results are tagged as loaded from disk.
            return new Result(image, Picasso.LoadedFrom.DISK);
        }
        else if( authority.equalsIgnoreCase(TAG_THUMB))
        {
            String s_string = data.uri.getQueryParameter(PARAM_SIZE);
            String rounded_string = data.uri.getQueryParameter(PARAM_ROUNDED);

            // rounded works as a flag: any positive integer turns rounding on, and 0 or
            // unparseable text turns it off.
            int s = getIntFromParam(s_string);
            int rounded = getIntFromParam(rounded_string);

            if( group != null )
            {
                image = SoundInfoUtils.getThumbnailForGroup(_context, group, s, rounded > 0);
            }
            else if( scene != null )
            {
                // Without a positive size, the scene's default thumbnail is used and the rounded
                // flag is ignored. A group passes s through even when it is 0.
                if( s > 0 )
                {
                    image = SoundInfoUtils.getThumbnailForScene(_context, scene, s, rounded > 0);
                }
                else
                {
                    image = SoundInfoUtils.getThumbnailForScene(_context, scene);
                }
            }

            if( image == null )
            {
                throw new IOException("Failed to get thumbnail for URI: " + data.uri);
            }

            return new Result(image, Picasso.LoadedFrom.DISK);
        }

        // Reached only when the authority is neither image nor thumb, which canHandleRequest
        // already rules out for requests routed here.
        throw new IOException("Failed to resolve URI: Unknown authority. Expected image or thumb");
    }
}
