/*
 * Flattens an AvalancheReportSnippet into a Parcel and rebuilds it. Plain strings are written
 * directly. Each nested object (category, point, bounding box, primary image, community info,
 * meta, i18n and report) is boxed in its own parcelable wrapper. A Parcel carries no field names,
 * so readParcel must take the twelve values in exactly the order writeParcel writes them. id and
 * localId leave through the snippet's generic get by key and return through id() and
 * set("localId", ...).
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class AvalancheReportSnippetWrapper extends BaseParcelableWrapper<AvalancheReportSnippet> {

    /**
     * Android uses this CREATOR to rebuild the wrapper, through the private Parcel constructor.
     */
    public static final Parcelable.Creator<AvalancheReportSnippetWrapper> CREATOR = new Parcelable.Creator<AvalancheReportSnippetWrapper>() {
        @Override
        public AvalancheReportSnippetWrapper createFromParcel(Parcel source) {
            return new AvalancheReportSnippetWrapper(source);
        }

        @Override
        public AvalancheReportSnippetWrapper[] newArray(int size) {
            return new AvalancheReportSnippetWrapper[size];
        }
    };

    public AvalancheReportSnippetWrapper(AvalancheReportSnippet avalancheReportSnippet) {
        super(avalancheReportSnippet);
    }

    @Override
    public AvalancheReportSnippet readParcel(Parcel in) {
        // id and localId come first because writeParcel writes them first.
        String id = in.readString();
        String localId = in.readString();
        String title = in.readString();
        // Each nested wrapper is read with its own class loader so the Parcel can instantiate it.
        CategoryWrapper category = in.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper point = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
        BoundingBoxWrapper bbox = in.readParcelable(BoundingBoxWrapper.class.getClassLoader());
        IdObjectWrapper primaryImage = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfo = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
        I18nWrapper i18n = in.readParcelable(I18nWrapper.class.getClassLoader());
        String teaserText = in.readString();
        ReportWrapper report = in.readParcelable(ReportWrapper.class.getClassLoader());

        // Every nested wrapper is unwrapped with value(). This relies on writeParcel always
        // writing a wrapper instance for each nested slot.
        return AvalancheReportSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(category.value())
                .point(point.value())
                .bbox(bbox.value())
                .primaryImage(primaryImage.value())
                .communityInfo(communityInfo.value())
                .meta(meta.value())
                .i18n(i18n.value())
                .teaserText(teaserText)
                .report(report.value())
                .build();
    }

    @Override
    public void writeParcel(AvalancheReportSnippet value, Parcel parcel, int flags) {
        // id and localId are fetched through the generic key lookup rather than typed getters.
        String id = value.get("id");
        String localId = value.get("localId");

        parcel.writeString(id);
        parcel.writeString(localId);
        parcel.writeString(value.getTitle());
        // Each nested object gets a fresh wrapper. writeParcelable records the wrapper's class,
        // and readParcelable uses that class to find the matching CREATOR.
        parcel.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
        parcel.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        parcel.writeParcelable(new BoundingBoxWrapper(value.getBbox()), flags);
        parcel.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        parcel.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
        parcel.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        parcel.writeParcelable(new I18nWrapper(value.getI18n()), flags);
        parcel.writeString(value.getTeaserText());
        // The report is written last, so readParcel must read it after teaserText.
        parcel.writeParcelable(new ReportWrapper(value.getReport()), flags);
    }

    private AvalancheReportSnippetWrapper(Parcel in) {
        super(in);
    }
}
