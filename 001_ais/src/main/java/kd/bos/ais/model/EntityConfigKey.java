/*
 * Holds the string keys for entity-configuration records: entity and table names for the main
 * configuration and its soft-reference companion, the field keys read from each record, and the
 * regex SEP, which splits the indexed-field list on commas and allows whitespace after each comma.
 */
package kd.bos.ais.model;

/**
 * @Description 实体配置表配置信息
 */
public class EntityConfigKey {

    /**
     *  实体配置
     */
    public static final String ENTITY = "ais_entity_cfg";

    /**
     * Physical table name for ENTITY, formed from the entity key with a "t_" prefix; REF_TABLE
     * follows the same pattern.
     */
    public static final String TABLE = "t_ais_entity_cfg";
    /**
     *  实体配置软引用配置
     */
    public static final String REF_ENTITY = "ais_entity_cfg_ref";

    public static final String REF_TABLE = "t_ais_entity_cfg_ref";

    /**
     * id
     */
    public static final String KEY_ID = "id";

    /**
     * 实体编码
     */
    public static final String KEY_ENTITY_NUMBER = "entitynumber";

    /**
     * 需要索引的字段
     */
    public static final String KEY_CONFIG_FIELD = "entityfield";

    /**
     *  最后同步时间
     */
    public static final String KEY_LAST_SYN_TIME = "lastsyntime";
    /**
     *  修改时间
     */
    public static final String KEY_MODIFY_TIME = "modifytime";
    /**
     * 业务应用id
     */
    public static final String KEY_BIZ_APP_FID = "bizappid";
    /**
     *  关联的数据转换平台用于同步索引库的任务id
     */
    public static final String KEY_DTS_ID = "dtsid";
    /**
     * 是否启用实体
     */
    public static final String KEY_ENABLE = "enable";

    /**
     * 状态
     */
    public static final String KEY_STATUS = "status";

    /**
     * 创建人
     */
    public static final String KEY_CREATER = "creater";

    /**
     * 配置字段分隔符
     */
    public static final String SEP = ",\\s*";

    /**
     * 业务主题是否自动激活
     */
    public static final String KEY_AUTOACTIVATE = "autoActivate";

    /**
     * The private constructor stops this holder of constants from being instantiated.
     */
    private EntityConfigKey() {

    }

}
