package aab.ru.foglamp.viewmodels;

public final class MainScreenViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Referenced only for its type; never assigned.
  static MainScreenViewModel keepFieldType;

  /**
   * Must equal MainScreenViewModel's fully qualified name, the map key.
   */
  public static String lazyClassKeyName = "aab.ru.foglamp.viewmodels.MainScreenViewModel";
}
