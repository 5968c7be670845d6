/*
 * Turns KeyModule.provide() into a Dagger Factory of Boolean. Because the factory keeps no fields,
 * create() always returns the same InstanceHolder object, initialised lazily when that holder is
 * first touched.
 */
package aab.ru.foglamp.viewmodels;

import dagger.internal.Factory;

public final class UpdateFirmwareViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static UpdateFirmwareViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return UpdateFirmwareViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final UpdateFirmwareViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new UpdateFirmwareViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
