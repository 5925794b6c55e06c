/*
 * Builds notifications through one interface, backed either by the platform Notification.Builder
 * with a MediaStyle or by the androidx NotificationCompat.Builder. The constructor picks one from
 * useMediaStyle and getBuilder hands it out; callers set fields and call build() last. Both
 * backings skip a null large icon and a zero small icon. Only the media-style backing uses the
 * session token and compact-view actions; the compat backing drops them.
 */
package com.zenvira.library.helpers;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    /**
     * Setters return nothing, so calls cannot be chained, and the same fields can be set whichever
     * backing was chosen.
     */
    public interface BuilderInterface {
        void addAction(int icon, String title, PendingIntent intent);
        void addExtras(Bundle extras);
        Notification build();
        void setCategory(String category);
        void setContentInfo(String info);
        void setContentIntent(PendingIntent intent);
        void setContentText(String text);
        void setContentTitle(String title);
        void setDeleteIntent(PendingIntent intent);
        void setLargeIcon(Bitmap icon);
        void setOngoing(boolean ongoing);
        void setPriority(@NotificationCompat.NotificationPriority int priority);
        void setSessionToken(MediaSessionCompat.Token token);
        void setShowActionsInCompactView(int... actions);
        void setSmallIcon(int icon);
        void setSubText(String text);
        void setVisibility(int visibility);
        void setWhen(long when);
    }

    @TargetApi(21)
    private class MediaStyleBuilder implements BuilderInterface {

        private Notification.Builder mBuilder;
        private Notification.MediaStyle mMediaStyle;

        public MediaStyleBuilder(Context c) {
            mBuilder = new Notification.Builder(c);
            mMediaStyle = new Notification.MediaStyle();
            mBuilder.setStyle(mMediaStyle);
        }

        @Override
        public void addAction(int icon, String title, PendingIntent intent) {
            mBuilder.addAction(icon, title, intent);
        }

        @Override
        public void addExtras(Bundle extras) {
            mBuilder.addExtras(extras);
        }

        @Override
        public Notification build() {
            return mBuilder.build();
        }

        @Override
        public void setCategory(String category) {
            mBuilder.setCategory(category);
        }

        @Override
        public void setContentInfo(String info) {
            mBuilder.setContentInfo(info);
        }

        @Override
        public void setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
        }

        @Override
        public void setContentText(String text) {
            mBuilder.setContentText(text);
        }

        @Override
        public void setContentTitle(String title) {
            mBuilder.setContentTitle(title);
        }

        @Override
        public void setDeleteIntent(PendingIntent intent) {
            mBuilder.setDeleteIntent(intent);
        }

        @Override
        public void setLargeIcon(Bitmap icon) {
            // A null bitmap leaves any large icon already set in place.
            if(icon != null) mBuilder.setLargeIcon(icon);
        }

        @Override
        public void setOngoing(boolean ongoing) {
            mBuilder.setOngoing(ongoing);
        }

        @Override
        public void setPriority(@NotificationCompat.NotificationPriority int priority) {
            mBuilder.setPriority(priority);
        }

        /**
         * A null token is ignored. Otherwise the compat token's getToken() is cast to the platform
         * MediaSession.Token that MediaStyle accepts.
         */
        @Override
        public void setSessionToken(MediaSessionCompat.Token token) {
            if(token == null) return;

            MediaSession.Token platformToken = (MediaSession.Token) token.getToken();
            mMediaStyle.setMediaSession(platformToken);
        }

        /**
         * Values are indices into the actions added with addAction, so the order of addAction
         * calls decides which buttons the compact view shows.
         */
        @Override
        public void setShowActionsInCompactView(int... actions) {
            mMediaStyle.setShowActionsInCompactView(actions);
        }

        /**
         * Zero counts as no icon and leaves the small icon unset.
         */
        @Override
        public void setSmallIcon(int icon) {
            if(icon != 0) {
                mBuilder.setSmallIcon(icon);
            }
        }

        @Override
        public void setSubText(String text) {
            mBuilder.setSubText(text);
        }

        @Override
        public void setVisibility(int visibility) {
            mBuilder.setVisibility(visibility);
        }

        @Override
        public void setWhen(long when) {
            mBuilder.setWhen(when);
        }
    }

    /**
     * Wraps NotificationCompat.Builder, which has no media style here. setSessionToken and
     * setShowActionsInCompactView are therefore empty, and their values are lost.
     */
    private class CompatBuilder implements BuilderInterface {

        private NotificationCompat.Builder mBuilder;

        public CompatBuilder(Context c) {
            mBuilder = new NotificationCompat.Builder(c);
        }

        @Override
        public void addAction(int icon, String title, PendingIntent intent) {
            mBuilder.addAction(icon, title, intent);
        }

        @Override
        public void addExtras(Bundle extras) {
            mBuilder.addExtras(extras);
        }

        @Override
        public Notification build() {
            return mBuilder.build();
        }

        @Override
        public void setCategory(String category) {
            mBuilder.setCategory(category);
        }

        @Override
        public void setContentInfo(String info) {
            mBuilder.setContentInfo(info);
        }

        @Override
        public void setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
        }

        @Override
        public void setContentText(String text) {
            mBuilder.setContentText(text);
        }

        @Override
        public void setContentTitle(String title) {
            mBuilder.setContentTitle(title);
        }

        @Override
        public void setDeleteIntent(PendingIntent intent) {
            mBuilder.setDeleteIntent(intent);
        }

        @Override
        public void setLargeIcon(Bitmap icon) {
            if(icon != null) mBuilder.setLargeIcon(icon);
        }

        @Override
        public void setOngoing(boolean ongoing) {
            mBuilder.setOngoing(ongoing);
        }

        @Override
        public void setPriority(@NotificationCompat.NotificationPriority int priority) {
            mBuilder.setPriority(priority);
        }

        @Override
        public void setSessionToken(MediaSessionCompat.Token token) {}

        @Override
        public void setShowActionsInCompactView(int... actions) {}

        /**
         * Same rule as the media-style builder: 0 leaves the small icon unset.
         */
        @Override
        public void setSmallIcon(int icon) {
            if(icon != 0) {
                mBuilder.setSmallIcon(icon);
            }
        }

        @Override
        public void setSubText(String text) {
            mBuilder.setSubText(text);
        }

        @Override
        public void setVisibility(int visibility) {
            mBuilder.setVisibility(visibility);
        }

        @Override
        public void setWhen(long when) {
            mBuilder.setWhen(when);
        }
    }

    /**
     * Set once in the constructor and never replaced, so every getBuilder call returns the same
     * builder.
     */
    private BuilderInterface mBuilder;

    public NotificationHelper(Context c, boolean useMediaStyle) {
        if (useMediaStyle) {
            mBuilder = new MediaStyleBuilder(c);
        } else {
            mBuilder = new CompatBuilder(c);
        }
    }

    public BuilderInterface getBuilder() {
        return mBuilder;
    }
}
