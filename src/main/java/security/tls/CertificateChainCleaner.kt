package security.tls

import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager
import platform.Platform

/**
 * Cleans the certificate chain presented by a peer for a hostname.
 */
abstract class CertificateChainCleaner {
  /**
   * hostname is the name the peer's chain was presented for.
   */
  abstract fun cleanChain(chain: List<Certificate>, hostname: String): List<Certificate>

  companion object {
    /**
     * Returns the platform's certificate chain cleaner for `trustManager`.
     */
    fun buildCleaner(trustManager: X509TrustManager): CertificateChainCleaner {
      // The implementation is chosen by Platform.instance. This method only forwards trustManager.
      return Platform.instance.chainCleanerFor(trustManager)
    }
  }
}
