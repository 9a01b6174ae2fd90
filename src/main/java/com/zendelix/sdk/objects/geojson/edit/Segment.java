package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.RoutingSpeed;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.WaypointIcon;
import com.zendelix.sdk.utils.AscentDescent;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A segment is a combination of a list of routes and its meta data.
 * <p>
 * Right now a segment is intended to be immutable.
 */
@JsonDeserialize(builder = Segment.Builder.class)
public class Segment extends IdObject {

	private final List<GeoJsonFeatureCollection> mRoutes;

	public final static String FEATURE_PROPERTY_KEY_DISTANCES = "distances";
	public final static String FEATURE_PROPERTY_KEY_TIMES = "times";
	public final static String FEATURE_PROPERTY_KEY_HEART_RATE = "heartrates";

	public final static String FEATURE_PROPERTY_KEY_META = "meta";

	/**
	 * The index of the 'main' route.
	 */
	private final int mMainIndex;

	/**
	 * The additional meta data for this segment like title, inputType, etc.
	 */
	private final Meta mMeta;

	private Segment(Builder builder) {
		super(builder);

		// The routes are copied, so later changes to the builder's list do not reach this segment.
		mRoutes = CollectionUtils.safeCopy(builder.mRoutes);
		mMainIndex = builder.mMainIndex;
		// Meta is never null after construction; a missing one is replaced by an empty Meta.
		mMeta = builder.mMeta != null ? builder.mMeta : Meta.builder().build();
	}

	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * The routes of this segment.
	 *
	 * @return a list of {@link GeoJsonFeatureCollection} objects
	 */
	public List<GeoJsonFeatureCollection> getRoutes() {
		return mRoutes;
	}

	/**
	 * The main route.
	 *
	 * @return the main route
	 */
	@JsonIgnore
	public GeoJsonFeatureCollection getMain() {
		// An index outside the routes, which mainIndex() allows, falls back to the first route;
		// with no routes an empty collection is returned, so this never returns null.
		if (mMainIndex >= 0 && mMainIndex < mRoutes.size()) {
			return mRoutes.get(mMainIndex);
		} else if (!mRoutes.isEmpty()) {
			// fallback for invalid index
			return mRoutes.get(0);
		} else {
			// fallback for empty routes
			return GeoJsonFeatureCollection.builder().build();
		}
	}

	/**
	 * The index of the main route.
	 *
	 * @return the index of the main route
	 */
	public int getMainIndex() {
		return mMainIndex;
	}

	/**
	 * The additional meta data for this segment like title, inputType, etc.
	 *
	 * @return an instance of {@link Meta}
	 */
	public Meta getMeta() {
		return mMeta;
	}

	/**
	 * The point of this segment's meta data, if present, otherwise the point
	 * of the main route.
	 *
	 * @return an {@link ApiLocation}
	 */
	@JsonIgnore
	public ApiLocation getPoint() {
		// A meta point takes precedence over the main route's own point.
		if (mMeta != null && mMeta.getPoint() != null) {
			return mMeta.getPoint();
		}

		GeoJsonFeatureCollection main = getMain();

		if (main != null) {
			return main.getPoint();
		}

		return null;
	}

	/**
	 * The bounding box for this segment's routes, extended by the point of the
	 * meta data if one is present.
	 *
	 * @return a {@link BoundingBox}
	 */
	@JsonIgnore
	public BoundingBox getBbox() {
		BoundingBox bbox = GeoJsonUtils.bbox(mRoutes);

		ApiLocation point = mMeta != null ? mMeta.getPoint() : null;

		if (point == null) {
			return bbox;
		} else {
			// With no route geometry the box is built from the meta point alone.
			if (bbox == null) {
				return BoundingBox.builder().points(CollectionUtils.wrap(point)).build();
			} else {
				// The old corners plus the meta point are rebuilt into a box, so the result covers
				// both the routes and the point.
				List<ApiLocation> points = new ArrayList<>();
				points.add(bbox.getSouthWest());
				points.add(bbox.getNorthEast());
				points.add(point);
				return bbox.newBuilder().points(points).build();
			}
		}
	}

