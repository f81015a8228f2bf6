/*
 * Exercises NativeOpQueue directly on the application context. park appends an op to a JSON array
 * kept in preferences, read and peek return that array, and ack removes the listed op ids and
 * reports how many went.
 */
package com.briberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class NativeOpQueueTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void parkDedupesByOpIdAndKeepsTheNewestFifty() throws Exception {
        NativeOpQueue.park(ctx, "done", "a", "op-0", "t");
        // Parking the same op id again still leaves one entry.
        NativeOpQueue.park(ctx, "done", "a", "op-0", "t");
        assertEquals(1, NativeOpQueue.read(ctx).length());
        // Parking op-1 to op-50 brings the count to 51, so the oldest entry, op-0, is dropped and
        // op-1 comes first.
        for (int i = 1; i <= 50; i++) NativeOpQueue.park(ctx, "done", "a", "op-" + i, "t");
        JSONArray queue = NativeOpQueue.read(ctx);
        assertEquals(50, queue.length());
        assertEquals("op-1", queue.getJSONObject(0).getString("opId"));

        // Without an opId the entry gets one of its own.
        NativeOpQueue.park(ctx, "done", "b", null, "t");
        assertFalse(NativeOpQueue.read(ctx).getJSONObject(49).getString("opId").isEmpty());
    }

    @Test
    public void ackDropsOnlyTheGivenOpsAndUnreadableQueueCountsAsEmpty() throws Exception {
        NativeOpQueue.park(ctx, "done", "a", "op-1", "t");
        NativeOpQueue.park(ctx, "done", "b", "op-2", "t");
        // An id that matches nothing removes 0 and leaves both entries in place.
        assertEquals(0, NativeOpQueue.ack(ctx, List.of("other")));
        assertEquals(1, NativeOpQueue.ack(ctx, List.of("op-1")));
        assertEquals("op-2", NativeOpQueue.peek(ctx).getJSONObject(0).getString("opId"));
        assertEquals(1, NativeOpQueue.ack(ctx, List.of("op-2")));
        assertEquals(0, NativeOpQueue.read(ctx).length());

        // Writes an unparseable value under the queue's own key; read then reports empty, and the
        // next park starts a fresh array.
        ctx.getSharedPreferences("nudgeme_native", Context.MODE_PRIVATE)
            .edit().putString("pending.opQueue", "[broken").commit();
        assertEquals(0, NativeOpQueue.read(ctx).length());
        NativeOpQueue.park(ctx, "done", "a", "op-3", "t");
        assertEquals(1, NativeOpQueue.read(ctx).length());
    }
}
