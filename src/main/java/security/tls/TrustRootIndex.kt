package security.tls

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

/**
 * A [RootFinder] backed by a fixed set of CA certificates, indexed by their subject names.
 *
 * A certificate's trust root is looked up by its issuer name and is accepted only if its public
 * key verifies the certificate's signature.
 */
class TrustRootIndex(vararg caCerts: X509Certificate) : RootFinder {

  /**
   * Keyed by each CA's subject name, so a certificate's issuer name finds its candidate roots.
   * Several CAs may share one subject, hence a set.
   */
  private val certificatesByIssuer = mutableMapOf<X500Principal, MutableSet<X509Certificate>>()

  init {
    for (certificate in caCerts) {
      val certificateSet = certificatesByIssuer.getOrPut(certificate.subjectX500Principal) {
        mutableSetOf()
      }
      certificateSet.add(certificate)
    }
  }

  override fun findTrustRoot(cert: X509Certificate): X509Certificate? {
    // A name match proves nothing alone. A root is returned only after its key verifies the
    // signature. An unknown issuer gives null.
    val certificateSet = certificatesByIssuer[cert.issuerX500Principal] ?: return null

    for (signingRoot in certificateSet) {
      try {
        // verify throws when this key did not sign cert. The first root in set order that verifies
        // wins.
        cert.verify(signingRoot.publicKey)
        return signingRoot
      } catch (e: Exception) {
        // Not signed by this certificate; try the next one.
      }
    }

    return null
  }

  override fun equals(other: Any?): Boolean {
    // Equal when both map the same subjects to equal certificate sets.
    return other === this ||
        other is TrustRootIndex && other.certificatesByIssuer == certificatesByIssuer
  }

  override fun hashCode(): Int {
    return certificatesByIssuer.hashCode()
  }
}
