/*
 * Feeds edge-case text to the ServerResponse, Parse and DateTime helpers and checks each result or
 * fallback, so any change in how leniently they read text fails here.
 */
package com.bralador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bralador.android.http.ServerResponse;
import com.bralador.android.tool.DateTime;
import com.bralador.android.tool.Parse;

import org.junit.Test;

import java.util.Date;

/** The answer parser, number parsing and UTC times that every job rests on. */
public class ToolsTest {

    @Test
    public void serverAnswersAreKeyValueLines() {
        // Only the first '=' splits a line; a line without '=' gets an empty value; the "# note"
        // line and the empty-keyed line are dropped.
        ServerResponse answer = new ServerResponse("url=a=b\nflag\n# note\n=nokey\nresult=FAIL\n");
        assertEquals("first '=' only", "a=b", answer.get("url"));
        assertEquals("", answer.get("flag"));
        assertFalse(answer.values.containsKey("# note"));
        assertFalse(answer.values.containsKey(""));
        // "FAIL" in capitals still maps to Result.fail, yet isOK() holds; isOK(true) also asks for
        // an _EOF_ line.
        assertEquals(ServerResponse.Result.fail, answer.result);
        assertTrue(answer.isOK());
        assertFalse("no _EOF_", answer.isOK(true));
        assertTrue(new ServerResponse("count=1\n_EOF_\n").isOK(true));
        // With no result line the result is ok, while null or empty text gives false.
        assertEquals(ServerResponse.Result.ok, new ServerResponse("count=1\n").result);
        assertFalse(new ServerResponse(null).isOK());
        assertFalse(new ServerResponse("").isOK());
    }

    @Test
    public void numbersAndBooleansParse() {
        // A comma counts as the decimal point and the fraction is cut toward zero, so "-3.7" gives
        // -3.
        assertEquals(3, Parse.Integer("3,7", -1));
        assertEquals(-3, Parse.Integer("-3.7", -1));
        assertEquals(-1, Parse.Integer("x", -1));
        assertEquals(-1, Parse.Integer(null, -1));
        assertTrue(Parse.Boolean("-1"));
        assertTrue(Parse.Boolean("1"));
        assertTrue(Parse.Boolean("TRUE"));
        assertFalse(Parse.Boolean("yes"));
        assertFalse(Parse.Boolean(null));
        // Exponents are written out as plain decimals; the E2 and E3 cases compare as doubles, so
        // a trailing ".0" does not matter.
        assertEquals("1.5", Parse.FormatNumber("1,5", "bad"));
        assertEquals("0.0015", Parse.FormatNumber("1.5E-3", "bad"));
        assertEquals("-0.0015", Parse.FormatNumber("-1.5E-3", "bad"));
        assertEquals(150.0, Double.parseDouble(Parse.FormatNumber("1.5E2", "bad")), 0);
        assertEquals(1250.0, Double.parseDouble(Parse.FormatNumber("1.25E3", "bad")), 0);
        assertEquals("bad", Parse.FormatNumber("1.5x", "bad"));
    }

    @Test
    public void utcTimesAreCompletedAndParsed() {
        Date error = new Date(42);
        long day = 20804L * DateTime.MilliSecPerDay;
        // Day 20804 after the epoch is 2026-12-17, and 34411123 ms is 9*3600000 + 33*60000 +
        // 31*1000 + 123, i.e. 09:33:31.123.
        assertEquals(day + 34411123, DateTime.GetUTCDate("2026-12-17T09:33:31.123Z", error).getTime());
        assertEquals(day, DateTime.GetUTCDate("2026-12-17", error).getTime());
        // A time with no date counts from 1970-01-01, so 12:30:00 is 45000000 ms.
        assertEquals(12 * DateTime.MilliSecPerHour + 30 * DateTime.MilliSecPerMinute, DateTime.GetUTCDate("12:30:00", error).getTime());
        assertEquals(day + 34411000, DateTime.GetUTCDate("2026-12-17T09:33:31", error).getTime());
        // A space may stand for the 'T', and ':' for the '.' before the milliseconds.
        assertEquals(day + 34411123, DateTime.GetUTCDate("2026-12-17 09:33:31:123", error).getTime());
        assertEquals(day + 34411123, DateTime.GetUTCDate("2026-12-17 09:33:31.123", error).getTime());
        // Bad or null text returns the very error object passed in.
        assertSame(error, DateTime.GetUTCDate("not a time", error));
        assertSame(error, DateTime.GetUTCDate((String) null, error));
        // Formatting back gives UTC with milliseconds but without the 'Z'.
        assertEquals("2026-12-17T09:33:31.123", DateTime.GetUTCDate(new Date(day + 34411123)));
    }
}
