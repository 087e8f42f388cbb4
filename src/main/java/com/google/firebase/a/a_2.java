package com.google.firebase.a;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.c.al;

public final class a_2 {
  private final al a;

  public a_2(al service) {
    com.google.android.gms.common.internal.c.a(service);
    this.a = service;
  }

  public static a_2 a(Context context) {
    return al.a(context).n();
  }

  /**
   * Forwards the event name and params unchanged; nothing here checks or copies either argument.
   */
  public void a(String name, Bundle params) {
    this.a.m().a(name, params);
  }

  public static class c {
  }

  public static class b_2 {
  }

  public static class a_3 {
  }
}
