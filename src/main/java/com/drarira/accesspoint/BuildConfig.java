package com.drarira.accesspoint;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.drarira.accesspoint";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "0.8.5";
  public static final String LICENSE_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0USXBLVRIUGT7NXDJFSaBFRBHPnOFowzU/c0G5rCfO072vP8ZSN+Rdu549ART9ggTOSVM4/et/DqkIjrzh3CyWJD+k8kvPlmTbmQGr0mqtcwq5ofe309DwrGcirrXce5QgS+SDQz+i0HgsRUH1wuH7dDYVpKihtkM8MNqmDUlpAHpPe5//TM9Ds4603nvXhmqBvTBoa2MXrX0GbPRo0DdO97q+2h1wpec1pac5eHmWR+/MQ5LxW3AcZb0gcGx5fPYyyjpzwXnjigfoeYQ89qMI55HvG7Znm08y/UkaF5Q8ooYnO5zBbn9JhhbU25VcMDtJbv2z1XVTcvU3Cm+3ZOUFDbzVtmVVzQGJG1JirkZARCuwYIOLANTE";

  public static final String LICENSE_URL = "https://license.app-vendor.example";
}
