/*
 * Resolves 3D flight and map URLs and flight requests for locally synced objects by translating
 * the local id to its backend id. Each method calls the same method on the default source, with a
 * null default so it does not recurse. Each returns a NoResultException request when the id is not
 * local, no default is given, or the mapping does not give exactly one id. getOA() must be set
 * before a local id arrives, because the repository is looked up through its context.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.NoResultException;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.modules.ProjectModuleX;
import com.zendelix.sdk.objects.project.FlightWelveFenResponse;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Returns urls for locally synced objects.
 */
public class LocalProjectDataSource implements ProjectModuleX.DataSource {

	private OAX mOA;

	public LocalProjectDataSource() {
	}

	@Override
	public BaseRequest<String> flight3DUrl(ProjectModuleX.DataSource defaultDataSource, String id, boolean linesOnly) {
		// The mapping runs synchronously on the calling thread. A local id mapped to backend id B
		// becomes flight3DUrl(null, B, linesOnly) on the default source.
		if (SyncUtils.isLocalId(id) && defaultDataSource != null) {
			List<String> list = RepositoryManager.instance(getOA().getContext())
					.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));

			if (list != null && list.size() == 1) {
				return defaultDataSource.flight3DUrl(null, list.get(0), linesOnly);
			}
		}

		return RequestFactory.createResultRequest(new NoResultException("LocalProjectDataSource has no result for this request"));
	}

	@Override
	public BaseRequest<String> map3DModeUrl(ProjectModuleX.DataSource defaultDataSource, String id, String baseUri, String trackMapping) {
		// Same translation as flight3DUrl, with baseUri and trackMapping passed through unchanged.
		if (SyncUtils.isLocalId(id) && defaultDataSource != null) {
			List<String> list = RepositoryManager.instance(getOA().getContext())
					.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));

			if (list != null && list.size() == 1) {
				return defaultDataSource.map3DModeUrl(null, list.get(0), baseUri, trackMapping);
			}
		}

		return RequestFactory.createResultRequest(new NoResultException("LocalProjectDataSource has no result for this request"));
	}

	@Override
	public BaseRequest<List<FlightWelveFenResponse>> requestFlightWelveFen(ProjectModuleX.DataSource defaultDataSource, String id, String templateId, String texts, boolean compress, boolean reuseScenario, boolean createVideo) {
		// Same translation, with all other arguments forwarded as given.
		if (SyncUtils.isLocalId(id) && defaultDataSource != null) {
			List<String> list = RepositoryManager.instance(getOA().getContext())
					.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));

			if (list != null && list.size() == 1) {
				return defaultDataSource.requestFlightWelveFen(null, list.get(0), templateId, texts, compress, reuseScenario, createVideo);
			}
		}

		return RequestFactory.createResultRequest(new NoResultException("LocalProjectDataSource has no result for this request"));
	}

	public OAX getOA() {
		return mOA;
	}

	public void setOA(OAX oa) {
		mOA = oa;
	}
}
