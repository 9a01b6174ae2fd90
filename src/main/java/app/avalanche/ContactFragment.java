/*
 * Builds the contact section of a place's detail screen. Each `handle` overload takes a concrete
 * place type and passes its title and contact to `addContactSection`. That method adds an address
 * header, then one labelled row per phone, cell phone, fax, email or homepage that is present.
 * Huts also pass landlord info, whose name leads the address, and get a holder block after the
 * rows. Every row comes from `addTableRow`: a horizontal layout with a fixed-width bold label and
 * a linkified value, appended to the shared container.
 */
package app.avalanche;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.action2.OoiIdExtractor;
import app.extensions.ViewExtensionsKt;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.HolderInfo;
import com.zendelix.sdk.objects.ooi.LandlordInfo;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.showcase.framework.ViewLayoutUtils;

import app.extensions.OoiExtensionsKt;

public class ContactFragment extends OoiDetailFragment {

    /**
     * Stores only the module title resource under "module_title_id". The content comes later
     * through the `handle` overloads, not through arguments.
     */
    public static ContactFragment showMetaInfo() {
        Bundle args = new Bundle();
        args.putInt("module_title_id", R.string.contact);
        ContactFragment fragment = new ContactFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs both contact info reported by the id extractor and an item that is not an unclassified
     * POI.
     */
    public static boolean hasContact(OoiDetailed item) {
        return OoiIdExtractor.hasContactInfo(item) && !OoiExtensionsKt.isUnclassifiedPoi(item);
    }

    @Override
    public void handle(Poi poi) {
        addContact(poi.getTitle(), poi.getContact());
    }

    @Override
    public void handle(Gastronomy gastronomy) {
        addContact(gastronomy.getTitle(), gastronomy.getContact());
    }

    @Override
    public void handle(Lodging lodging) {
        addContact(lodging.getTitle(), lodging.getContact());
    }

    @Override
    public void handle(SkiResort skiResort) {
        addContact(skiResort.getTitle(), skiResort.getContact());
    }

    /**
     * Types without a landlord pass null, so their address header has no bold name line.
     */
    private void addContact(String title, Contact contact) {
        addContactSection(title, contact, null);
    }

    @Override
    public void handle(Hut hut) {
        // Holder info is added after all contact rows, so it appears below them in the container.
        addContactSection(hut.getTitle(), hut.getContact(), hut.getLandlordInfo());
        addHolderInfo(hut.getHolderInfo());
    }

    public final void addContactSection(String title, Contact contact, @Nullable LandlordInfo landlord) {
        // A null contact adds nothing at all, neither the address header nor any rows.
        if (contact == null) {
            return;
        }

        //Address
        Address address = contact.getAddress();

        // The header needs both a title and an address; if either is missing, only the rows below
        // are added.
        if (title != null && address != null) {

            StringBuilder sb = new StringBuilder();
            // The header body is HTML-style markup: the landlord name in strong tags plus a line
            // break, followed by the address lines joined by "<br>".
            if (landlord != null && landlord.getName() != null) {
                sb.append("<strong>").append(landlord.getName()).append("</strong><br>");
            }

            sb.append(OoiExtensionsKt.toAddressString(address, "<br>"));

            ViewLayoutUtils.addHeaderText(requireContext(), getContainer(), title, sb.toString(), false);
        }

        //Contact information
        String telephoneNr = contact.getPhone();
        String cellPhoneNr = contact.getCellPhone();
        String faxNr = contact.getFax();
        String email = contact.getEmail();
        String webAddress = contact.getHomepage();

        // Rows follow a fixed order: phone, cell, fax, email, homepage. Only null skips a row, so
        // an empty string still produces a row with a blank value.
        if (telephoneNr != null) {
            addContactRow(R.string.poi_telefone_nr, telephoneNr);
        }
        if (cellPhoneNr != null) {
            addContactRow(R.string.cell_phone, cellPhoneNr);
        }
        if (faxNr != null) {
            addContactRow(R.string.fax_nr, faxNr);
        }
        if (email != null) {
            addContactRow(R.string.email, email);
        }
        if (webAddress != null) {
            addContactRow(R.string.poi_webAddress, webAddress);
        }
    }

    public final void addHolderInfo(@Nullable HolderInfo holderInfo) {
        // With no holder info nothing is added. With holder info whose club and section both lack
        // names, the header is still added with an empty body.
        if (holderInfo == null) {
            return;
        }

        String text = "";

        // A club with a name becomes a link (href is the URL, text is the name) when a URL exists,
        // otherwise plain text. Either way it is followed by "<br>".
        if (holderInfo.getAlpineClub() != null && holderInfo.getAlpineClub().getName() != null) {
            final String title = holderInfo.getAlpineClub().getName();
            if (holderInfo.getAlpineClub().getUrl() != null) {
                text += "<a href='"
                        .concat(holderInfo.getAlpineClub().getUrl())
                        .concat("'>")
                        .concat(title)
                        .concat("</a><br>");
            } else {
                text = text.concat(title).concat("<br>");
            }
        }

        // The section follows the same rules and is appended after the club line, so for example a
        // club and a section give two "<br>"-terminated lines.
        if (holderInfo.getSection() != null && holderInfo.getSection().getName() != null) {
            final String title = holderInfo.getSection().getName();
            if (holderInfo.getSection().getUrl() != null) {
                text += "<a href='"
                        .concat(holderInfo.getSection().getUrl())
                        .concat("'>")
                        .concat(title)
                        .concat("</a><br>");
            } else {
                text = text.concat(title).concat("<br>");
            }
        }

        // The holder block uses the "holder" header with a light gray background rather than the
        // plain header used for addresses.
        ViewLayoutUtils.addHeaderWithBackground(requireContext(), getContainer(), R.string.holder, text, R.color.oa_gray_e7);
    }

    /**
     * Resolves the label resource to text and delegates to `addTableRow`.
     */
    public final void addContactRow(int titleTextId, String text) {
        String titleText = getString(titleTextId);
        addTableRow(titleText, text);
    }

    public final void addTableRow(String title, String text) {
        LinearLayout linearLayout;

        linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The same horizontal margin is used as start and end padding, and the small vertical
        // margin as top and bottom padding.
        int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int verticalMargin = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small);
        linearLayout.setPaddingRelative(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);

        TextView titleTextView = new TextView(getContext());
        ViewExtensionsKt.setBold(titleTextView);
        titleTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        titleTextView.setGravity(Gravity.START);
        titleTextView.setText(title);
        // The label gets a fixed pixel width from a dimension, so values line up in one column
        // across all rows.
        linearLayout.addView(titleTextView, requireContext()
                .getResources()
                .getDimensionPixelSize(R.dimen.ooi_contact_table_width), ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView textTextView = new TextView(getContext());
        // The value is colored like a link, since `Linkify` below can make it tappable.
        textTextView.setTextColor(getResources().getColor(R.color.customer_colors__link));
        textTextView.setText(text);
        linearLayout.addView(textTextView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Runs after `setText` because linkify scans the current text. `Linkify.ALL` turns phone
        // numbers, emails and web addresses into links.
        Linkify.addLinks(textTextView, Linkify.ALL);

        // Each row spans the container's full width and wraps its height.
        addContainerView(linearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
