/*
 * Fills a status form with switches and server addresses taken from JVM system properties and
 * platform helpers, then probes the search and language services and shows any connection failure
 * as an error notification. loadData runs when new form data is created and again on each click of
 * the refresh button. Missing enable and data-sync properties default to true, so they show as
 * checked. checkConfig runs three probes, each wrapped in its own try/catch, so one failing
 * service does not stop the later checks.
 */
package kd.bos.ais.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.ais.core.EntityConfigProxy;
import kd.bos.ais.core.NLUInvoker;
import kd.bos.ais.core.searcher.NLPEsAccess;
import kd.bos.ais.core.sync.MenuClickLogService;
import kd.bos.ais.model.SynStatusEnum;
import kd.bos.ais.util.DtsUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsAccountPower;

/**
 * 系统状态检测
 */
public class StatusCheckPlugin extends AbstractFormPlugin {
    /**
     * Used only to record probe exceptions at warn level before the user is notified.
     */
    private static final Log logger = LogFactory.getLog(StatusCheckPlugin.class);
    /**
     * Control key registered for clicks in initialize and matched in click.
     */
    private final static String KEY_BTN_REFRESH = "btnrefresh";
    /**
     * Property names double as display values in loadData, as on/off switches for the probes in
     * checkConfig, and as the first placeholder of the error messages.
     */
    private static final String PROP_HOST = "portal.search.nlp.host";
    private static final String PROP_ES = "elasticsearch.server.aisearch";
    private static final String PROP_ES_ACT = "elasticsearch.server.aisearch.act";
    private static final String PROP_ENABLE = "portal.search.enable";
    private static final String PROP_FULLTEXT = "fulltext.enable";
    private static final String PROP_DTSENABLE = "dts.sync.enable";
    private static final String PROP_DTSINIT = "data.init.import.async";
    /**
     * Resource project passed to ResManager when loading the localized error templates.
     */
    private static final String RES_PROJ_NAME = "bos-ais-formplugin";

    @Override
    public void initialize() {
        // The base initialization runs before the refresh button is registered, so click events
        // from it reach click.
        super.initialize();
        // 添加控件监听
        this.addClickListeners(KEY_BTN_REFRESH);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Loads status as soon as the form gets its data, so it opens already filled.
        loadData();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The key comparison ignores case, so a key that differs only in case also triggers a
        // refresh.
        Control ctlSource = (Control) evt.getSource();
        // 按键事件
        if (KEY_BTN_REFRESH.equalsIgnoreCase(ctlSource.getKey())) {
            loadData();
            // Model values change after the form has been shown, so the view is pushed again to
            // carry them to the client.
            getView().updateView();
        }
    }

    /**
     * 加载系统状态
     */
    public void loadData() {
        // dts是否开启
        getModel().setValue("chkaisenable", DtsUtil.isEnable());
        // nlp服务器地址
        getModel().setValue("txtnlphost", System.getProperty(PROP_HOST));
        // 标准全文是否开启
        getModel().setValue("chksearchenable", "true".equals(System.getProperty(PROP_ENABLE, "true")));
        // ES服务器地址
        getModel().setValue("txtesaisearch", System.getProperty(PROP_ES));
        // ES服务器地址
        getModel().setValue("txtesact", System.getProperty(PROP_ES_ACT));
        // NgFulltext全文搜索服务是否开启
        getModel().setValue("chkfulltextenable", System.getProperty(PROP_FULLTEXT));
        // NgDTS数据同步服务是否开启
        getModel().setValue("chkdatasyncenable", Boolean.parseBoolean(System.getProperty(PROP_DTSENABLE, "true")));
        // 是否开启初始化数据异步
        getModel().setValue("chkimportasync", System.getProperty(PROP_DTSINIT));
        // NgDTS账号同步服务是否开启
        getModel().setValue("chkaccountenable", DtsAccountPower.isAccountDtsEnable());

        // Probes run after all fields are set, so the form stays filled even when a probe raises
        // an error notification.
        checkConfig();
    }

    /**
     * 检测es和nlp是否可以正常连接
     */
    private void checkConfig() {
        // ES服务器地址
        // check menu log.
        try {
            // Without the act address the menu log check is skipped; otherwise reading the single
            // most recent menu click exercises that server and the result is discarded.
            if (System.getProperty(PROP_ES_ACT) != null) {
                MenuClickLogService.getLastMenu(RequestContext.get(), 1);
            }
        } catch (Exception exp) {
            logger.warn(exp);
            // The template takes the property name as %1$s and the exception message as %2$s.
            String errMsg = getESErrorTemplate();
            getView().showErrorNotification(
                    String.format(errMsg, PROP_ES_ACT, exp.getMessage()));

        }

        //check fulltext
        try {
            // A count query for one fixed entity serves only as a connection test; the returned
            // count is ignored.
            if (System.getProperty(PROP_ES) != null) {
                List<String> entityList = new ArrayList<String>();
                entityList.add("bd_currency");
                NLPEsAccess.get(null).countByEntityNumber(entityList);
            }
        } catch (Exception exp) {
            logger.warn(exp);
            String errMsg = getESErrorTemplate();
            getView().showErrorNotification(
                    String.format(errMsg, PROP_ES, exp.getMessage()));
        }

        //check nlp
        try {
            if (System.getProperty(PROP_HOST) != null) {
                // Picks the probe: with no entity in DONE status, a spell correction on fixed text
                // is sent; with a list such as [a, b], NL2SQL runs for a only.
                List<String> entityNumbers = EntityConfigProxy.queryByStatus(SynStatusEnum.DONE);
                if (entityNumbers.isEmpty()) {
                    NLUInvoker.get().spellCorrection("ALL", "test");
                } else {
                    NLUInvoker.get().doNL2sql(entityNumbers.get(0), "11");
                }
            }

        } catch (Exception exp) {
            logger.warn(exp);
            // Language-service failures use their own template, while both search probes share the
            // ElasticSearch one.
            String errMsg = getNlpErrorTemplate();
            getView().showErrorNotification(
                    String.format(errMsg, PROP_HOST, exp.getMessage()));
        }


    }

    /**
     * 获取nlp提示模板
     *
     * @return 提示模板
     */
    private String getNlpErrorTemplate() {
        // Looked up under key StatusCheckError2, with the given text as the default, and returned
        // with its placeholders still unfilled for checkConfig.
        return ResManager.loadKDString("算法服务器连接失败，请联系运维人员检查%1$s配置信息,错误信息：%2$s", "StatusCheckError2",
                RES_PROJ_NAME);
    }

    /**
     * 获取elasticSearch提示模板
     *
     * @return 提示模板
     */
    private String getESErrorTemplate() {
        // Looked up under key StatusCheckError1 and shared by the menu log and full-text probes.
        return ResManager.loadKDString("ElasticSearch服务器连接失败，请联系运维人员检查%1$s配置信息，错误信息：%2$s","StatusCheckError1", RES_PROJ_NAME);
    }
}
