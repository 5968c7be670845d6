/*
 * Declares the hook through which a FogLampService gets its members injected.
 */
package aab.ru.foglamp.services;

public interface FogLampService_GeneratedInjector {
  void injectFogLampService(FogLampService fogLampService);
}
