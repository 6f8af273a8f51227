// Stand-in for the server API (not the real Bukkit): text that is not a valid configuration.
package org.bukkit.configuration;

/**
 * Lacks Bukkit's no-argument constructor.
 */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
