package kd.bos.ais.core;

import kd.bos.ais.model.chatbot.ChatbotActionEnum;
import kd.bos.form.IFormView;

public class ChatbotActionExecutor {
    public static Object execute(IFormView view, ChatbotActionEnum action, String eventArgs) { throw new UnsupportedOperationException("todo"); }
}
