package app.imports;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.BlockIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.PanelIds;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Binds a mixed list of SceneGroup and SoundScene items. Rows are recycled, so each bind resets
 * every view's state, tag and listener.
 */
public class SceneAdapter extends BaseAdapter {

    public interface ItemActionListener {
        void onItemAction(View itemView, int position);
    }

    private final Context context;
    private ItemActionListener listener;
    private final List items = new ArrayList();
    private boolean showPlayingIndicator = true;
    private boolean editMode = false;
    private boolean showDuration = false;

    public SceneAdapter(Context context) {
        this.context = context;
    }

    /**
     * The position comes from the tag set in bindRow. Without a listener, the event is ignored.
     */
    void onRowCheckChanged(CompoundButton buttonView, boolean isChecked) {
        if(this.listener != null) {
            int pos = (Integer)buttonView.getTag();
            this.listener.onItemAction(buttonView, pos);
        }
    }

    void onRowButtonClicked(ImageButton button, View rowView) {
        if(this.listener != null) {
            int pos = (Integer)rowView.getTag();
            this.listener.onItemAction(button, pos);
        }
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    public void setItems(List list, boolean showIndicator, boolean showDuration, boolean editMode) {
        this.items.clear();
        if(list != null) {
            this.items.addAll(list);
        }
        this.showPlayingIndicator = showIndicator;
        this.showDuration = showDuration;
        this.editMode = editMode;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int pos) {
        // Returns null only for an empty list. Any other index is passed straight to the list.
        return this.items.size() == 0 ? null : this.items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        Object obj = this.getItem(pos);
        SoundScene scene = obj instanceof SoundScene ? (SoundScene)obj : null;
        // The id is the hash of the scene uid, or the position when the item is not a scene.
        return scene == null ? pos : scene.uid.hashCode();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        return this.bindRow(pos, convertView, parent);
    }

    private View bindRow(int pos, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            rowView = inflater.inflate(LayoutIds.sceneRow, parent, false);
        }

        // Grab the current play scene so we can show if the row requires it.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this.context);
        ScenePlay play = engine.getPlayItem();
        SoundScene activeScene = play.scene();
        int activeIndex = play.getCurrentIndex();

        // Figure out what we are trying to display in this row.
        Object obj = this.getItem(pos);
        boolean isGroup = false;
        SceneGroup group = null;
        SoundScene scene = null;
        if(obj instanceof SceneGroup) {
            isGroup = true;
            group = (SceneGroup)obj;
            // A group row uses its first scene for the thumbnail fallback, the duration, the stats
            // and the favorite state.
            scene = group.get(0);
        } else if(obj instanceof SoundScene) {
            scene = (SoundScene)obj;
        }

        // Grab the name of the object to display.
        String name = "";
        if(group != null) {
            name = group.localizedName();
        } else if(scene != null) {
            name = scene.localizedName();
        }

        // Handle default name issue.  We will just display "Sound".
        if(name.length() == 0) {
            name = "Sound";
        }

        // Display the thumbnail image for the part of the object.
        ImageView image = rowView.findViewById(BlockIds.thumbnail);
        image.setVisibility(View.VISIBLE);
        if(group != null) {
            // Thumbnails are requested at size 80, both for groups and for single scenes.
            SoundInfoUtils.loadThumbnailOfSizeIntoImageView(group.type, group.uid, 80, false, image);
        } else {
            SoundInfoUtils.loadThumbnailOfSizeForSceneIntoImageView(scene, 80, false, image);
        }

        // Handle the playing indicator if needed.
        ImageView playIcon = rowView.findViewById(BlockIds.playIndicator);
        if(this.showPlayingIndicator == false) {
            playIcon.setVisibility(View.GONE);
        } else {

            boolean isCurrentSceneActive = false;
            if(isGroup == true) {
                // A group row counts as active when its uid matches the uid of the playing group.
                isCurrentSceneActive = group.uid.equals(play.group().uid);
            } else if(scene != null) {

                if(this.editMode == false)  {
                    isCurrentSceneActive = scene.equals(activeScene);
                } else {
                    // Need to make sure the current scene is both active and that the index position matches
                    // in this playlist.
                    isCurrentSceneActive = (scene.equals(activeScene) && activeIndex == pos);
                }
            }

            if(isCurrentSceneActive) {

                boolean isPlaying = false;
                // Either the engine or the play item reporting playback is enough to show the
                // playing icon rather than the paused one.
                if(engine.isPlaying() == true || play.playing() == true) {
                    isPlaying = true;
                }

                playIcon.setVisibility(View.VISIBLE);
                playIcon.setImageResource(isPlaying ? DrawableIds.playingIcon : DrawableIds.pausedIcon);
            } else {
                playIcon.setVisibility(View.GONE);
            }
        }

        // Do the remaining property setting.
        TextView title = rowView.findViewById(BlockIds.title);
        TextView info = rowView.findViewById(BlockIds.subtitle);
        info.setTextColor(Color.GRAY);

        CheckBox favCheck = rowView.findViewById(BlockIds.favoriteCheck);
        // The tag is rewritten on every bind, so a recycled row never reports the position it had
        // before.
        favCheck.setTag(pos);

        TextView duration = rowView.findViewById(BlockIds.duration);
        duration.setTextColor(Color.LTGRAY);

        String subtitle = "";

        // Handle duration logic.
        if(this.showDuration) {
            // Seconds are converted to whole minutes, and the remainder is dropped. 1800 gives 30,
            // 90 gives 1, and a missing scene defaults to 600, which gives 10.
            long durationInSeconds = scene != null ? scene.playDuration : 600;
            long durationMinutes = durationInSeconds / 60;

            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);

            info.setVisibility(View.GONE);
            duration.setVisibility(View.VISIBLE);
            favCheck.setVisibility(View.GONE);

            // Show the duration for all objects.
            duration.setText(Utils.getTimeDescription(this.context, durationMinutes, true));
        } else {
            duration.setVisibility(View.GONE);
            info.setVisibility(View.VISIBLE);
            favCheck.setVisibility(View.VISIBLE);

            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);

