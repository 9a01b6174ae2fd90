/*
 * Shows a facility's signpost pole details as label–value rows. The rows are pole type, mounting
 * type, diameter, length and footing type, each added only when present or non-zero. `hasSignpost`
 * gates the module on facility type and a present pole. `newInstance` stores the title and the
 * item's id in the arguments.
 */
package app.avalanche;

import android.os.Bundle;

import app.units.format.DistanceFormatter;
import app.units.format.FormatterFactory;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.SignpostInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.framework.ViewLayoutUtils;

public class SignpostFragment extends OoiDetailFragment {

    public static SignpostFragment newInstance(OoiDetailed item) {
        Bundle args = new Bundle();
        args.putInt("module_title_id", R.string.signpost);
        // Keeps the item's id under "ooi_id" alongside the title resource.
        args.putString("ooi_id", item.getId());
        SignpostFragment fragment = new SignpostFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static boolean hasSignpost(OoiDetailed item) {
        // The cast follows the type check. The result is true only when signpost info and its pole
        // are both present.
        if (item.getType() == OoiType.FACILITY) {

            Facility facility = (Facility) item;
            return facility.getSignpostInfo() != null && facility.getSignpostInfo().getPole() != null;
        }
        return false;
    }

    @Override
    public void handle(Facility facility) {
        SignpostInfo info = facility.getSignpostInfo();
        // Null signpost info or a null pole adds no rows.
        if (info != null) {

            if (info.getPole() != null) {

                // Created from the current context and used only for the two numeric pole values.
                DistanceFormatter distanceFormatter = FormatterFactory.create(requireContext()).createDistanceFormatter();

                // Type fields show their title text. Each null type is skipped independently, so
                // only some of the rows may appear.
                if (info.getPole().getPoleType() != null) {
                    ViewLayoutUtils.addValueRow(requireContext(), getContainer(), R.string.pole_type,
                            info.getPole().getPoleType().getTitle());
                }
                if (info.getPole().getMountingType() != null) {
                    ViewLayoutUtils.addValueRow(requireContext(), getContainer(), R.string.mounting_type,
                            info.getPole().getMountingType().getTitle());
                }
                // A value of exactly 0.0 is treated as absent, so a zero diameter or length shows
                // no row. Nonzero values are formatted with the formatter's `formatRainfall`.
                if (info.getPole().getDiameter() != 0.0) {
                    ViewLayoutUtils.addValueRow(requireContext(), getContainer(), R.string.diameter,
                            distanceFormatter.formatRainfall(info.getPole().getDiameter()));
                }
                if (info.getPole().getLength() != 0.0) {
                    ViewLayoutUtils.addValueRow(requireContext(), getContainer(), R.string.polelength,
                            distanceFormatter.formatRainfall(info.getPole().getLength()));
                }
                if (info.getPole().getFootingType() != null) {
                    ViewLayoutUtils.addValueRow(requireContext(), getContainer(), R.string.footing_type,
                            info.getPole().getFootingType().getTitle());
                }
            }
        }
    }
}
