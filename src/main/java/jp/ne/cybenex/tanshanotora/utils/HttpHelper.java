/*
 * HTTP string helpers. request reads a response body into one string, and updateParamQuery sets
 * one query parameter, rebuilding the URL from its parsed parts when a query exists. Neither
 * throws: request falls back to "Error", and updateParamQuery falls back to the URL it was given.
 */
package jp.ne.cybenex.tanshanotora.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;

public class HttpHelper {

    public static String request(HttpResponse data) {
        String result = "Error";
        InputStream in = null;

        // Any failure, including a read error partway through, returns the literal "Error" rather
        // than partial text.
        try {
            in = data.getEntity().getContent();
            // Decodes with the platform default charset. readLine drops line breaks, so a body
            // "a\nb" comes back as "ab".
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder str = new StringBuilder();
            String line = null;

            while((line = reader.readLine()) != null){
                str.append(line);
            }
            result = str.toString();

            return result;
        } catch (Exception e) {
            return result;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Sets or replaces the query parameter key=val in the given URL.
     */
    public static String updateParamQuery(String src, String key, String val) {

        try {
            URL url = new URL(src);
            String query = url.getQuery();
            String ref = url.getRef();

            String refStr = "";
            if(ref != null) {
                refStr = "#" + ref;
            }

            // The trailing "=" makes the name match exact: with key "k", "k=2" is replaced but
            // "kk=2" is not.
            final String kpiKey = key + "=";
            final String kpiVal = kpiKey + val;
            List<String> queryComponents = new ArrayList<String>();
            // getPort returns -1 when the URL has no explicit port, which leaves portStr empty.
            int queryPort = url.getPort();
            StringBuilder query_data = new StringBuilder();

            String portStr = "";
            if(queryPort > 0) {
                portStr = ":" + String.valueOf(queryPort);
            }

            if(null != query) {

                // Arrays.asList gives a fixed-size list. set works on it, but add would throw, so
                // a missing pair goes onto the builder instead.
                List<String> qs = Arrays.asList(query.split("&"));
                boolean isHit = false;

                for(int i=0;i<qs.size();i++){
                    // Every pair with the key is replaced, not only the first. With val "9", query
                    // "a=1&k=2" becomes "a=1&k=9", and "a=1" also becomes "a=1&k=9".
                    if(qs.get(i).startsWith(kpiKey)) {
                        qs.set(i, kpiVal);
                        isHit = true;
                    }
                    if(i>0) {
                        query_data.append("&");
                    }

                    query_data.append(qs.get(i));
                }

                // 存在しない場合は追加
                if(isHit == false) {
                    query_data.append("&");
                    query_data.append(kpiVal);
                }

                // Rebuilds the URL from parts, so user info is dropped; the path starts with "/".
                src = String.format("%s://%s%s%s?%s%s", url.getProtocol(), url.getHost(), portStr, url.getPath(), query_data.toString(), refStr);

            } else {
                // With no query the pair goes before any "#fragment", which ends the URL.
                src = src.substring(0, src.length() - refStr.length()) + "?" + kpiVal + refStr;
            }

        } catch (Exception e) {
            // Any exception, such as from a malformed src, returns src as given.
            return src;
        }

        return src;
    }

}