            long playCount = scene != null ? scene.plays : 0;
            long minuteCount = scene != null ? scene.minutes : 0;

            // Setup the subtitle.
            if(playCount != 0 || minuteCount != 0) {
                String playString = this.context.getString(playCount == 1 ? PanelIds.playSingular : PanelIds.playPlural);
                String countString = Utils.longToStringWithCommas(playCount);
                String timeString = Utils.getTimeDescription(this.context, minuteCount, true);
                subtitle = String.format(this.context.getString(PanelIds.statsFormat), countString, playString, timeString.toLowerCase(Locale.ROOT));
            }
        }

        // Setup the title and subtitle text values.
        title.setText(name);
        info.setText(subtitle);

        // Determine the current favorite state.
        boolean favorite = engine.isFavorite(scene);

        // Clear any previous listener if there is one before setting the value.
        favCheck.setOnCheckedChangeListener(null);

        // Set the favorite state.
        favCheck.setChecked(favorite);

        // Set the listener so we know when user clicks on it to fav/unfav the scene.
        favCheck.setOnCheckedChangeListener(new FavoriteCheckListener(this));

        // Hide the favorite check box for groups and when durations are shown.
        favCheck.setVisibility( ( group != null || this.showDuration ? View.GONE : View.VISIBLE ) );

        // Configure the row button.
        ImageButton button = rowView.findViewById(BlockIds.detailsButton);
        // Kept unfocusable, because a focusable button inside a ListView row would block the row's
        // own item clicks.
        button.setImageResource(this.showDuration ? DrawableIds.showDurationIcon : DrawableIds.favoriteIcon);
        button.setFocusable(false);
        button.setTag(pos);
        button.setOnClickListener(new RowButtonListener(this, button));

        // Grab the re-order control.
        View reorder = rowView.findViewById(BlockIds.dragHandle);
        // The drag controller uses this handle, so hiding it outside edit mode prevents
        // reordering.
        reorder.setVisibility(this.editMode ? View.VISIBLE : View.GONE);

        return rowView;
    }
}
