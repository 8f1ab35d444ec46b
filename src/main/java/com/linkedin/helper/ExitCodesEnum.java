/*
 * Maps each process outcome to an integer exit code: zero for success and a distinct negative
 * value for each failure kind.
 */
package com.linkedin.helper;

public enum ExitCodesEnum {
  SUCCESS(0),
  MISSING_ARGS(-1),
  SQL_EXCEPTION(-2),
  IO_EXCEPTION(-3),
  ILLEGAL_ARGUMENT_EXCEPTION(-4),
  ILLEGAL_ACCESS_EXCEPTION(-5),
  PROPERTY_FILE_MISSING(-6),
  INTERRUPTED_EXCEPTION(-7),
  DB_CACHE_EXCEPTION(-8);

  private final int exitCode;

  ExitCodesEnum(final int exitCode) {
    this.exitCode = exitCode;
  }

  public int getExitCode() {
    return exitCode;
  }
}
