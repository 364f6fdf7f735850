// Stand-in for the host platform: a URL answer of an AI plug-in.
package kd.bos.ai.model;

public class UrlModel {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
