/*
 * Formats a non-negative millisecond duration by substituting <hours>, <minutes>, <seconds> and
 * <milliseconds> tokens into a caller template. It uses plain string replacement, so tokens
 * missing from the template are simply left out. The class holds no state.
 */
package dev.bravatix.presentation;

import java.util.Locale;
import java.util.Objects;

public final class TimeFormatter
{
    public String format(
            final long elapsedMillis,
            final String template
    )
    {
        if (elapsedMillis < 0L)
        {
            throw new IllegalArgumentException("elapsedMillis must not be negative");
        }

        Objects.requireNonNull(template, "template");

        // Example: 3_723_456 ms gives hours 1, totalMinutes 62, seconds 3 and milliseconds 456, so
        // "<minutes>:<seconds>.<milliseconds>" becomes "62:03.456".
        final long hours = elapsedMillis / 3_600_000L;
        // Minutes are the total elapsed minutes, not wrapped at 60.
        final long totalMinutes = elapsedMillis / 60_000L;
        final long seconds = (elapsedMillis / 1_000L) % 60L;
        final long milliseconds = elapsedMillis % 1_000L;

        return template
                .replace("<hours>", Long.toString(hours))
                .replace("<minutes>", String.format(Locale.ROOT, "%02d", totalMinutes))
                .replace("<seconds>", String.format(Locale.ROOT, "%02d", seconds))
                .replace("<milliseconds>", String.format(Locale.ROOT, "%03d", milliseconds));
    }
}
