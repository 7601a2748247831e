// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.configuration;

/** Thrown when a configuration text cannot be parsed. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) { super(message); }
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
