/*
 * Serves every site over plain HTTP on a free local port, whatever scheme the app asked for, and
 * keeps no state but the catalogue folder and the hold flag.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the web sites the link checks read (YouTube, Instagram, Keek, Vine, Tumblr,
 * SoundCloud, Twitter, savedeo, clipconverter, the SoundCloud downloader, tubeoffline, a URL
 * shortener and plain file hosts), which can't be reached here. One HTTP server on 127.0.0.1
 * answers for all of them, told the host asked for by SitesRouting.
 *
 * Its pages are made from a catalogue folder, one sub-folder a site. A post or video id maps to
 * the media files named after it: ID.EXT, or ID.TAG.EXT (a YouTube itag, or the order of a post's
 * images), with its title in ID.txt (a second line, where present, is the author). Types, sizes and
 * links come from those files; an id the catalogue doesn't hold gets a 404. Media files are served
 * at /media/SITE/FILE on the site's media host. short/CODE.txt holds where a short link leads.
 */
public class Sites {

    private static File catalogue;
    private static int port;

    /**
     * While true, pages wait before they answer, as on a slow network.
     */
    public static volatile boolean hold;

    /**
     * Starts the stand-in once per JVM on the catalogue given as -Dsites=FOLDER, else the sample
     * catalogue in stubs/sites, and sends the app's http and https requests to it.
     */
    public static synchronized void start() {
        if (port != 0) return;
        catalogue = new File(System.getProperty("sites", "stubs/sites")).getAbsoluteFile();
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", Sites::answer);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "sites");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            port = server.getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        SitesRouting.install(port);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try {
            while (hold) Thread.sleep(20);
            // Every other request header, User-Agent and cookies included, is ignored, so a page
            // is the same for any client.
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("X-Site-Host")).replaceFirst("^www\\.", "");
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST")) {
                query.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (path.startsWith("/media/")) {
                media(exchange, path.substring("/media/".length()));
            } else if (host.equals("youtube.com") && path.equals("/get_video_info")) {
                youtubeInfo(exchange, query.getOrDefault("video_id", ""));
            } else if (host.equals("youtube.com") && path.equals("/watch")) {
                page(exchange, entry("youtube", query.getOrDefault("v", "")), "video");
            } else if (host.equals("youtu.be")) {
                redirect(exchange, "https://www.youtube.com/watch?v=" + path.substring(1));
            } else if (host.equals("instagram.com") && path.startsWith("/p/")) {
                page(exchange, entry("instagram", segment(path, 1)), null);
            } else if (host.equals("keek.com") || host.equals("k.to")) {
                keek(exchange, entry("keek", segment(path, -1)));
            } else if (host.equals("vine.co") && path.startsWith("/v/")) {
                vine(exchange, entry("vine", segment(path, 1)));
            } else if (host.endsWith(".tumblr.com") && path.startsWith("/post/") && path.contains("/audio_player_iframe/")) {
                tumblrAudioPlayer(exchange, host, entry("tumblr", segment(path, 1)));
            } else if (host.endsWith(".tumblr.com") && path.startsWith("/post/")) {
                tumblr(exchange, host, entry("tumblr", segment(path, 1)));
            } else if (host.endsWith(".tumblr.com") && path.startsWith("/audio_file/")) {
                tumblrAudio(exchange, entry("tumblr", segment(path, 2)), query.getOrDefault("play_key", ""));
            } else if (host.equals("tumblr.com") && path.startsWith("/video/")) {
                tumblrVideo(exchange, entry("tumblr", segment(path, 2)));
            } else if (host.equals("twitter.com") && path.contains("/status/")) {
                twitter(exchange, entry("twitter", segment(path, -1)));
            } else if (host.equals("tubeoffline.com") && path.equals("/downloadFrom.php")) {
                links(exchange, entryFor(query.getOrDefault("video", "")), "tubeoffline");
            } else if (host.equals("clipconverter.cc") && path.equals("/check.php")) {
                converter(exchange, entryFor(query.getOrDefault("mediaurl", "")), "clipconverter", "filetype");
            } else if (host.equals("soundcloud.downloader.online") && path.equals("/ajax.php")) {
                converter(exchange, entryFor(query.getOrDefault("url", "")), "downloader", "ext");
            } else if (host.equals("savedeo.com") && path.equals("/download")) {
                savedeo(exchange, query.getOrDefault("url", ""));
            } else if (isShortHost(host)) {
                shortLink(exchange, path.substring(1));
            } else {
                plainHost(exchange, host, path);
            }
        } catch (RuntimeException | InterruptedException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------------------------- catalogue

    /**
     * What the catalogue holds for one id of a site: its title, author and media files.
     */
    static class Entry {
        String site, id, title = "", author = "";
        List<File> files = new ArrayList<>();

        boolean exists() {
            return !files.isEmpty();
        }

        List<File> media(String... extensions) {
            List<File> found = new ArrayList<>();
            for (File file : files) {
                if (Arrays.asList(extensions).contains(extension(file))) found.add(file);
            }
            return found;
        }
    }

    static Entry entry(String site, String id) {
        Entry entry = new Entry();
        entry.site = site;
        entry.id = id;
        File[] all = new File(catalogue, site).listFiles();
        if (id.isEmpty() || all == null) return entry;
        Arrays.sort(all);
        for (File file : all) {
            String name = file.getName();
            if (!name.startsWith(id + ".")) continue;
            if (name.equals(id + ".txt")) {
                try {
                    List<String> lines = Files.readAllLines(file.toPath());
                    entry.title = lines.isEmpty() ? "" : lines.get(0).trim();
                    entry.author = lines.size() > 1 ? lines.get(1).trim() : "";
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                entry.files.add(file);
            }
        }
        return entry;
    }

    static String extension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    /**
     * The middle part of ID.TAG.EXT, or "" for ID.EXT.
     */
    static String tag(File file) {
        String[] parts = file.getName().split("\\.");
        return parts.length > 2 ? parts[parts.length - 2] : "";
    }

    static String mediaLink(String mediaHost, File file) {
        return "https://" + mediaHost + "/media/" + file.getParentFile().getName() + "/" + file.getName();
    }

    static String contentType(String extension) {
        switch (extension) {
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "webm": return "video/webm";
            case "flv": return "video/x-flv";
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "jpg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "pdf": return "application/pdf";
            case "apk": return "application/vnd.android.package-archive";
            case "zip": return "application/zip";
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }

    // ------------------------------------------------------------------------------------- pages

    private static void media(HttpExchange exchange, String sitePath) throws IOException {
        File file = new File(catalogue, sitePath);
        if (sitePath.contains("..") || !file.isFile()) {
            notFound(exchange);
            return;
        }
        // Always the whole file with 200: a Range header is ignored, where the media hosts answer
        // one with 206 and only the bytes asked for.
        send(exchange, 200, contentType(extension(file)), Files.readAllBytes(file.toPath()));
    }

    /**
     * A page with the Open Graph tags every site has: og:type video when the entry holds a video
     * (or when forced), else photo; og:video and og:image from its files.
     */
    private static void page(HttpExchange exchange, Entry entry, String type) throws IOException {
        String mediaHost = mediaHost(entry.site);
        if (!entry.exists()) {
            notFound(exchange);
            return;
        }
        List<File> videos = entry.media("mp4", "3gp", "webm");
        List<File> images = entry.media("jpg", "png", "gif");
        if (type == null) type = videos.isEmpty() ? "photo" : "video";
        StringBuilder html = new StringBuilder("<html><head>\n");
        meta(html, "og:type", type);
        meta(html, "og:title", entry.title + (entry.author.isEmpty() ? "" : " by @" + entry.author));
        meta(html, "og:description", entry.title);
        if (!videos.isEmpty()) meta(html, "og:video", mediaLink(mediaHost, videos.get(0)));
        if (!images.isEmpty()) meta(html, "og:image", mediaLink(mediaHost, images.get(0)));
        html.append("</head><body>").append(escape(entry.title)).append("</body></html>\n");
        send(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void meta(StringBuilder html, String property, String content) {
        html.append("<meta property=\"").append(property).append("\" content=\"").append(escape(content)).append("\" />\n");
    }

    /**
     * get_video_info: the title, thumbnail and a stream map with one format a file, each tagged
     * with the itag in its name (a file without one has no itag field); an unknown id gets the
     * reason the site gives.
     */
    private static void youtubeInfo(HttpExchange exchange, String id) throws IOException {
        Entry entry = entry("youtube", id);
        StringBuilder body = new StringBuilder();
        List<File> videos = entry.media("mp4", "3gp", "webm", "flv");
        if (videos.isEmpty()) {
            body.append("status=fail&errorcode=150&reason=").append(encode("This video is unavailable."));
        } else {
            List<String> formats = new ArrayList<>();
            for (File video : videos) {
                // Each format carries only itag, type and url, where YouTube's map also gave
                // fields such as quality and fallback_host, which readers find absent here.
                formats.add((tag(video).isEmpty() ? "" : "itag=" + tag(video) + "&") + "type=" + encode(contentType(extension(video)))
                        + "&url=" + encode(mediaLink("r1.googlevideo.com", video)));
            }
            body.append("status=ok&title=").append(encode(entry.title));
            List<File> images = entry.media("jpg");
            if (!images.isEmpty()) body.append("&thumbnail_url=").append(encode(mediaLink("i.ytimg.com", images.get(0))));
            body.append("&url_encoded_fmt_stream_map=").append(encode(String.join(",", formats)));
        }
        send(exchange, 200, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * savedeo's download page for any link the catalogue knows: a table row a file, the event
     * attribute ending in the file's type and title.
     */
    private static void savedeo(HttpExchange exchange, String link) throws IOException {
        Entry entry = entryFor(link);
        boolean offered = false;
        for (File file : entry.files) offered |= !extension(file).equals("jpg") && offers(entry.site, "savedeo", file);
        if (!offered) {
            send(exchange, 200, "text/html", "<html><head><title>savedeo</title></head><body>No media</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String mediaHost = mediaHost(entry.site);
        StringBuilder html = new StringBuilder("<html><head>\n");
        meta(html, "og:title", entry.title);
        List<File> images = entry.media("jpg", "png");
        if (!images.isEmpty()) meta(html, "og:image", mediaLink(mediaHost, images.get(0)));
        html.append("</head><body><table>\n");
        for (File file : entry.files) {
            if (file == (images.isEmpty() ? null : images.get(0)) && entry.files.size() > 1) continue;
            if (!offers(entry.site, "savedeo", file)) continue;
            html.append("<tr><td>").append(extension(file)).append("</td><td><a event=\"download|")
                    .append(extension(file)).append("|").append(escape(entry.title)).append("\" href=\"")
                    .append(mediaLink(mediaHost, file)).append("\">Download</a></td></tr>\n");
        }
        html.append("</table></body></html>\n");
        send(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Whether a download service gives a file: a file tagged with a service's name (ID.TAG.EXT)
     * is given by that service and those the app asks after it, an untagged one by all of them.
     */
    static boolean offers(String site, String service, File file) {
        List<String> order = site.equals("twitter") ? List.of("tubeoffline", "savedeo")
                : List.of("savedeo", "clipconverter", "downloader");
        int tagged = order.indexOf(tag(file));
        return tagged < 0 || order.indexOf(service) >= tagged;
    }

    private static void html(HttpExchange exchange, String html) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A Keek page: og:video:url when the keek still has its video (a video tagged stream is only in
     * the player-stream meta tag's value), og:description and og:image.
     */
    private static void keek(HttpExchange exchange, Entry entry) throws IOException {
        if (entry.title.isEmpty() && !entry.exists()) {
            notFound(exchange);
            return;
        }
        StringBuilder html = new StringBuilder("<html><head>\n");
        for (File video : entry.media("mp4")) {
            if (tag(video).equals("stream")) {
                html.append("<meta name=\"twitter:player:stream\" class=\"js-tweet-player-stream\" value=\"")
                        .append(mediaLink("cdn.keek.com", video)).append("\" />\n");
            } else {
                meta(html, "og:video:url", mediaLink("cdn.keek.com", video));
            }
        }
        meta(html, "og:description", entry.title);
        for (File image : entry.media("jpg")) meta(html, "og:image", mediaLink("cdn.keek.com", image));
        html(exchange, html.append("</head><body></body></html>\n").toString());
    }

    /**
     * A Vine page: the video as twitter:player:stream, its description and image.
     */
    private static void vine(HttpExchange exchange, Entry entry) throws IOException {
        if (!entry.exists()) {
            notFound(exchange);
            return;
        }
        StringBuilder html = new StringBuilder("<html><head>\n");
        for (File video : entry.media("mp4")) meta(html, "twitter:player:stream", mediaLink("v.cdn.vine.co", video));
        meta(html, "twitter:description", "Vine by " + entry.author + ": " + entry.title);
        for (File image : entry.media("jpg")) meta(html, "twitter:image:src", mediaLink("v.cdn.vine.co", image));
        html(exchange, html.append("</head><body></body></html>\n").toString());
    }

    /**
     * A Tumblr post: og:type audio, video or photo by its files (text without any), every image,
     * and the audio player or video frame it embeds.
     */
    private static void tumblr(HttpExchange exchange, String host, Entry entry) throws IOException {
        if (entry.title.isEmpty() && !entry.exists()) {
            notFound(exchange);
            return;
        }
        String blog = host.substring(0, host.indexOf('.'));
        String type = !entry.media("mp3").isEmpty() ? "audio" : !entry.media("mp4").isEmpty() ? "video"
                : !entry.media("jpg").isEmpty() ? "photo" : "text";
        StringBuilder html = new StringBuilder("<html><head>\n");
        meta(html, "og:type", "tumblr-feed:" + type);
        meta(html, "og:title", entry.title);
        for (File image : entry.media("jpg")) meta(html, "og:image", mediaLink("vt.media.tumblr.com", image));
        html.append("</head><body>\n");
        if (type.equals("audio")) {
            html.append("<iframe class=\"tumblr_audio_player\" src=\"https://").append(host).append("/post/").append(entry.id)
                    .append("/audio_player_iframe/").append(blog).append("/tumblr_").append(entry.id).append("\"></iframe>\n");
        } else if (type.equals("video")) {
            html.append("<iframe src=\"https://www.tumblr.com/video/").append(blog).append("/").append(entry.id).append("/500/\"></iframe>\n");
        }
        html(exchange, html.append("</body></html>\n").toString());
    }

    private static void tumblrAudioPlayer(HttpExchange exchange, String host, Entry entry) throws IOException {
        if (entry.media("mp3").isEmpty()) {
            notFound(exchange);
            return;
        }
        String blog = host.substring(0, host.indexOf('.'));
        StringBuilder html = new StringBuilder("<html><body><div class=\"audio-player\" data-stream-url=\"https://")
                .append(host).append("/audio_file/").append(blog).append("/").append(entry.id).append("/tumblr_").append(entry.id)
                .append("\" data-post-key=\"key").append(entry.id).append("\" data-track=\"").append(escape(entry.title))
                .append("\" data-artist=\"").append(escape(entry.author)).append("\" data-album=\"\"");
        for (File image : entry.media("jpg")) html.append(" data-cover=\"").append(mediaLink("vt.media.tumblr.com", image)).append("\"");
        html(exchange, html.append("></div></body></html>\n").toString());
    }

    /**
     * The stream of an audio post, only with the post's play key.
     */
    private static void tumblrAudio(HttpExchange exchange, Entry entry, String playKey) throws IOException {
        if (entry.media("mp3").isEmpty() || !playKey.equals("key" + entry.id)) {
            send(exchange, 403, "text/html", "<html><body>Forbidden</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // As with media, the whole stream goes out with 200, whatever Range was asked for.
        send(exchange, 200, "audio/mpeg", Files.readAllBytes(entry.media("mp3").get(0).toPath()));
    }

    private static void tumblrVideo(HttpExchange exchange, Entry entry) throws IOException {
        if (entry.media("mp4").isEmpty()) {
            notFound(exchange);
            return;
        }
        // A video tagged untyped is embedded without its type.
        File video = entry.media("mp4").get(0);
        String type = tag(video).equals("untyped") ? "" : " type=\"" + contentType(extension(video)) + "\"";
        html(exchange, "<html><body><video><source src=\"" + mediaLink("vt.media.tumblr.com", video) + "\"" + type
                + "></video></body></html>\n");
    }

    /**
     * A tweet: its text as og:description, og:video:url for a video, og:image for each image.
     */
    private static void twitter(HttpExchange exchange, Entry entry) throws IOException {
        if (entry.title.isEmpty() && !entry.exists()) {
            notFound(exchange);
            return;
        }
        StringBuilder html = new StringBuilder("<html><head>\n");
        meta(html, "og:description", entry.title);
        if (!entry.media("mp4").isEmpty()) meta(html, "og:video:url", "https://twitter.com/i/videos/" + entry.id);
        for (File image : entry.media("jpg")) meta(html, "og:image", mediaLink("pbs.twimg.com", image));
        html(exchange, html.append("</head><body></body></html>\n").toString());
    }

    /**
     * A download service's page: a link for each file it gives.
     */
    private static void links(HttpExchange exchange, Entry entry, String service) throws IOException {
        StringBuilder html = new StringBuilder("<html><body>\n");
        for (File file : entry.media("mp4", "mp3", "m4a")) {
            if (offers(entry.site, service, file)) {
                html.append("<a href=\"").append(mediaLink(mediaHost(entry.site), file)).append("\">Download</a>\n");
            }
        }
        html(exchange, html.append("</body></html>\n").toString());
    }

    /**
     * A converter's answer: the stream's link with its type (under typeKey) and size, the title as
     * filename and the thumbnail; an error when it doesn't give the file.
     */
    private static void converter(HttpExchange exchange, Entry entry, String service, String typeKey) throws IOException {
        StringBuilder json = new StringBuilder("{\"error\":\"not found\"}");
        for (File file : entry.media("mp3", "m4a")) {
            if (!offers(entry.site, service, file)) continue;
            json = new StringBuilder("{\"url\":[{\"url\":\"").append(mediaLink(mediaHost(entry.site), file))
                    .append("\",\"").append(typeKey).append("\":\"").append(extension(file).toUpperCase())
                    .append("\",\"size\":\"").append(file.length()).append("\"}],\"filename\":\"").append(entry.title).append("\"");
            for (File image : entry.media("jpg")) json.append(",\"thumbnail\":\"").append(mediaLink("i1.sndcdn.com", image)).append("\"");
            json.append("}");
            break;
        }
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The catalogue entry a pasted link points to, by its site and id.
     */
    static Entry entryFor(String link) {
        String host = link.replaceFirst("^https?://(www\\.)?", "").replaceFirst("[/?#].*$", "");
        String path = link.replaceFirst("^https?://[^/]*", "").replaceFirst("[?#].*$", "");
        if (host.equals("youtube.com")) return entry("youtube", link.replaceFirst("^.*[?&]v=", "").replaceFirst("&.*$", ""));
        if (host.equals("youtu.be")) return entry("youtube", segment(path, 0));
        if (host.equals("instagram.com")) return entry("instagram", segment(path, 1));
        if (host.equals("keek.com") || host.equals("k.to")) return entry("keek", segment(path, -1));
        if (host.equals("vine.co")) return entry("vine", segment(path, 1));
        if (host.endsWith(".tumblr.com")) return entry("tumblr", segment(path, 1));
        if (host.equals("twitter.com")) return entry("twitter", segment(path, -1));
        if (host.equals("soundcloud.com")) return entry("soundcloud", segment(path, 0) + "-" + segment(path, 1));
        File shortLink = new File(new File(catalogue, "short"), segment(path, 0) + ".txt");
        if (isShortHost(host) && shortLink.isFile()) {
            try {
                return entryFor(Files.readAllLines(shortLink.toPath()).get(0).trim());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return entry("files", segment(path, -1));
    }

    static String mediaHost(String site) {
        switch (site) {
            case "youtube": return "r1.googlevideo.com";
            case "instagram": return "scontent.cdninstagram.com";
            case "keek": return "cdn.keek.com";
            case "vine": return "v.cdn.vine.co";
            case "tumblr": return "vt.media.tumblr.com";
            case "twitter": return "pbs.twimg.com";
            case "soundcloud": return "stream.cf-media.sndcdn.com";
            default: return "cdn.files.example.org";
        }
    }

    static boolean isShortHost(String host) {
        return Arrays.asList("bit.ly", "goo.gl", "t.co", "tinyurl.com", "ow.ly", "is.gd", "buff.ly", "fb.me", "dlvr.it").contains(host);
    }

    /**
     * A short link leads, with a 301, where short/CODE.txt says; a code it doesn't hold is a 404.
     */
    private static void shortLink(HttpExchange exchange, String code) throws IOException {
        File file = new File(new File(catalogue, "short"), code + ".txt");
        if (code.isEmpty() || code.contains("/") || !file.isFile()) {
            notFound(exchange);
            return;
        }
        redirect(exchange, Files.readAllLines(file.toPath()).get(0).trim());
    }

    /**
     * Any other host serves files/NAME.EXT at any path ending in that name, and files/ID.txt as
     * a page (with no media on it) at any path ending in ID.
     */
    private static void plainHost(HttpExchange exchange, String host, String path) throws IOException {
        String name = segment(path, -1);
        File file = new File(new File(catalogue, "files"), name);
        if (!name.isEmpty() && name.contains(".") && !name.endsWith(".txt") && file.isFile()) {
            send(exchange, 200, contentType(extension(file)), Files.readAllBytes(file.toPath()));
            return;
        }
        Entry entry = entry("files", name);
        if (!entry.title.isEmpty()) {
            String html = "<html><head><title>" + escape(entry.title) + "</title></head><body>" + escape(entry.title) + "</body></html>\n";
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        notFound(exchange);
    }

    // ------------------------------------------------------------------------------------ helpers

    /**
     * The n-th path segment, the last one for -1; "" when there is none.
     */
    static String segment(String path, int n) {
        String[] parts = path.replaceFirst("^/", "").split("/");
        if (n < 0) n = parts.length + n;
        return n >= 0 && n < parts.length ? parts[n] : "";
    }

    static Map<String, String> form(String raw) {
        Map<String, String> values = new java.util.HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(301, -1);
    }

    static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
