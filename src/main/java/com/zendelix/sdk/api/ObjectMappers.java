/*
 * Builds and caches two Jackson mappers that share one base configuration: a plain one and one
 * that drops objects failing their own validity check. Each getter creates its mapper on first
 * call while holding sLock, so concurrent first calls build it once and later calls return the
 * same instance. The validating mapper wraps every bean deserializer in ValidatingDeserializer,
 * which runs the normal deserializer and then replaces any Validatable whose isValid is false with
 * null.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.CoercionAction;
import com.fasterxml.jackson.databind.cfg.CoercionInputShape;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.type.LogicalType;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.objects.Validatable;

import java.io.IOException;

/**
 * {@code ObjectMappers} is a factory for {@link ObjectMapper}s.
 */
public class ObjectMappers {

    private static ObjectMapper sSharedMapper;
    private static ObjectMapper sSharedValidatingMapper;
    private static final Object sLock = new Object();

    /**
     * Serialization omits null fields; deserialization ignores unknown properties, reads unknown
     * enum names as null and detects protected as well as public creators.
     */
    private static ObjectMapper createDefault() {
        ObjectMapper mapper = new ObjectMapper()
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL)
                .setVisibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.PROTECTED_AND_PUBLIC);
        // An empty string given for an enum field also becomes null instead of failing.
        mapper.coercionConfigFor(LogicalType.Enum).setCoercion(CoercionInputShape.EmptyString, CoercionAction.AsNull);
        return mapper;
    }

    /**
     * Returns a static, shared {@link ObjectMapper} which is configured with some defaults.
     * It should <strong>not be mutated</strong>.
     */
    public static ObjectMapper getSharedMapper() {
        synchronized (sLock) {
            if (null == sSharedMapper) {
                sSharedMapper = createDefault();
            }
        }

        return sSharedMapper;
    }

    /**
     * Returns a static, shared {@link ObjectMapper} which is configured with some defaults
     * and deserializes invalid {@link Validatable} objects as {@code null}.
     * It should <strong>not be mutated</strong>.
     */
    public static ObjectMapper getSharedValidatingMapper() {
        synchronized (sLock) {
            if (null == sSharedValidatingMapper) {
                // Starts from the same defaults as the plain mapper, then adds a module whose
                // modifier wraps every bean deserializer Jackson builds for this mapper.
                sSharedValidatingMapper = createDefault()
                        .registerModule(new SimpleModule().setDeserializerModifier(new BeanDeserializerModifier() {
                            @Override
                            public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
                                return new ValidatingDeserializer(deserializer);
                            }
                        }));
            }
        }

        return sSharedValidatingMapper;
    }

    public static class ValidatingDeserializer extends DelegatingDeserializer {

        public ValidatingDeserializer(JsonDeserializer<?> deserializer) {
            super(deserializer);
        }

        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // The delegate does the actual parsing; a null result is passed through without a
            // validity check.
            Object o = getDelegatee().deserialize(p, ctxt);
            if (null == o) {
                return o;
            }

            // Objects that are not Validatable are returned unchanged; an invalid one becomes
            // null, so the field, list element or top-level result that held it reads as null.
            if (o instanceof Validatable) {
                if (!((Validatable) o).isValid()) {
                    if (OABase.LOG_VALIDATION_FAILURES) {
                        System.err.println("-- Validation error for object: " + o.getClass().getName());

                        try {
                            // The invalid object is written with the plain shared mapper; if that
                            // fails, the IOException is only logged and the object is still
                            // dropped.
                            System.err.println("-- Object: " + ObjectMappers.getSharedMapper().writeValueAsString(o));
                        } catch (IOException e) {
                            System.err.println("-- Object: Exception while logging invalid object: " + e.getMessage());
                        }
                    }

                    o = null;
                }
            }

            return o;
        }

        @Override
        public JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> replacement) {
            // The replacement is wrapped again, so Jackson's re-wrapping keeps the validation
            // layer for that instance.
            return new ValidatingDeserializer(replacement);
        }
    }
}
