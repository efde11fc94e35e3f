package com.google.android.datatransport.cct.f;

import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class j {
  /**
   * Factory for the AutoValue implementation; c() returns the list passed here.
   */
  public static j a(List<m> events) {
    return new d_2(events);
  }

  public static com.google.firebase.t.a b() {
    com.google.firebase.t.i.d_2 builder = new com.google.firebase.t.i.d_2();
    builder.f(b_2.a_4);
    builder.g(true);
    return builder.e();
  }

  public abstract List<m> c();
}
