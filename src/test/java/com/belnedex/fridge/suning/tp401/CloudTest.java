/*
 * Tests the path from push broadcasts into the control service and out to the status upload. A
 * base64 JSON payload in a RESULT or MESSAGE broadcast is decoded and applied as status changes.
 * The service then posts status to a local HTTP server whose address each test puts into a system
 * property. upload() waits on that server's queue of received requests.
 */
package com.belnedex.fridge.suning.tp401;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.belnedex.common.entities.UMDB;
import com.belnedex.common.sender.UISender;
import com.belnedex.common.services.IControlService;
import com.belnedex.common.ui.UMLauncherApplication;
import com.suning.cloud.standin.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    CloudStandIn cloud;
    IControlService cs;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Port 0 lets the server pick a free port, which getPort() returns for the upload URL.
        cloud = new CloudStandIn(0);
        System.setProperty("suning.cloud.PRD", "http://localhost:" + cloud.getPort() + "/upload");
        // Advances the looper a second so that startup work has run before the comm service is
        // fetched.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        cs = UMLauncherApplication.getInstance().getCommService();
    }

    @After
    public void tearDown() {
        System.clearProperty("suning.cloud.PRD");
        cloud.stop();
    }

    void push(String action, String extra, String text) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.suning.cloud.push.pushservice.action." + action)
                .putExtra(extra, text));
        ShadowLooper.idleMainLooper();
    }

    static String b64(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /** The next upload that holds text, skipping the others. */
    String upload(String text) throws Exception {
        // Waits up to 5 s for each upload and skips those without the text; returning "" makes the
        // asserts that follow fail instead of throwing.
        for (String u; (u = cloud.uploads.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (u.contains(text)) {
                return u;
            }
        }
        return "";
    }

    @Test
    public void pushCommandChangesStatusAndUploadsOnceForced() throws Exception {
        // Holiday 1 raises ChillTemp to 14. The upload this forces carries the MAC in its path and
        // has ForceStatUpload and PadInitCmplt set to 1, after which ForceStatUpload reads 0
        // again.
        push("RESULT", "result_message", b64("{\"Holiday\":\"1\"}"));
        assertEquals("14", cs.getValue("ChillTemp"));
        String forced = upload("\"Holiday\":\"1\"");
        assertTrue(forced, forced.startsWith("/upload?mac=02:00:00:00:00:00 "));
        assertTrue(forced, forced.contains("\"ForceStatUpload\":\"1\"") && forced.contains("\"PadInitCmplt\":\"1\""));
        assertEquals("0", cs.getValue("ForceStatUpload"));

        push("MESSAGE", "message", b64("{\"Fresh\":\"1\"}"));
        assertEquals("5", cs.getValue("ChillTemp"));
        cs.update("VarTemp", "-2");
        String next = upload("\"VarTemp\":\"-2\"");
        // A later change uploads without those two flags, so they go out only with the forced
        // upload.
        assertFalse(next, next.contains("ForceStatUpload") || next.contains("PadInitCmplt"));
    }

    @Test
    public void badPushChangesNothing() throws Exception {
        UMDB before = new UMDB();
        cs.getAll(before);
        // Neither invalid base64 nor decoded text that is not JSON changes any status value.
        push("RESULT", "result_message", "%%% not base64 %%%");
        push("MESSAGE", "message", b64("Holiday=1"));
        UMDB after = new UMDB();
        cs.getAll(after);
        assertEquals(before.getDb(), after.getDb());
    }

    @Test
    public void syncFoodGoesToTheUI() {
        // SYNC_FOOD is passed to the UI as a NEW_DB broadcast with exactly two extras, one of them
        // SYNC_FOOD=1.
        push("RESULT", "result_message", b64("{\"SYNC_FOOD\":\"1\"}"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
                i -> UISender.ACTION_NEW_DB.equals(i.getAction()) && i.getExtras().size() == 2
                        && "1".equals(i.getStringExtra("SYNC_FOOD"))));
    }
}
