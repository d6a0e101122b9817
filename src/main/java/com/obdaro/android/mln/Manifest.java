package com.obdaro.android.mln;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * The permission name is the application id plus a fixed suffix.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.obdaro.android.mln.MLN_59f96f678c5db0f78623668f06311f06.permission.C2D_MESSAGE";
  }
}