	/**
	 * Returns the average speed of the segment.
	 *
	 * @return the average speed of the segment
	 */
	@JsonIgnore
	public Double getAverageSpeed() {
		return GeoJsonUtils.getMetaValueAsDouble(getMain(), "averageSpeed");
	}

	@JsonIgnore
	public Double getMaxSpeed() {
		return GeoJsonUtils.getMetaValueAsDouble(getMain(), "maxSpeed");
	}

	/**
	 * Returns the total ascent for this segment.
	 *
	 * @return the total ascent for this segment.
	 */
	@JsonIgnore
	public double getAscent() {
		Double meta = GeoJsonUtils.getMetaValueAsDouble(getMain(), "ascent");

		// Index 0 of the calculated pair is the ascent; getDescent uses index 1. The calculation
		// only runs when the meta data has no ascent value.
		return meta != null ? meta : AscentDescent.calculateFor(getMain().joinedCoordinates())[0];
	}

	/**
	 * Returns the total descent for this segment.
	 *
	 * @return the total descent for this segment.
	 */
	@JsonIgnore
	public double getDescent() {
		Double meta = GeoJsonUtils.getMetaValueAsDouble(getMain(), "descent");

		return meta != null ? meta : AscentDescent.calculateFor(getMain().joinedCoordinates())[1];
	}

	@JsonIgnore
	public Double getMinAltitude() {
		Double meta = GeoJsonUtils.getMetaValueAsDouble(getMain(), "minAltitude");

		return meta != null ? meta : GeoJsonUtils.minAltitude(getMain());
	}

	@JsonIgnore
	public Double getMaxAltitude() {
		Double meta = GeoJsonUtils.getMetaValueAsDouble(getMain(), "maxAltitude");

		return meta != null ? meta : GeoJsonUtils.maxAltitude(getMain());
	}

	/**
	 * Moving time on the route, if present.
	 *
	 * @return moving time on the route
	 */
	@JsonIgnore
	public Double getMovingTime() {
		return GeoJsonUtils.getMetaValueAsDouble(getMain(), "movingTime");
	}

	/**
	 * Returns the approximated duration of the main route in minutes.
	 *
	 * @return duration of the main route in minutes
	 */
	@JsonIgnore
	public double getDuration() {
		// A duration stored in the main route's meta data wins over the estimate from length and
		// routing speed.
		Double duration = GeoJsonUtils.getMetaValueAsDouble(getMain(), "duration");

		if (duration != null) {
			return duration;
		}

		// Routing is only non-null for ROUTING input, so other input types always fall back to the
		// default speed.
		Double averageSpeed = mMeta != null && mMeta.getRouting() != null ? mMeta.getRouting().getSpeed() : null;

		if (averageSpeed == null) {
			averageSpeed = RoutingSpeed.DEFAULT.getDefault();
		}

		// A zero or negative speed would divide by zero or give a negative duration, so the
		// duration is reported as 0.
		if (averageSpeed <= 0) {
			return 0.0;
		}

		// Speed is in km/h; dividing by 3.6 gives m/s. Example: 3.6 km/h is 1 m/s, so a 1200 m
		// route takes 1200 / 1 / 60 = 20 minutes.
		double speedInMeterPerSecond = averageSpeed / 3.6;

		return getLength() / speedInMeterPerSecond / 60.0;
	}

	/**
	 * Returns the length of the main route.
	 *
	 * @return the length of the main route
	 */
	@JsonIgnore
	public double getLength() {
		Double length = GeoJsonUtils.getMetaValueAsDouble(getMain(), "length");

		return length != null ? length : GeoJsonUtils.length(getMain());
	}

