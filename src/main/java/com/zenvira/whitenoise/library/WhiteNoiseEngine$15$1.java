/*
 * Handles the group lookup when adding a scene. It inserts the scene at the front of the first
 * returned group and saves that group locally and through the database. It mirrors the change into
 * the playing group when the uids match, then deletes the scene's caches and continues in
 * WhiteNoiseEngine$15$1$1.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SceneGroup;

import java.util.List;

class WhiteNoiseEngine$15$1 extends WhiteNoiseDBAsync.DatabaseResultsCallback<SceneGroup> {

    final WhiteNoiseEngine$15 outer;
    final String groupId;

    WhiteNoiseEngine$15$1(WhiteNoiseEngine$15 outer, String groupId) {
        this.outer = outer;
        this.groupId = groupId;
    }

    @Override
    public void onCompleted(List<SceneGroup> list) {
        SceneGroup group = null;
        if (list.size() > 0) {
            group = list.get(0);
        }

        // An empty list or a null first element ends the flow here, so the scene is not added and
        // the continuation never runs.
        if (group == null) {
            Log.e("WhiteNoiseEngine", "Failed to add scene to group.");
            return;
        }

        group.insert(this.outer.scene, 0);
        group.save();

        this.outer.dba.putGroup(group, new WhiteNoiseDBAsync.DatabaseResultCallback<>());
        if (this.outer.play.group().uid.equals(this.groupId)) {
            this.outer.play.group().mergeScenes(group);
        }

        this.outer.engine.deleteCachesAsync(this.outer.scene.uid, new WhiteNoiseEngine$15$1$1(this, group));
    }
}
