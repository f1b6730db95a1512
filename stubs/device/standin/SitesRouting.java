package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the network: every http and https URL the app opens goes to the sites stand-in on
 * 127.0.0.1, which is told the original host and scheme in headers. The connection keeps the
 * app's URL (after redirects, the URL it was redirected to), as a real one does.
 */
public class SitesRouting {

    /**
     * Made before the factory is set, so URLs built on it keep the JDK's own http handler.
     */
    private static final URL DIRECT;

    static {
        try {
            DIRECT = new URL("http://127.0.0.1/");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends every http and https URL of this JVM to the stand-in on the given port. The factory
     * can be set once per JVM; later calls keep the first port.
     */
    static synchronized void install(final int port) {
        if (System.getProperty("sites.routed") != null) return;
        System.setProperty("sites.routed", String.valueOf(port));
        URL.setURLStreamHandlerFactory(protocol -> {
            if (!protocol.equals("http") && !protocol.equals("https")) return null;
            return new URLStreamHandler() {
                @Override
                protected java.net.URLConnection openConnection(URL url) {
                    return new Routed(url, port);
                }

                @Override
                protected java.net.URLConnection openConnection(URL url, Proxy proxy) {
                    // The proxy argument is ignored here, whereas the JDK's own handler would send
                    // the request through that proxy.
                    return new Routed(url, port);
                }
            };
        });
    }

    /**
     * An HttpURLConnection that opens the stand-in in place of the URL's host, following
     * redirects itself when asked to, across http and https as well.
     */
    static class Routed extends HttpURLConnection {

        private final int port;
        private final Map<String, List<String>> requestHeaders = new java.util.LinkedHashMap<>();
        private HttpURLConnection real;
        private java.io.ByteArrayOutputStream body;

        Routed(URL url, int port) {
            super(url);
            this.port = port;
        }

        @Override
        public void setRequestProperty(String key, String value) {
            super.setRequestProperty(key, value);
            requestHeaders.put(key, new java.util.ArrayList<>(List.of(value)));
        }

        @Override
        public void addRequestProperty(String key, String value) {
            super.addRequestProperty(key, value);
            requestHeaders.computeIfAbsent(key, k -> new java.util.ArrayList<>()).add(value);
        }

        @Override
        public OutputStream getOutputStream() {
            if (body == null) body = new java.io.ByteArrayOutputStream();
            return body;
        }

        @Override
        public void connect() throws IOException {
            if (real != null) return;
            String requestMethod = method;
            byte[] sent = body == null ? null : body.toByteArray();
            for (int hop = 0; ; hop++) {
                String file = url.getFile().isEmpty() ? "/" : url.getFile();
                real = (HttpURLConnection) new URL(DIRECT, "http://127.0.0.1:" + port + file).openConnection();
                real.setInstanceFollowRedirects(false);
                real.setConnectTimeout(getConnectTimeout());
                real.setReadTimeout(getReadTimeout());
                real.setRequestMethod(requestMethod);
                for (Map.Entry<String, List<String>> header : requestHeaders.entrySet()) {
                    for (String value : header.getValue()) real.addRequestProperty(header.getKey(), value);
                }
                real.setRequestProperty("X-Site-Host", url.getHost());
                real.setRequestProperty("X-Site-Scheme", url.getProtocol());
                if (sent != null) {
                    real.setDoOutput(true);
                    try (OutputStream out = real.getOutputStream()) {
                        out.write(sent);
                    }
                }
                int code = real.getResponseCode();
                String location = real.getHeaderField("Location");
                if (!instanceFollowRedirects || code < 300 || code > 399 || location == null || hop >= 10) break;
                real.disconnect();
                url = new URL(url, location);
                if (code != 307) {
                    requestMethod = "GET";
                    sent = null;
                }
            }
            connected = true;
        }

        private boolean connects() {
            try {
                connect();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public void disconnect() {
            if (real != null) real.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return real.getResponseCode();
        }

        @Override
        public String getResponseMessage() throws IOException {
            connect();
            return real.getResponseMessage();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return real.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return real == null ? null : real.getErrorStream();
        }

        @Override
        public String getHeaderField(String name) {
            return connects() ? real.getHeaderField(name) : null;
        }

        @Override
        public String getHeaderField(int n) {
            return connects() ? real.getHeaderField(n) : null;
        }

        @Override
        public String getHeaderFieldKey(int n) {
            return connects() ? real.getHeaderFieldKey(n) : null;
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return connects() ? real.getHeaderFields() : Map.of();
        }
    }
}
