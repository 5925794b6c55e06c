/*
 * Shows the import files in a ListFragment and lets the user import one file or all of them
 * through the CoreActivity. The files are reloaded by a BackgroundTask when the view is created,
 * when an import or batch import completes, after a download is deleted from the context menu, and
 * when a SCENE_REMOVED engine broadcast arrives. The loading flag makes refreshView show only a
 * progress bar until the task completes. After that the adapter gets the list, or an empty-state
 * panel offers a button to the market. Import and broadcast listeners are registered in
 * onViewCreated and removed in onDestroyView.
 */
package app.imports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.zenvira.library.BackgroundTask;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.MarketDataReader;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.events.EngineBroadcastReceiver;

import java.util.List;

import com.google.gson.JsonObject;
import app.res.BlockIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.PanelIds;
import app.utils.AppUtils;

public class ImportFragment extends ListFragment implements WhiteNoiseShare.ImportCompleteListener, EngineBroadcastReceiver.EngineBroadcastListener {
    /**
     * Created in onCreateView and started in onViewCreated. It is stopped and nulled in
     * onDestroyView only while an activity is still attached.
     */
    private EngineBroadcastReceiver engineReceiver;
    /**
     * Last list loaded from WhiteNoiseShare, one JsonObject per file read through the "name" and
     * "uri" keys. It is null until the first load finishes and keeps the loaded order; only the
     * adapter's copy is sorted.
     */
    private List importFiles;
    /**
     * Looks up the list, the empty-state widgets and the progress bar once per inflated view, and
     * builds the adapter and the options-menu provider that go with them.
     */
    class ImportViews {
        ListView list;
        ViewGroup emptyContainer;
        TextView titleText;
        Button primaryButton;
        Button secondaryButton;
        ProgressBar progressBar;
        ImportListAdapter adapter;
        MenuProvider menuProvider;

