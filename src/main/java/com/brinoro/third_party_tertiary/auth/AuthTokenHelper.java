package com.brinoro.third_party_tertiary.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class AuthTokenHelper {

    /**
     * Runs on every call. If the class is missing, the string-search parser is used instead.
     */
    private static boolean isJacksonAvailable() {
        try {
            Class.forName("com.fasterxml.jackson.databind.ObjectMapper");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * tokenKey may be a dotted path: "data.access_token" on {"data":{"access_token":"x"}} returns
     * "x". If the path is missing, the result comes from the string search, which can be the whole
     * response.
     */
    public static String extractTokenFromResponse(String json, String tokenKey) {
        if (isJacksonAvailable()) {
            try {
                return extractTokenFromJsonUsingJackson(json, tokenKey);
            } catch (IOException e) {
                throw new RuntimeException("Error extracting token from JSON using Jackson: " + e.getMessage(), e);
            }
        } else {
           return extractTokenFromJson(json, tokenKey);
        }
    }

    private static String extractTokenFromJsonUsingJackson(String json, String tokenKey) throws IOException {
        try{
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode rootNode = objectMapper.readTree(json);

            // Every dot means nesting, so a key that itself contains a dot cannot be reached.
            String[] path = tokenKey.split("\\.");
            JsonNode currentNode = rootNode;

            for (String key : path) {
                if (!currentNode.has(key)) {
                    //fallback to the basic method to ensure the full response is returned if the JSON structure is not as expected
                    return extractTokenFromJson(json, tokenKey);
                }
                currentNode = currentNode.get(key);
            }

            // Values that are not text come back as JSON text: 42 gives "42", and an object gives
            // its serialized form.
            return currentNode.isTextual() ? currentNode.asText() : currentNode.toString();
        }catch (Exception e) { //fallback to the basic method
            e.printStackTrace();
            System.err.println("AuthTokenHelper.extractTokenFromJsonUsingJackson() error; falling back to extractTokenFromJson()");
            return extractTokenFromJson(json, tokenKey);
        }
    }

    /**
     * Searches the text without parsing. It first looks for "key":"value" with no space around the
     * colon, then for the quoted key followed by the next quoted string. A dotted key is searched
     * literally. The value ends at the next quote, even an escaped one.
     */
    private static String extractTokenFromJson(String json, String tokenKeyStr) {
        String tokenKey = "\"" + tokenKeyStr + "\":\"";
        int foundIndex = json.indexOf(tokenKey);
        int startIndex = 0;
        if (foundIndex != -1) {
            startIndex = foundIndex + tokenKey.length();
        } else {            //look for the quoted key alone if the above fails
            //and take the next quoted string after it as the value
            tokenKey = "\"" + tokenKeyStr + "\"";
            foundIndex = json.indexOf(tokenKey);
            if (foundIndex == -1) {
                //fallback to the basic method to ensure the full response is returned if the JSON structure is not as expected
                return json;
            } else {
                // For {"token" : "abc"}, the next quote after the key opens "abc", so startIndex
                // lands on 'a'.
                startIndex = json.indexOf("\"", foundIndex + tokenKey.length()) + 1;
            }
        }
        int endIndex = json.indexOf("\"", startIndex);
        return json.substring(startIndex, endIndex);
    }
}
