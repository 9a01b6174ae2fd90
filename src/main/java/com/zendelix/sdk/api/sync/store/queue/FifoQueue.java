/*
 * A Jackson-readable list of queue entries. The constructor copies the given list and turns a
 * missing one into an empty list, so getObjects never returns null.
 */
package com.zendelix.sdk.api.sync.store.queue;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class FifoQueue {

    private final List<FifoQueueObject> objects;

    @JsonCreator
    public FifoQueue(@JsonProperty("objects") List<FifoQueueObject> objects) {
        this.objects = objects != null ? new ArrayList<>(objects) : new ArrayList<>();
    }

    public List<FifoQueueObject> getObjects() {
        return objects;
    }
}
