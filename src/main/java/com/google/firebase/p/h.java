/*
 * Helpers that declare components providing f. a wraps a value already built from a fixed name and
 * version. b declares Context as a dependency and uses factory g, so the version is read from
 * Context at creation time.
 */
package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.q;

public class h {

  public interface a<T> {
    String a(T t);
  }

  public static com.google.firebase.components.d<?> a(String name, String version) {
    return com.google.firebase.components.d.g(f.a(name, version), f.class);
  }

  public static com.google.firebase.components.d<?> b(String name, a<Context> versionExtractor) {
    com.google.firebase.components.d.b builder = com.google.firebase.components.d.h(f.class);
    builder.b(q.i(Context.class));
    builder.f(g.b(name, versionExtractor));
    return builder.d();
  }
}
