// Stand-in for the host platform: the page cache of one open form.
package kd.bos.host;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    private final Map<String, String> values = Collections.synchronizedMap(new HashMap<>());

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }
}
