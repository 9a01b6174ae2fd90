package app.avalanche.ui;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import app.units.format.FormatterFactory;

import app.action2.DetailCallback;

/**
 * A view on the detail page that is bound to the loaded OoiDetailed and reports its actions to a
 * DetailCallback. The page calls setListener and bind; implementations override either those or
 * one of the other names below, which the defaults forward to.
 */
public interface OoiDetailedView {

    default void setListener(DetailCallback listener) {
        setDetailsListener(listener);
        setActionListener(listener);
        setDetailCallback(listener);
        setDetailListener(listener);
        setCallback(listener);
        attachListener(listener);
    }

    default void setDetailsListener(DetailCallback listener) {}

    default void setActionListener(DetailCallback listener) {}

    default void setDetailCallback(DetailCallback listener) {}

    default void setDetailListener(DetailCallback listener) {}

    default void setCallback(DetailCallback listener) {}

    default void attachListener(DetailCallback listener) {}

    default void bind(OAX oa, GlideRequests glideRequests, FormatterFactory formatter, OoiDetailed detailed) {
        bindOoi(oa, glideRequests, formatter, detailed);
        bindDetailed(oa, glideRequests, formatter, detailed);
        bindOoiDetailed(oa, glideRequests, formatter, detailed);
        applyDetails(oa, glideRequests, formatter, detailed);
        renderDetailed(oa, glideRequests, formatter, detailed);
    }

    default void bindOoi(OAX oa, GlideRequests glideRequests, FormatterFactory formatter, OoiDetailed detailed) {}

    default void bindDetailed(OAX oa, GlideRequests glideRequests, FormatterFactory formatter, OoiDetailed detailed) {}

    default void bindOoiDetailed(OAX oa, GlideRequests glideRequests, FormatterFactory formatter, OoiDetailed detailed) {}

    default void applyDetails(OAX oa, GlideRequests glideRequests, FormatterFactory formatter, OoiDetailed detailed) {}

    default void renderDetailed(OAX oa, GlideRequests glideRequests, FormatterFactory formatter, OoiDetailed detailed) {}
}
