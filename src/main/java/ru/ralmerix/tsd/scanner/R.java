package ru.ralmerix.tsd.scanner;

public final class R {
  private R() {}
}
