/*
 * Shows one tutorial page with a title, a description and an optional image taken from its
 * arguments Bundle. newInstance packs the values through getBundleFromValues, and onCreateView
 * reads them back under the same keys after inflating fragment_tutorial.
 */
package com.app.rcn.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.rcn.R;

public class TutorialFragment extends Fragment {

  private static final String TITLE = "title";
  private static final String DESCRIPTION = "description";
  private static final String IMAGE_RESOURCE = "image_resource";
  protected TextView titleTextView;
  protected TextView descriptionTextView;
  protected ImageView imageView;
  protected Button actionButton;

  /**
   * The values go through setArguments, so they survive the framework recreating the fragment.
   */
  public static TutorialFragment newInstance(String title, String description, int imageResource) {
    TutorialFragment fragment = new TutorialFragment();
    fragment.setArguments(fragment.getBundleFromValues(title, description, imageResource));
    return fragment;
  }

  /**
   * The two-argument form stores 0 as the image resource, which onCreateView treats as no image.
   */
  protected Bundle getBundleFromValues(String title, String description) {
    return getBundleFromValues(title, description, 0);
  }

  protected Bundle getBundleFromValues(String title, String description, int imageResource) {
    Bundle bundle = new Bundle();
    bundle.putString(TITLE, title);
    bundle.putString(DESCRIPTION, description);
    bundle.putInt(IMAGE_RESOURCE, imageResource);
    return bundle;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View itemView = inflater.inflate(R.layout.fragment_tutorial, container, false);
    Bundle arguments = getArguments();

    titleTextView = itemView.findViewById(R.id.titleTextView);
    descriptionTextView = itemView.findViewById(R.id.descriptionTextView);
    imageView = itemView.findViewById(R.id.imageView);
    actionButton = itemView.findViewById(R.id.actionButton);

    // arguments is assumed non-null, so the fragment must be created through newInstance or be
    // given matching arguments.
    titleTextView.setText(arguments.getString(TITLE));
    descriptionTextView.setText(arguments.getString(DESCRIPTION));
    // A zero resource id leaves the image view with whatever the layout defines.
    if (arguments.getInt(IMAGE_RESOURCE) != 0)
      imageView.setImageResource(arguments.getInt(IMAGE_RESOURCE));

    return itemView;
  }

}
