/*
 * Singleton factory that builds a c from the container's c(f.class) result, used as the set of f,
 * and from the object returned by d.a().
 */
package com.google.firebase.p;

final class b implements com.google.firebase.components.h {
  private static final b a = new b();

  private b() {}

  public static com.google.firebase.components.h b() {
    return a;
  }

  @Override // com.google.firebase.components.h
  public Object a(com.google.firebase.components.e container) {
    return new c(container.c(f.class), d.a());
  }
}