	/**
	 * Returns a new segment with all coordinates in all featurecollections of this
	 * segment's routes being reversed and a new uuid. Retains the point if one is
	 * present.
	 *
	 * @return a new {@link Segment}
	 */
	@JsonIgnore
	public Segment reversed() {
		List<GeoJsonFeatureCollection> routes = getRoutes();
		List<GeoJsonFeatureCollection> newRoutes = new ArrayList<>(routes.size());

		for (GeoJsonFeatureCollection fc : routes) {
			// Each route is reversed and then normalized again, so it keeps the collection form
			// the routes use elsewhere.
			newRoutes.add(GeoJsonUtils.normalize(GeoJsonUtils.reverse(fc)));
		}

		// The reversed segment gets a fresh id, so it is not taken for the original; main index
		// and meta are kept.
		String uuid = UUID.randomUUID().toString();

		return newBuilder()
			.routes(newRoutes)
			.id(uuid)
			.build();
	}

	/**
	 * Returns this segment as its main part.
	 *
	 * @return the segment as a {@link GeoJsonFeatureCollection}
	 */
	@JsonIgnore
	public GeoJsonFeatureCollection asGeoJson() {
		return getMain();
	}

	public static final class Builder extends IdObject.BaseBuilder<Builder, Segment> {

		private List<GeoJsonFeatureCollection> mRoutes;

		private int mMainIndex;

		private Meta mMeta;

		/**
		 * A builder with a new random id.
		 */
		public Builder() {
			// Every new segment gets a random id unless id() overrides it later, as
			// deserialization does.
			mId = UUID.randomUUID().toString();
		}

		/**
		 * Copy constructor for use in {@link Segment#newBuilder()}.
		 *
		 * @param copy an object to copy values from.
		 */
		public Builder(Segment copy) {
			super(copy);

			// The copy keeps the new builder's route list apart from the source segment's list.
			mRoutes = CollectionUtils.safeCopy(copy.mRoutes);
			mMainIndex = copy.mMainIndex;
			mMeta = copy.mMeta;
		}

		/**
		 * Sets only one route.
		 *
		 * @param routeOne the route
		 *
		 * @return the updated builder.
		 */
		public Builder from(GeoJsonFeatureCollection routeOne) {
			// Replacing the routes resets the main index so it cannot point past the new list.
			mMainIndex = 0;
			mRoutes = CollectionUtils.wrap(routeOne);
			return this;
		}

		/**
		 * Completely replaces the routes of the segment with the given routes.
		 * Adjusts the {@link #mainIndex(int) main index} to 0.
		 *
		 * @param routes the list of routes to add
		 *
		 * @return the updated builder.
		 */
		public Builder from(List<GeoJsonFeatureCollection> routes) {
			mMainIndex = 0;
			mRoutes = CollectionUtils.safeCopy(routes);
			return this;
		}

		/**
		 * Sets the routes of the segment.
		 *
		 * @param routes the list of routes
		 *
		 * @return the updated builder.
		 */
		@JsonProperty("routes")
		public Builder routes(List<GeoJsonFeatureCollection> routes) {
			// Unlike from(), this keeps the current main index and does not copy the list; the
			// copy happens at build().
			mRoutes = routes;
			return this;
		}

		/**
		 * Points out the primary route.
		 *
		 * @param index the route index
		 *
		 * @return the updated builder.
		 */
		@JsonProperty("mainIndex")
		public Builder mainIndex(int index) {
			// The index is not checked here; getMain() falls back to the first route when it is
			// out of range.
			mMainIndex = index;
			return this;
		}

		/**
		 * Selects the main route by index, clamped to the range of the
		 * current routes.
		 *
		 * @param index the route index
		 *
		 * @return the updated builder.
		 */
		public Builder selectMain(int index) {
			// Clamped to 0 .. size - 1. This needs routes to be set first, and with an empty route
			// list it leaves -1, which getMain() then treats as invalid.
			if (index < 0) {
				mMainIndex = 0;
			} else if (index < mRoutes.size()) {
				mMainIndex = index;
			} else {
				mMainIndex = mRoutes.size() - 1;
			}

			return this;
		}

		/**
		 * Sets the meta data of the segment.
		 *
		 * @param meta the meta data
		 *
		 * @return the updated builder.
		 */
		@JsonProperty("meta")
		public Builder meta(Meta meta) {
			mMeta = meta;
			return this;
		}

