// Stand-in for the host platform: a typed answer of an AI plug-in.
package kd.bos.ai.model;

public class ResponseModel {

    public enum Type {
        URL
    }

    private String type;
    private Object content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
