/*
 * Loads locally synced content snippets: the repository returns them as JSON nodes, and each node
 * is mapped to the requested snippet class inside a request built by the OAX block utility. setOA
 * must be called before load, because with no OAX the result is an immediate empty list. setOA
 * hands the same OAX to the nested related-content source. That nested source handles only local
 * ids: it maps each one to a backend id and replays the related query through the default source.
 */
package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.NoResultException;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.contents.ContentsModule;
import com.zendelix.sdk.modules.contents.ContentsRelatedModule;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Returns contents that are synced locally to the device. They are loaded as
 * json and mapped to real objects on the fly.
 */
public class LocalContentsDataSource implements ContentsModule.DataSource {

	/**
	 * Null until setOA is called; load checks it, but LocalRelatedDataSource reads its own copy,
	 * which is set only through setOA here.
	 */
	private OAX mOA;

	private final DbJson mDbJson = new DbJson();

	/**
	 * Forwarded to loadJsons on every load; the no-argument constructor sets it to false.
	 */
	private final boolean mAllowLoadingDeletedObjects;

	/**
	 * Static, so it applies to every instance; when true, each successfully mapped JSON node is
	 * appended as one line to oa-debug-output/deserialize.log in the app's external files
	 * directory.
	 */
	private static boolean LOG_DESERIALIZATION = false;

	private final LocalRelatedDataSource mLocalRelatedDataSource;

	public LocalContentsDataSource() {
		this(false);
	}

	public LocalContentsDataSource(boolean allowLoadingDeletedObjects) {
		this.mAllowLoadingDeletedObjects = allowLoadingDeletedObjects;
		this.mLocalRelatedDataSource = new LocalRelatedDataSource();
	}

	@Override
	public ContentsRelatedModule.DataSource getRelatedDataSource() {
		return mLocalRelatedDataSource;
	}

	@Override
	public <T extends OoiSnippet> BaseRequest<List<T>> load(final ContentsModule.DataSource defaultDataSource,
	                                                        final List<String> list, final DisplayOption displayOption, final OoiType ooiType,
	                                                        final Class<T> clazz,
	                                                        final CachingOptions cachingOptions) {
		// Without an OAX there is no context for reaching the repository, so an empty list is
		// returned rather than an error.
		if (mOA != null) {
			return mOA.util().block(new Block<List<T>>() {
				@Override
				public List<T> get() {
					// The block's return value becomes the request result, and the repository
					// lookup runs only when the Block's get() runs.
					List<ObjectNode> jsons = RepositoryManager.instance(mOA.getContext())
							.loadJsons(list, displayOption, cachingOptions, mAllowLoadingDeletedObjects);

					final List<T> snippets = new ArrayList<>();

					for (ObjectNode json : jsons) {
						T snippet = null;

						// A node that fails mapping with IllegalArgumentException leaves snippet
						// null and is dropped, so three nodes with one bad entry yield two
						// snippets.
						try {
							snippet = mDbJson.fromJson(json, clazz, true);
						} catch (IllegalArgumentException e) {
						}

						if (snippet != null) {
							// start log
							if (LOG_DESERIALIZATION) {
								try {
									File directory = new File(mOA.getContext().getExternalFilesDir(null) + File.separator + "oa-debug-output");
									if (!directory.exists()) directory.mkdirs();

									File file = new File(directory + File.separator + "deserialize.log");

									// The writer is opened in append mode, so the log grows across
									// loads. A logging failure is only printed and the snippet is
									// still added.
									FileWriter fw = new FileWriter(file, true);
									BufferedWriter bw = new BufferedWriter(fw);
									bw.append(json.toString());
									bw.append("\n");
									bw.close();
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							// end log

							snippets.add(snippet);
						}
					}
					return snippets;
				}
			});
		} else {
			return new ResultRequest<>(Collections.emptyList());
		}
	}

	public OAX getOA() {
		return mOA;
	}

	public void setOA(OAX oa) {
		mOA = oa;

		// Keeps the related source on the same OAX, so its context lookups match this source's.
		mLocalRelatedDataSource.setOA(oa);
	}

	/**
	 * Answers related-content queries only for local ids, by translating the id and delegating to
	 * the default source.
	 */
	public static class LocalRelatedDataSource implements ContentsRelatedModule.DataSource {

		private OAX mOA;

		@Override
		public BaseRequest<IdListResponse> loadIds(final ContentsRelatedModule.DataSource defaultDataSource,
		                                           final RelatedQuery query, final CachingOptions cachingOptions) {
			// Ids that are not local, or a missing default source, fall through to the
			// NoResultException request.
			if (SyncUtils.isLocalId(query.getId()) && defaultDataSource != null) {
				return new ChainedOptionalRequest<String, IdListResponse>(
						mOA.util().block(new Block<String>() {
							@Override
							public String get() {
								List<String> list = RepositoryManager.instance(mOA.getContext())
										.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(query.getId()));

								// The mapping must yield exactly one backend id; otherwise null is
								// passed on, and with() turns it into a NoResultException.
								if (list == null || list.size() != 1) {
									return null;
								} else {
									return list.get(0);
								}
							}
						})) {
					@Override
					public BaseRequest<IdListResponse> with(String backendId) {
						if (backendId == null) {
							return RequestFactory.createResultRequest(new NoResultException("LocalRelatedDataSource has no result for this request"));
						} else {
							// Rebuilds the query with the backend id in place of the local one. A
							// null default is passed so the delegate does not route back here.
							return defaultDataSource.loadIds(null, query.newBuilder().id(backendId).build(), cachingOptions);
						}
					}
				};
			}

			return RequestFactory.createResultRequest(new NoResultException("LocalRelatedDataSource has no result for this request"));
		}

		public OAX getOA() {
			return mOA;
		}

		public void setOA(OAX oa) {
			mOA = oa;
		}
	}
}
