/*
 * Declares the one method through which a component injects a SelectConnectionFragment's fields.
 */
package com.galvitro.ui.connection;

public interface SelectConnectionFragment_GeneratedInjector {
  void injectSelectConnectionFragment(SelectConnectionFragment selectConnectionFragment);
}
