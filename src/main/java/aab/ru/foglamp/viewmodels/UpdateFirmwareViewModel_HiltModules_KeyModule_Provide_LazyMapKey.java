package aab.ru.foglamp.viewmodels;

public final class UpdateFirmwareViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  // Referenced only for its type; never assigned.
  static UpdateFirmwareViewModel keepFieldType;

  /**
   * Must equal UpdateFirmwareViewModel's fully qualified name, the map key.
   */
  public static String lazyClassKeyName = "aab.ru.foglamp.viewmodels.UpdateFirmwareViewModel";
}
