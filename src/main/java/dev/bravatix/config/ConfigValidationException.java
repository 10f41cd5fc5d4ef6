package dev.bravatix.config;

/**
 * A config.yml or lang.yml that could not be read or failed validation; the old settings stay.
 */
public final class ConfigValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigValidationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
