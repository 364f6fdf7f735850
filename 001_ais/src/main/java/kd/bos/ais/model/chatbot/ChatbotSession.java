/*
 * Mutable record of one session made of sessionId, appId, serverHost and welcome strings, each
 * with a getter and setter and null until set.
 */
package kd.bos.ais.model.chatbot;

public class ChatbotSession {

    private String sessionId;
    private String appId;
    /**
     * Plain string; no format or scheme is checked when it is set.
     */
    private String serverHost;
    private String welcome;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public String getWelcome() {
        return welcome;
    }

    public void setWelcome(String welcome) {
        this.welcome = welcome;
    }
}
