/*
 * Members-injection contract for App, which SingletonC in App_HiltComponents implements, so App's
 * fields are filled from root bindings.
 */
package aab.ru.foglamp;

public interface App_GeneratedInjector {
  void injectApp(App app);
}
