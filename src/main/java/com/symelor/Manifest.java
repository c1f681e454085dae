/*
 * Holds permission name strings as constants, grouped in a nested class named permission.
 */
package com.symelor;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.dkgame.gplay.crisisactiontw.permission.C2D_MESSAGE";
    public static final String SENDMAIL = "oem.permission.SENDMAIL";
  }
}
