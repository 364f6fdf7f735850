/*
 * Lists the search and navigation actions, each bound to a string code; fromNumber maps an
 * incoming code back to its constant with a case-insensitive scan, so an unknown code gives null
 * rather than an exception.
 */
package kd.bos.ais.model;

/**
 * @Description 搜索动作
 */
public enum SearchActionEnum {
    /**
     * 左边分类搜索
     */
    SEARCH_TYPE("SearchType"),
    /**
     * 最近使用的菜单
     */
    LAST_MENU("LastMenu"),

    /**
     * 智能搜索
     */
    NLP_SEARCH("NLPSearch"),
    /**
     * 语义搜索
     */
    SEMANTIC_SEARCH("SemanticSearch"),
    /**
     * 帮助搜索
     */
    HELP_SEARCH("HelpSearch"),
    /**
     * 1. 起始推荐词
     * 2. AI推荐
     * 3. 助手拉起来的初始界面
     * 4. 清空按钮
     */
    REC_WORD("RecWord"),
    /**
     * 通用快搜
     */
    FAST_RESULT("FastResult"),
    /**
     * ai搜
     */
    AI_REC("AiRec"),
    /**
     * 一对一沟通
     */
    DATA_ONE("DataOne"),
    /**
     * 打开报表中心应用
     */
    SHOW_APP("ShowApp"),
    /**
     * 打开报表中心菜单
     */
    SHOW_APP_MENU("ShowAppMenu"),
    /**
     * 打开业务模型单据表单
     */
    SHOW_BILL_FORM("ShowBillForm"),
    /**
     * 打开业务模型单据列表
     */
    SHOW_BILL_LIST_BY_PKID("ShowBillListByPkid"),
    /**
     * 打开业务模型单据列表 带过滤
     */
    SHOW_BILL_LIST_BY_FILTER("ShowBillListByFilter"),
    /**
     * 打开业务模型单据列表 带过滤 在业务应用界面里面显示
     */
    SHOW_BILL_LIST_BY_FILTER_IN_APP("ShowBillListByFilterInApp"),
    /**
     * 打开青卡首页
     */
    SHOW_QING_CARD("ShowQingCard"),
    /**
     * 打开报表中心的打开报表数据表单(只是列表)
     */
    SHOW_QING_CARD_LIST("ShowQingCardList"),
    /**
     * 打开非业务网址 http开头 google百度等
     */
    OPEN_URL("OpenUrl");

    /**
     * Each constant keeps its code unchanged; for example, AI_REC holds "AiRec", which getNumber
     * returns.
     */
    SearchActionEnum(String number) {
        this.number = number;
    }

    /**
     * 编码
     */
    private String number;

    /**
     * 根据编码获取动作（忽略大小写），找不到时返回null
     */
    public static SearchActionEnum fromNumber(String number) {
        for (SearchActionEnum value : SearchActionEnum.values()) {
            // Case is ignored, so "airec" and "AIREC" both resolve to AI_REC; a null argument
            // never matches because equalsIgnoreCase returns false for null.
            if (value.getNumber().equalsIgnoreCase(number)) {
                return value;
            }
        }
        // Reached for null, empty or unknown codes, so callers must check the result for null.
        return null;
    }

    public String getNumber() {
        return number;
    }
}
