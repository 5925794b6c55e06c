/*
 * Passes each click to the static RecorderMapFragment.onBackClicked, together with the held
 * fragment and the clicked view.
 */
package app.recorder;

import android.view.View;

public final class ControllerTapListener implements View.OnClickListener {
  public final RecorderMapFragment controller;

  public ControllerTapListener(RecorderMapFragment controller) {
    this.controller = controller;
  }

  @Override
  public final void onClick(View view) {
    RecorderMapFragment.onBackClicked(this.controller, view);
  }
}
