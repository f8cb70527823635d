/*
 * Shared set-up for the Robolectric tests. One loopback HTTP server, kept in a static field, logs
 * every URL and answers with the first registered body whose key is part of the URL, or with a
 * 404. Before each test the answers and the log are cleared, the HTTP proxy port is pointed at the
 * server and the fragment's static home URL is reset. Tests then start MainActivity from the
 * launcher intent and use the helpers to wait on the main looper, drive the web view client and
 * install a WeChat package that the SDK accepts.
 */
package com.share.share;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the server that stands for the portal, its config API and WeChat's servers
 * (every request reaches it through the JVM's proxy settings), and the app started from its launcher intent.
 */
abstract class Harness {

    static final String HOME = "http://portal.example/index/home/v/100";
    /**
     * Keys are URL parts matched with contains; when keys overlap, the first match in the map's
     * own order wins.
     */
    static final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    /**
     * A thread-safe list, since the server thread and the https handler append to it while the
     * test thread reads it.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    final Context context = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivityFragment fragment;

    @Before
    public void setUpHost() throws Exception {
        answers.clear();
        requests.clear();
        if (server == null) {
            // Port 0 lets the system pick a free port, which is read back later through
            // getAddress.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String url = exchange.getRequestURI().toString();
                requests.add(url);
                byte[] body = answers.entrySet().stream().filter(e -> url.contains(e.getKey()))
                        .map(Map.Entry::getValue).findFirst().orElse(null);
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
            try {
                // No TLS here: an https request is logged as asked, then goes out as plain http through the same proxy.
                URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        requests.add(url.toString());
                        return new URL("http", url.getHost(), url.getFile()).openConnection();
                    }
                });
            } catch (Error alreadySet) {
                // another sandbox of this run set it
            }
        }
        // Set on every test, after the server exists, so the port always belongs to the live
        // server.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The home URL is static in the fragment: each test starts from the code's default.
        Field homeUrl = MainActivityFragment.class.getDeclaredField("homeUrl");
        homeUrl.setAccessible(true);
        homeUrl.set(null, HOME);
    }

    static void answer(String urlPart, String body) {
        answers.put(urlPart, body.getBytes(StandardCharsets.UTF_8));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round so that
        // callbacks posted by background work get to run.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    MainActivityFragment startMain(Intent intent) {
        // setup drives the activity through create, start and resume, so the fragment has already
        // been added when it is looked up.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        fragment = (MainActivityFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        return fragment;
    }

    MainActivityFragment startMain() {
        return startMain(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    void pageStarted(String url) {
        client().onPageStarted(fragment.webView, url, null);
    }

    WebViewClient client() {
        return shadowOf(fragment.webView).getWebViewClient();
    }

    String loadedUrl() {
        return shadowOf(fragment.webView).getLastLoadedUrl();
    }

    /** WeChat as the SDK finds it: the package com.tencent.mm with WeChat's signature. */
    void installWeChat() throws Exception {
        // The SDK's own expected signature is read by reflection, so the installed package passes
        // the SDK's check.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(context.getPackageManager()).installPackage(weChat);
    }
}
