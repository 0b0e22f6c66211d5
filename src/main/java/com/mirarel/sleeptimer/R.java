package com.mirarel.sleeptimer;

public final class R {
  private R() {}
}
