package com.mirarel.tvcast;

public final class R {
  private R() {}
}
