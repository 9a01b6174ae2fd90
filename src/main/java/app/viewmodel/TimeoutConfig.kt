package app.viewmodel

import geo2.Size2

/**
 * Width reports the connect timeout and height the read timeout, both 5000.
 */
class TimeoutConfig : Size2 {
  override fun getWidth() = connectTimeout
  override fun getHeight() = readTimeout
  val connectTimeout = 5000
  val readTimeout = 5000
}
