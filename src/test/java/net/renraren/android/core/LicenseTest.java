/*
 * Tests that publish, subscribe and join are refused when the license check fails: with no key, or
 * with a key the license service does not confirm. Each refusal raises both the matching failure
 * event and a license event, and no session is created on the server.
 */
package net.renraren.android.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LicenseTest extends ClientTestBase {

    @Test
    public void publishWithoutAKeyIsRefused() {
        Red5WebrtcClient client = build(builder("nokey"));
        client.publish();
        awaitEvent("publishFailed:No license key set");
        awaitEvent("license:false:No license key set");
        assertFalse(client.isPublishing());
        assertNull(session("whip", "nokey"));
    }

    @Test
    public void aKeyTheServiceDoesNotConfirmIsRefused() {
        // The check fails for this key, so subscribe reports "License check failed".
        Red5WebrtcClient client = build(builder("withkey").setLicenseKey("any-key"));
        client.subscribe();
        awaitEvent("subscribeFailed:License check failed");
        awaitEvent("license:false:License check failed");
        assertNull(session("whep", "withkey"));

        client.join("room", "Name", "joiner", "token", "context");
        awaitEvent("publishFailed:License check failed");
        // A join refused by the license check never creates a conference manager.
        assertNull(client.conferenceManager);
    }
}
