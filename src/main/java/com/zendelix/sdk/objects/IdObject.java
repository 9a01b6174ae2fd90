package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

/**
 * An object identified by an {@code id} that keeps unknown JSON properties as additional fields.
 */
@JsonDeserialize(builder = IdObject.Builder.class)
public class IdObject implements Identifiable, Validatable {

    /**
     * READ_ONLY means the id is written out here; on input it arrives through the Builder's id
     * setter.
     */
    @JsonProperty(value = "id", access = JsonProperty.Access.READ_ONLY)
    private final String mId;
    private final Map<String, Object> mAdditionalFields;

    /**
     * An empty or absent map of extra fields is stored as null, so all empty cases look the same.
     */
    public IdObject(BaseBuilder<?, ? extends IdObject> builder) {
        mId = builder.mId;
        mAdditionalFields = (builder.mAdditionalFields == null || builder.mAdditionalFields.isEmpty())
            ? null
            : new HashMap<>(builder.mAdditionalFields);
    }

    public static BaseBuilder<?, ? extends IdObject> builder() {
        return new IdObject.Builder();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // Both ids are resolved through getId, so a "localId" string takes the place of "id".
        IdObject that = (IdObject) o;
        String thatLocalId = that.getId();
        String thisLocalId = getId();

        if (thisLocalId != null) {
            // We need to consider the real id and the 'localId' from both objects
            if (thisLocalId.equals(this.mId)) {
                // This object has no localId override; it matches the other's effective id or its
                // raw id.
                return thisLocalId.equals(thatLocalId) || thisLocalId.equals(that.mId);
            }
            // Example: this has localId "a" and id "b"; it equals another whose effective id is
            // "a" or "b".
            return thisLocalId.equals(thatLocalId) || (this.mId != null && this.mId.equals(thatLocalId));
        }

        // Two objects without any effective id are always equal when their classes match.
        return thatLocalId == null;
    }

    /**
     * Unknown properties; an empty map if there are none.
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalFields() {
        // A new empty map is returned on each call when there are no extra fields, so changes to
        // it are not kept.
        return mAdditionalFields == null ? new HashMap<>() : mAdditionalFields;
    }

    @JsonIgnore
    @Override
    public String getId() {
        Object localId = get("localId");
        if (localId instanceof String) {
            // If specified, localId always has priority over id
            return (String) localId;
        }
        return mId;
    }

    /**
     * "id" reads the raw field; every other key, "localId" too, is looked up among the extra
     * fields.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        if (key != null && key.equals("id")) {
            return (T) mId;
        }
        else {
            return (T) getAdditionalFields().get(key);
        }
    }

    @Override
    public int hashCode() {
        // Equal objects may share neither their raw id nor their effective id, so only the class
        // is hashed.
        return getClass().hashCode();
    }

    public BaseBuilder<?, ? extends IdObject> newBuilder() {
        return new IdObject.Builder(this);
    }

    /**
     * Valid when either a raw id or a string localId is present.
     */
    @Override
    public boolean isValid() {
        return (getId() != null);
    }

    /**
     * A convenience builder class that helps with inheritance.
     */
    public abstract static class BaseBuilder<T extends BaseBuilder<T, V>, V> {

        protected String mId;
        protected Map<String, Object> mAdditionalFields;

        public BaseBuilder() {
        }

        /**
         * Copies the id and the extra fields into a new map, so later set calls leave the source
         * unchanged.
         */
        public BaseBuilder(IdObject from) {
            this.mId = from.mId;
            this.mAdditionalFields = (from.mAdditionalFields == null || from.mAdditionalFields.isEmpty())
                ? null
                : new HashMap<>(from.mAdditionalFields);
        }

        public abstract V build();

        @JsonProperty("id")
        public T id(String id) {
            this.mId = id;
            return self();
        }

        /**
         * Stores an unknown property; a null value removes it.
         */
        @JsonAnySetter
        public T set(String key, Object value) {
            if (mAdditionalFields == null) {
                mAdditionalFields = new HashMap<>();
            }
            // A null value removes the key, so a null JSON property is never stored.
            if (value == null) {
                mAdditionalFields.remove(key);
            }
            else {
                mAdditionalFields.put(key, value);
            }
            return self();
        }

        /**
         * Returns the concrete builder type so chained calls keep subclass methods available.
         */
        public abstract T self();
    }

    /**
     * The builder class for {@link IdObject}
     */
    public static class Builder extends BaseBuilder<Builder, IdObject> {

        public Builder() {
        }

        public Builder(IdObject from) {
            super(from);
        }

        @Override
        public IdObject build() {
            return new IdObject(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
