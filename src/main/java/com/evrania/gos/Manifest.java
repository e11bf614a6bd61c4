/*
 * Exposes the package's C2D_MESSAGE permission name as a string constant for code lookups.
 */
package com.evrania.gos;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.evrania.gos.permission.C2D_MESSAGE";
  }
}
