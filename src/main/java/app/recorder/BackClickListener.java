/*
 * Forwards each click to the held DetailsFragment's onBackClicked, passing the clicked view along.
 */
package app.recorder;

import android.view.View;

public final class BackClickListener implements View.OnClickListener {
  public final DetailsFragment fragment;

  public BackClickListener(DetailsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View view) {
    this.fragment.onBackClicked(view);
  }
}
