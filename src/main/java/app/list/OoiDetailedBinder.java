/*
 * Single-method contract for filling a view from a detailed item, using the SDK, image requests
 * and formatters.
 */
package app.list;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import app.units.format.FormatterFactory;

public interface OoiDetailedBinder
{
	void bind(OAX oaxSdk, GlideRequests glideRequests, FormatterFactory formatterFactory, OoiDetailed ooiDetailed);
}
