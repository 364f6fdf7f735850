/*
 * Form plugin for a configuration record that marks one entity as searchable and picks the fields
 * to sync, at most 10. When data is bound it runs DtsManager.upgrade. For an existing record it
 * also saves the old enable flag and field list in the page cache and locks the entity choice. The
 * entity F7 list is limited to entities that are not blacklisted and are bound to menus of apps
 * and clouds that are not blacklisted. Changing the entity checks for a duplicate config and
 * rebuilds the field dropdown. Changing fields forces name or billno in and, once on a new record,
 * adds fast-search fields. Saving is gated by isCanSave; before the save it fills bizappid and
 * status, and after a successful save it refreshes caches and either creates or updates the linked
 * sync (dts) record. A record counts as new while its dtsid is null or 0.
 */
package kd.bos.ais.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ais.core.EntityConfigProxy;
import kd.bos.ais.core.db.DtsManager;
import kd.bos.ais.core.db.EntityBlackListManager;
import kd.bos.ais.core.db.EntityMetaManager;
import kd.bos.ais.core.db.MenuCache;
import kd.bos.ais.core.db.SearchEntityConfigCache;
import kd.bos.ais.core.db.SearchEntityUserCache;
import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.ais.model.FieldMeta;
import kd.bos.ais.model.SynStatusEnum;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.ais.util.DBQueryUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

