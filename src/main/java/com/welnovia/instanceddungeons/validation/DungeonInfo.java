package com.welnovia.instanceddungeons.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of validating one dungeon folder: its issues in the order they were found, the
 * objective summary line, and whether admins are told about it in chat.
 */
public class DungeonInfo {
    private final String dungeonName;
    private final List<ValidationIssue> issues = new ArrayList<>();
    private String summary = "";
    // validation-warnings.chat in the dungeon's config.yml.
    private boolean chatWarnings = true;

    public DungeonInfo(String dungeonName) {
        this.dungeonName = dungeonName;
    }

    public String getDungeonName() {
        return dungeonName;
    }

    public void addError(String source, String message) {
        issues.add(new ValidationIssue(IssueSeverity.ERROR, source, message));
    }

    public void addWarning(String source, String message) {
        issues.add(new ValidationIssue(IssueSeverity.WARNING, source, message));
    }

    public List<ValidationIssue> getIssues() {
        return Collections.unmodifiableList(issues);
    }

    public boolean hasIssues() {
        return !issues.isEmpty();
    }

    public int getErrorCount() {
        return (int) issues.stream().filter(issue -> issue.getSeverity() == IssueSeverity.ERROR).count();
    }

    public int getWarningCount() {
        return issues.size() - getErrorCount();
    }

    public boolean hasErrors() {
        return getErrorCount() > 0;
    }

    // Warnings alone never block opening or starting the dungeon.
    public boolean isOpenable() {
        return !hasErrors();
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setChatWarnings(boolean chatWarnings) {
        this.chatWarnings = chatWarnings;
    }

    public boolean shouldNotify() {
        return chatWarnings;
    }
}
