package com.welnovia.instanceddungeons.validation;

/**
 * One problem found by DungeonValidator. The source names the file and key, for example
 * "config.yml:max-players".
 */
public class ValidationIssue {
    private final IssueSeverity severity;
    private final String source;
    private final String message;

    public ValidationIssue(IssueSeverity severity, String source, String message) {
        this.severity = severity;
        this.source = source;
        this.message = message;
    }

    public IssueSeverity getSeverity() {
        return severity;
    }

    public String getSource() {
        return source;
    }

    public String getMessage() {
        return message;
    }
}
