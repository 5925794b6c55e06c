/*
 * Shows a no-title dialog asking the user to rate a named stat, keeps the chosen star value on
 * that stat object, and writes the stat to the shared database with that value on Rate or with -1
 * when the user declines. setPlayStat may come before or after the view exists, because
 * refreshView waits for both the stat and the view holder and runs again from onViewCreated.
 */
package com.zenvira.whitenoise.library.stats;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;

public class StatRatingDialog extends DialogFragment implements RatingBar.OnRatingBarChangeListener, View.OnClickListener {

    public static final String TAG = "StatRatingDialog";

    private WNStatsData _stat;

    /**
     * Looked up once per inflated layout.
     */
    static class ViewHolder {
        View root;
        TextView messageLabel;
        RatingBar ratingBar;
        Button rateButton;
        Button cancelButton;

        ViewHolder(View view) {
            root = view;

            messageLabel = root.findViewById(R.id.messageLabel);
            ratingBar = root.findViewById(R.id.ratingBar);
            rateButton = root.findViewById(R.id.rateButton);
            cancelButton = root.findViewById(R.id.cancelButton);
        }
    }

    private ViewHolder _viewHolder;


    public StatRatingDialog()
    {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.ModalDialog_Base_Dark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        View retView = inflater.inflate(R.layout.dialog_stats_rating, container, false);
        _viewHolder = new ViewHolder(retView);
        _viewHolder.rateButton.setOnClickListener(this);
        _viewHolder.cancelButton.setOnClickListener(this);
        _viewHolder.ratingBar.setOnRatingBarChangeListener(this);

        return retView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Refresh the view
        refreshView();
    }

    private void refreshView() {
        // Whichever of setPlayStat and onViewCreated comes second fills in the message.
        if (_viewHolder == null || _stat == null) return;

        // Set the message
        String messageKey = getString(R.string.rate_stats_message);
        String message = String.format(messageKey, _stat.name);
        _viewHolder.messageLabel.setText(message);
    }

    private void setDeclinedToRate() {

        // No stat? Don't do anything
        if (_stat == null) return;

        // Set the rating to -1 and save back in DB
        _stat.rating = -1;
        Log.i(TAG, "User declined to rate. Saving stat rating to database: " + _stat.describe());
        // The stat object is changed in place, so any holder of the same reference also sees -1.
        WhiteNoiseDB.sharedInstance().putStat(_stat);
    }

    @Override
    public void onDestroyView() {
        // Once the views are gone, refreshView and onClick return early instead of touching them.
        _viewHolder = null;
        super.onDestroyView();
    }

    public void setPlayStat(WNStatsData stat) {
        _stat = stat;
        refreshView();
    }

    // Ratings change handler
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Kept on the stat until the rate button saves it.
        if (_stat != null) {
            // Math.round on a float rounds halves up, so 3.5 stars stores 4 and 2.5 stores 3.
            _stat.rating = Math.round(rating);
        }
    }

    /**
     * Runs when the dialog itself is cancelled, for example by Back; dismiss() from the buttons
     * does not come through here, so the Cancel button declines on its own and -1 is written once.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

        // Cancel was called, set as rated to -1
        setDeclinedToRate();

        super.onCancel(dialog);
    }

    // Clicks handler
    @Override
    public void onClick(View view) {

        // Anything null? Don't do anything
        if (_viewHolder == null || _stat == null) return;

        if (view.getId() == R.id.rateButton) {

            Log.i(TAG, "Saving stat rating to database: " + _stat.describe());
            // Saves the rating onRatingChanged last set; if the bar was never moved, the stat
            // keeps the rating it arrived with.
            WhiteNoiseDB.sharedInstance().putStat(_stat);

            dismiss();
        }
        else if (view.getId() == R.id.cancelButton) {

            // Declined to rate, set rating to -1
            setDeclinedToRate();

            dismiss();
        }
    }
}
