/*
 * Immutable result of a connection test: a pass flag and, for a failed test, a message saying why.
 * Both values are fixed when it is built.
 */
package com.brinoro.third_party_tertiary.service;

/**
 * Outcome of UploadService.testConnection: whether the test passed, and why not when it failed.
 */
public class ConnectionTestResult {
    private final boolean success;
    private final String errorMessage;

    public ConnectionTestResult(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
