package aab.ru.foglamp.viewmodels;

public final class MainScreenViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  // Referenced only for its type; never assigned.
  static MainScreenViewModel keepFieldType;

  /**
   * Must equal MainScreenViewModel's fully qualified name, the map key.
   */
  public static String lazyClassKeyName = "aab.ru.foglamp.viewmodels.MainScreenViewModel";
}
