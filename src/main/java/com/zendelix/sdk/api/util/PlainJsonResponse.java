/*
 * Wraps one already-parsed JSON object as an API response that never reports an error.
 */
package com.zendelix.sdk.api.util;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ApiResponse;

import java.util.ArrayList;
import java.util.List;

public class PlainJsonResponse implements ApiResponse<ObjectNode> {

	private final ObjectNode node;

	@JsonCreator
	public PlainJsonResponse(ObjectNode node) {
		this.node = node;
	}

	@Override
	public Throwable exceptionOrNull() {
		return null;
	}

	@Nullable
	@Override
	public List<ObjectNode> getOrNull() {
		// A new one-element list is built on each call, so a caller that changes the list does not
		// change which node this response holds.
		List<ObjectNode> result = new ArrayList<>();
		result.add(node);
		return result;
	}

}
