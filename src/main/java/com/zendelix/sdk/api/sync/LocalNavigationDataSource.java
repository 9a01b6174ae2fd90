/*
 * Serves navigation GeoJSON for an id from the offline blob of type "navigation", but only when
 * the routing sources stored with it suit the query. When any check fails or the file cannot be
 * read, the id is mapped to a backend id and the default source is asked instead. setOA must be
 * called first; otherwise a NoResultException request is returned.
 */
package com.zendelix.sdk.api.sync;

import android.net.Uri;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.NoResultException;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.navigation.NavigationQuery;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.modules.NavigationModule;
import com.zendelix.sdk.modules.RoutingModule;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * Returns local navigation routes.
 */
public class LocalNavigationDataSource implements NavigationModule.DataSource {

	private OAX mOA;

	public LocalNavigationDataSource() {
	}

	@Override
	public BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(final NavigationModule.DataSource defaultDataSource,
	                                                                   final String id, final NavigationQuery query, final CachingOptions cachingOptions) {
		if (mOA != null) {
			// The blob is fetched asynchronously, and with() runs once it is available, possibly
			// as null.
			BaseRequest<SyncBlob> syncBlob = RepositoryManager.instance(mOA.getContext()).getOffline().getBlob(id, "navigation");
			return new ChainedOptionalRequest<SyncBlob, GeoJsonFeatureCollection>(syncBlob) {
				@Override
				public BaseRequest<GeoJsonFeatureCollection> with(SyncBlob blob) {
					if (blob != null && query != null) {
						ObjectNode metadataObject = blob.getMetadata();
						Uri dataUri = blob.getDataUri() != null ? Uri.parse(blob.getDataUri()) : null;
						// Local data is used only if the blob, the query, a data URI and a
						// "sources" entry in the metadata are all present.
						if (dataUri != null && metadataObject != null && metadataObject.has("sources")) {
							ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();
							// The stored sources are read as a set of RoutingSource values and
							// compared with the query's sources using equals.
							Set<RoutingModule.RoutingSource> routingSource = mapper.convertValue(metadataObject.path("sources"), new TypeReference<Set<RoutingModule.RoutingSource>>() {
							});
							// Use local navigation only if no sources are requested or they match our cache
							if (query.getSources() == null ||
									query.getSources().isEmpty() ||
									(routingSource != null && routingSource.equals(query.getSources()))) {
								// A missing stream, an IOException or a null parse result all fall
								// through to the backend path below.
								InputStream inputStream = StreamUtils.getStreamFromUri(mOA.getContext(), Uri.parse(blob.getDataUri()));
								if (inputStream != null) {
									try {
										GeoJsonFeatureCollection geoJsonFeatureCollection = mapper.readValue(inputStream, GeoJsonFeatureCollection.class);
										if (geoJsonFeatureCollection != null) {
											return RequestFactory.createResultRequest(geoJsonFeatureCollection);
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}

					// The mapping must yield exactly one backend id, otherwise the block returns
					// null.
					BaseRequest<String> backendIdRequest = mOA.util().block(() -> {
						List<String> list = RepositoryManager.instance(getOA().getContext())
								.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));

						if (list == null || list.size() != 1) {
							return null;
						} else {
							return list.get(0);
						}
					});

					return new ChainedRequest<String, GeoJsonFeatureCollection>(backendIdRequest) {
						@Override
						public BaseRequest<GeoJsonFeatureCollection> with(String backendId) {
							// Passes a null default source so the delegate cannot call back into
							// this class.
							return defaultDataSource.loadNavigationGeoJson(null, backendId, query, cachingOptions);
						}
					};
				}
			};
		} else {
			return RequestFactory.createResultRequest(
					new NoResultException("LocalNavigationDataSource has no result for this request"));
		}
	}

	public OAX getOA() {
		return mOA;
	}

	public void setOA(OAX oa) {
		mOA = oa;
	}
}
