/*
 * Shows caller-supplied topic names, passed in the EXTRA_TOPICS string-array extra, as checkable
 * rows and lets the user subscribe or unsubscribe by tapping them. Initial check marks come from
 * FirebaseUtils.isSubscribedTopic, and a tap flips the subscription through FirebaseUtils. The
 * locally stored topic set is therefore the only state shared with the rest of the library.
 */
package com.zenvira.library.firebase;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvira.library.AppResources;

public class FirebaseTopicsActivity extends AppCompatActivity {

	public static final String TAG = "FirebaseTopicActivity";
	public static final String EXTRA_TOPICS = "firebase_extra_topics";

	private String[] _topics = null;
	private TextView _emptyView = null;
	private ListView _listView = null;
	private ArrayAdapter<String> _listAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.layout.activity_firebase_topics);
		Toolbar toolbar = findViewById(AppResources.id.toolbar);
		setSupportActionBar(toolbar);

		// Set back button
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled( true );
		}

		setTitle(AppResources.string.firebase_topics);

		Intent intent = getIntent();

		if(intent.hasExtra(EXTRA_TOPICS)) {
			_topics = intent.getStringArrayExtra(EXTRA_TOPICS);
		}

		// Handle null topics array passed in by client.
		if(_topics == null) {
			// A missing extra or null array becomes an empty array, so the adapter and loops never
			// see null and the empty view is shown instead.
			_topics = new String[]{};
		}

		_emptyView = findViewById(AppResources.id.emptyView);
		_listView = findViewById(AppResources.id.listView);
		_listView.setEmptyView(_emptyView);
		_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		_listAdapter = new ArrayAdapter<String>(FirebaseTopicsActivity.this, android.R.layout.simple_list_item_checked, _topics);
		_listView.setAdapter(_listAdapter);

		for(int x = 0; x < _topics.length; ++x) {
			String topic = _topics[x];
			boolean subscribed = FirebaseUtils.isSubscribedTopic(FirebaseTopicsActivity.this, topic);
			// Check marks follow the stored set, not server-side subscription state.
			_listView.setItemChecked(x, subscribed);
		}

		_listView.setOnItemClickListener((parent, view, position, id) -> {
			if(position >= 0 && position < _topics.length) {
				String topic = _topics[position];

				// The toggle decides from the stored set, not from the row's mark. In
				// multiple-choice mode the ListView flips the mark itself on click, so the two
				// stay aligned only if they agreed at start.
				boolean subscribedTopic = FirebaseUtils.isSubscribedTopic(FirebaseTopicsActivity.this, topic);

				if(subscribedTopic) {
					FirebaseUtils.unsubscribeTopic(FirebaseTopicsActivity.this, topic);
				} else {
					FirebaseUtils.subscribeTopic(FirebaseTopicsActivity.this, topic);
				}
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if(id == android.R.id.home ) {
			finish();
			return true;
		}

		// Only the toolbar's up button is handled, and it closes this screen.
		return false;
	}
}
