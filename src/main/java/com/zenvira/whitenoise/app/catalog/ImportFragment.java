/*
 * Lists the files waiting in the import folder and lets the user import one by tapping it, import
 * all through the options menu, or delete one through a long-press menu. onCreateView builds the
 * view holder, onStart registers the menu and the engine listener and starts a load, and onStop
 * unregisters the listener. reloadFiles fills importedFiles off the main path and then calls
 * refreshView, which picks one of four screen states. onDestroyView clears views, so every later
 * callback that finds views null returns without touching the UI.
 */
package com.zenvira.whitenoise.app.catalog;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.zenvira.library.BackgroundTask;
import com.zenvira.library.Log;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.app.AppHelpers;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.events.EngineBroadcastReceiver;
import com.zenvira.whitenoise.library.WhiteNoiseShare;

import common.app.res.values.IdResources;
import common.app.res.values.LayoutResources;
import common.app.res.values.MenuResources;
import common.app.res.values.StringResources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImportFragment extends ListFragment implements EngineBroadcastReceiver.EngineBroadcastListener {

    /**
     * Holds the widgets of the inflated layout so they are looked up once per view creation; a new
     * holder replaces it on each onCreateView.
     */
    class ImportViews {
        FileListAdapter adapter;
        ListView list;
        ViewGroup emptyContainer;
        TextView emptyLabel;
        Button actionButton;
        Button actionButton2;
        ProgressBar progressBar;

        ImportViews(View view) {
            list = view.findViewById(android.R.id.list);
            emptyContainer = view.findViewById(android.R.id.empty);
            emptyLabel = view.findViewById(IdResources.emptyLabel);
            actionButton = view.findViewById(IdResources.actionButton);
            actionButton2 = view.findViewById(IdResources.actionButton2);
            progressBar = view.findViewById(IdResources.ImportView_StatusProgress);
        }
    }

    ImportViews views;
    /**
     * Last result of the import listing; null until the first load finishes, and read only by
     * refreshView.
     */
    private List<File> importedFiles;
    private EngineBroadcastReceiver engineReceiver;

    /**
     * Does nothing when the view or host is gone; without storage or permission it skips the
     * listing and lets refreshView show the matching message.
     */
    private void reloadFiles() {
        FragmentActivity activity = getActivity();
        if(views == null || activity == null) {
            return;
        }

        if(!isStorageReady()) {
            views.progressBar.setVisibility(View.GONE);
            refreshView();
            return;
        }

        // The second callback runs after the listing and rechecks views, because the view may have
        // been destroyed while files were being read.
        BackgroundTask.run(() ->
            importedFiles = WhiteNoiseShare.getImportAbsoluteFileList(ImportFragment.this.getActivity())
        , () -> {
            if (ImportFragment.this.views != null) {
                ImportFragment.this.views.progressBar.setVisibility(View.GONE);
                ImportFragment.this.refreshView();
            }
        });
    }

    /**
     * Requires both a mounted external store and read permission; either one missing means no
     * listing is attempted.
     */
    private boolean isStorageReady() {
        String storageState = Environment.getExternalStorageState();
        boolean storagePresent = storageState.equalsIgnoreCase(Environment.MEDIA_MOUNTED);
        boolean hasPermission = PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        return storagePresent && hasPermission;
    }

    /**
     * Dispatches by count: zero logs and returns, one goes to askImport with that file's URI, and
     * more go to askImportBatch, e.g. three rows give a list of three files in adapter order; a
     * host that is not a CoreActivity does nothing.
     */
    private void importAll() {
        if (views == null) {
            return;
        }

        FragmentActivity activity = getActivity();
        CoreActivity coreActivity = activity instanceof CoreActivity ? (CoreActivity) activity : null;

        int fileCount = views.adapter != null ? views.adapter.getCount() : 0;
        if(fileCount <= 0) {
            Log.e("ImportFragment", "No files to import");
            return;
        }

        if(fileCount == 1) {
            if(coreActivity != null) {
                File file = (File) views.adapter.getItem(0);
                Uri u = Uri.fromFile(file);
                coreActivity.askImport(file.getName(), u);
            }
        } else if(coreActivity != null) {
            ArrayList<File> files = new ArrayList<>();
            for (int index = 0; index < fileCount; ++index) {
                files.add((File) views.adapter.getItem(index));
            }

            coreActivity.askImportBatch(files);
        }
    }

    /**
     * Chooses the first state that applies, in this order: no storage, no permission, no files,
     * then the file list, so a missing mount hides the permission prompt.
     */
    final void refreshView() {
        if(views == null) {
            return;
        }

        String storageState = Environment.getExternalStorageState();
        boolean hasStorage = storageState.equalsIgnoreCase(Environment.MEDIA_MOUNTED);
        boolean hasPermission = PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean isMarket = Utils.isMarketInstalled(getActivity());

        if(!hasStorage) {
            views.list.setVisibility(View.GONE);
            views.emptyContainer.setVisibility(View.VISIBLE);
            views.emptyLabel.setText(StringResources.android_import_no_storage);
            // Clears the action text as well as hiding it, so no earlier label remains if a later
            // state shows the button.
            views.actionButton.setText("");
            views.actionButton.setVisibility(View.GONE);
            views.actionButton2.setVisibility(View.GONE);
            return;
        }

        if(!hasPermission) {
            views.list.setVisibility(View.GONE);
            views.emptyContainer.setVisibility(View.VISIBLE);
            views.emptyLabel.setText(StringResources.android_import_permission_description);
            // In this state actionButton asks for permission; its click handler rechecks the
            // permission to know which role it is playing.
            views.actionButton.setText(StringResources.android_request_permission);
            views.actionButton.setVisibility(View.VISIBLE);
            views.actionButton2.setText(StringResources.browse_market);
            views.actionButton2.setVisibility(View.VISIBLE);
            return;
        }

        if(importedFiles == null || importedFiles.size() == 0) {
            views.list.setVisibility(View.GONE);
            views.emptyContainer.setVisibility(View.VISIBLE);
            views.emptyLabel.setText(StringResources.android_import_empty_description);
            // The same button later offers the market: "open" when the market app is installed or
            // the web market is used, otherwise "download".
            views.actionButton.setText(isMarket || AppHelpers.useMarketWeb() ? StringResources.open_market : StringResources.download_market);
            views.actionButton.setVisibility(View.VISIBLE);
            views.actionButton2.setVisibility(View.GONE);
            // Empties an adapter left from an earlier non-empty load so stale rows are not kept.
            if(views.adapter != null) {
                views.adapter.setFiles(new ArrayList<>());
            }
            return;
        }

        views.list.setVisibility(View.VISIBLE);
        views.emptyContainer.setVisibility(View.GONE);
        views.emptyLabel.setText("");
        views.actionButton.setText("");

        // The adapter is created on the first non-empty load and reused after, with only its file
        // list replaced.
        if(views.adapter == null) {
            views.adapter = new FileListAdapter(getContext());
            views.list.setAdapter(views.adapter);
        }

        views.adapter.setFiles(importedFiles);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(views == null) {
            return false;
        }

        // Item id 0 is the only entry, the remove item added in onCreateContextMenu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        File file = (File) views.adapter.getItem(info.position);

        if(item.getItemId() == 0) {
            // A file already gone counts as removed; a failed delete is only logged, and the list
            // reloads either way.
            if(file.exists() && !file.delete()) {
                Log.e("ImportFragment", "Failed to remove file: "+file.getName());
            }

            reloadFiles();
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Uses id 0, which onContextItemSelected matches to delete the pressed file.
        menu.add(0, 0, 0, this.getString(StringResources.remove));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuResources.import_all, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutResources.importview, container, false);
        views = new ImportViews(root);

        // Requests permission while it is missing; after that, it opens the market app, else the
        // web market when that is chosen, else the store.
        views.actionButton.setOnClickListener(view -> {
            boolean isMarket = Utils.isMarketInstalled(getActivity());
            if (!PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionUtils.requestPermissionCompat(ImportFragment.this, Manifest.permission.READ_EXTERNAL_STORAGE, 0, 0, 0);
                return;
            }

            if(isMarket) {
                Utils.openMarket(ImportFragment.this.getActivity(), null);
            } else if(AppHelpers.useMarketWeb()) {
                Utils.openMarketWeb(ImportFragment.this.getActivity(), null);
            } else {
                Utils.openMarketStore(ImportFragment.this.getActivity());
            }
        });

        // Checks the web market before the market app, the reverse of actionButton's order.
        views.actionButton2.setOnClickListener(view -> {
            if(AppHelpers.useMarketWeb()) {
                Utils.openMarketWeb(ImportFragment.this.getActivity(), null);
            } else {
                boolean isMarket = Utils.isMarketInstalled(ImportFragment.this.getActivity());
                if(isMarket) {
                    Utils.openMarket(ImportFragment.this.getActivity(), null);
                } else {
                    Utils.openMarketStore(ImportFragment.this.getActivity());
                }
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        views = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Reports the event handled only for the import-all item.
        if (item.getItemId() == IdResources.ImportAll) {
            importAll();
        } else {
            return false;
        }
        return true;
    }

    public void onReceiveEngineBroadcast(Context receiver, Intent intent) {
        String action = intent.getAction();

        if(action == null) {
            return;
        }

        // A refresh broadcast reloads from disk, so files added or removed elsewhere show up.
        if(action.equalsIgnoreCase("REFRESH_VIEWS")) {
            reloadFiles();
        }
    }

    /**
     * The request code is ignored: the current permission decides between reloading and showing
     * the permission state with a rationale snackbar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            reloadFiles();
            return;
        }

        refreshView();
        PermissionUtils.showRationaleSnack(getActivity(), getView(), this.getString(StringResources.android_permission_storage_imports));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Returning false leaves the long press unhandled, so the registered context menu still
        // opens.
        views.list.setOnItemLongClickListener((adapterView, view, i, l) -> false);

        registerForContextMenu(views.list);

        reloadFiles();

        // Imports are marked seen each time the screen starts, even before the listing finishes.
        WhiteNoiseShare.markImportsAsSeen(getActivity());

        // Start listening for refresh broadcast (imports)
        engineReceiver = EngineBroadcastReceiver.newReceiver(this);
        engineReceiver.startListening(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop listening for refresh broadcast (imports)
        if(engineReceiver != null) {
            engineReceiver.stopListening(getActivity());
            engineReceiver = null;
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int index, long arg3) {
        FileListAdapter adapter = (FileListAdapter)listView.getAdapter();
        File file = (File) adapter.getItem(index);
        String importTitle = file.getName();

        // Rows whose file has vanished since the last load are ignored.
        if(file.exists()) {
            CoreActivity act = (CoreActivity)getActivity();
            if(act != null) {
                Uri u = Uri.fromFile(file);
                act.askImport(importTitle, u);
            }
        }
    }
}
