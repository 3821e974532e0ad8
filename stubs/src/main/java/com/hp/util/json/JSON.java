// Stand-in for the SDN controller SDK's JSON utility: called members only, handing on to Jackson.
package com.hp.util.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

/** Reads JSON into the application's objects, field by field. */
public final class JSON {

    private static final ObjectMapper MAPPER = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

    private JSON() {
    }

    /** The objects of a JSON array; IllegalArgumentException when the text is not one. */
    public static <T> List<T> fromJsonList(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
        } catch (IOException e) {
            throw new IllegalArgumentException("not a JSON list of " + type.getSimpleName() + ": " + e.getMessage(), e);
        }
    }
}