public class SearchEntityConfigFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static Log log = LogFactory.getLog(SearchEntityConfigFormPlugin.class);

    /**
     * Matched exactly in beforeDoOperation but case-insensitively in afterDoOperation.
     */
    private static final String OPT_SAVE = "save";

    /**
     * Property of the selected entitynumber object that holds the entity type id; every lookup
     * here goes through EntityMetadataCache.getDataEntityTypeById with it.
     */
    private static final String ENTITY_ID = "dentityid";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 升级同步配置
        DtsManager.upgrade();

        // 保存旧的启用状态，同时判断是新增还是修改
        if (!isAdd()) {
            IDataModel model = this.getModel();
            boolean enable = (boolean) model.getValue("enable");
            // The page cache stores strings, so the flag is kept as "true" or "false";
            // fillSynStatus compares against "false" and treats a missing value (new record) like
            // a disabled one.
            this.getPageCache().put(this.getKeyOfEnable(), String.valueOf(enable));
            this.getPageCache().put(this.getKeyOfField(), (String) model.getValue("entityfield"));

            // 编辑状态不允许修改实体
            this.getView().setEnable(Boolean.FALSE, new String[] {"entitynumber"});
        }
        // Returns at once when no entity is chosen yet, as on a fresh add, leaving the dropdown
        // empty.
        setEntityFieldComboData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit entityNumberEdit = this.getView().getControl("entitynumber");
        // Only the entitynumber field gets this plugin as its F7 listener.
        entityNumberEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        List<QFilter> qFilterList = new ArrayList<>(1);
        if (StringUtils.equals(fieldKey, "entitynumber")) {
            List<String> notShowList = EntityBlackListManager.getEntityBlackList();
            if (!CollectionUtil.isNullOrEmpty(notShowList)) {
                qFilterList.add(new QFilter("number", "not in", notShowList));
            }
            List<String> hasMenuFormIdList = getHasMenuFormId();
            if (!CollectionUtil.isNullOrEmpty(hasMenuFormIdList)) {
                qFilterList.add(new QFilter("number", "in", hasMenuFormIdList));
            }
        }

        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        if (!qFilterList.isEmpty()) {
            // Appended to the list's existing QFilters rather than replacing them.
            showParameter.getListFilterParameter().getQFilters().addAll(qFilterList);
        }
    }

    /**
     * Reads every runtime menu with a form id and joins it to its app. It drops rows whose app id
     * or cloud id is a key in the run-mode blacklists, then lets MenuCache turn each form id and
     * params pair into a bill form id. The HashSet merges menus that open the same bill, so the
     * returned order carries no meaning.
     */
    private List<String> getHasMenuFormId() {
        long startTime = System.currentTimeMillis();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("menu.FFORMID as FFORMID, ");
        sql.append("menu.FPARAMS as FPARAMS, ");
        sql.append("app.FID as FAPPFID, ");
        sql.append("app.FBIZCLOUDID as FCLOUDFID ");
        sql.append("FROM T_META_MENURUNTIME menu ");
        sql.append("LEFT JOIN T_META_BIZAPP app ON app.FNUMBER=menu.FAPPID  ");
        // Skips menus whose form id is a single space.
        sql.append("WHERE FFORMID <> ' ' ");

        Map<String, String> cloudBlackListMap = RunModeServiceHelper.getCloudBlacklist();
        Set<String> cloudBlackListFidSet = cloudBlackListMap.keySet();
        Map<String, String> appBlackListMap = RunModeServiceHelper.getAppBlacklist();
        Set<String> appBlackListFidSet = appBlackListMap.keySet();

        ResultSetHandler<List<Map<String,String>>> action = rs -> {
            List<Map<String,String>> rows = new ArrayList<>(rs.getRow());
            while (rs.next()) {
                // 过滤黑名单里的应用
                String appFid = rs.getString("FAPPFID");
                String cloudFid = rs.getString("FCLOUDFID");
                if (cloudBlackListFidSet.contains(cloudFid) || appBlackListFidSet.contains(appFid)) {
                    continue;
                }
                Map<String,String> row = new HashMap<>(2);
                row.put("formId", rs.getString("FFORMID"));
                row.put("params", rs.getString("FPARAMS"));
                rows.add(row);
            }
            return rows;
        };
        List<Map<String,String>> list = DB.query(DBRoute.meta, sql.toString(), null, action);
        log.info(String.format("数据库查询绑定应用菜单的实体，耗时：%s毫秒", System.currentTimeMillis() - startTime));
        Set<String> result = new HashSet<>(list.size());
        for (Map<String, String> row : list) {
            result.add(MenuCache.getBillFormId(row.get("formId"), row.get("params")));
        }
        // Measured from the same startTime as the first log, so this figure includes the query
        // time.
        log.info(String.format("数据库查询绑定应用菜单的实体并解析billFormId，耗时：%s毫秒", System.currentTimeMillis() - startTime));
        return new ArrayList<>(result);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        // 判断选择实体的有效性
        String propertyName = args.getProperty().getName();
        if ("entitynumber".equals(propertyName)) {
            IDataModel model = this.getModel();

            String entityNumber = getSynEntityNumber();
            Long id = (Long) model.getValue("id");
            if (!checkEntityNumber(id, entityNumber)) {
                return;
            }

            setEntityFieldComboData();
            this.getModel().setValue("entityfield", "");
        } else if ("entityfield".equals(propertyName)) {
            // 内置字段name或者billno必填
            Set<String> fieldSet = this.addRequiredEntityField();
            // isAdd is checked first, so the once-only flag in hasCallAddOptionalField is set only
            // on new records. Later field edits on the same page add no more optional fields, so
            // the user can remove them.
            if (isAdd() && !this.hasCallAddOptionalField()) {
                // 新增时加入单据列表快速搜索中可配置的字段（在addOptionalField内做过滤）
                this.addOptionalField(fieldSet);
            }
        }
    }

    /**
     * 根据选择的单据类型设置同步联动字段的下拉选
     */
    private void setEntityFieldComboData() {
        // 获取所选Entity信息
        Object entity = this.getModel().getValue("entitynumber");
        if (entity == null) {
            return;
        }
        // Runs only when an entity is selected, because of the null check above.
        String entityId = ((DynamicObject) entity).getString(ENTITY_ID);
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = EntityMetadataCache.getDataEntityTypeById(entityId);
        } catch (Exception e) {
            log.warn(e);
            showConfigErrorNotification();
            return;
        }

        MulComboEdit entityFieldComboEdit = this.getControl("entityfield");
        DataEntityPropertyCollection ps = mainEntityType.getProperties();
        String entityNumber = mainEntityType.getName();
        // The entity's first property is used as the probe field for the usability check; an
        // unusable entity shows the error and keeps the previous dropdown items.
        if (!isCanConfig(entityNumber, ps.get(0).getName())) {
            showConfigErrorNotification();
            return;
        }

        // 过滤字段类型 过滤分录/图片/clob/blob
        Map<String, String> fieldNameMap = EntityMetaManager.get().getEntitySearchConfigableField(entityNumber);

        // 构造下拉选
        List<ComboItem> entityFieldItems = new ArrayList<>(fieldNameMap.size());
        for (Map.Entry<String, String> e : fieldNameMap.entrySet()) {
            // Map value becomes the displayed caption and map key becomes the stored item value,
            // so entityfield holds field numbers.
            ComboItem item = new ComboItem(new LocaleString(e.getValue()), e.getKey());
            entityFieldItems.add(item);
        }
        entityFieldComboEdit.setComboItems(entityFieldItems);
    }

    /**
     * 必填字段普通单据必添加编码，基础资料添加名称
     */
    private Set<String> addRequiredEntityField() {
        // Unpacks the comma-joined value into a set so that fields already present are not added
        // twice.
        String field = (String) getModel().getValue("entityfield");
        Set<String> fieldSet = EntityConfigProxy.unpackEntityField(field);

        // 内置字段name或者billno必填
        boolean change = false;
        String entityNumber = this.getSynEntityNumber();

        FormConfig formConfig = FormMetadataCache.getFormConfig(entityNumber);
        // Base data must carry name and other forms must carry billno, each only if the entity
        // metadata really has that property. For example, "number" on a bill with billno gives
        // {number, billno}, and the value is rewritten; if billno is already there, add returns
        // false and nothing is written.
        if (SearchTypeManager.get().isBaseData(formConfig.getModelType())) {
            if (isMetaHasEntityField(entityNumber, "name") && fieldSet.add("name")) {
                change = true;
            }
        } else {
            if (isMetaHasEntityField(entityNumber, "billno") && fieldSet.add("billno")) {
                change = true;
            }
        }
        log.info(String.format("ais config addRequiredEntityField()--entityNumber=%s, field=%s", entityNumber, fieldSet));
        if (change) {
            // The rewrite is bracketed by beginInit and endInit, the same way addOptionalField
            // writes the value.
            this.getModel().beginInit();
            this.getModel().setValue("entityfield", EntityConfigProxy.packEntityField(fieldSet));
            this.getModel().endInit();
        }
        return fieldSet;
    }

    /**
     * 添加单据列表快速搜索中可配置的字段
     */
    private void addOptionalField(Set<String> fieldSet) {
        boolean change = false;
        String entityNumber = this.getSynEntityNumber();
        // 可选字段=单据列表的快速搜索字段中可配置的字段
        List<FieldMeta> billListFastSearchFields = EntityMetaManager.get().getFastSearchFieldMeta(entityNumber);
        if (!CollectionUtil.isNullOrEmpty(billListFastSearchFields)) {
            Map<String, String> fieldNameMap = EntityMetaManager.get().getEntitySearchConfigableField(entityNumber);
            for (FieldMeta f : billListFastSearchFields) {
                if (fieldNameMap.containsKey(f.getNumber()) && fieldSet.add(f.getNumber())) {
                    change = true;
                }
            }
        }
        log.info(String.format("ais config addOptionalField()--entityNumber=%s, field=%s", entityNumber, fieldSet));
        if (change) {
            this.getModel().beginInit();
            this.getModel().setValue("entityfield", EntityConfigProxy.packEntityField(fieldSet));
            this.getModel().endInit();
        }
    }

    /**
     * 校验元数据中是否有配置的字段
     * @param entityNumber
     * @param field
     */
    private boolean isMetaHasEntityField(String entityNumber, String field) {
        // Looks up the property by name on the top-level entity type only.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection ps = mainEntityType.getProperties();
        return ps.get(field) != null;
    }

    /**
     * 是否可以配置
     * @param entityNumber
     * @param selectFields
     */
    private boolean isCanConfig(String entityNumber, String selectFields) {
        // Exceptions from the metadata check are logged and turn into false, so callers see "not
        // configurable" rather than an error.
        return isMetaUseable(entityNumber, selectFields);
    }

    /**
     * 元数据可用性
     */
    private boolean isMetaUseable(String entityNumber, String selectFields) {
        try {
            return EntityConfigProxy.isMetaUseable(entityNumber, selectFields);
        } catch (Exception e) {
            log.warn(String.format("实体%s的元数据有问题：%s", entityNumber, e.getMessage()), e);
            return false;
        }
    }

    /**
     * 配置异常提示展现
     */
    private void showConfigErrorNotification() {
        getView().showErrorNotification(ResManager.loadKDString("暂不支持配置该对象，请选择其它", "SearchEntityConfigFormPlugin_3", "bos-ais-formplugin"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        FormOperate form = (FormOperate) args.getSource();
        String operateKey = form.getOperateKey();

        if (OPT_SAVE.equals(operateKey)) {
            boolean canSave = isCanSave();
            args.setCancel(!canSave);
            if (canSave) {
                doBeforeSave();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String optKey = evt.getOperateKey();
        // Runs only after a successful save; isCanSave is checked again before the caches and sync
        // record are touched.
        if (evt.getOperationResult().isSuccess() && optKey.equalsIgnoreCase(OPT_SAVE)) {
            boolean canSave = isCanSave();
            if (canSave) {
                doAfterSave();
            }
        }
    }

    /**
     * 是否可以保存
     */
    private boolean isCanSave() {

        IDataModel model = this.getModel();
        // 实体不能为空
        String entityNumber = getSynEntityNumber();
        if (entityNumber == null || entityNumber.isEmpty()) {
            return false;
        }

        // 同步字段数量校验
        Long id = (Long) model.getValue("id");
        // checkValue only counts the fields in entityfield.
        if (!checkValue(id, entityNumber)) {
            return false;
        }

        String entityField = (String) model.getValue("entityfield");
        List<String> fieldList = new ArrayList<>(EntityConfigProxy.unpackEntityField(entityField));
        // 可用性校验:用字段列表中的第一个字段校验，没有字段时不能保存
        return !fieldList.isEmpty() && isCanConfig(entityNumber, fieldList.get(0));
    }

    /**
     * 保存前的操作
     */
    private void doBeforeSave() {
        IDataModel model = this.getModel();
        // 填充字段
        Object entity = model.getValue("entitynumber");
        // The cast relies on isCanSave having already rejected a missing entity.
        DynamicObject entityDM = ((DynamicObject) entity);
        String entityNumber = getSynEntityNumber();

        // 清空同步时间缓存
        EntityConfigProxy.removeSycTimeCache(entityNumber);

        this.fillAutoValue(entityDM, entityNumber);
    }

    /**
     * 保存成功后的操作
     */
    private void doAfterSave() {
        IDataModel model = this.getModel();
        String entityNumber = getSynEntityNumber();
        // 更新搜索实体列表缓存
        SearchEntityConfigCache.updateEntitySearchableCache(entityNumber, false);

        if (isAdd()) {
            doAfterAdd();
        } else {
            boolean enable = (boolean) model.getValue("enable");
            String configField = (String) model.getValue("entityfield");

            // 更新同步字段列表
            SearchEntityConfigCache.updateEntityFieldCache(entityNumber, configField);

            // 清空用户搜索实体缓存
            SearchEntityUserCache.get().removeAllCache();
            // 清空单据的meta缓存
            EntityMetaManager.get().removeBillFormMeta(entityNumber);
            EntityMetaManager.get().removeBillFormMetaWithOP(entityNumber);

            // 更新同步表的状态和同步字段
            String selectFields = String.join(",", Arrays.asList("id", "entityfield", "dtsid"));
            DynamicObject refDo = EntityConfigProxy.queryFromRefByEntityNumber(entityNumber, selectFields);
            // The primitive cast needs a non-null dtsid, which holds here because isAdd was false.
            long dtsId = (long)model.getValue("dtsid");
            // nluField is null when no reference record exists for this entity.
            String nluField = getString(refDo, "entityfield");
            EntityConfigProxy.updateDtsEntityField(dtsId, entityNumber, configField, nluField, enable);

            // 不启用时要更新同步表的状态
            if (!enable) {
                // The status update uses the config record's own id, not the dtsid.
                EntityConfigProxy.updateStatus((Long) model.getValue("id"), SynStatusEnum.DISABLE.getNumber());
            }
        }
    }

    /**
     * 校验保存的值是否正确
     *
     * @param id
     * @param entityNumber
     */
    private boolean checkValue(Long id, String entityNumber) {
        IDataModel model = this.getModel();
        String entityField = (String) model.getValue("entityfield");
        return checkEntityField(entityField);
    }

    /**
     * 查询是否重复的实体ID
     *
     * @param id
     * @param entityNumber
     */
    private boolean checkEntityNumber(Long id, String entityNumber) {
        // 新增时查重实体编号
        if (id == null || id == 0) {
            String selectFields = "id";
            DynamicObject existedDo = EntityConfigProxy.queryByEntityNumber(entityNumber, selectFields);
            if (existedDo != null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前对象已经存在，可在列表中直接编辑或选择其它", "SearchEntityConfigFormPlugin_4", "bos-ais-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验联动字段
     *
     * @param entityField
     */
    private boolean checkEntityField(String entityField) {
        // Splits on commas with optional following spaces and counts only non-blank parts, so "a,
        // b,,c" counts 3; 11 or more shows the tip and fails.
        String[] split = entityField.split(",\\s*");

        int count = 0;
        for (String s : split) {
            if (!StringUtils.isBlank(s)) {
                count++;
            }
        }

        if (count > 10) {
            this.getView().showTipNotification(ResManager.loadKDString("同步字段不能选择超过10个字段！","SearchEntityConfigFormPlugin_2","bos-ais-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 添加逻辑
     */
    private void doAfterAdd() {
        IDataModel model = this.getModel();
        String configField = (String) model.getValue("entityfield");
        // 配置表主键
        long cfgPk = (long) model.getValue("id");

        String entityNumber = getSynEntityNumber();
        boolean enable = (boolean) model.getValue("enable");

        // 添加联动表
        long dtsPk = EntityConfigProxy.doAfterAddCfg(cfgPk, entityNumber, configField, enable);

        // 保存联动表的ID到自然语言配置表
        EntityConfigProxy.updateDtsPk(cfgPk, dtsPk);
    }

    /**
     * 填充自动填充字段的值
     */
    private void fillAutoValue(DynamicObject entity, String entityNumber) {
        // 填充字段：所属应用
        fillBizAppId(entity);

        // 填充字段：同步状态
        this.fillSynStatus(entityNumber);
    }

    /**
     * 填充所属应用字段
     *
     * @param entity
     */
    private void fillBizAppId(DynamicObject entity) {
        // 获取所选Entity信息
        String entityId = entity.getString(ENTITY_ID);
        MainEntityType mainEntityType = null;
        try {
            // On failure it shows the config error and leaves bizappid unchanged; the save itself
            // is not cancelled here.
            mainEntityType = EntityMetadataCache.getDataEntityTypeById(entityId);
        } catch (Exception e) {
            log.warn(e);
            showConfigErrorNotification();
            return;
        }

        this.getModel().setValue("bizappid", DBQueryUtil.queryBizAppFidByTypeNumber(mainEntityType.getName()));
    }

    /**
     * 填充同步状态字段
     */
    private void fillSynStatus(String entityNumber) {
        IDataModel model = this.getModel();
        String oldEnable = this.getPageCache().get(getKeyOfEnable());
        boolean enable = (boolean) model.getValue("enable");
        if (!enable) {
            model.setValue("status", SynStatusEnum.DISABLE.getNumber());
        } else {
            if (oldEnable == null || "false".equals(oldEnable)) {
                model.setValue("status", SynStatusEnum.ING.getNumber());
            }
            String newField = (String) model.getValue("entityfield");
            String oldField = this.getPageCache().get(getKeyOfField());
            // 同步字段改变时要重新同步
            if (!newField.equals(oldField)) {
                model.setValue("status", SynStatusEnum.ING.getNumber());
            }
        }
    }

    /**
     * 是否是新增
     */
    private boolean isAdd() {
        // Decided by the linked sync record id, not by the config id that checkEntityNumber uses.
        Long dtsPk = (Long) this.getModel().getValue("dtsid");
        return dtsPk == null || dtsPk.equals(0L);
    }

    /**
     * 获取实体的编码
     */
    private String getSynEntityNumber() {
        IDataModel model = this.getModel();
        Object entity = model.getValue("entitynumber");
        if (entity == null) {
            return null;
        }
        DynamicObject entityDM = (DynamicObject) entity;
        String entityId = entityDM.getString(ENTITY_ID);
        MainEntityType entityType = EntityMetadataCache.getDataEntityTypeById(entityId);
        return entityType.getName();
    }

    private String getKeyOfEnable() {
        return "enable.old.value";
    }

    private String getKeyOfField() {
        return "field.old.value";
    }

    /**
     * 是否已调用过addOptionalField，首次调用时在页面缓存中记下标记
     */
    private boolean hasCallAddOptionalField() {
        String cacheKey = "ais.field.opt.call";
        String v = this.getPageCache().get(cacheKey);
        // Only the key's presence counts; the stored "1" is never read.
        if (v != null) {
            return true;
        }
        this.getPageCache().put(cacheKey, "1");
        return false;
    }

    private static String getString(DynamicObject dmo, String propertyName) {
        // Tolerates a missing record and returns null.
        return dmo == null ? null : dmo.getString(propertyName);
    }
}
