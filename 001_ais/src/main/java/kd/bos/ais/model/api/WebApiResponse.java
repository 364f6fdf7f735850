package kd.bos.ais.model.api;

import java.util.Map;

public class WebApiResponse {

    private Map<String, Object> data;

    public WebApiResponse() {
    }

    public WebApiResponse(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
