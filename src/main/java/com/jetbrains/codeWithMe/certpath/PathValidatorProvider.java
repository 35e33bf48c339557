/*
 * Subclasses CertPathValidator only to reach its protected constructor. Validate calls go to the
 * given implementation and are reported under the given provider and algorithm name.
 */
package com.jetbrains.codeWithMe.certpath;

import java.security.Provider;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorSpi;

/**
 * A {@link CertPathValidator} over the given implementation, created by
 * {@link CertificatePathBuilder} through the protected constructor.
 */
final class PathValidatorProvider extends CertPathValidator {
  PathValidatorProvider(CertificatePathBuilder builder, CertPathValidatorSpi spi, Provider provider, String algorithm) {
    super(spi, provider, algorithm);
  }
}
