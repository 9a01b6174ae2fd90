/*
 * Exposes fixed connect and read timeouts of 5000 as a Size2's width and height.
 */
package app.viewmodel

import geo2.Size2

class TimeoutConfig : Size2 {
  val connectTimeout = 5000
  val readTimeout = 5000
  override val width get() = connectTimeout
  override val height get() = readTimeout
}
