/*
 * Supplies the three connection-instructions pages to a view pager, making a new page fragment
 * whenever the base adapter asks for one by position.
 */
package com.galvitro.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Instruction to display connection method
 */
public class ConnectionInstructionsPagerAdapter extends FragmentPagerAdapter {

  /**
   * getCount reports this, so the pager asks only for positions 0 to 2.
   */
  static final int MAX_PAGE_NUM = 3;

  /**
   * Constructor
   * @param fm fragment manager
   */
  public ConnectionInstructionsPagerAdapter(FragmentManager fm) {
    super(fm);
  }

  @Override
  public Fragment getItem(int position) {
    Fragment page = null;
    switch (position) {
      case 0:
        page = new ConnectionInstructionsFragment1();
        break;
      case 1:
        page = new ConnectionInstructionsFragment2();
        break;
      case 2:
        page = new ConnectionInstructionsFragment3();
        break;
      // Any other position falls back to the first page rather than returning null.
      default:
        page = new ConnectionInstructionsFragment1();
        break;
    }
    return page;
  }

  @Override
  public int getCount() {
    return MAX_PAGE_NUM;
  }
}
