/*
 * Two actions, ShowBillForm and NewSession; fromName matches names case-insensitively and returns
 * null when nothing matches, including for null input.
 */
package kd.bos.ais.model.chatbot;

public enum ChatbotActionEnum {
    ShowBillForm,
    NewSession;

    public static ChatbotActionEnum fromName(String name) {
        for (ChatbotActionEnum e : values()) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }
}
