/*
 * Factory that resolves an f lazily. It passes a fixed name, and the string the extractor derives
 * from the container's Context, to f.a. The version is computed only when the container creates
 * the instance.
 */
package com.google.firebase.p;

import android.content.Context;

final class g implements com.google.firebase.components.h {
  private final String a;
  private final h.a b;

  private g(String name, h.a versionExtractor) {
    this.a = name;
    this.b = versionExtractor;
  }

  public static com.google.firebase.components.h b(String name, h.a versionExtractor) {
    return new g(name, versionExtractor);
  }

  @Override // com.google.firebase.components.h
  public Object a(com.google.firebase.components.e container) {
    return f.a(this.a, this.b.a((Context) container.a(Context.class)));
  }
}
