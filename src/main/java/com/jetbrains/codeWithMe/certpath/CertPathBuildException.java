/*
 * A checked exception with a message, and optionally a cause that is kept for getCause and stack
 * traces.
 */
package com.jetbrains.codeWithMe.certpath;

/**
 * Thrown when a certificate path cannot be built or validated, or when a signed licence is rejected.
 */
public class CertPathBuildException extends Exception {
  public CertPathBuildException(String message) {
    super(message);
  }

  public CertPathBuildException(String message, Throwable cause) {
    super(message, cause);
  }
}
