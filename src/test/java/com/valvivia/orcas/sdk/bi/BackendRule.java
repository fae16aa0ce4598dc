package com.valvivia.orcas.sdk.bi;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the backend stand-in of stubs/ on a free port and a temporary folder of answers, and points
 * the SDK at it through the standard proxy properties.
 */
public class BackendRule extends ExternalResource {
    public File dir;
    private HttpServer server;

    @Override
    protected void before() throws Throwable {
        dir = Files.createTempDirectory("backend").toFile();
        server = backend.Backend.start(0, dir);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Override
    protected void after() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public void answer(String path, String body) throws Exception {
        answer(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public void answer(String path, byte[] bytes) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** The bodies posted so far to the given path, in order. */
    public List<JSONObject> posted(String path) {
        List<JSONObject> bodies = new ArrayList<>();
        File log = new File(dir, "requests.log");
        try {
            if (log.exists()) {
                for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                    String[] parts = line.split(" ", 3);
                    if (parts[0].equals("POST") && parts[1].endsWith(":30913" + path)) {
                        bodies.add(new JSONObject(parts[2]));
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return bodies;
    }

    /** Asserts the app and device fields that every request posts. */
    public static void assertAppAndDeviceFields(JSONObject body) throws Exception {
        assertEquals("com.valvivia.orcas.sdk.bi", body.getString("app_package"));
        assertEquals("1.0", body.getString("app_version"));
        for (String field : new String[]{"phone", "os", "language", "zone", "network"}) {
            assertTrue(field, body.has(field));
        }
    }

    /** Lets the SDK's threads and the main looper run until done holds, for at most 10 s. */
    public static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
