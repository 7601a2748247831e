package com.welnovia.instanceddungeons.config;

/**
 * Outcome of a start attempt: a success flag with a message.
 */
public class StartResult {
    private final boolean success;
    private final String message;

    public StartResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
