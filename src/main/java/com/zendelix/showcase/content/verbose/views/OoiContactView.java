/*
 * Builds a contact block in code, as rows added to a vertical LinearLayout that starts hidden.
 * bind passes the view to the ooi's apply method, which calls the handle overload for the ooi's
 * concrete type. Only the organization handler does work: it clears earlier rows and calls
 * showContact with the title and contact. showContact makes the view visible, adds address text
 * lines and then label and value rows for phone, cell phone, fax, email and homepage. Tapping a
 * value row that has an action sends that action to the listener given to setDetailsListener.
 * Every other handler is empty, so for those types no rows are added and the view keeps its
 * current visibility.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zendelix.gozo.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.MountainLift;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Product;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SkiRun;
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack;
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack;

import app.action2.DetailCallback;
import app.action2.OoiAction;
import app.avalanche.ui.OoiDetailedView;

import app.extensions.ViewExtensionsKt;

import app.units.format.FormatterFactory;

public class OoiContactView extends LinearLayout implements OoiDetailedView, OoiDetailedAction {
    /**
     * Gets the OoiAction of a tapped value row; while it is null, taps are ignored.
     */
    @Nullable
    public DetailCallback listener;

    public OoiContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context, attrs);
    }

    private void initLayout(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        // Fills the parent's width and is only as tall as the rows added later.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Hidden until contact information is shown
        setVisibility(View.GONE);
    }

    @Override
    public void setDetailsListener(DetailCallback listener) {
        this.listener = listener;
    }

    @Override
    public void bind(OAX oaxSdk, GlideRequests glide, FormatterFactory formatterFactory, OoiDetailed ooiDetailed) {
        // apply dispatches back into this view through the handle overload matching the ooi's
        // type, so only organizations produce content.
        ooiDetailed.apply(this);
    }

    /**
     * Adds the contact information for the given about text.
     *
     * @param about   The text
     * @param contact The optional contact information
     */
    public final void showContact(String about, Contact contact) {
        // A null contact adds nothing and leaves the view hidden or as it was.
        if (contact != null) {
            setVisibility(View.VISIBLE);
            String townValue = null;
            String zipcodeValue = null;
            String streetValue = null;

            final Address address = contact.getAddress();
            // Address lines need a non-null about text as well as an address; without either, only
            // the contact rows below are added.
            if (about != null && address != null) {
                townValue = address.getTown();
                zipcodeValue = address.getZipcode();
                streetValue = address.getStreetAddress();

                if (streetValue != null) {
                    addTextLine(streetValue);
                }

                // The zipcode is printed only together with a town: zipcode "12345" and town
                // "Town" give the line "12345 Town", and a zipcode without a town is dropped.
                if (townValue != null) {
                    if (zipcodeValue != null) {
                        addTextLine(zipcodeValue + " " + townValue);
                    } else {
                        addTextLine(townValue);
                    }
                }
            }

            final String phoneValue = contact.getPhone();
            final String cellPhoneValue = contact.getCellPhone();
            final String faxValue = contact.getFax();
            final String emailValue = contact.getEmail();
            final String homePageValue = contact.getHomepage();

            // Rows are added in a fixed order: phone, cell phone, fax, email, homepage. Fax gets
            // no action, so its row cannot be tapped.
            if (phoneValue != null) {
                addStringRow(R.string.poi_telefone_nr, phoneValue, OoiAction.CALL_PHONE);
            }
            if (cellPhoneValue != null) {
                addStringRow(R.string.cell_phone, cellPhoneValue, OoiAction.CALL_CELL_PHONE);
            }
            if (faxValue != null) {
                addStringRow(R.string.fax_nr, faxValue, null);
            }
            if (emailValue != null) {
                addStringRow(R.string.email, emailValue, OoiAction.EMAIL);
            }
            if (homePageValue != null) {
                addStringRow(R.string.poi_webAddress, homePageValue, OoiAction.OPEN_HOMEPAGE);
            }
        }
    }

    /**
     * Adds a string row with a table like label and value strings.
     *
     * @param resID  The resource ID for the label
     * @param value  The value
     * @param action The optional action
     */
    public final void addStringRow(int resID, String value, final OoiAction action) {
        // Resolves the label resource to text in the current context, then builds the row through
        // addLinkRow.
        addLinkRow(this.getContext().getString(resID), value, action);
    }

    /**
     * Adds a string row with a full line text view.
     *
     * @param value The value
     */
    public final void addTextLine(String value) {
        // One plain line of 15sp text that fills the width. The bottom padding from
        // view_vertical_margin spaces it from the next row.
        final LinearLayout textRow = new LinearLayout(this.getContext());
        textRow.setOrientation(HORIZONTAL);
        textRow.setGravity(Gravity.CENTER_VERTICAL);
        textRow.setPaddingRelative(
                0, 0,
                0, getResources().getDimensionPixelSize(R.dimen.view_vertical_margin)
        );

        final TextView valueTextView = new TextView(this.getContext());
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        valueTextView.setText(value);
        textRow.addView(valueTextView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        addView(textRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Adds a string row with a table like label and value strings.
     * This version supports a link.
     *
     * @param value The value
     */
    public final void addLinkRow(String label, String value,
                            final OoiAction action) {
        final LinearLayout tableRow = new LinearLayout(this.getContext());
        tableRow.setOrientation(HORIZONTAL);
        tableRow.setGravity(Gravity.CENTER_VERTICAL);
        tableRow.setPaddingRelative(
                0, 0,
                0, getResources().getDimensionPixelSize(R.dimen.view_vertical_margin)
        );

        // Labels are bold and 15sp, matching the value text size.
        final TextView labelTextView = new TextView(this.getContext());
        labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        ViewExtensionsKt.setBold(labelTextView);
        labelTextView.setText(label);

        // All labels share the fixed width ooi_contact_table_width, so values line up as a second
        // column across rows.
        tableRow.addView(
                labelTextView,
                getContext().getResources().getDimensionPixelSize(R.dimen.ooi_contact_table_width),
                LayoutParams.WRAP_CONTENT
        );

        final TextView valueTextView = new TextView(this.getContext());
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        // The value gets the link colour even when there is no action, as in the fax row.
        valueTextView.setTextColor(getResources().getColor(R.color.customer_colors__link));
        valueTextView.setText(value);

        if (action != null) {
            // Only rows with an action get a click listener; the lambda captures that row's
            // action.
            valueTextView.setOnClickListener(v -> onRowClicked(action, v));
        }

        tableRow.addView(valueTextView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(tableRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * The tapped view is not used; only the action goes to the listener.
     */
    public final void onRowClicked(OoiAction action, View view) {
        if (listener != null) {
            listener.onResult(action);
        }
    }

    @Override
    public void handle(Organization organization) {
        // Clearing first keeps rows from an earlier bind from piling up when an organization is
        // bound again.
        removeAllViews();
        showContact(organization.getTitle(), organization.getContact());
    }

    /**
     * This and every handler below are empty: for these types nothing is added and visibility is
     * not changed.
     */
    @Override
    public void handle(Basket basket) {
    }

    @Override
    public void handle(Event event) {

    }

    @Override
    public void handle(Facility facility) {

    }

    @Override
    public void handle(Hut hut) {

    }

    @Override
    public void handle(MountainLift mountainLift) {

    }

    @Override
    public void handle(Poi poi) {

    }

    @Override
    public void handle(Product product) {

    }

    @Override
    public void handle(Region region) {

    }

    @Override
    public void handle(SkiResort skiResort) {

    }

    @Override
    public void handle(SkiRun skiRun) {

    }

    @Override
    public void handle(SledgingTrack sledgingTrack) {

    }

    @Override
    public void handle(SnowShoeingTrack snowShoeingTrack) {

    }

    @Override
    public void handle(Story story) {

    }

    @Override
    public void handle(Task task) {

    }

    @Override
    public void handle(Tour tour) {

    }

    @Override
    public void handle(Challenge challenge) {

    }

    @Override
    public void handle(AccessibilityReport accessibilityReport) {

    }

    @Override
    public void handle(User user) {

    }

    @Override
    public void handle(Webcam webcam) {

    }

    @Override
    public void handle(KnowledgePage knowledgePage) {

    }

    @Override
    public void handle(Track track) {

    }

    @Override
    public void handle(LandingPage landingPage) {

    }

    @Override
    public void handle(CrossCountrySkiRun crossCountrySkiRun) {

    }

    @Override
    public void handle(Comment comment) {

    }

    @Override
    public void handle(Document document) {

    }

    @Override
    public void handle(Image image) {

    }

    @Override
    public void handle(Guide guide) {

    }

    @Override
    public void handle(Lodging lodging) {

    }

    @Override
    public void handle(Gastronomy gastronomy) {

    }

    @Override
    public void handle(Condition condition) {

    }

    @Override
    public void handle(TeamActivity teamActivity) {

    }

    @Override
    public void handle(Offer offer) {
    }

    @Override
    public void handle(Literature literature) {
    }

    @Override
    public void handle(AvalancheReport avalancheReport) {
    }

    @Override
    public void handle(SocialGroup socialGroup) {

    }

    @Override
    public void handle(WinterHikingTrack winterHikingTrack) {

    }

    /**
     * Custom pages, like all other non-organization types here, leave any rows from an earlier
     * organization bind in place.
     */
    @Override
    public void handle(CustomPage customPage) {

    }
}
