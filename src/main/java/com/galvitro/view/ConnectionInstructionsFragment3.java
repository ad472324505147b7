/*
 * Inflates a single static layout and keeps no state or listeners of its own.
 */
package com.galvitro.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvitro.R;

/**
 * Fragment to display the connection method (3 of 3)
 */
public class ConnectionInstructionsFragment3 extends Fragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    // attachToRoot is false because the FragmentManager attaches the returned view to container
    // itself; passing true would return the container instead of this page's layout.
    View fragmentLayout = inflater.inflate(R.layout.fragment_connection_instructions_fragment3,
        container, false);

    return fragmentLayout;
  }
}
