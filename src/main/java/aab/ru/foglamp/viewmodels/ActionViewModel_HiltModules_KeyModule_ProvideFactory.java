/*
 * Exposes KeyModule.provide() as a Dagger Factory of Boolean. The factory holds no state, so
 * create() returns the single instance built when InstanceHolder is first loaded.
 */
package aab.ru.foglamp.viewmodels;

import dagger.internal.Factory;

public final class ActionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ActionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ActionViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ActionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ActionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
