package com.sysanor.sysanor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sysanor.sysanor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sysanorGooglePlay";
  public static final String FLAVOR_store = "googlePlay";
  public static final String FLAVOR_version = "sysanor";
  public static final int VERSION_CODE = 58;
  public static final String VERSION_NAME = "5.8.1";
  public static final boolean multiTenantEnabled = true;
  public static final boolean privacyPolicyAcceptanceRequired = false;
  public static final boolean requireTenantActivation = false;
  public static final boolean mobileReviewEnabled = true;
}
