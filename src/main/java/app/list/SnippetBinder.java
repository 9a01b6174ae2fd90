/*
 * Contract for filling a view from an OoiSnippet, given the OAX handle, Glide requests and a
 * formatter factory.
 */
package app.list;

import androidx.annotation.NonNull;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import app.units.format.FormatterFactory;

public interface SnippetBinder {

    void bind(@NonNull OAX oax, @NonNull GlideRequests requests, @NonNull FormatterFactory formatter, @NonNull OoiSnippet ooiSnippet);

}
