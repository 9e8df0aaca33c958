/*
 * format takes milliseconds and drops any part under a second, shows m:ss below one hour and
 * h:mm:ss from 3600000 on; for example, 7384000 is 2 h 3 min 4 s, giving "2:03:04".
 */
package com.symelia.pikatperkutut.kututjuara;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesAndSecondsThenHoursPastAnHour() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("2:03:04", TimeFormatter.format(7384000));
    }
}
