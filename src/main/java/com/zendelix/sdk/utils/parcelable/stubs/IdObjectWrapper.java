/*
 * Round-trips an IdObject. writeParcel writes the "id" entry as a string and then the additional
 * fields with writeMap, and readParcel reads them in that order and replays them into
 * IdObject.Builder. Each field value must be a type Parcel.writeMap can write.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link Parcelable} for {@link IdObject}: the raw id, then the extra fields (localId among them)
 * as a map.
 */
public class IdObjectWrapper extends BaseParcelableWrapper<IdObject> {

    public IdObjectWrapper(IdObject value) {
        super(value);
    }

    private IdObjectWrapper(Parcel in) {
        super(in);
    }

    @Override
    public IdObject readParcel(Parcel in) {
        String id = in.readString();
        Map<String, Object> fields = new HashMap<>();
        // The map is a HashMap, so fields reach the builder in no set order.
        in.readMap(fields, IdObjectWrapper.class.getClassLoader());
        IdObject.Builder builder = new IdObject.Builder();
        builder.id(id);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            builder.set(field.getKey(), field.getValue());
        }
        return builder.build();
    }

    @Override
    public void writeParcel(IdObject obj, Parcel dest, int objFlags) {
        // The cast requires the id to be a String or null.
        dest.writeString((String) obj.get("id"));
        dest.writeMap(obj.getAdditionalFields());
    }

    public static final Parcelable.Creator<IdObjectWrapper> CREATOR = new Parcelable.Creator<IdObjectWrapper>() {
        @Override
        public IdObjectWrapper createFromParcel(Parcel in) {
            return new IdObjectWrapper(in);
        }

        @Override
        public IdObjectWrapper[] newArray(int size) {
            return new IdObjectWrapper[size];
        }
    };
}
