package aab.ru.foglamp.viewmodels;

public final class SettingsScreenViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  // Referenced only for its type; never assigned.
  static SettingsScreenViewModel keepFieldType;

  /**
   * Must equal SettingsScreenViewModel's fully qualified name, the map key.
   */
  public static String lazyClassKeyName = "aab.ru.foglamp.viewmodels.SettingsScreenViewModel";
}
