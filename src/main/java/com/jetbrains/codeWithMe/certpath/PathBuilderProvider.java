/*
 * Subclasses CertPathBuilder only to reach its protected constructor. Build requests go to the
 * given implementation and are reported under the given provider and algorithm name.
 */
package com.jetbrains.codeWithMe.certpath;

import java.security.Provider;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderSpi;

/**
 * A {@link CertPathBuilder} over the given implementation, created by {@link CertificatePathBuilder}
 * through the protected constructor.
 */
final class PathBuilderProvider extends CertPathBuilder {
  PathBuilderProvider(CertificatePathBuilder builder, CertPathBuilderSpi spi, Provider provider, String algorithm) {
    super(spi, provider, algorithm);
  }
}
