/*
 * Writes an AccessibilityReportSnippet to a Parcel and rebuilds it: three strings (id, localId,
 * title) come first, then eleven nested objects, each written through its own wrapper. readParcel
 * reads the same sequence and unwraps each nested wrapper with value() before handing all values
 * to the snippet builder. The order of writes and reads is the only thing linking parcel slots to
 * fields, so both methods must change together. CREATOR is the only route to the private Parcel
 * constructor.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.Certified;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Impairment;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Internal class
 */
public class AccessibilityReportSnippetWrapper extends BaseParcelableWrapper<AccessibilityReportSnippet> {

    /**
     * Constructor for subclasses
     *
     * @param wrapped The AccessibilityReportSnippet
     * @see AccessibilityReportSnippetWrapper
     */
    public AccessibilityReportSnippetWrapper(AccessibilityReportSnippet wrapped) {
        super(wrapped);
    }

    /**
     * Constructor used by the CREATOR
     *
     * @param source The Parcel
     * @see AccessibilityReportSnippetWrapper
     */
    private AccessibilityReportSnippetWrapper(Parcel source) {
        // Private, so outside code builds parcel-backed instances only through CREATOR.
        super(source);
    }

    @Override
    public AccessibilityReportSnippet readParcel(Parcel source) {
        // id and localId are plain strings; localId goes back into the snippet through the
        // builder's generic set("localId", ...) rather than a typed setter.
        String tmpId = source.readString();
        String tmpLocalId = source.readString();
        String tmpTitle = source.readString();
        // Each nested object is read as its own wrapper type and unwrapped with value(); the
        // wrapper class's loader is passed so Android can locate that class while unmarshalling.
        Category tmpCategory = ((CategoryWrapper) source.readParcelable(CategoryWrapper.class.getClassLoader())).value();
        ApiLocation tmpPoint = ((ApiLocationWrapper) source.readParcelable(ApiLocationWrapper.class.getClassLoader())).value();
        IdObject tmpPrimaryImage = ((IdObjectWrapper) source.readParcelable(IdObjectWrapper.class.getClassLoader())).value();
        CommunityInfo tmpCommunityInfo = ((CommunityInfoWrapper) source.readParcelable(CommunityInfoWrapper.class.getClassLoader())).value();
        Meta tmpMeta = ((MetaWrapper) source.readParcelable(MetaWrapper.class.getClassLoader())).value();
        I18n tmpI18n = ((I18nWrapper) source.readParcelable(I18nWrapper.class.getClassLoader())).value();
        Certified tmpCertified = ((CertifiedWrapper) source.readParcelable(CertifiedWrapper.class.getClassLoader())).value();
        // The four Impairment fields share one wrapper type, so only their position tells them
        // apart: walking, hearing, visual, then cognitive, matching the writes in writeParcel.
        Impairment tmpWalkingDisability = ((ImpairmentWrapper) source.readParcelable(ImpairmentWrapper.class.getClassLoader())).value();
        Impairment tmpHearingImpairment = ((ImpairmentWrapper) source.readParcelable(ImpairmentWrapper.class.getClassLoader())).value();
        Impairment tmpVisualImpairment = ((ImpairmentWrapper) source.readParcelable(ImpairmentWrapper.class.getClassLoader())).value();
        Impairment tmpCognitiveDisability = ((ImpairmentWrapper) source.readParcelable(ImpairmentWrapper.class.getClassLoader())).value();

        // Every value read above goes to the builder, with localId supplied by key through set
        // instead of a named method.
        return AccessibilityReportSnippet.builder().id(tmpId).set("localId", tmpLocalId).title(tmpTitle).category(tmpCategory).point(tmpPoint).primaryImage(tmpPrimaryImage).communityInfo(tmpCommunityInfo).meta(tmpMeta).i18n(tmpI18n).certified(tmpCertified).walkingDisability(tmpWalkingDisability).hearingImpairment(tmpHearingImpairment)
                .visualImpairment(tmpVisualImpairment).cognitiveDisability(tmpCognitiveDisability).build();
    }

    @Override
    public void writeParcel(AccessibilityReportSnippet source, Parcel dest, int flags) {
        // id and localId are fetched through the generic get with a String type argument, under
        // the same key names the read side uses.
        String tmpId = source.<String>get("id");
        dest.writeString(tmpId);
        String tmpLocalId = source.<String>get("localId");
        dest.writeString(tmpLocalId);
        dest.writeString(source.getTitle());
        // Each nested object gets a fresh wrapper so it can be written as a Parcelable; these
        // writes run in the order readParcel expects.
        dest.writeParcelable(new CategoryWrapper(source.getCategory()), flags);
        dest.writeParcelable(new ApiLocationWrapper(source.getPoint()), flags);
        dest.writeParcelable(new IdObjectWrapper(source.getPrimaryImage()), flags);
        dest.writeParcelable(new CommunityInfoWrapper(source.getCommunityInfo()), flags);
        dest.writeParcelable(new MetaWrapper(source.getMeta()), flags);
        dest.writeParcelable(new I18nWrapper(source.getI18n()), flags);
        dest.writeParcelable(new CertifiedWrapper(source.getCertified()), flags);
        // Keep the impairment order walking, hearing, visual, cognitive; swapping two of these
        // lines would silently swap the fields after a round trip.
        dest.writeParcelable(new ImpairmentWrapper(source.getWalkingDisability()), flags);
        dest.writeParcelable(new ImpairmentWrapper(source.getHearingImpairment()), flags);
        dest.writeParcelable(new ImpairmentWrapper(source.getVisualImpairment()), flags);
        dest.writeParcelable(new ImpairmentWrapper(source.getCognitiveDisability()), flags);
    }

    /**
     * Make it parcelable
     */
    @SuppressWarnings("UnnecessaryInterfaceModifier")
    public static final Parcelable.Creator<AccessibilityReportSnippetWrapper> CREATOR =
            new Parcelable.Creator<AccessibilityReportSnippetWrapper>() {
                @Override
                public AccessibilityReportSnippetWrapper createFromParcel(Parcel in) {
                    return new AccessibilityReportSnippetWrapper(in);
                }

                @Override
                public AccessibilityReportSnippetWrapper[] newArray(int size) {
                    return new AccessibilityReportSnippetWrapper[size];
                }
            };
}
