/*
 * Fetches pages, images and torrent files over one OkHttpClient that has one-minute connect and
 * read timeouts. The client is created once and shared through getInstance. Each fetch method
 * first runs the URL through normalizeUrl and then makes a blocking call on the calling thread.
 * Page HTML comes back as a string, images as decoded bitmaps, and torrent files are saved into
 * the app's files directory.
 */
package ml.usefulappx.tspro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CustomOkHttpClient {

    private final String tag = CustomOkHttpClient.class.getSimpleName();

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static CustomOkHttpClient instance;

    /**
     * A desktop browser user agent, sent only by getHtml. Image and torrent downloads use OkHttp's
     * default header.
     */
    private final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36";

    public static CustomOkHttpClient getInstance() {
        if (instance == null)
            instance = new CustomOkHttpClient();
        return instance;
    }

    private OkHttpClient client;

    private CustomOkHttpClient() {
        client = new OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .build();
        Logger.debug(tag, "CustomOkHttpClient()");
    }

    public String getHtml(String url) throws IOException {
        String normalizedUrl = normalizeUrl(url);
        Logger.debug(tag, "getHtml(): " + normalizedUrl);

        Request request = new Request.Builder()
            .url(normalizedUrl)
            .header("User-Agent", userAgent)
            .build();

        // execute blocks until a response arrives, and the whole body is read into a string
        // whatever the HTTP status code is.
        return client.newCall(request).execute().body().string();
    }

    public Bitmap downloadImage(String url) throws IOException {
        String normalizedUrl = normalizeUrl(url);
        Logger.debug(tag, "downloadImage(): " + normalizedUrl);

        Request request = new Request.Builder()
            .url(normalizedUrl)
            .build();

        // BitmapFactory.decodeStream returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeStream(
            client.newCall(request).execute().body().byteStream());
    }

    public File downloadTorrentFile(Context context, String url) throws IOException {
        String normalizedUrl = normalizeUrl(url);
        Logger.debug(tag, "downloadTorrentFile(): " + normalizedUrl);

        Request request = new Request.Builder()
            .url(normalizedUrl)
            .build();

        Response response = client.newCall(request).execute();

        // The file is named after the current Unix time in whole seconds, so two downloads within
        // the same second write to the same file name.
        String fileName = String.valueOf(System.currentTimeMillis() / 1000) + ".torrent";
        File torrentFile = new File(context.getFilesDir(), fileName);
        BufferedSink sink = Okio.buffer(Okio.sink(torrentFile));
        // writeAll copies the entire response body into the file, and close flushes the buffer.
        sink.writeAll(response.body().source());
        sink.close();

        return torrentFile;
    }

    /**
     * Trims the url, drops non-breaking spaces and encodes it as an ASCII URI.
     */
    public String normalizeUrl(String url) {
        // Non-breaking spaces are removed anywhere in the URL, not only at its ends.
        url = url.trim().replaceAll("\u00a0", ""); // non-breaking space
        try {
            URL parsedUrl = new URL(url);
            // The multi-argument URI constructor quotes illegal characters and toASCIIString
            // encodes non-ASCII ones, so a path segment "a b" becomes "a%20b".
            url = new URI(parsedUrl.getProtocol(), parsedUrl.getUserInfo(), parsedUrl.getHost(), parsedUrl.getPort(), parsedUrl.getPath(), parsedUrl.getQuery(), parsedUrl.getRef()).toASCIIString();
        } catch (MalformedURLException e) {
            Logger.error(tag, e.getMessage());
            Logger.recordException(e);
        } catch (URISyntaxException e) {
            Logger.error(tag, e.getMessage());
            Logger.recordException(e);
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
            Logger.recordException(e);
        }
        return url;
    }
}
