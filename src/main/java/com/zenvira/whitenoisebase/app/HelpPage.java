package com.zenvira.whitenoisebase.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * One help page: a title, a text and a picture, named by its file in the assets folder "help".
 */
public class HelpPage {

    private final Context context;
    private final String title;
    private final String text;
    private final String imageName;

    public HelpPage(Context context, String title, String text, String imageName) {
        this.context = context;
        this.title = title;
        this.text = text;
        this.imageName = imageName;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    /** The page's picture, or null when the asset cannot be read. */
    public Bitmap getImage() {
        try (InputStream in = context.getAssets().open("help/" + imageName)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
