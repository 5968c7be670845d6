package aab.ru.foglamp.viewmodels;

public final class BaseViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Referenced only for its type; never assigned.
  static BaseViewModel keepFieldType;

  /**
   * Must equal BaseViewModel's fully qualified name, the map key.
   */
  public static String lazyClassKeyName = "aab.ru.foglamp.viewmodels.BaseViewModel";
}