		/**
		 * Sets the routes from an existing GeoJSON object to the
		 * builder and returns the builder for fluent creation of a
		 * {@link Segment}.
		 *
		 * @param collection the GeoJSON object
		 *
		 * @return the updated builder.
		 */
		public Builder from(GeoJson collection) {
			// The GeoJSON is normalized into a feature collection and becomes the only route, with
			// main index 0.
			return from(GeoJsonUtils.normalize(collection));
		}

		@Override
		public Segment build() {
			return new Segment(this);
		}

		@Override
		public Builder self() {
			return this;
		}

	}

	/**
	 * The meta data for a {@link Segment}.
	 * <p>
	 * Right now a meta data object is intended to be immutable but results of
	 * {@link #get(String)} and {@link #getAdditionalFields()} are mutable.
	 */
	@JsonDeserialize(builder = Meta.Builder.class)
	public static class Meta {

		private final static String META_KEY_LOC_TYPE = "locType";

		private final static String META_LOC_TYPE_TOUR_GAP_VALUE = "tourGap";

		/**
		 * A descriptive title.
		 */
		private final String mTitle;

		/**
		 * The icon of a waypoint
		 */
		private final WaypointIcon.Name mWaypointIcon;

		/**
		 * The description of a waypoint
		 */
		private final String mWaypointDescription;

		/**
		 * An object of interest. Might be null.
		 */
		private final IdObject mOoi;

		/**
		 * An 'address' (without a point).
		 */
		private final Address mAddress;

		/**
		 * The location of the segment.
		 */
		private final ApiLocation mPoint;

		/**
		 * The type of input used for this segment.
		 */
		private final InputType mInputType;

		/**
		 * The meta data of the used route finder; only set for routing input.
		 */
		private final Routing mRouting;

		/**
		 * The additional data that is not part of this class.
		 */
		private final ObjectNode mAdditional;

		/**
		 * Additional fields not mapped to this class, as a map.
		 */
		private final Map<String, Object> mAdditionalFields;

		private Meta(Builder builder) {
			mTitle = builder.mTitle;
			mWaypointIcon = builder.mWaypointIcon;
			mWaypointDescription = builder.mWaypointDescription;
			mOoi = builder.mOoi;
			mAddress = builder.mAddress;
			mPoint = builder.mPoint;
			mInputType = builder.mInputType;
			// Routing exists only for ROUTING input: it is dropped for other input types even if
			// the builder has one, and an empty Routing is created when ROUTING input has none.
			mRouting = mInputType == InputType.ROUTING ? builder.mRouting != null ? builder.mRouting : Routing.builder().build() : null;
			// The node is deep-copied so changes to the builder's node do not reach this immutable
			// meta.
			mAdditional = builder.mAdditional != null ? builder.mAdditional.deepCopy() : null;
			// An empty map is stored as null, so getAdditionalFields() hands out a new empty map
			// each time.
			mAdditionalFields = builder.mAdditionalFields != null && !builder.mAdditionalFields.isEmpty()
				? new HashMap<>(builder.mAdditionalFields) : null;
		}

		public static Builder builder() {
			return new Builder();
		}

		public Builder newBuilder() {
			return new Builder(this);
		}

		public String getTitle() {
			return mTitle;
		}

		/**
		 * Returns the waypoint icon
		 *
		 * @return the waypoint icon
		 */
		public WaypointIcon.Name getWaypointIcon() {
			return mWaypointIcon;
		}

		/**
		 * Returns the waypoint description
		 *
		 * @return the waypoint description
		 */
		public String getWaypointDescription() {
			return mWaypointDescription;
		}

		public IdObject getOoi() {
			return mOoi;
		}

		public Address getAddress() {
			return mAddress;
		}

		public ApiLocation getPoint() {
			return mPoint;
		}

		public InputType getInputType() {
			return mInputType;
		}

		public Routing getRouting() {
			return mRouting;
		}

		@JsonIgnore
		public boolean isPauseSegment() {
			// A pause segment is marked only by the "locType" extra field having the tour gap
			// value.
			return META_LOC_TYPE_TOUR_GAP_VALUE.equals(get(META_KEY_LOC_TYPE));
		}

