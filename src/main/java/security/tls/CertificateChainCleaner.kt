package security.tls

import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager
import okhttp3.internal.platform.Platform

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
      // The implementation is chosen by the platform. This method only forwards trustManager.
      val cleaner = Platform.get().buildCertificateChainCleaner(trustManager)
      return object : CertificateChainCleaner() {
        override fun cleanChain(chain: List<Certificate>, hostname: String) = cleaner.clean(chain, hostname)
      }
    }
  }
}
