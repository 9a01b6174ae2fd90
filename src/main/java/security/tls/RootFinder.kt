package security.tls

import java.security.cert.X509Certificate

/** Finds the trusted CA certificate that signed a certificate. */
interface RootFinder {
  /** Returns the trusted CA certificate that signed [cert], or null if none. */
  fun findTrustRoot(cert: X509Certificate): X509Certificate?
}
