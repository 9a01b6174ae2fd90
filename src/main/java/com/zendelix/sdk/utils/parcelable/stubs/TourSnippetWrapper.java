/*
 * Flattens a TourSnippet into an Android Parcel and rebuilds it, mixing plain strings, nested
 * parcelables, an int array, typed arrays and single-byte booleans. Each nested value object goes
 * to its own wrapper class, so this class only fixes the order. readParcel must consume exactly
 * the sequence writeParcel produces, then unwraps each nested wrapper into the TourSnippet
 * builder. Lists leave as typed arrays of wrappers and come back as lists through ParcelableUtils.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.Difficulty;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.StageTourInfo;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;
import java.util.Set;

class TourSnippetWrapper extends BaseParcelableWrapper<TourSnippet> {

    public TourSnippetWrapper(TourSnippet tourSnippet) {
        super(tourSnippet);
    }

    @Override
    public void writeParcel(TourSnippet value, Parcel dest, int flags) {
        // The id and localId are fetched by key and written first; on read, id goes to the
        // builder's id setter while localId is restored through set("localId", ...).
        String id = value.get("id");
        String localId = value.get("localId");
        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        // writeParcelable records each wrapper's class name before its contents, which is why
        // every matching readParcelable supplies that wrapper's class loader.
        dest.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
        dest.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        dest.writeParcelable(new BoundingBoxWrapper(value.getBbox()), flags);
        dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        // Labels travel as an int array built by ParcelableUtils and are rebuilt as a Set of Label
        // by setFromIntArray.
        dest.writeIntArray(ParcelableUtils.asIntArray(value.getLabels()));
        dest.writeParcelable(new RelatedRegionWrapper(value.getPrimaryRegion()), flags);
        dest.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);

        // getProperties() must not be null, since its size sets the array length; an empty list
        // gives a zero-length array, which writeTypedArray records as length zero, so the reader
        // gets back a zero-length array.
        TagWrapper[] properties = new TagWrapper[value.getProperties().size()];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new TagWrapper(value.getProperties().get(i));
        }
        dest.writeTypedArray(properties, flags);

        // Seals use the same TagWrapper encoding as properties and follow them directly, so both
        // are read with TagWrapper.CREATOR in this order.
        TagWrapper[] seals = new TagWrapper[value.getSeals().size()];
        for (int i = 0; i < seals.length; i++) {
            seals[i] = new TagWrapper(value.getSeals().get(i));
        }
        dest.writeTypedArray(seals, flags);
        dest.writeParcelable(new RatingInfoWrapper(value.getRatingInfo()), flags);

        dest.writeParcelable(new MetricsWrapper(value.getMetrics()), flags);
        dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);

        // Booleans are stored as one byte, 1 for true and 0 for false, and readParcel treats any
        // non-zero byte as true.
        dest.writeByte((byte) (value.isStagesTour() ? 1 : 0));

        // Stage tour infos and difficulties follow the same pattern as the tags, each with its own
        // wrapper, and likewise need non-null lists.
        StageTourInfoWrapper[] stageTourInfos = new StageTourInfoWrapper[value.getStageTourInfo().size()];
        for (int i = 0; i < stageTourInfos.length; i++) {
            stageTourInfos[i] = new StageTourInfoWrapper(value.getStageTourInfo().get(i));
        }
        dest.writeTypedArray(stageTourInfos, flags);

        DifficultyWrapper[] difficulties = new DifficultyWrapper[value.getDifficulties().size()];
        for (int i = 0; i < difficulties.length; i++) {
            difficulties[i] = new DifficultyWrapper(value.getDifficulties().get(i));
        }
        dest.writeTypedArray(difficulties, flags);

        dest.writeString(value.getTeaserText());

        // The two closure flags end the record, and their read order must match, or one flag would
        // receive the other's value.
        dest.writeByte((byte) (value.isClosedByClosure() ? 1 : 0));
        dest.writeByte((byte) (value.isIgnoreClosedByClosure() ? 1 : 0));
    }

    @Override
    public TourSnippet readParcel(Parcel in) {
        String id = in.readString();
        String localId = in.readString();
        String title = in.readString();
        CategoryWrapper category = in.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper point = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
        BoundingBoxWrapper bbox = in.readParcelable(BoundingBoxWrapper.class.getClassLoader());
        IdObjectWrapper primaryImage = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
        Set<Label> labels = ParcelableUtils.setFromIntArray(in.createIntArray(), Label.class);
        RelatedRegionWrapper primaryRegion = in.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfo = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        // createTypedArray uses the given CREATOR to rebuild each element wrapper, and
        // ParcelableUtils.asList then turns the array into a list of the unwrapped values.
        List<Tag> properties = ParcelableUtils.asList(in.createTypedArray(TagWrapper.CREATOR));
        List<Tag> seals = ParcelableUtils.asList(in.createTypedArray(TagWrapper.CREATOR));
        RatingInfoWrapper ratingInfo = in.readParcelable(RatingInfoWrapper.class.getClassLoader());

        MetricsWrapper metrics = in.readParcelable(MetricsWrapper.class.getClassLoader());
        I18nWrapper i18n = in.readParcelable(I18nWrapper.class.getClassLoader());

        boolean isStagesTour = in.readByte() != 0;

        List<StageTourInfo> stageTourInfos = ParcelableUtils.asList(in.createTypedArray(StageTourInfoWrapper.CREATOR));
        List<Difficulty> difficulties = ParcelableUtils.asList(in.createTypedArray(DifficultyWrapper.CREATOR));

        String teaserText = in.readString();

        boolean isClosedByClosure = in.readByte() != 0;
        boolean isIgnoreClosedByClosure = in.readByte() != 0;

        // Each wrapper read above is unwrapped with value() here; writeParcel always writes a
        // wrapper instance, so the readParcelable results are wrapper objects.
        return TourSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(category.value())
                .point(point.value())
                .bbox(bbox.value())
                .primaryImage(primaryImage.value())
                .meta(meta.value())
                .labels(labels)
                .primaryRegion(primaryRegion.value())
                .communityInfo(communityInfo.value())
                .properties(properties)
                .seals(seals)
                .ratingInfo(ratingInfo.value())
                .metrics(metrics.value())
                .i18n(i18n.value())
                .isStagesTour(isStagesTour)
                .stageTourInfo(stageTourInfos)
                .difficulties(difficulties)
                .teaserText(teaserText)
                .isClosedByClosure(isClosedByClosure)
                .isIgnoreClosedByClosure(isIgnoreClosedByClosure)
                .build();
    }

    /**
     * Android looks up this public static CREATOR by name when rebuilding the wrapper, and
     * createFromParcel passes the parcel to the private constructor, which hands it to the base
     * class.
     */
    public static final Creator<TourSnippetWrapper> CREATOR = new Creator<TourSnippetWrapper>() {
        @Override
        public TourSnippetWrapper createFromParcel(Parcel source) {
            return new TourSnippetWrapper(source);
        }

        @Override
        public TourSnippetWrapper[] newArray(int size) {
            return new TourSnippetWrapper[size];
        }
    };

    private TourSnippetWrapper(Parcel in) {
        super(in);
    }
}
