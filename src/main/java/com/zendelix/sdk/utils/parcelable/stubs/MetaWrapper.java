/*
 * Moves a Meta across a Parcel. Each nested object is written as a full parcelable through a new
 * wrapper, and the reader gets that wrapper back with readParcelable and unwraps it with value().
 * Plain fields go as ints and strings, the translation set as a string list, and the two enum sets
 * as int arrays built by ParcelableUtils. readParcel must consume the fields in exactly the order
 * that writeParcel produces them.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.License;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link Parcelable} for {@link Meta}; nested objects travel through their own wrappers, enums
 * as ordinals (-1 for a missing workflow).
 */
public class MetaWrapper extends BaseParcelableWrapper<Meta> {

    public MetaWrapper(Meta value) {
        super(value);
    }

    private MetaWrapper(Parcel in) {
        super(in);
    }

    @Override
    public Meta readParcel(Parcel in) {
        // readParcelable resolves each nested wrapper's CREATOR through this loader, using the
        // class name written alongside that wrapper.
        ClassLoader loader = MetaWrapper.class.getClassLoader();
        Author author = in.<AuthorWrapper>readParcelable(loader).value();
        Source source = in.<SourceWrapper>readParcelable(loader).value();
        Timestamp timestamp = in.<TimestampWrapper>readParcelable(loader).value();
        // A null translations set was written as a null list, and it comes back as null here
        // rather than as an empty list.
        List<String> translations = in.createStringArrayList();
        int ranking = in.readInt();
        // Workflow arrives as an ordinal, or as -1 when absent. For example, 2 maps to the third
        // constant of Meta.WorkflowState, so both sides depend on that enum keeping its
        // declaration order.
        int workflow = in.readInt();
        PriceInfo premium = in.<PriceInfoWrapper>readParcelable(loader).value();
        License license = in.<LicenseWrapper>readParcelable(loader).value();
        IdObject externalInfo = in.<IdObjectWrapper>readParcelable(loader).value();
        Set<Permission> permissions = ParcelableUtils.setFromIntArray(in.createIntArray(), Permission.class);
        Set<Meta.DisplayOption> displayOptions = ParcelableUtils.setFromIntArray(in.createIntArray(), Meta.DisplayOption.class);
        return Meta.builder()
                .author(author)
                .source(source)
                .timestamp(timestamp)
                .translations(translations != null ? new LinkedHashSet<>(translations) : null)
                .ranking(ranking)
                .workflow(workflow >= 0 ? Meta.WorkflowState.values()[workflow] : null)
                .premium(premium)
                .license(license)
                .externalInfo(externalInfo)
                .permissions(permissions)
                .displayOptions(displayOptions)
                .build();
    }

    @Override
    public void writeParcel(Meta meta, Parcel dest, int flags) {
        dest.writeParcelable(new AuthorWrapper(meta.getAuthor()), flags);
        dest.writeParcelable(new SourceWrapper(meta.getSource()), flags);
        dest.writeParcelable(new TimestampWrapper(meta.getTimestamp()), flags);
        // The set is copied to an ArrayList because Parcel writes lists. Reading turns it back
        // into a LinkedHashSet, which keeps the written order.
        dest.writeStringList(meta.getTranslations() != null ? new ArrayList<>(meta.getTranslations()) : null);
        dest.writeInt(meta.getRanking());
        dest.writeInt(meta.getWorkflow() != null ? meta.getWorkflow().ordinal() : -1);
        dest.writeParcelable(new PriceInfoWrapper(meta.getPremium()), flags);
        dest.writeParcelable(new LicenseWrapper(meta.getLicense()), flags);
        dest.writeParcelable(new IdObjectWrapper(meta.getExternalInfo()), flags);
        // Permissions and display options go as int arrays from ParcelableUtils. They are read
        // back with setFromIntArray for the matching enum class, in this same order.
        dest.writeIntArray(ParcelableUtils.asIntArray(meta.getPermissions()));
        dest.writeIntArray(ParcelableUtils.asIntArray(meta.getDisplayOptions()));
    }

    public static final Parcelable.Creator<MetaWrapper> CREATOR = new Parcelable.Creator<MetaWrapper>() {
        @Override
        public MetaWrapper createFromParcel(Parcel in) {
            return new MetaWrapper(in);
        }

        @Override
        public MetaWrapper[] newArray(int size) {
            return new MetaWrapper[size];
        }
    };
}
