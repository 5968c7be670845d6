/*
 * Empty final class with no fields, methods or behavior of its own.
 */
package aab.ru.foglamp;

public final class App_ComponentTreeDeps {
}
