/*
 * Shows one mix's sounds on a pad, lets the user edit, delete or fetch missing sounds, and keeps
 * playback and storage in step with the pad. A load runs loadMixByUid, then an engine group change
 * when needed, then setScene, then an async database read if needed, then setSounds, which copies
 * the sounds into the fragment's list, gives them to the pad and may start playback. Touches,
 * resumes and dialog closings go through refreshDeferred, which reveals the toolbar and title on
 * the main-thread handler and restarts a ten-second timer that fades the title out. The views
 * holder exists only between onCreateView and onDestroyView, so async callbacks check it for null.
 * onStop writes the list back into the scene and merges it into the database.
 */
package com.zenvira.whitenoise.app.mixes;

import com.google.gson.JsonObject;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;

import app.res.AnimIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.PanelIds;
import res.StringIds;
import app.utils.AppUtils;

import com.zenvira.library.BackgroundTask;
import com.zenvira.library.CoreApp;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.helpers.NavHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.app.home.WhiteNoiseFragment;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.audio.AudioEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;
import com.zenvira.whitenoise.library.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class MixPadFragment extends WhiteNoiseFragment implements AudioEngine.AnimationListener, WhiteNoiseShare.ImportCompleteListener, MixManager.SoundListener {
	private MixPadViews views;

	private final boolean enabled = true;
	private SoundScene scene = null;
	/**
	 * The fragment's own copy of the scene's sounds; dialogs edit these objects, and they are
	 * pushed back with scene.update or scene.save.
	 */
	private List sounds;
	/**
	 * Set from the "mix_create" argument and consumed by the first setSounds call, which then
	 * opens the mix editor once.
	 */
	private boolean createOnStart = false;
	/**
	 * Main-thread handler created in onCreate; refreshDeferred and the title timer need it to
	 * exist first.
	 */
	private Handler handler;
	private Runnable delayedRunnable;

	/**
	 * True only until the first onViewCreated, so later view recreations reapply the current scene
	 * instead of reloading from the arguments.
	 */
	private boolean initialLoad = true;

	//==============================================================================================
	// HELPERS
	//==============================================================================================

    private void setScene(SoundScene newScene) {
        // The field is set before any async load; the callback below loads the requested scene
        // and shows it only if it is still current when the database answers.
        scene = newScene;
        if (scene == null) {
            setSounds(null, false);
        } else {
            if (scene.isLoaded()) {
                setSounds(scene.sounds(), true);
            } else {
                WhiteNoiseDBAsync.sharedInstance().getSounds(scene, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                    @Override
                    public void onCompleted(List result) {
                        newScene.load(result);
                        if (scene == newScene) {
                            setSounds(newScene.sounds(), true);
                        }
                    }
                });
            }
        }
    }

    private void setSounds(List<SoundInfo> newSounds, boolean play) {
        // A new list on every call, so the pad and later saves never share the list held by the
        // scene; null input leaves it empty.
        sounds = new ArrayList<>();

        if (newSounds != null) {
            sounds.addAll(newSounds);
        }
        if (views != null) {
            views.padView.setSounds(sounds);
            updateTitle();
        }
        // Runs even when the scene is null or the uid was empty, so a create request still reaches
        // the editor.
        if (createOnStart) {
            createOnStart = false;
            openMixEditor(scene);
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getContext());
        // Playback starts only for a real scene load and only if the engine is idle, so reloads do
        // not restart a playing mix.
        if (play && !engine.isPlaying()) {
            engine.playSound();
        }
    }

    private void openMixEditor(SoundScene scene) {

		// Stops a pending title fade so it cannot fire after leaving this screen.
		cancelScheduledSave();

		AppUtils.navigateToNewMix(getActivity(), scene);
    }

	private void closeMix() {

		// Reveals the controls without arming a new fade timer, since the screen is about to
		// close.
		refreshDeferred(false);
		NavHelper.popBack(NavHelper.findNavController(getView()));
	}

	private void updateTitle() {

		if (views == null) {
			return;
		}

		String title;
		// A scene with at least one sound gets the two-line hint; a null or empty scene gets the
		// empty-pad message.
		if (scene != null && scene.size() > 0) {
			title = String.format("%1$s\n%2$s", getString(StringIds.mix_pad_hint_title), getString(StringIds.mix_pad_hint_detail));
			views.titleView.setText(title);
		} else {
			title = getString(StringIds.mix_pad_empty);
			views.titleView.setText(title);
		}
	}

	// Lets callbacks outside this class load a mix by its uid.
	static void loadMix(MixPadFragment fragment, String uid) {
		fragment.loadMixByUid(uid);
	}

	//==============================================================================================
	// PAD VIEW OPERATIONS
	//==============================================================================================

	private void showSoundOptions(final SoundInfo theSound) {

		if (theSound == null) {
			return;
		}

		cancelScheduledSave();

		Context context = getAppContext();

		// A missing sound is first matched against files waiting for import, by the share name
		// built from its label plus ".wna".
		if (SoundInfoUtils.isSoundMissing(context, theSound.filename)) {
			String fileName = WhiteNoiseShare.createShareNameFromLabel(theSound.shareName(), ".wna");
			List<JsonObject> files = WhiteNoiseShare.getImportAbsoluteFileList(context);

			JsonObject foundFile = null;
			for (JsonObject file : files) {
				// Each import entry is compared by its "name" key, falling back to the localized
				// "missing sound" text when the key is absent.
				String fName = GsonHelper.getStringForKey(file, "name", Localization.str("missing_sound", "missing sound"));
				if (fName.equals(fileName)) {
					foundFile = file;
					break;
				}
			}

			// A matching import file hands off to the activity's import prompt and skips the
			// download/delete dialog.
			if (foundFile != null) {

				String name = fileName;
				String message = String.format(getString(StringIds.import_missing_sound), fileName);
				String uriString = GsonHelper.getStringForKey(foundFile, "uri", "");
				Uri uri = Uri.parse(uriString);

				CoreActivity activity = (CoreActivity) getActivity();
				if (activity != null) {
					activity.askImport(name, message, uri, false);
				}
				return;
			}

			// Offer to download or delete the missing sound.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(StringIds.missing_sound_title);
			builder.setMessage(StringIds.missing_sound_message);
			builder.setPositiveButton(StringIds.download, (dialog, which) -> openSoundMarket(theSound, dialog, which));
			builder.setNegativeButton(StringIds.delete, (dialog, which) -> deleteSoundConfirmed(theSound, dialog, which));
			builder.setNeutralButton(StringIds.cancel, null);

			AlertDialog dialog = builder.create();
			dialog.show();
		} else {

			MixSettingsDialog dialog = new MixSettingsDialog(getActivity());
			dialog.setContentView(LayoutIds.mix_settings_dialog);
			dialog.setSound(theSound);
			dialog.setListener(new MixSettingsDialog.MixSettingsListener() {

				// Shared by every slider change: writes the edited sounds back into the scene,
				// redraws the pad, and has the engine reapply its streams so the change is heard
				// at once.
				private void applyChanges() {

					if (scene != null) {
						scene.update(sounds);
					}
					if (views != null) {
						views.padView.updateSounds();
						views.padView.postInvalidate();
					}
					WhiteNoiseEngine.sharedInstance(getAppContext()).applyStreams();
				}

				@Override
				public void onDismissed(SoundInfo sound) {
					// This listener callback removes the sound from the mix rather than just
					// closing the dialog.
					deleteMixSound(sound);
				}

				@Override
				public void onPitchChanged(SoundInfo sound, float value) {
					applyChanges();
				}

				@Override
				public void onVolumeChanged(SoundInfo sound, float value) {
					applyChanges();
				}

				@Override
				public void onSpeedChanged(SoundInfo sound, float value) {
					applyChanges();
				}

				@Override
				public void onModeChanged(SoundInfo sound, int value) {
					applyChanges();
				}

				@Override
				public void onRadiusChanged(SoundInfo sound, float value) {
					applyChanges();
				}

				@Override
				public void onReset(SoundInfo sound) {
					applyChanges();
				}
			});
			// Closing the dialog either way reveals the controls and restarts the title fade
			// timer.
			dialog.setOnDismissListener(this::onSoundDialogDismissed);
			dialog.setOnCancelListener(this::onSoundDialogCancelled);
			dialog.show();
		}
	}

	private void deleteSoundConfirmed(SoundInfo theSound, DialogInterface dialog, int i) {
		deleteMixSound(theSound);
	}

	private void deleteMixSound(SoundInfo theSound) {
		if (scene == null || sounds == null) {
			return;
		}

		// The removal runs in the background; the callback then drops an emptied mix from the
		// engine, clears the field, and reloads what remains.
		SoundInfoUtils.delMixSound(scene, theSound, new BackgroundTask.Callback() {
			@Override
			public void onTaskCompleted() {
				WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
				if (scene.size() == 0) {
					engine.deleteScene(scene);
					scene = null;
				}
				engine.markScenesChanged();
				releaseScene();
				refreshView();
			}
		});
	}

	private void onSoundDialogCancelled(DialogInterface i) {
		refreshDeferred(true);
	}

	private void onSoundDialogDismissed(DialogInterface i) {
		refreshDeferred(true);
	}

	/**
	 * Stops playback first so the reload in applyScene starts from a stopped engine.
	 */
	private void releaseScene() {
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
		if (engine.isPlaying()) {
			engine.stopSound(false);
		}
		applyScene(scene);
	}

	private void applyScene(SoundScene newScene) {
		// A null scene or one that is not a mix just clears the pad; a mix is reloaded by uid so
		// the pad reflects its stored sounds.
		if (newScene == null || !newScene.isMix()) {
			if (views != null) {
				views.padView.setSounds(null);
			}
		} else {

			loadMixByUid(newScene.uid);
		}
	}

	private void onImportsFinished(List<WhiteNoiseShare.ImportConfig> configs) {

		if (scene == null) {
			return;
		}

		for (WhiteNoiseShare.ImportConfig config : configs) {
			// Only imports whose result is 0 are considered; any other result is skipped.
			if (config.result() != 0) {
				continue;
			}

			WNSoundsData con = config.scene();
			// If any imported item belongs to the current scene, the scene is released and
			// reloaded once, then the loop stops since one reload covers all items.
			if (scene.contains(con.uid)) {
				scene.release();
				releaseScene();
				break;
			}
		}
	}

	private void fadeInPad() {

		if (views == null || views.toolbar == null) {
			return;
		}

		// Only runs while the toolbar is GONE, so repeated calls during a visible state do
		// nothing.
		if (views.toolbar.getVisibility() == View.GONE) {
			Animation anim = AnimationUtils.loadAnimation(getAppContext(), AnimIds.fade_in);
			// Keeps the animation's end state after it finishes instead of snapping back.
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (views != null && views.toolbar != null) {
						// Visibility is switched at the start so the fade-in is actually drawn.
						views.toolbar.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			views.toolbar.startAnimation(anim);

		}
	}

	//==============================================================================================
	// ANIMATION
	//==============================================================================================

	private void fadeInTitle() {

		if (views == null) {
			return;
		}

		// Acts only on an INVISIBLE title, so calling it again while visible does not restart the
		// fade.
		if (views.titleView.getVisibility() == View.INVISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(getAppContext(), AnimIds.fade_in);
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (views != null) {
						views.titleView.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			views.titleView.startAnimation(anim);
		}
	}

	private void fadeOutTitle() {

		if (views == null) {
			return;
		}

		if (views.titleView.getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(getAppContext(), AnimIds.fade_out);
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (views != null) {
						// Visibility changes only at the end so the fade-out is seen before the
						// title disappears.
						views.titleView.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			views.titleView.startAnimation(anim);
		}
	}

	private void refreshDeferred(boolean scheduleSave) {
		cancelScheduledSave();
		// Posting defers the reveal to the next main-loop pass, after the current touch or
		// lifecycle event returns.
		handler.post(this::showControls);
		if (scheduleSave) {
			scheduleAutoSave();
		}
	}

	private boolean handlePadTouch(View v, MotionEvent event) {
		refreshDeferred(true);
		// Every touch event resets the timer; performClick is called on release so click handling
		// and accessibility still see a click.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			return v.performClick();
		}
		// Returning true consumes the gesture so later move and up events keep arriving here.
		return true;
	}

	// Hides the title again after ten seconds.
	private void scheduleAutoSave() {
		cancelScheduledSave();
		delayedRunnable = this::fadeOutTitle;
		// Example: touches at 0 s and 4 s leave one pending fade, at 14 s, because each call
		// removes the previous one first.
		handler.postDelayed(delayedRunnable, 10000);
	}

	private void cancelScheduledSave() {
		if (delayedRunnable != null) {
			handler.removeCallbacks(delayedRunnable);
			delayedRunnable = null;
		}
	}

	private void showControls() {
		fadeInPad();
		fadeInTitle();
	}

	private void loadMixByUid(final String uid) {

		// A null or empty uid, the default when no "mix_uid" argument is given, clears the pad
		// without playing.
		if (uid == null || uid.length() == 0) {
			setSounds(null, false);
			return;
		}

		final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
		ScenePlay play = engine.getPlayItem();

		// If the engine already plays this mix, its scene is reused and no group change is made.
		if (play.isMixes() && play.valid() && play.scene().uid.equals(uid)) {
			setScene(play.scene());
		} else {
			// Otherwise the engine switches to the "mixes" group for this uid in the background.
			engine.changeGroupId("mixes", uid, false, new BackgroundTask.Callback() {
				@Override
				public void onTaskCompleted() {
					SoundScene newScene = engine.getPlayItem().scene();
					// The callback ignores the result if the engine's current scene is no longer
					// this uid, for example when "A" was asked but "B" became current before the
					// task ended.
					if (newScene.uid.equals(uid)) {
						setScene(newScene);
					}
				}
			});
		}
	}

	private void openSoundMarket(SoundInfo theSound, DialogInterface dialog, int which) {
		// With a store app present the sound's own download page opens; otherwise the store opens
		// with no target.
		if (Utils.isMarketInstalled(getAppContext())) {
			Utils.openMarketDownload(getAppContext(), theSound.uid);
		} else {
			Utils.openMarket(getAppContext(), null);
		}
	}

	//==============================================================================================
	// OVERRIDES
	//==============================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler(Looper.getMainLooper());
		MixManager manager = MixManager.sharedInstance(getActivity());
		if (null != manager) {
			// The manager may be null; without it this fragment gets no onSoundsAdded or
			// onCreateMixFromSounds calls.
			manager.setSoundListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(LayoutIds.mix_pad_fragment, container, false);
		views = new MixPadViews(rootView);

		rootView.setOnTouchListener(this::handlePadTouch);
		views.padView.setOnSoundClickListener(this::showSoundOptions);
		// The layout's own toolbar stays hidden; the toolbar from getToolbar is the one faded in.
		views.hiddenToolbar.setVisibility(View.GONE);
		return rootView;
	}

	@Override
	public void onDestroyView() {

		CoreActivity activity = (CoreActivity) getActivity();
		if (activity != null) {
			// Import events must stop before views is cleared, as onImportsFinished can reach the
			// pad through applyScene.
			activity.removeImportListener(this);
		}

		views.padView.release();
        // Cleared so later async callbacks see null and skip view work.
        views = null;
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		CoreActivity activity = (CoreActivity) getActivity();

		if (activity != null) {
			// React to import events
			activity.addImportListener(this);

			// Setup the menu provider
			activity.addMenuProvider(views.menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
		}

		String mixUid = "";
		Bundle arguments = getArguments();
		if (arguments != null) {
			mixUid = arguments.getString("mix_uid", "");
			createOnStart = arguments.getBoolean("mix_create", false);
			// Removed so a later view recreation with the same arguments does not open the editor
			// again.
			arguments.remove("mix_create");
		}

		if (initialLoad) {
			loadMixByUid(mixUid);
			initialLoad = false;
		} else {
			applyScene(scene);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		AppUtils.showAdBanner(getActivity());

		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
		// Paired with removal in onStop, so onAnimate only redraws while the fragment is started.
		engine.addAnimationListener(this);
		refreshView();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshDeferred(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		refreshDeferred(false);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Persist any changes made
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
		engine.removeAnimationListener(this);
		engine.markScenesChanged();

		// Saves only when there is a scene and at least one sound, then merges the scene into the
		// database asynchronously.
		if (sounds != null && sounds.size() > 0 && scene != null) {
			scene.save(sounds);
			WhiteNoiseDBAsync.sharedInstance().mergeScene(scene, new WhiteNoiseDBAsync.DatabaseResultCallback<>());
		}
	}

	// Refresh our view when the configuration changes
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		refreshDeferred(true);
	}

	@Override
	public void onImportComplete(WhiteNoiseShare.ImportConfig config) {
		// A single import is wrapped in a one-item list so both import paths share
		// onImportsFinished.
		List<WhiteNoiseShare.ImportConfig> configs = new ArrayList<>(1);
		configs.add(config);
		onImportsFinished(configs);
	}

	@Override
	public void onImportBatchComplete(List<WhiteNoiseShare.ImportConfig> configs) {
		onImportsFinished(configs);
	}

	@Override
	public void onImportException(Exception ex) {
	}

	@Override
	public void onCreateMixFromSounds(List<SoundInfo> mixSounds) {

		final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
		if (engine.isPlaying()) {
			engine.stopSound(false);
		}

		// Create a new scene and add all the sounds we chose to it.
		SoundScene scene = SoundInfoUtils.createMix();
		SoundInfoUtils.addMixSounds(scene, mixSounds, new MixCreatedCallback(this, engine, scene));
	}


	@Override
	public void onAnimate(float progress) {
		// Get our pad view to update itself
		if (views != null) {
			// Called for each engine animation step to move and redraw the pad's sounds.
			views.padView.updateSounds();
			views.padView.postInvalidate();
		}
	}

	@Override
	public void onSoundsAdded(List<SoundInfo> mixSounds) {
		// Sounds are added to the currently shown scene; afterwards playback stops and the scene
		// is reloaded and redrawn.
		SoundInfoUtils.addMixSounds(scene, mixSounds, new BackgroundTask.Callback() {
			@Override
			public void onTaskCompleted() {
				releaseScene();
				refreshView();
			}
		});
	}

    @Override
    public void refreshView() {
        super.refreshView();

        if (views == null) {
            return;
        }

		views.padView.updateSounds();
		views.padView.postInvalidate();
		// Rebuilds the menu so the missing-sounds item reflects the current scene.
		invalidateMenu();
    }

	private class MixPadViews {
        TextView titleView;
        Toolbar hiddenToolbar;
        Toolbar toolbar;
        MixPadView padView;
		MenuProvider menuProvider;
        MixPadViews(View view) {
            padView = view.findViewById(PanelIds.mix_pad_view);
            titleView = view.findViewById(PanelIds.mix_pad_title);
            hiddenToolbar = view.findViewById(PanelIds.toolbar);
            toolbar = getToolbar();
			menuProvider = new MenuProvider() {
				@Override
				public boolean onMenuItemSelected(MenuItem menuItem) {
						int id = menuItem.getItemId();
						// Home closes the pad, edit opens the editor; the missing-sounds item runs
						// its check and then falls through to return false.
						if (id == android.R.id.home) {
							closeMix();
							return true;
						} else if (id == PanelIds.edit_mix) {
							openMixEditor(scene);
							return true;
						} else if (id == PanelIds.missing_sounds) {
							checkMissingSounds();
						}
						return false;
					}

					@Override
					public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
						menuInflater.inflate(MenuRes.mix_pad, menu);
						// Uses the engine's current play item, not the fragment's scene field, to
						// decide on the missing-sounds item.
						SoundScene scene = WhiteNoiseEngine.sharedInstance(getAppContext()).getPlayItem().scene();
						// The missing-sounds item stays only when there is a scene and it has at
						// least one missing sound.
						if (scene == null) {
							menu.removeItem(PanelIds.missing_sounds);
						} else if (!SoundInfoUtils.hasMissingSounds(getAppContext(), scene)) {
							menu.removeItem(PanelIds.missing_sounds);
						}
					}
			};
        }
    }
}
