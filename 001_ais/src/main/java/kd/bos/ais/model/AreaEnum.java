package kd.bos.ais.model;

/**
 * @Description 各个模块。
 */
public enum AreaEnum {

    /**
     * 搜索框左边的分类信息
     */
    SearchType,
    /**
     * 搜索框
     */
    SearchInput,
    /**
     * 推荐词
     */
    RecWord,
    /**
     * 快搜界面
     */
    FastResult,
    /**
     * 搜索结果界面
     */
    AiRec,
    /**
     * 搜索结果界面的总结信息
     */
    Summary,
    /**
     * 语音输入
     */
    Asr,
    /**
     * 用户信息
     */
    UserInfo,
    /**
     * 最近使用的菜单
     */
    LastMenu,
    /**
     * 新版门户
     */
    NewPortal;
}
