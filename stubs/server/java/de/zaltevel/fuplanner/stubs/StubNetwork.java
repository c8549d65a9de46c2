package de.zaltevel.fuplanner.stubs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's network route to the five https hosts of STANDINS.md. Installed once
 * per JVM (by the tests and the start command only), it opens the app's https URLs of those hosts
 * as plain HTTP connections to StubServer at 127.0.0.1:${stubs.port}, with the same path and
 * query, and names the host in an X-Forwarded-Host header as a reverse proxy does (the JDK drops
 * a Host header set by hand unless a JVM-wide flag was set before its HTTP classes first loaded).
 * The app's URLs stay as they are. The connection is the JDK's own, so HEAD, POST and turning off
 * redirects behave as usual. Other https URLs keep the JDK's handler.
 */
public final class StubNetwork {
    private static final List<String> HOSTS = Arrays.asList("identity.fu-berlin.de", "mycampus.imp.fu-berlin.de",
            "lms.fu-berlin.de", "www.fu-berlin.de", "openmensa.org");
    /** Characters a request line may carry as they are; others are percent-encoded. */
    private static final String PLAIN = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._~!$&'()*+,;=:@/?%";

    private StubNetwork() {}

    public static synchronized void install() {
        // one factory per JVM, whichever class loader ran this first
        if (System.getProperty("stubs.network") != null)
            return;
        try {
            final URL jdkHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!HOSTS.contains(url.getHost()))
                        return new URL(jdkHttps, url.toExternalForm()).openConnection();
                    URL local = new URL("http", "127.0.0.1", Integer.getInteger("stubs.port"), encode(url.getFile()));
                    HttpURLConnection connection = (HttpURLConnection) local.openConnection();
                    connection.setRequestProperty("X-Forwarded-Host", url.getHost());
                    return connection;
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("stubs.network", "installed");
    }

    /** Percent-encodes what a request line can't carry, e.g. "near[lat]" or "utf8=✓". */
    private static String encode(String file) {
        StringBuilder sb = new StringBuilder();
        file.codePoints().forEach(c -> {
            if (c < 128 && PLAIN.indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                for (byte b : new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8))
                    sb.append(String.format("%%%02X", b));
            }
        });
        return sb.toString();
    }
}