        ImportViews(View view) {
            this.list = view.findViewById(android.R.id.list);
            this.emptyContainer = view.findViewById(android.R.id.empty);
            this.titleText = view.findViewById(BlockIds.emptyTitle);
            this.primaryButton = view.findViewById(BlockIds.emptyPrimaryButton);
            this.secondaryButton = view.findViewById(BlockIds.emptySecondaryButton);
            this.progressBar = view.findViewById(BlockIds.loadingProgress);
            this.adapter = new ImportListAdapter(view.getContext());
            this.menuProvider = new MenuProvider() {
                @Override // androidx.core.view.MenuProvider
                public boolean onMenuItemSelected(MenuItem menuItem) {
                    // Other item ids return false so that other menu providers or the activity can
                    // still handle them.
                    if (menuItem.getItemId() != BlockIds.actionImportAll) {
                        return false;
                    }
                    ImportFragment.this.importLoadedFiles();
                    return true;
                }

                @Override // androidx.core.view.MenuProvider
                public void onPrepareMenu(Menu menu) {
                    MenuProvider.super.onPrepareMenu(menu);
                }

                @Override // androidx.core.view.MenuProvider
                public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                    // The "import all" action only makes sense for more than one file
                    if (ImportFragment.this.importFiles == null || ImportFragment.this.importFiles.size() <= 1) {
                        return;
                    }
                    // Runs again after each refreshView because that method invalidates the
                    // options menu, so the item follows the current file count.
                    menuInflater.inflate(MenuRes.importMenu, menu);
                }

                @Override // androidx.core.view.MenuProvider
                public void onMenuClosed(Menu menu) {
                    MenuProvider.super.onMenuClosed(menu);
                }
            };
        }
    }

    /**
     * Set in onCreateView and nulled in onDestroyView; refreshView, importLoadedFiles and
     * onContextItemSelected return early while it is null.
     */
    private ImportViews views;
    /**
     * True from onTaskStarting to onTaskCompleted of the load task, while refreshView shows the
     * progress bar.
     */
    private boolean loading = false;

    /**
     * Static bridges like this one let the separate listener and runnable classes reach the
     * fragment's private methods.
     */
    public static void onMarketWebFirstClick(ImportFragment importFragment, View view) {
        importFragment.openMarketWebFirst(view);
    }

    public static void runLoadImportFiles(ImportFragment importFragment, Activity activity) {
        importFragment.loadImportFiles(activity);
    }

    public static void runMarkImportsSeen(ImportFragment importFragment) {
        importFragment.markImportsSeen();
    }

    public static void onMarketFirstClick(ImportFragment importFragment, View view) {
        importFragment.openMarketFirst(view);
    }

    public static boolean handleItemLongClick(AdapterView adapterView, View view, int position, long id) {
        return consumeLongClick(adapterView, view, position, id);
    }

    /**
     * Without an attached activity nothing is loaded and the view keeps its current state.
     */
    private void reloadImports() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The starting callback sets loading before the load runs, and the completed callback
        // clears it, so refreshView always sees the matching state.
        BackgroundTask.run(new ImportFileLoadTask(this, activity), new BackgroundTask.Callback() {
            @Override // com.zenvira.library.BackgroundTask.Callback
            public void onTaskCompleted() {
                ImportFragment.this.loading = false;
                ImportFragment.this.refreshView();
            }

            @Override // com.zenvira.library.BackgroundTask.Callback
            public void onTaskStarting() {
                ImportFragment.this.loading = true;
                ImportFragment.this.refreshView();
            }
        });
    }

    /**
     * Replaces the whole list rather than merging. Runs inside ImportFileLoadTask.
     */
    private void loadImportFiles(Activity activity) {
        this.importFiles = WhiteNoiseShare.getImportAbsoluteFileList(activity);
    }

    /**
     * Returning false leaves the long click unconsumed, so the context menu registered on the list
     * can open.
     */
    private static boolean consumeLongClick(AdapterView adapterView, View view, int position, long id) {
        return false;
    }

    /**
     * The market app opens only when it is installed at version 830 or later. Otherwise users for
     * whom isNboUser holds get the web page and everyone else the store; for example, version 700
     * installed for a non-NBO user goes to the store.
     */
    private void openMarketFirst(View view) {
        boolean marketInstalled = Utils.isMarketInstalled(getActivity());
        int marketVersion = Utils.getMarketVersion(getActivity());
        if (marketInstalled && marketVersion >= 830) {
            Utils.openMarket(getActivity(), null);
        } else if (AppUtils.isNboUser()) {
            Utils.openMarketWeb(getActivity(), null);
        } else {
            Utils.openMarketStore(getActivity());
        }
    }

    /**
     * Unlike openMarketFirst, this checks isNboUser before anything else and opens the installed
     * market app without any version check.
     */
    private void openMarketWebFirst(View view) {
        if (AppUtils.isNboUser()) {
            Utils.openMarketWeb(getActivity(), null);
        } else if (Utils.isMarketInstalled(getActivity())) {
            Utils.openMarket(getActivity(), null);
        } else {
            Utils.openMarketStore(getActivity());
        }
    }

    private void markImportsSeen() {
        WhiteNoiseShare.markImportsAsSeen(getActivity());
    }

    /**
     * Reached only from the "import all" menu item. That item is inflated only for two or more
     * files, but the one-file branch keeps a direct call working.
     */
    private void importLoadedFiles() {
        if (this.views == null) {
            return;
        }
        CoreActivity coreActivity = (CoreActivity) getActivity();
        if (coreActivity == null) {
            Log.e("ImportFragment", "Can't find reference to activity context.");
            return;
        }
        if (this.importFiles == null || this.importFiles.size() == 0) {
            Log.w("ImportFragment", "No files to import");
            return;
        }
        if (this.importFiles.size() == 1) {
            JsonObject rowData = (JsonObject) this.importFiles.get(0);
            // Each key is read with the default given here when it is absent from the row.
            String uri = GsonHelper.getStringForKey(rowData, "uri", "");
            String name = GsonHelper.getStringForKey(rowData, "name", "downloaded sound");
            coreActivity.askImport(name, Uri.parse(uri));
        } else {
            coreActivity.askImportBatch(this.importFiles);
        }
    }

    /**
     * In the loaded state both panels are first made visible and then narrowed by the empty check
     * below. The options menu is invalidated in both states.
     */
    private void refreshView() {
        if (this.views == null) {
            return;
        }
        if (this.loading) {
            this.views.list.setVisibility(View.GONE);
            this.views.emptyContainer.setVisibility(View.GONE);
            this.views.progressBar.setVisibility(View.VISIBLE);
        } else {
            this.views.list.setVisibility(View.VISIBLE);
            this.views.emptyContainer.setVisibility(View.VISIBLE);
            this.views.progressBar.setVisibility(View.GONE);
            // The adapter copies and sorts the list, so importFiles keeps its loaded order.
            this.views.adapter.setItems(this.importFiles);
            String title = "";
            String buttonText = "";
            boolean marketInstalled = Utils.isMarketInstalled(getActivity());
            // For example, with no files and the market installed at version 829, the
            // outdated-market title and button appear. At 830 or when it is not installed, the
            // no-imports title appears with an open button for installed or NBO users and an
            // install button otherwise.
            if (this.importFiles == null || this.importFiles.size() == 0) {
                int installedVersion = Utils.getInstalledVersion(getActivity(), "com.zenvira.whitenoise.market");
                if (marketInstalled && installedVersion < 830) {
                    title = getString(PanelIds.marketOutdatedTitle);
                    buttonText = getString(PanelIds.marketOutdatedButton);
                } else {
                    title = getString(PanelIds.noImportsTitle);
                    buttonText = getString(AppUtils.isNboUser() || marketInstalled ? PanelIds.marketOpenButton : PanelIds.marketInstallButton);
                }
                this.views.list.setVisibility(View.GONE);
                this.views.emptyContainer.setVisibility(View.VISIBLE);
                this.views.titleText.setText(title);
                this.views.primaryButton.setText(buttonText);
                this.views.primaryButton.setVisibility(View.VISIBLE);
                this.views.secondaryButton.setVisibility(View.GONE);
            } else {
                this.views.list.setVisibility(View.VISIBLE);
                this.views.emptyContainer.setVisibility(View.GONE);
                this.views.titleText.setText(title);
                this.views.primaryButton.setText(buttonText);
            }
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    @Override // androidx.fragment.app.ListFragment
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Reads from the adapter, so the position matches the sorted rows shown rather than
        // importFiles.
        JsonObject rowData = (JsonObject) ((ImportListAdapter) listView.getAdapter()).getItem(position);
        String name = GsonHelper.getStringForKey(rowData, "name", "downloaded sound");
        String uri = GsonHelper.getStringForKey(rowData, "uri", "");
        // Rows without a uri are ignored on tap.
        if (uri.length() > 0) {
            CoreActivity coreActivity = (CoreActivity) getActivity();
            if (coreActivity == null) {
                return;
            }
            coreActivity.askImport(name, Uri.parse(uri));
        }
    }

    @Override // androidx.fragment.app.Fragment
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (this.views == null) {
            return false;
        }
        // Each item of the context menu takes this path: the menu item id is not checked, and the
        // row's name is passed to MarketDataReader.deleteDownload.
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        Object item = this.views.adapter.getItem(adapterContextMenuInfo.position);
        if (!(item instanceof JsonObject)) {
            return super.onContextItemSelected(menuItem);
        }
        String name = GsonHelper.getStringForKey((JsonObject) item, "name", "");
        if (name.length() > 0) {
            // A result of zero or less is only logged; it does not stop the reload.
            if (MarketDataReader.deleteDownload(name) <= 0) {
                Log.e("ImportFragment", "Failed to remove market download: " + name);
            }
        }
        // Reloads even when the name was empty or the deletion failed.
        reloadImports();
        return true;
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.getMenuInflater().inflate(MenuRes.importContextMenu, contextMenu);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Order matters: views must exist before setListAdapter and before the listeners are
        // attached to its widgets.
        View viewInflate = layoutInflater.inflate(LayoutIds.importFragment, viewGroup, false);
        this.views = new ImportViews(viewInflate);
        setListAdapter(this.views.adapter);
        // Only created here; it starts listening in onViewCreated once the CoreActivity is known.
        this.engineReceiver = EngineBroadcastReceiver.newReceiver(this);
        this.views.list.setOnItemLongClickListener(new ItemLongClickListener());
        registerForContextMenu(this.views.list);
        this.views.primaryButton.setOnClickListener(new MarketClickListener(this));
        this.views.secondaryButton.setOnClickListener(new MarketFallbackClickListener(this));
        return viewInflate;
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        // Listeners come off before views is nulled, so a late import callback finds views null
        // and refreshView returns early.
        CoreActivity coreActivity = (CoreActivity) getActivity();
        if (coreActivity != null) {
            coreActivity.removeImportListener(this);
            this.engineReceiver.stopListening(coreActivity);
            this.engineReceiver = null;
        }
        if (this.views != null) {
            unregisterForContextMenu(this.views.list);
            this.views = null;
        }
        super.onDestroyView();
    }

    @Override // com.zenvira.whitenoise.library.WhiteNoiseShare.ImportCompleteListener
    public void onImportBatchComplete(List list) {
        reloadImports();
    }

    @Override // com.zenvira.whitenoise.library.WhiteNoiseShare.ImportCompleteListener
    public void onImportComplete(WhiteNoiseShare.ImportConfig importConfig) {
        reloadImports();
    }

    /**
     * Failed imports trigger no reload, so the list stays as it was.
     */
    @Override // com.zenvira.whitenoise.library.WhiteNoiseShare.ImportCompleteListener
    public void onImportException(Exception exc) {
    }

    @Override // com.zenvira.whitenoise.library.events.EngineBroadcastReceiver.EngineBroadcastListener
    public void onReceiveEngineBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        // A missing or empty action is ignored before the action is compared.
        if (action == null || action.length() == 0) {
            return;
        }
        if ("SCENE_REMOVED".equals(action)) {
            reloadImports();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onStart() {
        super.onStart();
        // Marks imports as seen on a background task each time the fragment starts, not only on
        // first creation.
        BackgroundTask.run(new MarkSeenRunnable(this));
    }

    @Override // androidx.fragment.app.ListFragment
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        CoreActivity coreActivity = (CoreActivity) getActivity();
        if (coreActivity != null) {
            coreActivity.addImportListener(this);
            // The provider is tied to the view lifecycle and added at RESUMED, so it goes away
            // with the view and needs no manual removal.
            coreActivity.addMenuProvider(this.views.menuProvider, getViewLifecycleOwner(), androidx.lifecycle.Lifecycle.State.RESUMED);
            this.engineReceiver.startListening(coreActivity);
        }
        // Loading starts only after the listeners are registered, so a completion arriving during
        // this first load still triggers a reload.
        reloadImports();
    }
}
