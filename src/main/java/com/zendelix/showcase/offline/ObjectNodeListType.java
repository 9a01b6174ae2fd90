/*
 * Jackson type token for List<ObjectNode>, letting convertValue turn a config's source list into
 * JSON object nodes; the constructor argument is only stored.
 */
package com.zendelix.showcase.offline;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

public class ObjectNodeListType extends TypeReference<List<ObjectNode>>
{
	public final RasterMapChangeCheck rasterMapChangeCheck;

	public ObjectNodeListType( RasterMapChangeCheck rasterMapChangeCheck )
	{
		this.rasterMapChangeCheck = rasterMapChangeCheck;
	}
}
