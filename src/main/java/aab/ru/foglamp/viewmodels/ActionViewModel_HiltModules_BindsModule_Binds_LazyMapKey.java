package aab.ru.foglamp.viewmodels;

public final class ActionViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Referenced only for its type; never assigned.
  static ActionViewModel keepFieldType;

  /**
   * Must equal ActionViewModel's fully qualified name, the map key.
   */
  public static String lazyClassKeyName = "aab.ru.foglamp.viewmodels.ActionViewModel";
}
