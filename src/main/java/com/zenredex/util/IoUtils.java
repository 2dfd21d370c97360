/*
 * Wraps the Apache HTTP client for plain-HTTP GET and multipart POST requests, and adds MD5
 * hashing, MIME lookup and a connectivity check. Every request method takes its client from
 * getHttpClient, which hands out one static client and connection manager shared by all callers.
 * closeHttpConnection drops both, so the next call builds fresh ones. Requests retry in a loop: on
 * each failure the shared client is discarded, and the third failure is rethrown. The string
 * variants decode the body as UTF-8, while the three-argument getStream returns a buffered,
 * gzip-aware stream that the caller must read and close.
 */
package com.zenredex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class IoUtils {
    private static final String TAG = "Utils";
    /**
     * Connection manager shared with httpClient; when it is null, the next getHttpClient call
     * creates a new one.
     */
    private static ThreadSafeClientConnManager cm = null;
    /**
     * Single client reused by every request until closeHttpConnection clears it.
     */
    private static HttpClient httpClient;
    /**
     * The counter is incremented before it is compared with >, so a request is attempted at most
     * MAX_RETRIES_COUNT + 1 = 3 times.
     */
    private static final int MAX_RETRIES_COUNT = 2;
    public static final int CHUNK_SIZE = 4096;
    /**
     * Socket read timeout passed to HttpConnectionParams.setSoTimeout: 60 seconds.
     */
    private final static int REQUEST_TIMEOUT_IN_MILLIS = 60000;
    /**
     * Time allowed to establish a connection: 60 seconds.
     */
    private final static int CONNECTION_TIMEOUT_IN_MILLIS = 60000;

    /**
     * Returns the lowercase 32-character hex MD5 of the input's bytes in the platform default
     * charset, or an empty string if MD5 is unavailable.
     */
    public static String getMd5For(String input) {
        System.gc();
        MessageDigest messageDigest;
        try {
            // Create MD5 Hash
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(input.getBytes());
            byte messageDigestMD5[] = messageDigest.digest();
            StringBuffer md5HexString = new StringBuffer();
            for (int i = 0; i < messageDigestMD5.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255, and toHexString drops
                // leading zeros, so the loop pads them back: byte 0x0A gives "a", which becomes
                // "0a".
                String h = Integer.toHexString(0xFF & messageDigestMD5[i]);
                while (h.length() < 2)
                    h = "0" + h;
                md5HexString.append(h);
            }
            // The input is written to the verbose log in full.
            Log.v(TAG, "MD5 for '" + input + "'  is: " + md5HexString);
            return md5HexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            System.gc();
            return "";
        }
    }

    /**
     * Disable connection reuse if necessary. As required for connections <
     * Froyo.
     */
    public static void disableConnectionReuseIfNecessary() {
        // Work around pre-Froyo bugs in HTTP connection reuse.
        if (hasHttpConnectionBug()) {
            // This is a process-wide system property, so keep-alive is turned off for the whole
            // app, not only for this client.
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * @return true if the version of Android being used has an HTTP connection
     *         bug.
     */
    public static boolean hasHttpConnectionBug() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
    }

    /**
     * Same as the two-argument getStream, but also logs the full response body at verbose level.
     */
    public static String get(Context context, String url) throws ClientProtocolException, IOException {
        String stream = getStream(context, url);
        Log.v(TAG, "Response:\n" + stream);
        return stream;
    }

    /**
     * GET with retries. Each attempt fetches the shared client and creates a fresh request and
     * context, and the body is decoded as UTF-8. After a failed attempt the shared client is
     * discarded and the thread sleeps one second, so a persistent failure waits about two seconds
     * in total before the third failure is rethrown.
     */
    public static String getStream(Context context, String url) throws ClientProtocolException, IOException {
        Log.v(TAG, "Querying: " + url);
        String stream = null;
        HttpClient client = null;
        HttpResponse response = null;
        HttpContext localContext = null;
        HttpGet httpGet = null;
        int timesTried = 0;
        boolean completed = false;

        while (!completed) {
            client = getHttpClient(context);
            localContext = new BasicHttpContext();
            httpGet = new HttpGet(url);

            try {
                response = client.execute(httpGet, localContext);
                stream = EntityUtils.toString(response.getEntity(), "UTF-8");
                completed = true;
            } catch (Exception e) {
                timesTried++;

                // IO failures are rethrown unchanged; any other exception is wrapped in a
                // RuntimeException built from its cause, not from the exception itself.
                if (timesTried > MAX_RETRIES_COUNT) {
                    if (e instanceof IOException) {
                        throw (IOException) e;
                    } else if (e instanceof ClientProtocolException) {
                        throw (ClientProtocolException) e;
                    } else {
                        throw new RuntimeException(e.getCause());
                    }
                } else {
                    // disconnect from httpclient and wait--
                    closeHttpConnection();
                    // The sleep is repeated if it is interrupted, so the wait ends only after an
                    // uninterrupted one-second sleep, and the interrupt is swallowed.
                    boolean slept = false;

                    while (!slept) {
                        try {
                            Thread.sleep(1000);
                            slept = true;
                        } catch (InterruptedException ie) {
                            // ignore
                        }
                    }
                }
            }
        }
        return stream;
    }

    /**
     * Form-only POST; it passes an empty file list, so every parameter is sent as a text part.
     */
    public static String post(Context context, String url, List<NameValuePair> parameters) throws ClientProtocolException, IOException {
        return post(context, url, parameters, new String[] {});
    }

    /**
     * POST action
     * 
     * @param context
     * @param url
     * @param parameters
     * @param files
     *            - names of the parameters whose values are paths of files
     *            to upload
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public static String post(Context context, String url, List<NameValuePair> parameters, String[] files) throws ClientProtocolException, IOException {
        // Delegates to the four-argument getStream, which performs the multipart request.
        return getStream(context, url, parameters, files);
    }

    /**
     * Despite its name, this sends a multipart POST; it delegates with no file parameters.
     */
    public static String getStream(Context context, String url, List<NameValuePair> parameters) throws ClientProtocolException, IOException {

        return getStream(context, url, parameters, new String[] {});
    }

    /**
     * Looks up the MIME type from the URL's extension in the platform map and returns null when no
     * type is known for it.
     */
    public static String getMimeType(String fileUrl) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Builds a browser-compatible multipart body once, then POSTs it with the same attempt limit
     * as the GET variants. After a failure it discards the shared client and retries at once,
     * without sleeping. A parameter whose name matches an entry of files, ignoring case, is sent
     * as a file part read from the path in its value; all others become text parts.
     */
    public static String getStream(Context context, String url, List<NameValuePair> parameters, String[] files) throws ClientProtocolException, IOException {
        MultipartEntity multipart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        boolean isFile;

        Log.v(TAG, "Querying: " + url + " with following parameters");
        for (int i = 0; i < parameters.size(); i++) {
            // A null value becomes an empty string for logging and for text parts.
            String value = parameters.get(i).getValue() == null ? "" : parameters.get(i).getValue();
            // Removes every " ," and ",," pair; for example "a,,b , c" becomes "ab c".
            String valueWithoutDoubleCommas = value.replaceAll("( ,)|(,,)", "");
            Log.v(TAG, parameters.get(i).getName() + "=" + valueWithoutDoubleCommas);
            isFile = false;
            if (files != null && files.length > 0) {
                for (String key : files) {
                    if (parameters.get(i).getName().equalsIgnoreCase(key)) {
                        isFile = true;
                        break;
                    }
                }
            }
            if (isFile) {
                // File parts use the raw value as the path, not the comma-cleaned one, and the
                // MIME type may be null when the extension is unknown.
                String mimeType = getMimeType(parameters.get(i).getValue());
                multipart.addPart(parameters.get(i).getName(), new FileBody(new File(parameters.get(i).getValue()), mimeType));
            } else {
                multipart.addPart(parameters.get(i).getName(), new StringBody(valueWithoutDoubleCommas));
            }
        }

        HttpClient client = null;
        HttpResponse response = null;
        HttpContext localContext = null;
        HttpPost httpPost = null;
        String stream = null;
        boolean completed = false;
        int timesTried = 0;
        while (!completed) {
            client = getHttpClient(context);
            localContext = new BasicHttpContext();
            httpPost = new HttpPost(url);
            // The same multipart entity is attached on every attempt.
            httpPost.setEntity(multipart);
            try {
                response = client.execute(httpPost, localContext);
                stream = EntityUtils.toString(response.getEntity(), "UTF-8");
                completed = true;
            } catch (Exception e) {
                timesTried++;

                if (timesTried > MAX_RETRIES_COUNT) {
                    if (e instanceof IOException) {
                        throw (IOException) e;
                    } else if (e instanceof ClientProtocolException) {
                        throw (ClientProtocolException) e;
                    } else {
                        throw new RuntimeException(e.getCause());
                    }
                }
                // disconnect from httpclient
                closeHttpConnection();
            }
        }
        return stream;
    }

    /**
     * GET that returns the body as a stream instead of a string. It asks for gzip, wraps the
     * content in a GZIPInputStream when the response is gzip-encoded, and then buffers it. Retries
     * and the one-second pause match the string GET. The caller owns the returned stream and must
     * close it.
     */
    public static InputStream getStream(Context context, String url, String ignore) throws ClientProtocolException, IOException {
        Log.v(TAG, "Querying: " + url);
        HttpClient client = null;
        HttpResponse response = null;
        HttpContext localContext = null;
        HttpGet httpGet = null;
        InputStream is = null;
        boolean completed = false;
        int timesTried = 0;
        while (!completed) {
            client = getHttpClient(context);
            localContext = new BasicHttpContext();
            httpGet = new HttpGet(url);
            httpGet.setHeader("Accept-Encoding", "gzip");
            try {
                response = client.execute(httpGet, localContext);
                is = response.getEntity().getContent();
                completed = true;
            } catch (Exception e) {
                timesTried++;

                if (timesTried > MAX_RETRIES_COUNT) {
                    if (e instanceof IOException) {
                        throw (IOException) e;
                    } else if (e instanceof ClientProtocolException) {
                        throw (ClientProtocolException) e;
                    } else {
                        throw new RuntimeException(e.getCause());
                    }
                } else {
                    // disconnect from httpclient and wait--
                    closeHttpConnection();
                    boolean slept = false;
                    while (!slept) {
                        try {
                            Thread.sleep(1000);
                            slept = true;
                        } catch (InterruptedException ie) {
                            // ignore
                        }
                    }
                }
            }
        }
        // Only the first Content-Encoding header is checked, and it is compared without regard to
        // case.
        Header contentEncoding = response.getFirstHeader("Content-Encoding");
        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            is = new GZIPInputStream(is);
        }
        return new BufferedInputStream(is);
    }

    /**
     * Polls the active network and sleeps 100 ms after each miss. An offline device therefore
     * returns false after four checks, about 400 ms. A non-null active NetworkInfo on any poll is
     * treated as online.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int retriesLeft = 3;
        boolean disconnected = true;
        do {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            boolean connected = ni != null;
            if (!connected) {
                boolean waitSuccess = false;
                while (!waitSuccess) {
                    try {
                        Thread.sleep(100);
                        waitSuccess = true;
                    } catch (Exception e) {
                    }
                }
            }
            disconnected &= !connected;
        } while (disconnected && retriesLeft-- > 0);
        return !disconnected;
    }

    /**
     * Synchronized, so concurrent callers get one shared client. An existing client with a
     * connection manager is reused after its expired connections are closed. Otherwise a new
     * client is built with 60-second connect and read timeouts, and only the http scheme on port
     * 80 is registered.
     */
    public static synchronized HttpClient getHttpClient(Context context) {

        // Runs on every call, so the keep-alive property is set before any request on older
        // platforms.
        disableConnectionReuseIfNecessary();

        try {
            if (httpClient == null || httpClient.getConnectionManager() == null) {
                // nothing
            } else {
                httpClient.getConnectionManager().closeExpiredConnections();
                return httpClient;
            }
        } catch (Exception e) {
            // do nothing..
        }

        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_IN_MILLIS);
        HttpConnectionParams.setSoTimeout(params, REQUEST_TIMEOUT_IN_MILLIS);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        try {
            if (cm == null) {
                cm = new ThreadSafeClientConnManager(params, schemeRegistry);
                cm.closeExpiredConnections();
            }

            if (httpClient == null) {
                httpClient = new DefaultHttpClient(cm, params);
            } else {
                httpClient.getConnectionManager().closeExpiredConnections();
            }
        } catch (Exception e) {
            // If construction throws, both the manager and the client are rebuilt from scratch.
            e.printStackTrace();
            cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            cm.closeExpiredConnections();
            httpClient = new DefaultHttpClient(cm, params);
        }

        return httpClient;
    }

    /**
     * Clears only the static references, which makes the next getHttpClient call build a new
     * manager and client.
     */
    public static synchronized void closeHttpConnection() {
        try {
            httpClient = null;
            cm = null;
        } catch (Exception e) {
            // ignore..
        }
    }

}
