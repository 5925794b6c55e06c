/*
 * Forwards each click to the held DetailsFragment's onNextClicked; the boolean it returns is
 * discarded.
 */
package app.recorder;

import android.view.View;

public final class NextClickListener implements View.OnClickListener {
  public final DetailsFragment fragment;

  public NextClickListener(DetailsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View view) {
    this.fragment.onNextClicked(view);
  }
}
