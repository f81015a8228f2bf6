/*
 * Parses widget payload JSON with WidgetPayload.fromJson and checks the fallbacks for absent, null
 * and empty fields. Also checks that WidgetCache reads a payload that won't parse as nothing
 * cached.
 */
package com.briberen.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.briberen.app.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class WidgetPayloadTest {

    @Test
    public void absentNullAndEmptyValuesFallBack() throws Exception {
        WidgetPayload p = WidgetPayload.fromJson("{\"tz\":null,\"nextTask\":{\"id\":\"a\",\"icon\":\"\"},"
            + "\"today\":{\"total\":2,\"tasks\":[{\"id\":\"a\",\"done\":true},{\"id\":\"b\"}]},"
            + "\"streak\":{\"count\":3}}");
        // An absent lang falls back to en, a JSON null tz stays null, and an empty icon becomes
        // null.
        assertEquals("en", p.lang);
        assertNull(p.tz);
        assertNull(p.nextTask.icon);
        assertEquals("", p.nextTask.text);
        assertEquals(2, p.today.total);
        // A row without a done field reads as not done.
        assertTrue(p.today.tasks.get(0).done);
        assertFalse(p.today.tasks.get(1).done);
        assertEquals("\uD83D\uDD25", p.streak.characterEmoji);
        assertEquals("", p.streak.phrase);

        WidgetPayload empty = WidgetPayload.fromJson("{\"nextTask\":null}");
        assertNull(empty.nextTask);
        // With streak absent altogether the phrase is null, while a streak object without a phrase
        // gives the empty string seen above.
        assertNull(empty.streak.phrase);
    }

    @Test
    public void cachedPayloadThatDoesNotParseReadsAsNothingCached() {
        // A row that is no object fails the whole payload.
        Context ctx = RuntimeEnvironment.getApplication();
        WidgetCache.writePayload(ctx, "{\"today\":{\"tasks\":[\"a\"]}}");
        assertNull(WidgetCache.readPayload(ctx));
    }
}
