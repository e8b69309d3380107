/*
 * Sends one PostData as a blocking HTTP POST and returns the reply text, or null on an I/O failure
 * or a non-2xx status; postAsync wraps that in a new thread with a retry count and logs the
 * outcome. The body is built fully in memory first, so its exact length is known before the
 * connection opens. It is url-encoded fields when no file was added, and multipart/form-data
 * otherwise.
 */
package jp.ne.cybenex.tanshanotora.Request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import jp.ne.cybenex.tanshanotora.Debug;

/**
 * Sends PostData to the server: url-encoded fields, or multipart/form-data when a file was added.
 */
public class RequestMngr {

    /**
     * One try and an empty title, so a failure is logged as " failed : " followed by the URL.
     */
    public static void postAsync(PostData data, boolean silent) {
        postAsync(data, silent, "", 1);
    }

    /**
     * Sends on a worker thread, trying up to tries times; silent leaves the reply out of the
     * log, and title names the request there.
     */
    public static void postAsync(final PostData data, final boolean silent, final String title, final int tries) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Retries follow each other at once, with no pause; tries of zero or less sends
                // nothing and goes straight to the failure log.
                for (int i = 0; i < tries; i++) {
                    String reply = post(data);
                    if (reply != null) {
                        if (!silent) {
                            Debug.log(title + " : " + reply);
                        }
                        return;
                    }
                }
                Debug.out(title + " failed : " + data.url);
            }
        };
        new Thread(r).start();
    }

    /**
     * Returns the reply body, or null when the request failed.
     */
    public static String post(PostData data) {
        HttpURLConnection con = null;
        try {
            byte[] body;
            String contentType;
            if (data.files.isEmpty()) {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> field : data.fields.entrySet()) {
                    // Fields keep the order they were added in; e.g. a=1 then b="x y" gives
                    // "a=1&b=x+y".
                    if (form.length() > 0) {
                        form.append("&");
                    }
                    form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append("=")
                            .append(URLEncoder.encode(field.getValue(), "UTF-8"));
                }
                body = form.toString().getBytes(StandardCharsets.UTF_8);
                contentType = "application/x-www-form-urlencoded";
            } else {
                // The boundary comes from the current time in milliseconds and separates every
                // part below; field values are written as they are, without escaping.
                String boundary = "----tantora" + System.currentTimeMillis();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (Map.Entry<String, String> field : data.fields.entrySet()) {
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                            + "\"\r\n\r\n" + field.getValue() + "\r\n");
                }
                for (String[] file : data.files) {
                    File f = new File(file[1]);
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file[0]
                            + "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: " + file[2] + "\r\n\r\n");
                    // Each file is read whole into memory; a missing file throws an IOException,
                    // so the whole request returns null.
                    out.write(Files.readAllBytes(f.toPath()));
                    write(out, "\r\n");
                }
                // The closing boundary carries two trailing dashes, which ends the multipart body.
                write(out, "--" + boundary + "--\r\n");
                body = out.toByteArray();
                contentType = "multipart/form-data; boundary=" + boundary;
            }

            con = (HttpURLConnection) new URL(data.url).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", contentType);
            // Fixed-length mode streams exactly body.length bytes without the connection buffering
            // them again, so the count must match what is written.
            con.setFixedLengthStreamingMode(body.length);
            OutputStream os = con.getOutputStream();
            os.write(body);
            os.close();

            // Integer division keeps only the first digit: 200 and 204 pass, while 302 or 404 give
            // 3 or 4 and return null.
            if (con.getResponseCode() / 100 != 2) {
                Debug.out("post " + data.url + " : HTTP " + con.getResponseCode());
                return null;
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until the end of the stream; a reply with no body gives an empty string, which
            // still counts as success.
            for (int n; (n = in.read(buf)) > 0; ) {
                reply.write(buf, 0, n);
            }
            in.close();
            return reply.toString("UTF-8");
        } catch (IOException e) {
            Debug.out("post " + data.url + " : " + e);
            return null;
        } finally {
            // Runs on success, on an HTTP error and on an exception alike, so the connection is
            // released on every path.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }
}
