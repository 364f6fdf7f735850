/*
 * Decides whether a portal page shows the chatbot control or a custom form read from the database,
 * and forwards chatbot events to an action executor. After binding, a non-empty custom form number
 * hides the chatbot and starts two client callbacks in turn. The first inserts an empty flex panel
 * right after the search control in the parent panel, and only if that works does the second open
 * the custom form inside it. With no custom form, the chatbot is visible only for zh_CN users with
 * the cbp app whose chatbot has been initialized. The form number and the init result are kept in
 * the page cache, so later calls skip the database and the service.
 */
package kd.bos.ais.plugin;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.ais.core.CbpServiceHelper;
import kd.bos.ais.core.ChatbotActionExecutor;
import kd.bos.ais.model.chatbot.ChatbotActionEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.AbstractStyle;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.container.FlexPanelAp;

/**
 * 对话机器人插件
 */
public class WebChatbotPlugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(WebChatbotPlugin.class);

    // 需要先安装数字助理（cbp）才可以显示小k。否则不显示
    private static String APP_NUMBER_CBP = "cbp";

    /**
     * Key of the chatbot control: its visibility is toggled, events from it are handled and action
     * responses are written to it.
     */
    private static final String CTRL_CHATBOT = "ais_web_xiao_k";
    /**
     * The new panel is inserted right after NLP_CUSTOMER_CTRL among the items of PARENT_PANEL_ID
     * and takes the key AIS_CUSTOM_PANEL.
     */
    private static final String NLP_CUSTOMER_CTRL = "nlp_searching_ctrl";
    private static final String AIS_CUSTOM_PANEL = "ais_custom_panel";
    private static final String PARENT_PANEL_ID = "flexpanelap1";
    /**
     * Callback names are matched in clientCallBack, so INIT must finish before SHOW is scheduled.
     */
    private static final String CLIENT_CALLBACK_INIT_CUSTOM_PANEL = "ais_init_custom_panel";
    private static final String CLIENT_CALLBACK_SHOW_CUSTOM_PAGE = "ais_show_custom_page";

    @Override
    public void afterBindData(EventObject e) {
        // Any failure is only logged, so the page still renders and the chatbot keeps its default
        // visibility.
        try {
            String f = getToShowFormNumber();
            // Empty means no custom form: no row, a null column or a database error all end as "".
            if (!f.isEmpty()) {
                log.info("portal custom form is " + f);
                getView().setVisible(false, CTRL_CHATBOT);
                // The panel is built in a client callback instead of during binding, and
                // SHOW_CUSTOM_PAGE is scheduled only after it succeeds.
                getView().addClientCallBack(CLIENT_CALLBACK_INIT_CUSTOM_PANEL, 100);
            } else {
                log.info("portal custom form not found");
                setChatbotVisible();
            }
        } catch (Exception e1) {
            log.warn("chatbot error." + e1.getMessage(), e1);
        }
    }

    /**
     * Dispatches on the callback name; other names are ignored.
     */
    public void clientCallBack(ClientCallBackEvent e) {
        if (CLIENT_CALLBACK_INIT_CUSTOM_PANEL.equals(e.getName())) {
            // 创建界面容器空间
            if (initCustomPanel()) {
                // 创建完成后再绑定新的界面
                getView().addClientCallBack(CLIENT_CALLBACK_SHOW_CUSTOM_PAGE, 100);
            }
        } else if (CLIENT_CALLBACK_SHOW_CUSTOM_PAGE.equals(e.getName())) {
            showCustomPage();
        }
    }

    /**
     * Gives all four sides the same value and returns the same object, so the setters in
     * insertControls can take it directly.
     */
    private <T extends AbstractStyle> T updateStyle(T style, String s) {
        style.setTop(s);
        style.setBottom(s);
        style.setLeft(s);
        style.setRight(s);
        return style;
    }

    /**
     * Returns false when the parent panel is missing, the anchor control is absent or an exception
     * occurs, and then no form is shown.
     */
    private boolean initCustomPanel() {
        try {
            Container panel = this.getView().getControl(PARENT_PANEL_ID);
            if (panel == null) {
                return false;
            }
            // For items [a, nlp_searching_ctrl, b] the loop sets index to 2, so the new panel
            // lands between the anchor and b; -1 means no anchor was found.
            int index = -1;
            int len = panel.getItems().size();
            for (int i = 0; i < len; i++) {
                if (NLP_CUSTOMER_CTRL.equals(panel.getItems().get(i).getKey())) {
                    index = i + 1;
                    break;
                }
            }
            if (index == -1) {
                return false;
            }
            insertControls(panel, index, AIS_CUSTOM_PANEL);
            return true;
        } catch (Exception e) {
            log.warn("initCustomPanel error. " + e.getMessage(), e);
            return false;
        }
    }

    private void insertControls(Container panel, int index, String key) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        // Grow 0 and shrink 1 keep the panel from taking spare space but let it shrink.
        flexPanelAp.setGrow(0);
        flexPanelAp.setShrink(1);
        kd.bos.metadata.form.Style style = new kd.bos.metadata.form.Style();
        // Zero border width, padding and margin keep the container from adding any spacing around
        // the embedded form.
        style.setBorder(updateStyle(new Border(), "0px_solid_#000000"));
        style.setPadding(updateStyle(new Padding(), "0px"));
        style.setMargin(updateStyle(new Margin(), "0px"));
        flexPanelAp.setStyle(style);
        panel.insertControls(index, Collections.singletonList(flexPanelAp.createControl()));
    }

    private void showCustomPage() {
        try {
            // Read again here, and usually served from the page cache entry written during
            // binding.
            String formId = getToShowFormNumber();
            if (formId.isEmpty()) {
                return;
            }
            showCustomPage(formId, AIS_CUSTOM_PANEL);
        } catch (Exception e) {
            log.warn("show Custom page error" + e.getMessage(), e);
        }
    }


    private void showCustomPage(String formId, String targetKey) {
        try {
            // The form opens inside the control whose key is targetKey instead of in a new window.
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(formId);
            fsp.getOpenStyle().setTargetKey(targetKey);
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            getView().showForm(fsp);
        } catch (Exception e) {
            log.warn("show Custom page error" + e.getMessage(), e);
        }
    }

    private String getToShowFormNumber() {
        String cacheKey = "fk.pt.form";
        // A null cache value means no lookup has run yet, while a cached "" records that there is
        // no form, so the database is queried at most once per page cache.
        String v = getPageCache().get(cacheKey);
        if (v != null) {
            return v;
        }
        String formId = getToShowFormNumberFromDb();
        if (formId == null) {
            formId = "";
        }
        getPageCache().put(cacheKey, formId);
        return formId;
    }

    private String getToShowFormNumberFromDb() {
        try {
            // Only the first row returned is read; fid is selected but never used.
            String sql = "select fid,fFormNumber from t_ais_portal_form";
            String formId = DB.query(DBRoute.of("sys"), sql, (e) -> {
                if (e.next()) {
                    return e.getString("fFormNumber");
                }
                return null;
            });
            log.info(String.format("portal custom formId=%s", formId));
            return formId;
        } catch (Exception e1) {
            log.warn("chatbot getToShowFormNumberFromDb error." + e1.getMessage(), e1);
            // An error yields "", which the caller caches as no custom form.
            return "";
        }
    }

    private void setChatbotVisible() {
        try {
            // If the visibility check throws, the control is disabled instead.
            getView().setVisible(this.isShowChatbotCtrl(), CTRL_CHATBOT);
        } catch (Exception e) {
            log.error("控件小K初始化异常：" + e.getMessage(), e);
            getView().setEnable(false, CTRL_CHATBOT);
        }
    }

    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();

        // Only events from the chatbot control are handled; others are ignored silently.
        if (key.equals(CTRL_CHATBOT)) {
            chatbotCustomEvent(eventName, eventArgs);
        }
    }

    private void chatbotCustomEvent(String eventName, String eventArgs) {
        try {
            // Known actions return early. Unknown names (null from fromName) and exceptions both
            // reach the log line at the end, and an exception also shows the stack trace to the
            // user.
            ChatbotActionEnum action = ChatbotActionEnum.fromName(eventName);
            if (action != null) {
                Object resp = ChatbotActionExecutor.execute(getView(), action, eventArgs);
                if (resp != null) {
                    // A null response means nothing is sent back to the control.
                    sendToChatbotCtrl(resp);
                }
                return;
            }
        } catch (Exception ex) {
            String msg = CommonUtil.getStackTrace(ex);
            log.error("对话机器人小K遇到问题：" + msg);
            getView().showErrMessage(msg,
                    ResManager.loadKDString("对话机器人小K遇到问题", "WebChatbotPlugin_0", "bos-ais-formplugin"));
        }
        log.error(String.format("未定义的对话机器人事件：%s", eventName));
    }

    private CustomControl getChatbotControl() {
        return this.getControl(CTRL_CHATBOT);
    }

    private void sendToChatbotCtrl(Object resp) {
        CustomControl ctrl = getChatbotControl();
        sendToCtrl(ctrl, resp);
    }

    private void sendToCtrl(CustomControl ctrl, Object resp) {
        // A missing control is skipped silently, so the response is dropped.
        if (ctrl != null) {
            ctrl.setData(resp);
        }
    }

    private boolean isShowChatbotCtrl() {
        // Any language other than zh_CN hides the chatbot before the app check or any service
        // call.
        if (!Lang.zh_CN.equals(RequestContext.get().getLang())) {
            return false;
        }
        if (!this.hasCbpApp()) {
            log.info("没有应用cbp，不显示小k");
            return false;
        }
        String cacheKey = "portal.chatbot.can.show";
        String value = getPageCache().get(cacheKey);
        try {
            // The cache holds "true" or "false" as text; a missing or empty value leads to a
            // service call. A failed call is not cached, so the next call tries again.
            if (value != null && !value.isEmpty()) {
                return Boolean.parseBoolean(value);
            }
            boolean init = CbpServiceHelper.isXiaoKInit();
            getPageCache().put(cacheKey, String.valueOf(init));
            return init;
        } catch (Exception e) {
            log.warn("调用CbpService的接口异常：" + e.getMessage(), e);
            return false;
        }
    }

    private boolean hasCbpApp() {
        // getAppInfo also returns null when the lookup throws, so an error counts as the app not
        // being installed.
        return this.getAppInfo(APP_NUMBER_CBP) != null;
    }

    private AppInfo getAppInfo(String appId) {
        try {
            return AppMetadataCache.getAppInfo(appId);
        } catch (Exception e) {
            log.info(e.getMessage());
            return null;
        }
    }
}
