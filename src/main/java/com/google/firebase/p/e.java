/*
 * Returns l.e.j as a string, or null when its class cannot load.
 */
package com.google.firebase.p;

public final class e {
  public static String a() {
    try {
      return l.e.j.toString();
    } catch (NoClassDefFoundError unused) {
      return null;
    }
  }
}
