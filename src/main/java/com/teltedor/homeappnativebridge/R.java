package com.teltedor.homeappnativebridge;

public final class R {
  private R() {
  }
}
