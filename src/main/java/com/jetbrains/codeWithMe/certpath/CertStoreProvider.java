/*
 * Subclasses CertStore only to reach its protected constructor. The service implementation,
 * provider, type and parameters go straight to the superclass, so its queries run on that
 * implementation.
 */
package com.jetbrains.codeWithMe.certpath;

import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;

/**
 * A {@link CertStore} over the given implementation, created by {@link CertificatePathBuilder}
 * through the protected constructor.
 */
final class CertStoreProvider extends CertStore {
  CertStoreProvider(CertificatePathBuilder builder, CertStoreSpi spi, Provider provider, String type, CertStoreParameters params) {
    super(spi, provider, type, params);
  }
}
