/*
 * Declares one method that hands an EndSupportFragment to member injection.
 */
package com.galvitro.ui.endsupport;

public interface EndSupportFragment_GeneratedInjector {
  void injectEndSupportFragment(EndSupportFragment endSupportFragment);
}
