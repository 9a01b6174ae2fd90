package com.zendelix.sdk.api.weather

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.objects.weather.WeatherForecast

/** Parses the answer of the forecast request for an ooi id. */
internal class IdForecastMapper : TypeReference<ContentsAnswer<WeatherForecast>>()

/** Parses the answer of the forecast request for a location. */
internal class LocationForecastMapper : TypeReference<ContentsAnswer<WeatherForecast>>()
