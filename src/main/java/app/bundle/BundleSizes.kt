/*
 * Java-callable static helpers that put a Size or SizeF value into a Bundle under the given key.
 */
package app.bundle

import android.os.Bundle
import android.util.Size
import android.util.SizeF
import kotlin.jvm.JvmStatic

object BundleSizes {
	@JvmStatic
	fun putSize(bundle: Bundle, key: String, value: Size) {
		bundle.putSize(key, value)
	}

	@JvmStatic
	fun putSizeF(bundle: Bundle, key: String, value: SizeF) {
		bundle.putSizeF(key, value)
	}
}
