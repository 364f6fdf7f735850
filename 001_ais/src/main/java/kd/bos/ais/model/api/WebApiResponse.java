/*
 * Read-only wrapper around a map; getData returns the same map instance passed to the constructor.
 */
package kd.bos.ais.model.api;

import java.util.Map;

public class WebApiResponse {

    private final Map<String, Object> data;

    public WebApiResponse(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
