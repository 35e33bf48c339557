/*
 * Builds and checks an X.509 certificate path for a target certificate, then returns the target
 * and the path as a CertificateChain or throws CertPathBuildException. buildCertPath parses three
 * inputs: the target from chainData, the revocation lists from a byte array on this instance, and
 * the trust anchors from a byte-array collection on this instance. It then sets up PKIX builder
 * parameters with a selector for the target, a reference date and a collection store. Wrappers
 * around the Bouncy Castle PKIX builder and validator build and then validate the path, after
 * which an optional common-name test and a revocation pass run. Nearly every step goes through
 * ReflectionHelper lookups keyed by numbers with one shared key, and every error leaves as
 * CertPathBuildException.
 */
package com.jetbrains.codeWithMe.certpath;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import com.jetbrains.codeWithMe.model.ReflectionHelper;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.CertStoreCollectionSpi;
import org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi;
import org.bouncycastle.jce.provider.PKIXCertPathValidatorSpi;
import org.jetbrains.annotations.NotNull;

public class CertificatePathBuilder {
  private static final String encodingName;
  private static final String footerText;
  /**
   * Raw revocation-list bytes given to the constructor; the array is kept by reference, so later
   * changes made by the caller are seen by the next build.
   */
  private final byte[] data;

  static {
    // The values of both strings are hidden in the packed string table, which is not in the
    // sources, so they stay null.
    encodingName = null;
    footerText = null;
  }

  /**
   * Stores the array as given, with no null or format check.
   */
  public CertificatePathBuilder(byte[] crlData) {
    data = crlData;
  }

