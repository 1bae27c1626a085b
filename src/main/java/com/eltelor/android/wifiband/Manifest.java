/*
 * Holds the app's custom permission name as a string constant.
 */
package com.eltelor.android.wifiband;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.eltelor.android.wifiband.permission.C2D_MESSAGE";
  }
}
