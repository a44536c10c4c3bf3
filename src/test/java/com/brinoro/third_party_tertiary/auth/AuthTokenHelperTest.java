/*
 * Fixes how extractTokenFromResponse gets a token from an auth response: it reads a top-level or
 * dotted key path from a JSON object first, and searches the text as a fallback.
 */
package com.brinoro.third_party_tertiary.auth;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AuthTokenHelperTest {
    @Test
    void readsTopLevelAndDottedKeys() {
        assertEquals("abc", AuthTokenHelper.extractTokenFromResponse("{\"token\":\"abc\",\"other\":\"x\"}", "token"));
        // The dotted path is followed into the nested object, so the top-level access_token with
        // another value is ignored.
        assertEquals("xyz", AuthTokenHelper.extractTokenFromResponse(
                "{\"data\":{\"access_token\":\"xyz\"},\"access_token\":\"top\"}", "data.access_token"));
        // Values that are not strings come back as their JSON text: the number 42 gives "42", and
        // an object gives its compact JSON.
        assertEquals("42", AuthTokenHelper.extractTokenFromResponse("{\"token\":42}", "token"));
        assertEquals("{\"id\":\"a\"}", AuthTokenHelper.extractTokenFromResponse("{\"token\":{\"id\":\"a\"}}", "token"));
    }

    @Test
    void fallsBackToStringSearch() {
        // The path is missing at the top level, so the text is searched for the key.
        assertEquals("inner", AuthTokenHelper.extractTokenFromResponse("{\"data\":{\"token\":\"inner\"}}", "token"));
        // Not an object: the quoted key is followed by the next quoted string.
        assertEquals("abc", AuthTokenHelper.extractTokenFromResponse("\"token\" : \"abc\", rest", "token"));
        // Key absent anywhere: the whole response.
        assertEquals("plain-token", AuthTokenHelper.extractTokenFromResponse("plain-token", "token"));
    }
}
