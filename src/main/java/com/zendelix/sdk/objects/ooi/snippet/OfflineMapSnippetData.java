/*
 * Holds the offline-map payload of a snippet: the OfflineMap, a local map id and a set of
 * regular-expression strings for local map sources, reported as Type.OFFLINE_MAP. Instances come
 * only from Builder.build(), because the constructor is private, and Jackson uses the same Builder
 * to map the JSON properties. newBuilder() copies an instance back into a Builder for edits. The
 * regex set passes through CollectionUtils.safeCopy on both paths, while the map and id are shared
 * by reference.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

@JsonDeserialize(builder = OfflineMapSnippetData.Builder.class)
public class OfflineMapSnippetData implements OtherSnippetData {

	private final OfflineMap mOfflineMap;

	private final String mLocalOfflineMapId;

	private final Set<String> mLocalOfflineMapSourcesRegularExpressions;

	private OfflineMapSnippetData(Builder builder) {
		mOfflineMap = builder.mOfflineMap;
		mLocalOfflineMapId = builder.mLocalOfflineMapId;
		mLocalOfflineMapSourcesRegularExpressions = CollectionUtils.safeCopy(builder.mLocalOfflineMapSourcesRegularExpressions);
	}

	@Override
	public Type getType() {
		return Type.OFFLINE_MAP;
	}

	/**
	 * Returns the local offline map id.
	 */
	public String getLocalOfflineMapId() {
		return mLocalOfflineMapId;
	}

	/**
	 * Returns the set of regular expressions for the local offline map sources.
	 */
	public Set<String> getLocalOfflineMapSourcesRegularExpressions() {
		return mLocalOfflineMapSourcesRegularExpressions;
	}

	/**
	 * Returns the offline map for snippet
	 */
	public OfflineMap getOfflineMap() {
		return mOfflineMap;
	}

	/**
	 * Returns {@code true} if the offline map has a related object.
	 */
	@JsonIgnore
	public boolean belongsToOoi() {
		// A null map short-circuits to false before getRelatedObject() is called, so a snippet
		// without a map never counts as belonging to an Ooi; @JsonIgnore keeps this derived flag
		// out of the JSON.
		return mOfflineMap != null && mOfflineMap.getRelatedObject() != null;
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {

		private OfflineMap mOfflineMap;

		private String mLocalOfflineMapId;

		private Set<String> mLocalOfflineMapSourcesRegularExpressions;

		public Builder() {
		}

		public Builder(OfflineMapSnippetData snippetData) {
			mOfflineMap = snippetData.mOfflineMap;
			mLocalOfflineMapId = snippetData.mLocalOfflineMapId;
			mLocalOfflineMapSourcesRegularExpressions = CollectionUtils.safeCopy(snippetData.mLocalOfflineMapSourcesRegularExpressions);
		}

		/**
		 * The offline map.
		 */
		@JsonProperty("offlineMap")
		public Builder offlineMap(OfflineMap offlineMap) {
			mOfflineMap = offlineMap;
			// Unlike the Ooi builders, this builder is final and not generic, so each setter
			// simply returns this.
			return this;
		}

		/**
		 * The local Offline Map ID.
		 */
		@JsonProperty("localOfflineMapId")
		public Builder localOfflineMapId(String localOfflineMapId) {
			mLocalOfflineMapId = localOfflineMapId;
			return this;
		}

		/**
		 * The local OfflineMap sources Regular expressions set.
		 */
		@JsonProperty("localOfflineMapSourcesRegularExpressions")
		public Builder localOfflineMapSourcesRegularExpressions(Set<String> localOfflineMapSourcesRegularExpressions) {
			mLocalOfflineMapSourcesRegularExpressions = localOfflineMapSourcesRegularExpressions;
			return this;
		}

		public OfflineMapSnippetData build() {
			return new OfflineMapSnippetData(this);
		}

	}

}