		@JsonAnyGetter
		public Map<String, Object> getAdditionalFields() {
			// When no fields are present, each call returns a new map, so writes to it are lost; a
			// stored map is returned as is and can be changed.
			return mAdditionalFields == null ? new HashMap<>() : mAdditionalFields;
		}

		public Object get(String key) {
			return getAdditionalFields().get(key);
		}

		public ObjectNode getAdditional() {
			return mAdditional;
		}

		public static final class Builder {

			private String mTitle;

			private WaypointIcon.Name mWaypointIcon;

			private String mWaypointDescription;

			private IdObject mOoi;

			private Address mAddress;

			private ApiLocation mPoint;

			private InputType mInputType;

			private Routing mRouting;

			protected Map<String, Object> mAdditionalFields;

			private ObjectNode mAdditional;

			public Builder() {
			}

			public Builder(Meta copy) {
				mTitle = copy.mTitle;
				mOoi = copy.mOoi;
				mWaypointIcon = copy.mWaypointIcon;
				mWaypointDescription = copy.mWaypointDescription;
				mAddress = copy.mAddress;
				mPoint = copy.mPoint;
				mInputType = copy.mInputType;
				mRouting = copy.mRouting;
				// The node is deep-copied again so builder changes cannot change the source meta.
				mAdditional = copy.mAdditional != null ? copy.mAdditional.deepCopy() : null;
				mAdditionalFields = copy.mAdditionalFields != null && !copy.mAdditionalFields.isEmpty()
					? new HashMap<>(copy.mAdditionalFields) : null;
			}

			@JsonProperty("title")
			public Builder title(String title) {
				mTitle = title;
				return this;
			}

			@JsonProperty("waypointIcon")
			public Builder waypointIcon(WaypointIcon.Name waypointIcon) {
				mWaypointIcon = waypointIcon;
				return this;
			}

			@JsonProperty("waypointDescription")
			public Builder waypointDescription(String waypointDescription) {
				mWaypointDescription = waypointDescription;
				return this;
			}

			@JsonProperty("ooi")
			public Builder ooi(IdObject ooi) {
				mOoi = ooi;
				return this;
			}

			@JsonProperty("address")
			public Builder address(Address address) {
				mAddress = address;
				return this;
			}

			@JsonProperty("point")
			public Builder point(ApiLocation point) {
				mPoint = point;
				return this;
			}

			@JsonProperty("inputType")
			public Builder inputType(InputType inputType) {
				mInputType = inputType;
				return this;
			}

			@JsonProperty("routing")
			public Builder routing(Routing routing) {
				mRouting = routing;
				return this;
			}

			/**
			 * When set to {@code true}, indicates that a {@link Segment.Meta meta
			 * object} is used as a pause between two tours. Convenience method
			 * that calls {@link #set(String, Object)}.
			 *
			 * When set to {@code false} the key is removed again.
			 *
			 * @param pause true: pause; false: regular segment
			 *
			 * @return the updated builder.
			 */
			public Builder isPauseSegment(boolean pause) {
				// Passing null removes the key, so false clears the marker instead of storing a
				// different value.
				return set(META_KEY_LOC_TYPE, pause ? META_LOC_TYPE_TOUR_GAP_VALUE : null);
			}

			/**
			 * Sets an entry to the builder at the given key. If the parameter
			 * is null, removes the entry with the specified key, if present.
			 *
			 * @param key   The key
			 * @param value The value. Might be null
			 *
			 * @return The builder for convenience.
			 */
			@JsonAnySetter
			public Builder set(String key, Object value) {
				// The map is created lazily, so a meta without extra fields keeps it null.
				if (mAdditionalFields == null) {
					mAdditionalFields = new HashMap<>();
				}

				// A null value removes the key, so extra fields never hold null values.
				if (value == null) {
					mAdditionalFields.remove(key);
				} else {
					mAdditionalFields.put(key, value);
				}

				return this;
			}

			@JsonProperty("additional")
			public Builder additional(ObjectNode additional) {
				mAdditional = additional;
				return this;
			}

			public Meta build() {
				return new Meta(this);
			}

		}

	}

}
