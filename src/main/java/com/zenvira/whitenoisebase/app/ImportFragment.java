/*
 * Lists importable files and passes them to the host activity through FileImportCallback.
 * refreshFiles hides the list and the empty text, shows a progress bar, and starts a background
 * thread running a scanner built with this fragment and the application context. Tapping an
 * existing file imports it, and the options menu item imports every listed file. The context
 * menu's single remove entry deletes a file and then rescans. rootLayout is set in onCreateView
 * and cleared in onDestroyView, and refreshFiles does nothing while it is null.
 */
package com.zenvira.whitenoisebase.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.library.AppUtils;
import com.zenvira.whitenoise.library.FileImportCallback;
import com.zenvira.whitenoisebase.adapter.FileListAdapter;

import java.io.File;
import java.util.ArrayList;

public class ImportFragment extends ListFragment {
    RelativeLayout rootLayout;
    FileListAdapter fileAdapter;
	
	/**
	 * Picks the call by count: one file goes to importFile with its name and a file Uri, while two
	 * or more are collected in adapter order into a list for importFiles. Zero only logs an error,
	 * and a host that is not a FileImportCallback imports nothing.
	 */
	private void importAll(){
		FragmentActivity act = getActivity();
		FileImportCallback callback = null;
		if(act instanceof FileImportCallback){
			callback = (FileImportCallback)act;
		}
		// The adapter is read from the list view, not from the fileAdapter field.
		FileListAdapter adapter = (FileListAdapter)getListView().getAdapter();
		int count = adapter.getCount();
		if(count > 0){
			if(count == 1){
				if(callback != null){
					File f = (File)adapter.getItem(0);
					Uri uri = Uri.fromFile(f);
					callback.importFile(f.getName(),uri);
				}
			}else{
				if(callback != null){
					ArrayList<File> files = new ArrayList<File>();
					for(int i = 0; i < count; i++){
						files.add((File)adapter.getItem(i));
					}
					callback.importFiles(files);
				}	
			}
		}else{
			Log.e("ImportFragment","No files to import");
		}
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        FileListAdapter adapter = (FileListAdapter)l.getAdapter();
        File f = (File)adapter.getItem(position);
        String title = f.getName();
        // A file that no longer exists is skipped silently. The host is cast without a check, so
        // it must implement FileImportCallback.
        if(f.exists()){
            FileImportCallback callback = (FileImportCallback)getActivity();
            Uri uri = Uri.fromFile(f);
            callback.importFile(title,uri);
        }
    }

    public void refreshFiles(){
        // This is null before onCreateView and after onDestroyView, so a refresh at those times
        // changes nothing.
        if(rootLayout != null) {
            getListView().setVisibility(View.GONE);

            TextView text = (TextView)rootLayout.findViewById(android.R.id.empty);
            text.setVisibility(View.GONE);

            ProgressBar progress = (ProgressBar)rootLayout.findViewById(R.id.ImportView_StatusProgress);
            progress.setVisibility(View.VISIBLE);

            // Scan for importable files on a background thread
            Context context = getActivity().getApplicationContext();
            FileScanner fs = new FileScanner(this,context);
            ScanThread st = new ScanThread(this,fs);
            Thread t = new Thread(st);
            // The try covers only starting the thread; the scan runs on and this method returns
            // without waiting for it.
            try {
                t.start();
            }catch(Exception e){
                Log.e("ImportFragment","Error joining refresh thread.");
            }
        }
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        FileListAdapter adapter = (FileListAdapter)getListView().getAdapter();
        File f = (File)adapter.getItem(info.position);
        // Item id 0 is the remove entry added in onCreateContextMenu. The list is rescanned
        // whether or not the file existed or the delete succeeded.
        switch (item.getItemId()) {
		    case 0:
			    if(f.exists()){
				    f.delete();
			    }
				refreshFiles();
			    return true;
	    }
	    return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Without this, onCreateOptionsMenu is never called and the import-all item never appears.
	    setHasOptionsMenu(true);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);	
        menu.add(0, 0, 0, getString(R.string.remove));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate(R.menu.import_all, menu);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater,container,savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootLayout = (RelativeLayout)inflater.inflate(R.layout.importview,container,false);

        return rootLayout;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so refreshFiles stops touching views that no longer exist.
        rootLayout = null;
        fileAdapter = null;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The super result is ignored; only the ImportAll item is handled here.
		super.onOptionsItemSelected(item);
		if(item.getItemId() == R.id.ImportAll){
			importAll();
			return true;
		}
		return false;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
        // These listeners and the rescan run on every start, so the list is refreshed whenever the
        // fragment becomes visible again.
        getListView().setOnItemLongClickListener(new FileLongClickListener(this));
        registerForContextMenu(getListView());

		refreshFiles();

		// This is called right after the scan thread starts, without waiting for the scan to
		// finish.
		AppUtils.refreshImportState(getActivity());
	}
}
