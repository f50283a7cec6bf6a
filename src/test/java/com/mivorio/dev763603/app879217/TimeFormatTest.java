package com.mivorio.dev763603.app879217;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The "m:ss" times of the music controls. */
public class TimeFormatTest {
    @Test
    public void formatsMinutesAndZeroPaddedSeconds() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("0:05", TimeFormat.format(5000));
        assertEquals("1:15", TimeFormat.format(75000));
        assertEquals("62:03", TimeFormat.format(3723000));
        assertEquals("0:00", TimeFormat.format(-1));
    }
}
