/*
 * Loads weather forecasts for locally synced items by mapping the local id to its single backend
 * id and asking the default source. Other ids give a NoResultException request, and setOA must be
 * called before a local id is used.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.NoResultException;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.WeatherModule;
import com.zendelix.sdk.objects.weather.WeatherForecast;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Returns weather information for locally synced items
 */
public class LocalWeatherDataSource implements WeatherModule.DataSource {

	private OAX mOA;

	public LocalWeatherDataSource() {
	}

	@Override
	public BaseRequest<WeatherForecast> loadForecast(final WeatherModule.DataSource defaultDataSource,
	                                                 final String id, final CachingOptions cachingOptions) {
		// The mapping runs synchronously on the calling thread. A result list that is null or does
		// not hold exactly one id falls through to NoResultException.
		if (SyncUtils.isLocalId(id) && defaultDataSource != null) {
			List<String> list = RepositoryManager.instance(getOA().getContext())
					.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));

			if (list != null && list.size() == 1) {
				// A null default is passed so the delegate does not route back here.
				return defaultDataSource.loadForecast(null, list.get(0), cachingOptions);
			}
		}

		return RequestFactory.createResultRequest(new NoResultException("LocalWeatherDataSource has no result for this request"));
	}

	public OAX getOA() {
		return mOA;
	}

	public void setOA(OAX oa) {
		mOA = oa;
	}
}
