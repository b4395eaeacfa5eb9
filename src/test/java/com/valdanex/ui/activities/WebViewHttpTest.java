/*
 * Drives the page's native HTTP, encryption and delayed-callback entry points through Screen and
 * reads the results from the scripts the activity ran. HTTP requests go to a LocalServer. Each
 * answer comes back as an _invokeCallback script whose second argument is URL-encoded JSON, and
 * awaitCallback waits for that script and parses it.
 */
package com.valdanex.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pribetor.Host;
import com.pribetor.LocalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Screen.RecordingWebView.class, Screen.PlayServices.class}, instrumentedPackages = Screen.PLAY_SERVICES)
public class WebViewHttpTest {
    // Finds the first script that calls back with the given name, strips the quoted prefix and the
    // trailing "');", URL-decodes the rest and parses it as JSON. Only the first match is used, so
    // each request in a test needs its own callback name.
    private static JSONObject awaitCallback(Screen screen, String callback) throws Exception {
        String prefix = "PlatformInterface._invokeCallback('" + callback + "', '";
        // The answer does not arrive synchronously, so this waits until a matching script has been
        // recorded.
        Host.await(() -> screen.scripts().stream().anyMatch(s -> s.startsWith(prefix)));
        String script = screen.scripts().stream().filter(s -> s.startsWith(prefix)).findFirst().get();
        String encoded = script.substring(prefix.length(), script.length() - "');".length());
        return new JSONObject(URLDecoder.decode(encoded, "UTF-8"));
    }

    @Test
    public void requestsGetAndPostThroughTheFetcher() throws Exception {
        Screen screen = new Screen("120.0.6099.43").ready();
        try (LocalServer server = new LocalServer()) {
            server.body = "{\"state\":\"armed\"}";
            // Headers are passed as a JSON object string, and the server sees the header name in
            // lower case.
            screen.page.nativeHTTPRequest("get1", "GET", server.url("/panel"), "{\"X-ApiKey\":\"k\"}", null);
            JSONObject get = awaitCallback(screen, "get1");
            assertEquals(200, get.getInt("code"));
            assertEquals("{\"state\":\"armed\"}", get.getString("body"));
            assertEquals("k", server.next().headers.get("x-apikey"));

            // A server error still arrives as a normal response carrying its code, with error left
            // false.
            server.status = 500;
            screen.page.nativeHTTPRequest("post1", "POST", server.url("/arm"), "{}", "code=1234");
            JSONObject post = awaitCallback(screen, "post1");
            assertEquals(500, post.getInt("code"));
            assertFalse(post.getBoolean("error"));
            LocalServer.Request request = server.next();
            assertEquals("POST", request.method);
            assertEquals("code=1234", request.body);

            // An unsupported method gets no server answer; its callback reports error true and
            // gives a description instead.
            screen.page.nativeHTTPRequest("put1", "PUT", server.url("/"), "{}", "x");
            JSONObject put = awaitCallback(screen, "put1");
            assertTrue(put.getBoolean("error"));
            assertEquals("Unsupported HTTP method: PUT", put.getString("errorDescription"));
        }
    }

    @Test
    public void encryptsWithItsOwnPaddingAsUrlSafeBase64() throws Exception {
        Screen screen = new Screen("120.0.6099.43");
        // The 16-character key doubles as the 128-bit AES key used below to decrypt.
        String encrypted = screen.page.encryptStringFor724OpenAuth("0123456789abcdef", "secret-value");

        // NoPadding keeps the padding bytes in the decrypted output, so the assertion can check
        // them.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.UTF_8), "AES"));
        // trim() removes whitespace around the Base64 text before URL-safe decoding.
        byte[] plain = cipher.doFinal(Base64.getUrlDecoder().decode(encrypted.trim()));
        // The 12-byte value fills one 16-byte block with three zero bytes and a last byte of 4,
        // which is the number of bytes added.
        assertEquals("secret-value\0\0\0\4", new String(plain, StandardCharsets.UTF_8));
    }

    @Test
    public void enqueueInRunsTheCallbackAfterTheDelay() {
        Screen screen = new Screen("120.0.6099.43");
        // The delay is in milliseconds; 500f matches the 500 ms the main looper is advanced below.
        screen.page.enqueueIn("later", 500f);
        // This callback takes no payload, so the script has only the callback name as its
        // argument.
        String callback = "PlatformInterface._invokeCallback('later')";
        // Until the looper's clock moves forward, the callback has not run.
        assertFalse(screen.scripts().contains(callback));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(screen.scripts().contains(callback));
    }
}
