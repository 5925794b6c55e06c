package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.BlockIds;
import app.res.LayoutIds;

import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists scenes with a check mark each, for picking sounds for a mix or scenes for a playlist.
 * Selection is kept by scene uid. Every change made through a toggle or setSceneChecked is
 * reported to the selection callback; setScenes and setSelectedSounds report nothing.
 */
public class SoundListAdapter extends BaseAdapter {

    public interface SceneClickListener {
        void onSceneClick(SoundListAdapter adapter, int position);
    }

    public interface SoundSelectionCallback {
        void onSoundSelected(SoundScene scene, boolean selected);
    }

    private final Context context;
    private final List<SoundScene> scenes = new ArrayList<>();
    private final Set<String> selected = new HashSet<>();
    private SceneClickListener clickListener;
    private SoundSelectionCallback selectionCallback;

    public SoundListAdapter(Context context) {
        this.context = context;
    }

    public void setOnSceneClickListener(SceneClickListener listener) {
        this.clickListener = listener;
    }

    public void setSelectionCallback(SoundSelectionCallback callback) {
        this.selectionCallback = callback;
    }

    /**
     * The name the mix creator uses for setSelectionCallback.
     */
    public void setOnSelectionChangedListener(SoundSelectionCallback callback) {
        setSelectionCallback(callback);
    }

    /**
     * Replaces the rows and clears the check marks.
     */
    public void setScenes(List<SoundScene> list) {
        this.scenes.clear();
        this.selected.clear();
        if(list != null) {
            this.scenes.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Checks every scene that holds one of the given sounds, without reporting it.
     */
    public void setSelectedSounds(List<SoundInfo> sounds) {
        this.selected.clear();
        if(sounds != null) {
            for(SoundScene scene : this.scenes) {
                for(SoundInfo sound : sounds) {
                    if(scene.contains(sound.uid)) {
                        this.selected.add(scene.uid);
                        break;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setSceneChecked(SoundScene scene, boolean checked) {
        if(scene == null) {
            return;
        }
        boolean changed = checked ? this.selected.add(scene.uid) : this.selected.remove(scene.uid);
        notifyDataSetChanged();
        if(changed && this.selectionCallback != null) {
            this.selectionCallback.onSoundSelected(scene, checked);
        }
    }

    public void toggleSelection(int position) {
        SoundScene scene = getItem(position);
        if(scene == null) {
            return;
        }
        setSceneChecked(scene, !this.selected.contains(scene.uid));
    }

    /**
     * The name the mix creator uses for toggleSelection.
     */
    public void toggleItem(int position) {
        toggleSelection(position);
    }

    @Override
    public int getCount() {
        return this.scenes.size();
    }

    @Override
    public SoundScene getItem(int position) {
        if(position >= 0 && position < this.scenes.size()) {
            return this.scenes.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if(rowView == null) {
            rowView = LayoutInflater.from(this.context).inflate(LayoutIds.soundListItem, parent, false);
        }

        SoundScene scene = this.scenes.get(position);

        ImageView image = rowView.findViewById(BlockIds.thumbnail);
        SoundInfoUtils.loadThumbnailOfSizeForSceneIntoImageView(scene, 80, false, image);

        TextView title = rowView.findViewById(BlockIds.title);
        title.setText(scene.localizedName());

        // A tap on the check box goes to the click listener when there is one, else it toggles
        // the row here.
        CheckBox check = rowView.findViewById(BlockIds.itemCheck);
        check.setChecked(this.selected.contains(scene.uid));
        check.setTag(position);
        check.setOnClickListener(v -> {
            int pos = (Integer) v.getTag();
            if(this.clickListener != null) {
                this.clickListener.onSceneClick(this, pos);
            } else {
                toggleSelection(pos);
            }
        });

        return rowView;
    }
}
