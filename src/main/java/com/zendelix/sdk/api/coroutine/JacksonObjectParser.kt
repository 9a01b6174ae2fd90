/*
 * Parses a JSON stream into T with a shared Jackson mapper, the validating one unless validate is
 * false; a null stream yields null, and any stream given is closed.
 */
package com.zendelix.sdk.api.coroutine

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.ObjectMappers
import java.io.InputStream

internal class JacksonObjectParser<T>(private val type: TypeReference<T>, private val validate: Boolean = true) : ObjectParser<T> {

    override fun parse(stream: InputStream?): T? {
        return stream?.use {
            (if (validate) ObjectMappers.getSharedValidatingMapper() else ObjectMappers.getSharedMapper())
                .readerFor(type).readValue<T?>(stream)
        }
    }

}
