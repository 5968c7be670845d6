/*
 * Fills the three repository fields of an already constructed FogLampService. The providers passed
 * to create are kept until injectMembers runs, which asks each one for a value and hands it to the
 * matching static setter. Each setter writes the field directly, so those fields must stay visible
 * to this package. The setters can also be called on their own to set one field.
 */
package aab.ru.foglamp.services;

import aab.ru.foglamp.repositories.EcarxRepository;
import aab.ru.foglamp.repositories.UserPreferencesRepository;
import aab.ru.foglamp.repositories.WiFiRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class FogLampService_MembersInjector implements MembersInjector<FogLampService> {
  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  private final Provider<WiFiRepository> wiFiRepositoryProvider;

  private final Provider<EcarxRepository> ecarxRepositoryProvider;

  /**
   * Private, so instances come only from create.
   */
  private FogLampService_MembersInjector(
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<WiFiRepository> wiFiRepositoryProvider,
      Provider<EcarxRepository> ecarxRepositoryProvider) {
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
    this.wiFiRepositoryProvider = wiFiRepositoryProvider;
    this.ecarxRepositoryProvider = ecarxRepositoryProvider;
  }

  @Override
  public void injectMembers(FogLampService instance) {
    // get() runs on every injection, so whether two services share a repository depends on how
    // each provider is set up.
    injectUserPreferencesRepository(instance, userPreferencesRepositoryProvider.get());
    injectWiFiRepository(instance, wiFiRepositoryProvider.get());
    injectEcarxRepository(instance, ecarxRepositoryProvider.get());
  }

  public static MembersInjector<FogLampService> create(
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<WiFiRepository> wiFiRepositoryProvider,
      Provider<EcarxRepository> ecarxRepositoryProvider) {
    return new FogLampService_MembersInjector(userPreferencesRepositoryProvider, wiFiRepositoryProvider, ecarxRepositoryProvider);
  }

  /**
   * No null check: a null argument is written into the field as is.
   */
  public static void injectUserPreferencesRepository(FogLampService instance,
      UserPreferencesRepository userPreferencesRepository) {
    instance.userPreferencesRepository = userPreferencesRepository;
  }

  public static void injectWiFiRepository(FogLampService instance,
      WiFiRepository wiFiRepository) {
    instance.wiFiRepository = wiFiRepository;
  }

  public static void injectEcarxRepository(FogLampService instance, EcarxRepository ecarxRepository) {
    instance.ecarxRepository = ecarxRepository;
  }
}
