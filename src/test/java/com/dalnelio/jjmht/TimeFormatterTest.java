/*
 * Checks the one-hour boundary: 3,599,999 ms drops its spare 999 ms and shows 59:59, while
 * 3,600,000 ms gains an hour field.
 */
package com.dalnelio.jjmht;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void minutesAndSecondsThenHoursFromAnHourOn() {
        assertEquals("59:59", TimeFormatter.format(3_599_999));
        assertEquals("1:00:00", TimeFormatter.format(3_600_000));
    }
}
