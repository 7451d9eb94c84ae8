/*
 * Builds a space-separated list of "b/c" pairs from a set of f and publishes it as an i. The
 * constructor formats the injected set once. Each call to a() then appends the registry's current
 * set, formatted the same way. The static b() declares the i component: it needs the set of f and
 * is built by factory b.
 */
package com.google.firebase.p;

import com.google.firebase.components.q;

import java.util.Iterator;
import java.util.Set;

public class c implements i {
  private final String a;
  private final d b;

  c(Set<f> set, d registry) {
    this.a = d(set);
    this.b = registry;
  }

  public static com.google.firebase.components.d<i> b() {
    com.google.firebase.components.d.b builder = com.google.firebase.components.d.a(i.class);
    builder.b(q.j(f.class));
    builder.f(com.google.firebase.p.b.b());
    return builder.d();
  }

  /**
   * Each element gives "b()/c()", with a space only between elements. For example, two entries x,1
   * and y,2 give "x/1 y/2", and an empty set gives "".
   */
  private static String d(Set<f> set) {
    StringBuilder sb = new StringBuilder();
    Iterator<f> it = set.iterator();
    while (it.hasNext()) {
      f next = it.next();
      sb.append(next.b());
      sb.append('/');
      sb.append(next.c());
      if (it.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  @Override // com.google.firebase.p.i
  public String a() {
    if (this.b.b().isEmpty()) {
      return this.a;
    }
    return this.a + ' ' + d(this.b.b());
  }
}
