package mapping

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/** Tours and tracks are drawn along their path, which only the detailed object carries. */
fun OoiSnippet.needsDetailedLoad(): Boolean = type == OoiType.TOUR || type == OoiType.TRACK