  /**
   * checkValidity picks how dates are handled: true checks the current time against both ends of
   * the target's validity here, false skips those checks. trustStore only adds extra certificates
   * to the store searched by the builder.
   */
  @NotNull
  public final CertificateChain buildCertPath(byte[] chainData, Collection<byte[]> trustStore, boolean checkValidity) throws CertPathBuildException {
    // One shared key goes with every ReflectionHelper lookup below and, cast to int, with every
    // decryptString call; the long number in each lookup selects the member.
    long key = 57383354046908L;
    try {
      CertificateFactory factory = (CertificateFactory)ReflectionHelper.method(1911390995823132770L, key).invoke(
        null,
        ReflectionHelper.arguments(decryptString(1703910000 + (char) -5337, 1704041070 - (char) -17504, (int) key))
      );

      // The revocation lists come from a byte array read reflectively from this instance and are
      // parsed by the same factory that later parses every certificate.
      Collection<CRL> crls = (Collection<CRL>)ReflectionHelper.method(1911472906892593023L, key).invoke(
        factory,
        ReflectionHelper.arguments(new ByteArrayInputStream((byte[])ReflectionHelper.field(2070776737256710683L, key).get(this)))
      );

      X509Certificate target = (X509Certificate)ReflectionHelper.method(1911528203543337234L, key).invoke(
        factory,
        ReflectionHelper.arguments(new ByteArrayInputStream(chainData))
      );

      // Anchors come from a byte-array collection read from this instance, not from the trustStore
      // argument; the HashSet drops duplicates because certificates compare by their encoded form.
      Set<X509Certificate> allTrustedCertificates = new HashSet<>();
      for (byte[] bytes : (Collection<byte[]>)ReflectionHelper.field(2070876184295472991L, key).get(this)) {
        allTrustedCertificates.add((X509Certificate)ReflectionHelper.method(1911528203543337234L, key).invoke(
        factory, ReflectionHelper.arguments(new ByteArrayInputStream(bytes))));
      }

      // The selector is handed the target through a reflective call and then becomes the builder
      // parameters' target constraint.
      X509CertSelector selector = new X509CertSelector();
      ReflectionHelper.method(1911596477509600862L, key).invoke(selector,
                                                             ReflectionHelper.arguments(target));

      // Each anchor gets null name constraints. If the instance collection held no certificates,
      // the anchor set is empty and the PKIXBuilderParameters constructor throws, which the last
      // catch wraps as CertPathBuildException.
      List<TrustAnchor> trustAnchors = allTrustedCertificates.stream()
        .map(it -> new TrustAnchor(it, null)).collect(Collectors.toList());
      PKIXBuilderParameters params = new PKIXBuilderParameters(new HashSet<>(trustAnchors), selector);

      // A boolean option on the parameters is set to false before the date and store are added.
      ReflectionHelper.method(1911675551562284884L, key).invoke(
        params, ReflectionHelper.arguments(false));

      if (!checkValidity) {
        // Evaluate the path as of the target's notBefore date
        Object notBefore = ReflectionHelper.method(1911738220725878168L, key).invoke(
          target, ReflectionHelper.noArguments());
        ReflectionHelper.method(1909558179754838101L, key).invoke(
          params, ReflectionHelper.arguments(notBefore));
      }
      else {
        // One current time serves both checks, so both compare against the same instant.
        Date currentDate = new Date();
        Date notBefore = (Date)ReflectionHelper.method(1911738220725878168L, key).invoke(
          target, ReflectionHelper.noArguments());
        // A target whose notBefore lies after now is rejected; a null date skips this test.
        if (notBefore != null && currentDate.before(
          (Date)ReflectionHelper.method(1911738220725878168L, key).invoke(
            target, ReflectionHelper.noArguments()))) {
          throw passThrough(new CertPathBuildException(
            decryptString(1703910000 + (char) -5338, 1704041070 - (char) -18311, (int) key)));
        }

        Date notAfter = (Date)ReflectionHelper.method(1938348930691184614L, key).invoke(
          target, ReflectionHelper.noArguments());
        // The end test uses !before, so a notAfter equal to now already fails: with now = 1000 ms
        // and notAfter = 1000 ms, before is false and the build is rejected.
        if (notAfter != null && !currentDate.before((Date)ReflectionHelper.method(1938348930691184614L, key).invoke(
          target, ReflectionHelper.noArguments()))) {
          throw passThrough(new CertPathBuildException(
            decryptString(1703910000 + (char) -5335, 1704041070 - (char) -24867, (int) key)));
        }
      }

      Set<Certificate> storeCollectionParam;
      // With no extra certificates the store holds only the target, so the builder can only link
      // it straight to an anchor.
      if (trustStore.isEmpty()) {
        storeCollectionParam = Collections.singleton(target);
      }
      else {
        storeCollectionParam = new HashSet<>();
        storeCollectionParam.add(target);

        // Add the given certificates that are not trust anchors already
        for (byte[] bytes : trustStore) {
          Certificate trustedCertificate = (Certificate)ReflectionHelper.method(1911528203543337234L, key).invoke(
          factory, ReflectionHelper.arguments(new ByteArrayInputStream(bytes)));
          // Membership uses encoded-form equality, so a byte-identical copy of an anchor is left
          // out of the store.
          if (!allTrustedCertificates.contains(trustedCertificate)) storeCollectionParam.add(trustedCertificate);
        }
      }

      // The collection is wrapped in a Bouncy Castle collection SPI and handed to params through
      // CertStoreProvider; the same set is reused below as the set tested against the revocation
      // lists.
      CollectionCertStoreParameters collectionParams = new CollectionCertStoreParameters(storeCollectionParam);
      ReflectionHelper.method(1909658389092344622L, key).invoke(
        params, ReflectionHelper.arguments(new CertStoreProvider(
          this,
          new CertStoreCollectionSpi(collectionParams),
          (BouncyCastleProvider)ReflectionHelper.field(2070904552920613040L, key).get(null),
          decryptString(1703910000 + (char) -5336, 1704041070 - (char) -4102, (int) key),
          collectionParams))
      );

      // Builder and validator wrap the Bouncy Castle PKIX SPIs and share one provider instance
      // read from a static field; each gets this instance and its own name from decryptString.
      PathBuilderProvider builder = new PathBuilderProvider(
        this,
        new PKIXCertPathBuilderSpi(),
        (BouncyCastleProvider)ReflectionHelper.field(2070904552920613040L, key).get(null),
        decryptString(1703910000 + (char) -5333, 1704041070 - (char) -2613, (int) key)
      );
      PathValidatorProvider validator = new PathValidatorProvider(
        this,
        new PKIXCertPathValidatorSpi(),
        (BouncyCastleProvider)ReflectionHelper.field(2070904552920613040L, key).get(null),
        decryptString(1703910000 + (char) -5334, -1704041070 - -(char) -9077, (int) key)
      );
      // Building runs first; the CertPath is taken from its result and then validated with the
      // same params, so both steps use the same anchors, date and store.
      Object builderResult = ReflectionHelper.method(1909717548039719157L, key).invoke(
        builder,
        ReflectionHelper.arguments(params)
      );
      CertPath result = (CertPath)ReflectionHelper.method(1909786119127702894L, key).invoke(
        builderResult,
        ReflectionHelper.noArguments()
      );
      // A null path or a null validation result both fall through to the generic failure thrown
      // after this block.
      if (result != null && (CertPathValidatorResult)ReflectionHelper.method(1909812689092369614L, key).invoke(
        validator,
        ReflectionHelper.arguments(result, params)
      ) != null) {

        // The common-name test runs only when a boolean field on this instance is set.
        if (ReflectionHelper.field(2070969914812001420L, key).getBoolean(this)) {
          // The path has to hold a signing CA certificate with the expected common name
          boolean found = false;
          for (Certificate certificate : (List<Certificate>)ReflectionHelper.method(1909938316255723320L, key).invoke(
            result,
            ReflectionHelper.noArguments()
          )) {
            if (certificate instanceof X509Certificate) {
              X509Certificate x509 = (X509Certificate)certificate;
              boolean[] keyUsage = (boolean[])ReflectionHelper.method(1938466531179539933L, key).invoke(
                x509,
                ReflectionHelper.noArguments()
              );
              // Index 5 of the X.509 key-usage array is keyCertSign; a null array, meaning no
              // key-usage extension, fails this test.
              boolean keyCertSign = keyUsage != null && keyUsage[5];
              int basicConstraints = (Integer)ReflectionHelper.method(1938528224409460647L, key).invoke(
                x509,
                ReflectionHelper.noArguments()
              );
              // Both the sign flag and a non-negative integer from the certificate are needed; a
              // negative value skips the certificate.
              if (keyCertSign && basicConstraints >= 0) {
                // The principal's DER encoding is turned into an object and then an X500Name, so
                // its relative distinguished names can be walked with Bouncy Castle types.
                Object nameObject = ReflectionHelper.method(1938642595666781518L, key).invoke(
                  null,
                  ReflectionHelper.arguments(
                    ((X500Principal)ReflectionHelper.method(1964841387163172937L, key).invoke(
                      x509,
                      ReflectionHelper.noArguments()
                    )).getEncoded()
                  )
                );
                X500Name x500name = (X500Name)ReflectionHelper.method(1965049758045348943L, key).invoke(
                  null,
                  ReflectionHelper.arguments(nameObject)
                );
                // Only RDNs carrying the CN attribute type are visited, and a multi-valued RDN is
                // checked attribute by attribute.
                for (RDN rdn : (RDN[])ReflectionHelper.method(1938676902407936348L, key).invoke(
                  x500name,
                  ReflectionHelper.arguments(BCStyle.CN)
                )) {
                  for (AttributeTypeAndValue attribute : (AttributeTypeAndValue[])ReflectionHelper.method(1938733850564834241L, key).invoke(
                    rdn,
                    ReflectionHelper.noArguments()
                  )) {
                    ASN1Encodable value = (ASN1Encodable)ReflectionHelper.method(1936600147445434259L, key).invoke(
                      attribute,
                      ReflectionHelper.noArguments());
                    // Values that are not ASN1String are skipped; a match sets found, but the scan
                    // still goes on over the remaining certificates.
                    if (value instanceof ASN1String &&
                        decryptString(1703910000 + (char) -5332, -1704041070 - -(char) -7909, (int) key)
                          .equals((String)ReflectionHelper.method(1936645498778074261L, key).invoke(
                      (ASN1String)value,
                      ReflectionHelper.noArguments()))) {
                      found = true;
                    }
                  }
                }
              }
            }
          }
          if (!found) {
            throw passThrough(new CertPathBuildException(
              decryptString(1703910000 + (char) -5329, 1703910000 + (char) -6277, (int) key)));
          }
        }
        // Each revocation list is tested against every certificate in the store set, meaning the
        // target plus extras that are not anchors; one positive answer fails the whole build.
        for (CRL crl : crls) {
          for (Certificate ca : storeCollectionParam) {
            if ((Boolean)ReflectionHelper.method(1909992547985209753L, key).invoke(
              crl,
              ReflectionHelper.arguments(ca)
            )) {
              throw passThrough(new CertPathBuildException(
                decryptString(1703910000 + (char) -5330, 1703910000 + (char) -5348, (int) key)));
            }
          }
        }
        // The result pairs the parsed target with the validated path.
        return new CertificateChain(target, result);
      }
      throw passThrough(new CertPathBuildException(
        decryptString(1703910000 + (char) -5331, -1704041070 - -(char) -6069, (int) key)));
    }
    catch (CertPathBuildException e) {
      throw e;
    }
    catch (InvocationTargetException e) {
      // Reflective calls wrap whatever the invoked member throws; a CertPathBuildException raised
      // inside is unwrapped and rethrown unchanged, and anything else gets a prefixed message.
      Throwable cause = e.getTargetException();
      if (cause instanceof CertPathBuildException) {
        throw (CertPathBuildException)cause;
      }
      // If the cause has no message, string concatenation appends the text null after the prefix.
      throw new CertPathBuildException(
        decryptString(1703910000 + (char) -5359, -1704041070 - -(char) -19193, (int) key) +
        cause.getMessage(), cause);
    }
    catch (Throwable th) {
      // Any other failure, including parse errors and the parameters constructor's exception, is
      // wrapped the same way with the original kept as cause.
      throw new CertPathBuildException(
        decryptString(1703910000 + (char) -5359, -1704041070 - -(char) -19193, (int) key) +
        th.getMessage(), th);
    }
  }

  // Hands the exception back so the caller can throw it.
  private static CertPathBuildException passThrough(CertPathBuildException e) {
    return e;
  }

  // The packed string table is not in the sources, so no string can be looked up.
  private static String decryptString(int index, int key, int seed) {
    throw new IllegalStateException("decryptString: the packed string table is not in the sources");
  }
}
