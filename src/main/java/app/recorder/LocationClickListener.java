/*
 * Forwards each click to the held DetailsFragment's onLocationClicked, passing the clicked view
 * along.
 */
package app.recorder;

import android.view.View;

public final class LocationClickListener implements View.OnClickListener {
  public final DetailsFragment fragment;

  public LocationClickListener(DetailsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View view) {
    this.fragment.onLocationClicked(view);
  }
}
