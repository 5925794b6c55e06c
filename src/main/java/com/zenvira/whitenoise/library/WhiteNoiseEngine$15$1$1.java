/*
 * Final step after the scene's caches are deleted. It flags scenes as changed and sends
 * SCENE_ADDED and REFRESH_VIEWS. It then either switches to the target group when autoPlay is set,
 * or reports completion to the callback.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.library.BackgroundTask;
import com.zenvira.whitenoise.library.database.model.SceneGroup;

class WhiteNoiseEngine$15$1$1 extends BackgroundTask.Callback {

    final WhiteNoiseEngine$15$1 parent;
    final SceneGroup target;

    WhiteNoiseEngine$15$1$1(WhiteNoiseEngine$15$1 parent, SceneGroup target) {
        this.parent = parent;
        this.target = target;
    }

    @Override
    public void onTaskCompleted() {
        this.parent.outer.engine.markScenesChanged();
        this.parent.outer.engine.notifyApp("SCENE_ADDED", null);
        this.parent.outer.engine.notifyApp("REFRESH_VIEWS", null);

        if (this.parent.outer.autoPlay) {
            this.parent.outer.engine.changeGroup(this.target, this.parent.outer.scene, true, this.parent.outer.callback);
        } else if (this.parent.outer.callback != null) {
            this.parent.outer.callback.onTaskCompleted();
        }
    }
}
