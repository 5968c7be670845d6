package aab.ru.foglamp;

/** The build's constants, in the form the Android build would generate them. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "aab.ru.foglamp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.1";
  /** Test networks offered by the setup wizard, each "SSID\nPASSWORD": none in a release build. */
  public static final String[] testWiFiWizard = {};
  /** Lamp command codes of SetSSIDDefault, SetSerialNumber, SetDate, SetMAC and ResetMAC, in that order. */
  public static final long[] arrCode = {0x3000L, 0x3001L, 0x3002L, 0x3003L, 0x3004L};
}
