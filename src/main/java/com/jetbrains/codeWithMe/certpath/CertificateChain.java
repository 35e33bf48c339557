/*
 * Pairs a target X509 certificate with a certificate path in final fields that the constructor
 * sets once. Both references are stored as given, with no null checks.
 */
package com.jetbrains.codeWithMe.certpath;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;

/**
 * The result of {@link CertificatePathBuilder#buildCertPath}: the target certificate and the path
 * built from it. Its readers reach it only through hidden ids, so it has no named accessors.
 */
public final class CertificateChain {
  private final X509Certificate target;
  private final CertPath path;

  public CertificateChain(X509Certificate target, CertPath path) {
    this.target = target;
    this.path = path;
  }
}
