package jp.ne.cybenex.tanshanotora.Request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields and files of one POST request; RequestMngr sends it.
 */
public class PostData {
    final String url;
    /**
     * A linked map keeps fields in the order they were added, and a repeated name replaces the
     * earlier value.
     */
    final Map<String, String> fields = new LinkedHashMap<String, String>();
    /** name, path and mime type of each file part. */
    final List<String[]> files = new ArrayList<String[]>();

    public PostData(String url) {
        this.url = url;
    }

    public void add(String name, String value) {
        fields.put(name, value);
    }

    public void addFileFromPath(String name, String path, String mimeType) {
        // Only the path is kept; the file is read when the request is sent.
        files.add(new String[] { name, path, mimeType });
    }
}
