/*
 * Checks that TimeFormatter fills placeholders from a millisecond count and refuses negative
 * counts.
 */
package dev.bravatix.presentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TimeFormatterTest {
  @Test
  void fillsPlaceholders() {
    TimeFormatter formatter = new TimeFormatter();
    assertEquals("01:05.007", formatter.format(65_007, "<minutes>:<seconds>.<milliseconds>"));
    // 3 723 456 ms is 3 723 s: 1 whole hour, 62 whole minutes (minutes are not reduced by hours),
    // 3 seconds padded to 03, and 456 ms unused.
    assertEquals("1h 62m 03s", formatter.format(3_723_456, "<hours>h <minutes>m <seconds>s"));
    assertThrows(IllegalArgumentException.class, () -> formatter.format(-1, "<seconds>"));
  }
}
