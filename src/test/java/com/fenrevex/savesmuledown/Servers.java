package com.fenrevex.savesmuledown;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenrevex.savesmuledown.sheets.SheetsClient;
import com.fenrevex.savesmuledown.utils.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubserver.SheetsServer;
import stubserver.SmuleServer;

/** Starts the stub servers once and points the app's address settings at them. */
final class Servers {
    static SmuleServer smule;
    static SheetsServer sheets;

    static synchronized void start() throws IOException {
        // As on a phone, where Retrofit tells the host by this name and answers on the main thread.
        System.setProperty("java.vm.name", "Dalvik");
        if (smule == null) {
            smule = SmuleServer.start();
            sheets = SheetsServer.start();
        }
        AppConfig.smuleWebUrl = smule.url();
        SheetsClient.baseUrl = sheets.url() + "/";
    }

    /** The body of a page of the Smule stub, as the WebView would have loaded it. */
    static String page(String path) throws IOException {
        try (InputStream in = new URL(smule.url() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("condition not met in 10 s");
    }
}
