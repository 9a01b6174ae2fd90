/*
 * A single FifoQueue entry that Jackson builds through the annotated constructor from the
 * properties key, tag and json. The fields are final, but the json node itself can still be
 * changed.
 */
package com.zendelix.sdk.api.sync.store.queue;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class FifoQueueObject {

    private final String key;
    private final SyncEngineQueueStore.Tag tag;
    private final ObjectNode json;

    @JsonCreator
    public FifoQueueObject(@JsonProperty("key") String key, @JsonProperty("tag") SyncEngineQueueStore.Tag tag, @JsonProperty("json") ObjectNode json) {
        this.key = key;
        this.tag = tag;
        this.json = json;
    }

    public String getKey() {
        return key;
    }

    public SyncEngineQueueStore.Tag getTag() {
        return tag;
    }

    public ObjectNode getJson() {
        return json;
    }
}
