/*
 * Tests the bridge's HTTP call against LocalServer and its AES encryption against the JDK's own
 * cipher. HTTP requests complete later, so awaitJson polls the main looper until the promise has
 * been called, then parses the JSON object inside the resolve record. GET requests in any letter
 * case resolve with error, code and body, even for a 404. Other methods and unreachable hosts also
 * resolve, with error descriptions, while non-string header values reject at once.
 */
package com.teltedor.homeappnativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.pribetor.Host;
import com.pribetor.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class BridgeHttpTest {
    private HomeAppNativeBridgeModule bridge;
    private final Host.Recorded result = new Host.Recorded();

    @Before
    public void setUp() {
        bridge = Host.bridge(Host.startMainActivity().get());
    }

    private JSONObject awaitJson() throws Exception {
        // Host.await gives up after ten seconds, after which the substring below fails on a null
        // or on a reject record.
        Host.await(() -> !result.calls.isEmpty());
        String call = result.last();
        // Strips the leading "resolve [" and the closing "]" to leave the JSON text.
        return new JSONObject(call.substring("resolve [".length(), call.length() - 1));
    }

    @Test
    public void getRequestsResolveTheirCodeAndBodyAndOtherCallsResolveErrors() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.body = "hello";
            bridge.nativeHTTPRequest("GET", server.url("/status"), JavaOnlyMap.of("X-Token", "t-1"), null, result.promise);
            JSONObject ok = awaitJson();
            assertEquals(false, ok.getBoolean("error"));
            assertEquals(200, ok.getInt("code"));
            assertEquals("hello", ok.getString("body"));
            LocalServer.Request request = server.next();
            assertEquals("GET", request.method);
            // LocalServer lowercases header names, hence the lowercase key.
            assertEquals("t-1", request.headers.get("x-token"));

            result.calls.clear();
            server.status = 404;
            bridge.nativeHTTPRequest("get", server.url("/missing"), JavaOnlyMap.of(), null, result.promise);
            // A 404 still resolves, with the status in code.
            assertEquals(404, awaitJson().getInt("code"));
            // Drains the 404 request from the queue, so the poll below sees only what the POST
            // sent.
            server.next();

            result.calls.clear();
            bridge.nativeHTTPRequest("POST", server.url("/"), JavaOnlyMap.of(), "x", result.promise);
            assertEquals("Invalid HTTP method for nativeHTTPRequest: POST", awaitJson().getString("errorDescription"));
            // Because LocalServer queues a request before replying and poll does not wait, an
            // empty queue here shows the POST was turned down before any request went out.
            assertNull(server.poll());

            result.calls.clear();
            bridge.nativeHTTPRequest("GET", server.url("/"), JavaOnlyMap.of("X-Count", 3), null, result.promise);
            // Read without waiting, so the rejection happens during the call itself.
            assertEquals("reject [InvalidArgs, Invalid header values (must be strings)]", result.last());
        }

        result.calls.clear();
        // The server is closed outside the try block; the refused port gives a connection failure.
        bridge.nativeHTTPRequest("GET", LocalServer.refusedUrl(), JavaOnlyMap.of(), null, result.promise);
        JSONObject refused = awaitJson();
        assertTrue(refused.getBoolean("error"));
        assertEquals("Network error in nativeHTTPRequest", refused.getString("errorDescription"));
    }

    @Test
    public void encryptsThePaddedHexMessageWithAes128Ecb() throws Exception {
        // Sixteen ASCII characters make a 16-byte key, which selects AES-128.
        String key = "0123456789abcdef";
        // The hex message 00ff10 is three bytes.
        bridge.encryptStringFor724OpenAuth(key, "00ff10", result.promise);
        String call = result.last();
        assertTrue(call.startsWith("resolve [\"") && call.endsWith("\"]"));
        // The ciphertext sits between the quotes as URL-safe base64.
        byte[] ciphertext = Base64.getUrlDecoder().decode(call.substring("resolve [\"".length(), call.length() - 2));

        // Decrypting without padding removal exposes the padding bytes.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] plain = cipher.doFinal(ciphertext);
        assertEquals(16, plain.length);
        assertTrue(Arrays.equals(new byte[]{0, (byte) 0xff, 0x10}, Arrays.copyOf(plain, 3)));
        // One 16-byte block holds the 3 message bytes and 13 padding bytes, the last of which
        // holds 13 = 16 - 3.
        assertEquals(13, plain[15]);
    }
}
