/*
 * Passes each click to the static RecorderMapFragment.onNextClicked, together with the held
 * fragment and the clicked view.
 */
package app.recorder;

import android.view.View;

public final class ControllerClickListener implements View.OnClickListener {
  public final RecorderMapFragment controller;

  public ControllerClickListener(RecorderMapFragment controller) {
    this.controller = controller;
  }

  @Override
  public final void onClick(View view) {
    RecorderMapFragment.onNextClicked(this.controller, view);
  }
}
