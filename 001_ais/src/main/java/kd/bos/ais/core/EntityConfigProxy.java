/*
 * Stores and maintains ais_entity_cfg configs, their companion ais_entity_cfg_ref records, the
 * ais_entity_relation links between the two, and the data_sync_config rows that both point to
 * through dtsid. Adding or enabling a config creates a data_sync_config row or merges fields into
 * one, and sets status to DONE at once when the entity has no rows. Deleting removes configs and
 * relations, plus any ref or data_sync_config row nothing references any more, inside a new
 * transaction. Field lists are stored as comma-wrapped strings built by packEntityField and read
 * by unpackEntityField, and merges are set unions over them. A static map caches the last sync
 * time written to the database, and an optional DtsConfigContext lets one batch see records it has
 * just created without reading them back.
 */
package kd.bos.ais.core;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.ais.core.db.ConfigRelationManager;
import kd.bos.ais.core.db.DtsManager;
import kd.bos.ais.core.db.EntityMetaManager;
import kd.bos.ais.core.db.SearchEntityConfigCache;
import kd.bos.ais.core.db.SearchEntityUserCache;
import kd.bos.ais.core.searcher.BillFormSearcher;
import kd.bos.ais.model.DtsConfigContext;
import kd.bos.ais.model.Entry;
import kd.bos.ais.model.SynStatusEnum;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.ais.util.DBQueryUtil;
import kd.bos.ais.util.DtsUtil;
import kd.bos.ais.util.OrmUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 实体配置的数据操作类
 */
public abstract class EntityConfigProxy {

    private static Log log = LogFactory.getLog(EntityConfigProxy.class);

    /**
     * Maps "<account key>_<entity number>" to the timestamp last written to the database by
     * updateLastSyncTime with forceUpdate false. It is static, so every caller in the JVM shares
     * it, and ConcurrentHashMap allows concurrent get and put. clearSycTimeCache empties it for
     * all accounts at once; removeSycTimeCache drops a single key.
     */
    private static Map<String, Long> lastSycTime = new ConcurrentHashMap<>();

    /**
     * Returns the first ais_entity_cfg row for the number, or null when none matches. If duplicate
     * configs exist, the result is whichever row the query returns first.
     */
    public static DynamicObject queryByEntityNumber(String entityNumber, String selectFields) {
        DynamicObjectCollection doc = queryByEntityNumber(Collections.singletonList(entityNumber), selectFields);
        return doc.isEmpty() ? null : doc.get(0);
    }

    /**
     * The entity numbers become a single IN filter, so only the numbers that have a row appear in
     * the result.
     */
    public static DynamicObjectCollection queryByEntityNumber(List<String> entityNumbers, String selectFields) {
        QFilter[] filters = {
                new QFilter("entitynumber", "in", entityNumbers)
        };
        ORM orm = ORM.create();
        return orm.query("ais_entity_cfg", selectFields, filters);
    }

    /**
     * Puts the entitynumber IN filter first and copies the caller's filters after it into one
     * array for the query. A null or empty filters array falls back to the two-argument overload,
     * so the result is never built without the entity-number filter.
     */
    public static DynamicObjectCollection queryByEntityNumber(List<String> entityNumbers, String selectFields, QFilter[] filters) {
        if (filters == null || filters.length == 0) {
            return queryByEntityNumber(entityNumbers, selectFields);
        }
        QFilter[] allFilters = new QFilter[filters.length + 1];
        allFilters[0] = new QFilter("entitynumber", "in", entityNumbers);
        System.arraycopy(filters, 0, allFilters, 1, filters.length);
        ORM orm = ORM.create();
        return orm.query("ais_entity_cfg", selectFields, allFilters);
    }

    /**
     * 查询时优先从ctx的数据中找
     *
     * @param entityNumbers
     * @param selectFields
     * @param ctx
     * @return
     */
    public static List<DynamicObject> queryByEntityNumber(List<String> entityNumbers, String selectFields, DtsConfigContext ctx) {
        return queryByEntityNumber(true, entityNumbers, selectFields, ctx);
    }

    /**
     * Looks in ctx first and queries only the numbers that ctx lacks. Example: asking for A, B and
     * C when ctx holds only A queries B and C, then appends their rows to the list that ctx
     * returned. A null ctx, or nothing found in it, means one plain query for every number.
     */
    public static List<DynamicObject> queryByEntityNumber(boolean fromCfg, List<String> entityNumbers, String selectFields, DtsConfigContext ctx) {
        if (ctx == null) {
            return queryByEntityNumber(fromCfg, entityNumbers, selectFields);
        }
        // fromCfg chooses the config store of the context or its ref store, matching the table
        // used by the database fallback.
        List<DynamicObject> inCtx = fromCfg ? ctx.getConfig(entityNumbers) : ctx.getRef(entityNumbers);
        if (CollectionUtil.isNullOrEmpty(inCtx)) {
            return queryByEntityNumber(fromCfg, entityNumbers, selectFields);
        }
        List<String> inCtxEntityNumbers = OrmUtil.getStringValue(inCtx, "entitynumber");
        // Entity numbers asked for but absent from the context rows; when this is empty the
        // context answer is complete and no query runs.
        List<String> notInCtxEntityNumbers = CollectionUtil.findNotHaveOfString(entityNumbers, new HashSet<>(inCtxEntityNumbers));
        if (CollectionUtil.isNullOrEmpty(notInCtxEntityNumbers)) {
            return inCtx;
        }
        // Only the missing numbers reach the database, and its rows are added after the context
        // rows in the same list.
        DynamicObjectCollection inDb = queryByEntityNumber(fromCfg, notInCtxEntityNumbers, selectFields);
        inCtx.addAll(inDb);
        return inCtx;
    }

    /**
     * fromCfg true reads ais_entity_cfg and false reads ais_entity_cfg_ref, with the same field
     * selection and entity-number filter.
     */
    public static DynamicObjectCollection queryByEntityNumber(boolean fromCfg, List<String> entityNumbers, String selectFields) {
        QFilter[] filters = {
                new QFilter("entitynumber", "in", entityNumbers)
        };
        ORM orm = ORM.create();
        return orm.query(fromCfg ? "ais_entity_cfg" : "ais_entity_cfg_ref", selectFields, filters);
    }

    /**
     * Primary-key lookup on ais_entity_cfg; ids that match no row are simply absent from the
     * result.
     */
    public static DynamicObjectCollection queryByPkid(Object[] pkids, String selectFields) {
        QFilter[] filters = {
                new QFilter("id", "in", pkids)
        };
        ORM orm = ORM.create();
        return orm.query("ais_entity_cfg", selectFields, filters);
    }

    public static DynamicObjectCollection queryFromRefByEntityNumber(List<String> entityNumbers, String selectFields) {
        return queryByEntityNumber(false, entityNumbers, selectFields);
    }

    public static DynamicObject queryFromRefByEntityNumber(String entityNumber, String selectFields) {
        DynamicObjectCollection doc = queryByEntityNumber(false, Collections.singletonList(entityNumber), selectFields);
        return doc.isEmpty() ? null : doc.get(0);
    }

    /**
     * 查询关联实体数据时，优先从ctx中获取
     *
     * @param entityNumber
     * @param selectFields
     * @param ctx
     * @return
     */
    public static DynamicObject queryFromRefByEntityNumber(String entityNumber, String selectFields, DtsConfigContext ctx) {
        // A ref held in the context wins; the database is read only when ctx is null or holds no
        // ref for this number.
        DynamicObject e = ctx != null ? ctx.getRef(entityNumber) : null;
        if (e == null) {
            e = queryFromRefByEntityNumber(entityNumber, selectFields);
        }
        return e;
    }

    public static List<DynamicObject> queryFromRefByEntityNumber(List<String> entityNumbers, String selectFields, DtsConfigContext ctx) {
        return queryByEntityNumber(false, entityNumbers, selectFields, ctx);
    }


    /**
     * Entity numbers whose config status is SynStatusEnum.ING.
     */
    public static List<String> queryTransferringEntityNumber() {
        return queryByStatus(SynStatusEnum.ING);
    }

    /**
     * Uses QueryServiceHelper, so the rows are plain query results. The returned list follows
     * query order and repeats a number if duplicate configs share it.
     */
    public static List<String> queryByStatus(SynStatusEnum status) {
        String selectFields = String.join(",", Arrays.asList(
                "id",
                "entitynumber"
        ));
        DynamicObjectCollection list = QueryServiceHelper.query("ais_entity_cfg", selectFields,
                new QFilter[]{
                        new QFilter("status", "=", status.getNumber())
                }
        );
        List<String> numbers = new ArrayList<>(list.size());
        for (DynamicObject e : list) {
            numbers.add(e.getString("entitynumber"));
        }
        return numbers;
    }

    /**
     * A null or empty key array returns an empty list without touching the database.
     */
    public static List<String> queryCfgEntityNumber(Object[] cfgPks) {
        if (cfgPks == null || cfgPks.length == 0) {
            return new ArrayList<>(0);
        }
        String selectFields = String.join(",", Arrays.asList(
                "id",
                "entitynumber"
        ));
        DynamicObjectCollection dos = EntityConfigProxy.queryByPkid(cfgPks, selectFields);
        List<String> entityNumbers = new ArrayList<>(dos.size());
        for (DynamicObject e : dos) {
            entityNumbers.add(e.getString("entitynumber"));
        }
        return entityNumbers;
    }

    /**
     * Reads every config with no filter and pairs each entity number with its bizappid in query
     * order.
     */
    public static List<Entry<String, String>> getAllCfgEntityNumber() {
        String selectFields = "entitynumber,bizappid";
        DynamicObjectCollection doc = QueryServiceHelper.query("ais_entity_cfg", selectFields, null);
        return doc.stream()
                .map(e -> new Entry<>(e.getString("entitynumber"), e.getString("bizappid")))
                .collect(Collectors.toList());
    }

    /**
     * 重新建立全文搜索索引，将配置状态置为同步中后重新启用同步配置。
     *
     * @param pks
     */
    public static void rebuildIndex(Object[] pks) {
        // The whole sync-time cache is cleared, and data_sync_config rows deleted from under
        // configs or refs are recreated, before the selected configs are reset.
        clearSycTimeCache();
        fixDeletedDts();
        String selectFields = String.join(",", Arrays.asList(
                "id",
                "dtsid",
                "entitynumber",
                "enable",
                "status",
                "modifytime"
        ));
        DynamicObjectCollection doc = queryByPkid(pks, selectFields);
        // Sized by the rows actually found, so keys in pks with no config leave no empty slot.
        Object[] dtsPks = new Object[doc.size()];
        int i = 0;
        for (DynamicObject e : doc) {
            String entityNumber = e.getString("entitynumber");
            // Each rebuilt entity loses its cached sync time and is marked not searchable until a
            // later sync time write marks it searchable again.
            removeSycTimeCache(entityNumber);
            SearchEntityConfigCache.updateEntitySearchableCache(entityNumber, false);
            e.set("enable", Boolean.TRUE);
            e.set("status", SynStatusEnum.ING.getNumber());
            e.set("modifytime", new Date());
            // Collects the data_sync_config key of each config so both enable toggles below act on
            // exactly these rows.
            dtsPks[i] = e.getLong("dtsid");
            ++i;
        }
        // 先将同步配置状态设置成停用，立即生效，待配置同步数据更新完成后，再设置成启用
        DtsManager.updateEnable(dtsPks, false);

        // The configs are saved with enable true, status ING and a new modifytime while their
        // data_sync_config rows are still disabled.
        SaveServiceHelper.update(doc.toArray(new DynamicObject[0]));

        try {
            // Pauses 700 ms between disabling and re-enabling the data_sync_config rows. An
            // interrupt ends the pause early, restores the interrupt flag, and the method still
            // goes on to re-enable.
            Thread.sleep(700);
        } catch (InterruptedException ex) {
            // 恢复中断标志位，复原现场
            Thread.currentThread().interrupt();
        }

        // Re-enables the same data_sync_config rows that were disabled above.
        DtsManager.updateEnable(dtsPks, true);

        // reBuildIndex之后，要处理相应的同步状态
        for (DynamicObject e : doc) {
            // An entity with no rows is moved straight to DONE with a fresh sync time; entities
            // with rows stay ING.
            dealSyncStatus(e.getString("entitynumber"));
        }
        // 清除可搜索的数据权限缓存
        SearchEntityUserCache.get().removeAllCache();
    }

    /**
     * 启用或停用表单对应的配置数据
     *
     * @param pks
     * @param enable
     */
    public static void enable(Object[] pks, Boolean enable) {
        // Clears cached sync times for all entities before the state changes.
        clearSycTimeCache();
        String selectFields = String.join(",", Arrays.asList(
                "id",
                "dtsid",
                "entitynumber",
                "modifytime",
                "enable",
                "status"
        ));
        DynamicObjectCollection doc = queryByPkid(pks, selectFields);
        enable(doc, enable);
    }

    /**
     * enable true sets status ING and false sets DISABLE. When enabling, configs already enabled
     * and DONE are left alone. When disabling, entities that also have an ais_entity_cfg_ref
     * record keep their data_sync_config row and config values, yet they remain in toModifyList
     * and are passed to the save with their loaded values.
     */
    public static void enable(DynamicObjectCollection doc, Boolean enable) {
        String status;
        if (enable) {
            status = SynStatusEnum.ING.getNumber();
        } else {
            status = SynStatusEnum.DISABLE.getNumber();
        }
        // When enabling, this drops configs that are already enabled and DONE; when disabling,
        // every loaded config stays.
        List<DynamicObject> toModifyList = getToModify(doc, enable);

        List<Object> dtsPks = new ArrayList<>(toModifyList.size());
        List<String> entityNumbers = toModifyList.stream().map(e -> e.getString("entitynumber")).collect(Collectors.toList());
        Set<String> canNotDisableNumbers;
        if (!enable) {
            // Only disabling checks ais_entity_cfg_ref; enabling never skips an entity.
            canNotDisableNumbers = getInRefEntityNumber(entityNumbers);
        } else {
            canNotDisableNumbers = new HashSet<>(0);
        }
        for (DynamicObject e : toModifyList) {
            String entityNumber = e.getString("entitynumber");
            // A skipped entity keeps its cache entries and adds no dtsid, so its data_sync_config
            // row is not toggled.
            if (!enable && canNotDisableNumbers.contains(entityNumber)) {
                continue;
            }
            removeSycTimeCache(entityNumber);
            SearchEntityConfigCache.updateEntitySearchableCache(entityNumber, false);
            e.set("enable", enable);
            e.set("status", status);
            e.set("modifytime", new Date());
            dtsPks.add(e.getLong("dtsid"));
        }
        // 先将同步配置状态设置成停用，立即生效，待配置同步数据更新完成后，再设置成启用
        DtsManager.updateEnable(dtsPks.toArray(new Object[dtsPks.size()]), enable);

        // The save runs after the data_sync_config toggle, so the sync rows change state first.
        SaveServiceHelper.update(toModifyList.toArray(new DynamicObject[0]));

        // Only enabling checks for empty entities; a disabled config keeps status DISABLE.
        if (enable) {
            // 启用时，没有数据的实体直接将同步状态更新为已同步
            for (DynamicObject e : toModifyList) {
                dealSyncStatus(e.getString("entitynumber"));
            }
        }
        // 清除可搜索的数据权限缓存
        SearchEntityUserCache.get().removeAllCache();
    }

    /**
     * Disabling returns the same list. Enabling copies only the rows that need work. Example: rows
     * (enable true, DONE), (enable true, ING) and (enable false, DONE) keep the second and third.
     */
    private static List<DynamicObject> getToModify(List<DynamicObject> list, Boolean enable) {
        if (!enable) {
            return list;
        }
        List<DynamicObject> toModifyList = new ArrayList<>(list.size());
        for (DynamicObject e : list) {
            if (e.getBoolean("enable") && SynStatusEnum.DONE.getNumber().equals(e.getString("status"))) {
                continue;
            }
            toModifyList.add(e);
        }
        return toModifyList;
    }

    /**
     * 在关联实体中存在的实体编号
     *
     * @param entityNumbers
     * @return
     */
    private static Set<String> getInRefEntityNumber(List<String> entityNumbers) {
        String selectFields = String.join(",", Arrays.asList(
                "id",
                "entitynumber"
        ));
        // Looks only at ais_entity_cfg_ref, with no context, so a ref created earlier in the same
        // batch counts only once it is saved.
        DynamicObjectCollection doc = queryFromRefByEntityNumber(entityNumbers, selectFields);
        return doc.stream().map(e -> e.getString("entitynumber")).collect(Collectors.toSet());
    }

    /**
     * Creates an unsaved in-memory ais_entity_cfg object. It also serves as a carrier for partial
     * updates and for rows copied out of data sets, including ref rows.
     */
    public static DynamicObject createEmptyCfg() {
        return BusinessDataServiceHelper.newDynamicObject("ais_entity_cfg");
    }

    /**
     * 升级时修复实体配置：清理重复的配置和无效的字段，并补齐缺失的同步配置
     */
    public static void upgrade() {
        // Steps run in order: fill default enable values, collapse duplicate configs and refs,
        // delete refs and data_sync_config rows nothing references, strip unusable fields, give
        // refs missing sync rows one, then rebuild sync rows for configs lacking them. Any
        // exception skips the remaining steps and is only logged.
        try {
            updateDefaultEnableValue();
            dealRepeatCfg();
            dealRepeatRef();
            // A null key array deletes no config; only refs and data_sync_config rows left without
            // references after the duplicate cleanup are removed.
            EntityConfigProxy.deleteAllDataByPk(null);

            removeCfgEntryField();
            removeDtsEntryField();
            fixRefDts();

            // Configs whose dtsid matches no data_sync_config row, including configs with dtsid 0.
            DynamicObjectCollection toUpgradeCfgDoc = findToUpgradeCfg();
            // Removes unusable configs from the collection in place, so only the survivors get new
            // sync rows below, created disabled.
            deleteWrongCfg(toUpgradeCfgDoc);
            doAfterAddCfg(toUpgradeCfgDoc, Boolean.FALSE);
        } catch (Exception e) {
            log.warn("ais fix cfg error." + e.getMessage(), e);
        }
    }

    public static void doAfterAddCfg(DynamicObjectCollection doc) {
        doAfterAddCfg(doc, Boolean.TRUE);
    }

    /**
     * Handles a batch of newly saved configs. Each one goes through the per-config overload with
     * one shared context, so later rows can reuse refs and sync rows created for earlier ones.
     * Then dtsid, enable, bizappid and status are set on every config and all are saved in one
     * update. An empty or null batch does nothing.
     */
    public static void doAfterAddCfg(DynamicObjectCollection doc, Boolean enable) {
        if (CollectionUtil.isNullOrEmpty(doc)) {
            return;
        }
        clearSycTimeCache();
        List<String> entityNumbers = doc.stream().map(e -> e.getString("entitynumber")).collect(Collectors.toList());
        // A number with no business app entry in the map gets a null bizappid.
        Map<String, String> appIdMap = DBQueryUtil.queryBizAppFidByTypeNumber(entityNumbers.toArray(new String[entityNumbers.size()]));

        // One context for the whole batch; it lives only for this call.
        DtsConfigContext ctx = new DtsConfigContext();
        for (DynamicObject cfg : doc) {
            String entityNumber = cfg.getString("entitynumber");
            String entityFields = cfg.getString("entityfield");
            // The primary key must be a Long, because getPkValue is cast before unboxing to the
            // long parameter.
            long dtsPk = doAfterAddCfg((Long) cfg.getPkValue(), entityNumber, entityFields, enable, ctx);
            cfg.set("dtsid", dtsPk);
            cfg.set("enable", enable);
            cfg.set("bizappid", appIdMap.get(entityNumber));
            if (enable) {
                cfg.set("status", SynStatusEnum.ING.getNumber());
            } else {
                cfg.set("status", SynStatusEnum.DISABLE.getNumber());
            }
        }
        // All configs are saved together after the loop, so a failure partway leaves this batch's
        // dtsid and status fields unsaved.
        SaveServiceHelper.update(doc.toArray(new DynamicObject[doc.size()]));
        clearSycTimeCache();
        // Marks every entity of the batch not searchable in SearchEntityConfigCache.
        SearchEntityConfigCache.updateEntitySearchableCache(entityNumbers, false);
    }

    /**
     * 查找同一个实体编号对应多条配置的情况，用于清理冗余的配置
     *
     * @return
     */
    public static DynamicObjectCollection findRepeatCfg() {
        // Config fields include creater, which dealRepeatCfg uses to tell preset configs from
        // user-added ones.
        List<String> fields = Arrays.asList(
                "id",
                "entitynumber",
                "entityfield",
                "dtsid",
                "creater"
        );
        return findRepeatCfg("ais_entity_cfg", fields);
    }

    /**
     * 查找同一个实体编号对应多条关联实体的情况，用于清理
     *
     * @return
     */
    public static DynamicObjectCollection findRepeatRef() {
        // Ref rows carry dtsid, which dealRepeatRef uses to choose the row to keep.
        List<String> fields = Arrays.asList(
                "id",
                "entitynumber",
                "dtsid"
        );
        return findRepeatCfg("ais_entity_cfg_ref", fields);
    }

    /**
     * Self-joins the given entity on entitynumber and keeps pairs with different ids, so only rows
     * whose number appears on another row survive. A row in a group of n appears n-1 times; the
     * pks set keeps one copy. Example: three rows for number X give six pairs, and each id is kept
     * once. Here entityNumber names the entity queried, ais_entity_cfg or ais_entity_cfg_ref.
     */
    private static DynamicObjectCollection findRepeatCfg(String entityNumber, List<String> fields) {
        DynamicObjectCollection doc = new DynamicObjectCollection();
        String[] fieldArr = fields.toArray(new String[fields.size()]);
        String cfgSelectFields = String.join(",", fields);
        final String algoKey = EntityConfigProxy.class.getName();
        try (DataSet aDataSet = QueryServiceHelper.queryDataSet(algoKey, entityNumber,
                cfgSelectFields, null, null)) {

            try (DataSet bDataSet = QueryServiceHelper.queryDataSet(algoKey, entityNumber,
                    cfgSelectFields, null, null)) {

                // INNER join, so numbers with a single row drop out after the id filter.
                JoinDataSet joinDataSet = aDataSet.join(bDataSet, JoinType.INNER);
                try (DataSet ds = joinDataSet
                        .on("entitynumber", "entitynumber")
                        .select(fieldArr, new String[]{"id as bid"}).finish()) {

                    // Removes each row paired with itself, leaving only true duplicates.
                    try (DataSet filterDS = ds.filter("id!=bid")) {
                        Set<Object> pks = new HashSet<>(10);
                        while (filterDS.hasNext()) {
                            Row row = filterDS.next();
                            Object pk = row.get("id");
                            // Set.add returns false for an id already collected, which prevents
                            // adding the same row twice.
                            if (pks.add(pk)) {
                                DynamicObject dm = createEmptyCfg();
                                for (String f : fieldArr) {
                                    dm.set(f, row.get(f));
                                }
                                doc.add(dm);
                            }
                        }
                    }
                }
            }
        }
        return doc;
    }

    /**
     * 查找没有同步配置的实体配置，用于升级时重新创建同步配置.
     *
     * @return
     */
    public static DynamicObjectCollection findToUpgradeCfg() {
        // The lambda fills a fresh config with enable false, status ING and lastsyntime now, so
        // these rows look like disabled configs waiting for sync.
        List<String> fields = Arrays.asList(
                "id",
                "entitynumber",
                "entityfield",
                "dtsid"
        );
        return EntityConfigProxy.findToInsertDtsEntity("ais_entity_cfg", fields, row -> {
            DynamicObject dm = createEmptyCfg();
            for (String f : fields) {
                dm.set(f, row.get(f));
            }
            dm.set("enable", Boolean.FALSE);
            dm.set("modifytime", new Date());
            dm.set("bizappid", "");
            dm.set("status", SynStatusEnum.ING.getNumber());
            dm.set("lastsyntime", System.currentTimeMillis());
            return dm;
        });
    }

    /**
     * 为缺少同步配置的关联实体补建同步配置
     */
    private static void fixRefDts() {
        // Refs whose dtsid matches no data_sync_config row; without any, nothing is queried or
        // saved.
        DynamicObjectCollection doc = findToFixRef();
        if (doc.isEmpty()) {
            return;
        }
        List<String> entityNumbers = doc.stream().map(e -> e.getString("entitynumber")).collect(Collectors.toList());
        String dtsSelectFields = String.join(",", Arrays.asList(
                "id",
                "entitynumber",
                "entityfields"
        ));
        DynamicObjectCollection existedDts = DtsManager.query(entityNumbers.toArray(new String[entityNumbers.size()]), dtsSelectFields);
        // Existing data_sync_config rows are matched to refs by entity number. Two such rows with
        // the same number make Collectors.toMap throw IllegalStateException, which upgrade catches
        // and logs.
        Map<String, DynamicObject> existedDtsMap = existedDts.stream().collect(Collectors.toMap(e -> e.getString("entitynumber"), e -> e));

        List<DynamicObject> toInsertDts = new ArrayList<>(doc.size());
        // Reserves one new id per ref, but ids are used only by refs with neither a matching row
        // nor a stored dtsid. Example: three refs, where only the second has dtsid 0, use
        // newDtsId[0] and leave the other two unused.
        long[] newDtsId = DtsManager.genId(doc.size());

        int i = 0;
        for (DynamicObject e : doc) {
            String entityNumber = e.getString("entitynumber");
            long dtsId;

            DynamicObject dtsDo = existedDtsMap.get(entityNumber);
            if (dtsDo == null) {
                dtsId = e.getLong("dtsid");
                // A non-zero dtsid whose row is gone is reused, so the new sync row gets back its
                // old key.
                if (dtsId == 0L) {
                    dtsId = newDtsId[i];
                    ++i;
                }
                dtsDo = DtsManager.createDtsDO(dtsId, entityNumber, e.getString("entityfield"), true);
                toInsertDts.add(dtsDo);
            } else {
                dtsId = dtsDo.getLong("id");
            }
            e.set("dtsid", dtsId);
        }
        // The new sync rows are inserted before the refs are saved with their dtsid.
        DtsManager.justInsert(toInsertDts);
        SaveServiceHelper.update(doc.toArray(new DynamicObject[doc.size()]));
    }

    /**
     * @return 待修复同步配置的关联实体
     */
    public static DynamicObjectCollection findToFixRef() {
        // Builds real ais_entity_cfg_ref objects, unlike the config lookups, so the refs can be
        // saved back directly.
        List<String> fields = Arrays.asList(
                "id",
                "entitynumber",
                "entityfield",
                "dtsid"
        );
        return findToInsertDtsEntity("ais_entity_cfg_ref", fields, row -> {
            DynamicObject dm = BusinessDataServiceHelper.newDynamicObject("ais_entity_cfg_ref");
            for (String f : fields) {
                dm.set(f, row.get(f));
            }
            return dm;
        });
    }

    /**
     * 遍历可搜索的实体配置，将其中没有同步配置的进行收集，供外部直接使用
     *
     * @param entityNumber
     * @param fields
     * @param rowConsumer  将Row转换成DynamicObject的方法
     * @return
     */
    public static DynamicObjectCollection findToInsertDtsEntity(String entityNumber, List<String> fields, Function<Row, DynamicObject> rowConsumer) {
        // Left-joins the given entity to data_sync_config on dtsid = id and keeps rows with no
        // match, covering dtsid 0 and keys whose row is deleted. rowConsumer turns each kept row
        // into the object returned; no deduplication is applied.
        DynamicObjectCollection doc = new DynamicObjectCollection();
        String[] fieldArr = fields.toArray(new String[fields.size()]);
        String cfgSelectFields = String.join(",", fields);
        final String algoKey = EntityConfigProxy.class.getName();
        try (DataSet cfgDataSet = QueryServiceHelper.queryDataSet(algoKey, entityNumber,
                cfgSelectFields, null, null)) {

            try (DataSet dtsDataSet = QueryServiceHelper.queryDataSet(algoKey, "data_sync_config",
                    "id", null, null)) {

                // A left join keeps every source row; the alias lets the filter test whether the
                // right side matched.
                JoinDataSet joinDataSet = cfgDataSet.leftJoin(dtsDataSet);
                String dtsPkAlias = "dtsTablePk";
                try (DataSet ds = joinDataSet
                        .on("dtsid", "id")
                        .select(fieldArr, new String[]{String.format("%s as %s", "id", dtsPkAlias)}).finish()) {

                    try (DataSet filterDS = ds.filter(dtsPkAlias + " is null")) {
                        while (filterDS.hasNext()) {
                            Row row = filterDS.next();
                            doc.add(rowConsumer.apply(row));
                        }
                    }
                }
            }
        }
        return doc;
    }

    /**
     * 清理同一个实体的重复配置，确保只保留一条配置
     */
    public static void dealRepeatCfg() {
        // Nothing to do when no entity number has more than one config.
        DynamicObjectCollection repeatCfgDoc = findRepeatCfg();
        if (CollectionUtil.isNullOrEmpty(repeatCfgDoc)) {
            return;
        }
        // Each group holds every duplicate config for one entity number and is collapsed on its
        // own.
        Map<String, DynamicObjectCollection> group = groupByEntityNumber(repeatCfgDoc);
        for (Map.Entry<String, DynamicObjectCollection> e : group.entrySet()) {
            dealRepeatCfg(e.getValue());
        }
    }


    /**
     * 删除同一个实体对应的多条不同的重复的实体配置，保留一条，
     */
    public static void dealRepeatRef() {
        DynamicObjectCollection repeatRefDoc = findRepeatRef();
        if (CollectionUtil.isNullOrEmpty(repeatRefDoc)) {
            return;
        }
        Map<String, DynamicObjectCollection> group = groupByEntityNumber(repeatRefDoc);
        for (Map.Entry<String, DynamicObjectCollection> e : group.entrySet()) {
            dealRepeatRef(e.getValue());
        }
    }

    /**
     * A group with at least one user-added config keeps that config; otherwise the first preset
     * config is kept.
     */
    private static void dealRepeatCfg(DynamicObjectCollection list) {
        int userAddCfgIndex = indexOfUserAddCfg(list);
        if (userAddCfgIndex < 0) {
            dealAllPresetRepeatCfg(list);
        } else {
            dealMixRepeatCfg(list, userAddCfgIndex);
        }
    }

    /**
     * Keeps the first row and gives it the union of every row's fields, then deletes the others.
     * Example: ",a," and ",b,a," leave one config with fields a and b. The deleted configs'
     * data_sync_config rows stay until deleteAllDataByPk(null) later in upgrade removes those no
     * longer referenced.
     */
    private static void dealAllPresetRepeatCfg(DynamicObjectCollection list) {
        Set<String> allFieldSet = new HashSet<>();
        for (DynamicObject e : list) {
            Set<String> fieldSet = unpackEntityField(e.getString("entityfield"));
            allFieldSet.addAll(fieldSet);
        }
        // The union is a HashSet, so the packed order can differ from any of the source strings.
        updateCfgEntityField(list.get(0).getPkValue(), packEntityField(allFieldSet));
        // Indexes from 1 onward: every row but the kept first one.
        List<Object> toDeleteCfgPks = IntStream.range(0, list.size()).filter(i -> i > 0)
                .mapToObj(i -> list.get(i).getPkValue()).collect(Collectors.toList());
        deleteCfgEntityByPk(toDeleteCfgPks.toArray());
    }

    /**
     * Keeps the first user-added config and merges in the fields of the other user-added configs
     * only; preset fields are dropped. Every other row, user-added or preset, is deleted. Example:
     * preset ",x," plus user configs ",a," and ",b," leave the first user config with a and b.
     */
    private static void dealMixRepeatCfg(DynamicObjectCollection list, int userAddCfgIndex) {
        List<Object> toDeleteCfgPks = new ArrayList<>();
        // Starts from the kept config's own fields.
        Set<String> allFieldSet = new HashSet<>(unpackEntityField(list.get(userAddCfgIndex).getString("entityfield")));
        for (int i = 0; i < list.size(); ++i) {
            if (i == userAddCfgIndex) {
                continue;
            }
            DynamicObject e = list.get(i);
            // A preset row contributes no fields but is still deleted.
            if (!isPresetCfg(e)) {
                Set<String> fieldSet = unpackEntityField(e.getString("entityfield"));
                allFieldSet.addAll(fieldSet);
            }
            toDeleteCfgPks.add(e.getPkValue());
        }
        updateCfgEntityField(list.get(userAddCfgIndex).getPkValue(), packEntityField(allFieldSet));
        deleteCfgEntityByPk(toDeleteCfgPks.toArray());
    }


    /**
     * Keeps the first ref with a non-zero dtsid, or the last ref when every dtsid is 0, points all
     * relations at it, and deletes the rest. Example: refs 5 (dtsid 0), 6 (dtsid 9) and 7 (dtsid
     * 9) keep 6 and delete 5 and 7; all-zero refs 5, 6 and 7 keep 7.
     */
    private static void dealRepeatRef(DynamicObjectCollection list) {
        List<Long> toDeleteRefPks = new ArrayList<>(list.size() - 1);
        long toholdPk = 0;
        for (DynamicObject e : list) {
            long pk = e.getLong("id");
            // Once toholdPk is set, later rows go to deletion even if they have a dtsid.
            if (toholdPk == 0 && e.getLong("dtsid") != 0) {
                toholdPk = pk;
            } else {
                toDeleteRefPks.add(pk);
            }
        }
        // Groups come from findRepeatCfg and hold at least two rows, so the list here is never
        // empty.
        if (toholdPk == 0) {
            toholdPk = toDeleteRefPks.remove(toDeleteRefPks.size() - 1);
        }
        // Relations are moved before the refs are deleted, so no relation points at a deleted ref.
        updateRelationRef(toDeleteRefPks, toholdPk);

        if (!toDeleteRefPks.isEmpty()) {
            IDataEntityType dt = EntityMetadataCache.getDataEntityType("ais_entity_cfg_ref");
            DeleteServiceHelper.delete(dt, toDeleteRefPks.toArray());
        }
    }

    /**
     * Rewrites refid on every ais_entity_relation row that points at one of fromRefPks; no
     * matching relation means no save.
     */
    private static void updateRelationRef(List<Long> fromRefPks, long toRefPk) {
        String selectFields = String.join(",", Arrays.asList(
                "id",
                "refid"
        ));
        QFilter[] filter = {
                new QFilter("refid", "in", fromRefPks)
        };
        ORM orm = ORM.create();
        DynamicObjectCollection doc = orm.query("ais_entity_relation", selectFields, filter);
        if (doc.isEmpty()) {
            return;
        }
        for (DynamicObject e : doc) {
            e.set("refid", toRefPk);
        }
        SaveServiceHelper.update(doc.toArray(new DynamicObject[doc.size()]));
    }

    /**
     * Index of the first config with a non-zero creater, or -1 when every config is preset.
     */
    private static int indexOfUserAddCfg(List<DynamicObject> list) {
        for (int i = 0; i < list.size(); ++i) {
            if (!isPresetCfg(list.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A config counts as preset when creater is null or 0; any other value marks it user-added.
     */
    private static boolean isPresetCfg(DynamicObject cfg) {
        Long creater = cfg.getLong("creater");
        return creater == null || creater.longValue() == 0L;
    }

    /**
     * 删除没有搜索字段或元数据不可用、不能够生成同步配置的实体配置
     *
     * @param doc
     */
    private static void deleteWrongCfg(DynamicObjectCollection doc) {
        // Checks each config that has no data_sync_config row: no fields, or a failing one-row
        // query on the first field, deletes the config.
        if (doc.isEmpty()) {
            return;
        }
        List<Object> toDeleteIds = new ArrayList<>(doc.size());
        // Iterator.remove deletes from the caller's collection, so upgrade passes only the usable
        // configs on to doAfterAddCfg.
        for (Iterator<DynamicObject> it = doc.iterator(); it.hasNext(); ) {
            DynamicObject e = it.next();
            String entityNumber = e.getString("entitynumber");
            String entityField = e.getString("entityfield");
            List<String> fieldList = new ArrayList<>(unpackEntityField(entityField));
            // Only the first field is probed, so a bad later field is not caught here.
            if (fieldList.isEmpty() || !isMetaUseable(entityNumber, fieldList.get(0))) {
                toDeleteIds.add(e.getPkValue());
                it.remove();
            }
        }
        if (!toDeleteIds.isEmpty()) {
            EntityConfigProxy.deleteCfgEntityByPk(toDeleteIds.toArray());
        }
    }

    /**
     * Groups rows by entity number, keeping input order inside each group; the order of the groups
     * follows HashMap iteration and is unspecified.
     */
    private static Map<String, DynamicObjectCollection> groupByEntityNumber(DynamicObjectCollection doc) {
        if (CollectionUtil.isNullOrEmpty(doc)) {
            return new HashMap<>(0);
        }
        Map<String, DynamicObjectCollection> group = new HashMap<>(doc.size());
        for (DynamicObject e : doc) {
            String groupId = e.getString("entitynumber");
            // computeIfAbsent creates the group on the first row for a number and reuses it
            // afterwards.
            DynamicObjectCollection groupValues = group.computeIfAbsent(groupId, value -> new DynamicObjectCollection());
            groupValues.add(e);
        }
        return group;
    }

    /**
     * 对配置实体刚添加之后的处理，主要是创建同步配置实体
     * 在插入配置实体数据的时候，先不要更新同步配置的Pk，从这里获取到同步配置的Pk然后赋值
     *
     * @param cfgPk        配置实体的主键
     * @param entityNumber 配置实体的实体编号
     * @param configField  配置实体的搜索字段
     * @param enable       配置实体的启用状态
     * @return 待创建的同步配置的主键
     */
    public static long doAfterAddCfg(long cfgPk, String entityNumber, String configField, boolean enable) {
        // Runs without a context, so every lookup goes to the database.
        return doAfterAddCfg(cfgPk, entityNumber, configField, enable, null);
    }

    /**
     * 处理同步配置
     *
     * @param cfgPk
     * @param entityNumber
     * @param configField
     * @param enable
     * @param ctx          配置同步数据的上下文
     * @return
     */
    public static long doAfterAddCfg(long cfgPk, String entityNumber, String configField, boolean enable, DtsConfigContext ctx) {
        // 处理同步配置
        // 1.如果有引用实体，则累加同步范围
        // 2.如果没有引用实体，新增一条同步配置
        // 3.处理同步状态，勾选的实体没有数据时（如系统没有供应商、客户之类的数据），直接刷同步状态为已同步
        long dtsPk;

        // Sets up the per-config step: reuse the ref's sync row when a ref exists for the entity,
        // otherwise insert a new one, then save the preset ref entities and settle the status.
        String selectFields = String.join(",", Arrays.asList(
                "id",
                "entityfield",
                "dtsid",
                "status"
        ));
        // The ref comes from the context first, so a ref created earlier in the same batch is
        // found without being read back.
        DynamicObject refDo = EntityConfigProxy.queryFromRefByEntityNumber(entityNumber, selectFields, ctx);
        if (refDo != null) {
            // The dtsid is read as a string and parsed, so the stored value must be numeric text.
            dtsPk = Long.parseLong(refDo.getString("dtsid"));
            if (dtsPk == 0) {
                // 关联实体可能没有创建同步配置，这里需要主动创建一条，同时将其dtsid写回到ais_entity_cfg_ref中
                dtsPk = addDtsWhenRefDtsMissing(refDo, entityNumber, configField, enable, ctx);
            }
            String nluField = getString(refDo, "entityfield");
            // 搜索字段一致，则只处理配置的同步状态，否则要累加待同步的字段
            if (isFieldEquals(configField, nluField)) {
                dealCfgWhenRefExist(cfgPk, entityNumber, refDo.getString("status"));
            } else {
                // 累加同步字段
                EntityConfigProxy.updateDtsEntityField(dtsPk, entityNumber, configField, nluField, enable);
            }
        } else {
            // No ref exists, so a new data_sync_config row is created for the config's fields and
            // its key is returned.
            DynamicObject dts = DtsManager.insert(entityNumber, configField, enable, ctx);
            dtsPk = (Long) dts.getPkValue();
        }

        // 保存框架内置的NLP个性化搜索需要的辅助数据
        EntityConfigProxy.saveNluRefEntity(cfgPk, entityNumber, ctx);
        // 实体没有数据时，直接将同步状态更新为已同步
        EntityConfigProxy.dealSyncStatus(entityNumber);
        return dtsPk;
    }

    /**
     * Inserts a sync row for the ref and saves the new dtsid on the ref at once, so later lookups
     * of this ref see the key.
     */
    private static long addDtsWhenRefDtsMissing(DynamicObject refDo, String entityNumber, String configField, boolean enable, DtsConfigContext ctx) {
        // 添加同步配置
        DynamicObject dts = DtsManager.insert(entityNumber, configField, enable, ctx);
        long dtsPk = (Long) dts.getPkValue();

        refDo.set("dtsid", dtsPk);
        SaveServiceHelper.update(refDo);
        return dtsPk;
    }

    /**
     * A ref not yet DONE triggers rebuildIndex for this config, which pauses 700 ms and clears the
     * sync-time cache. A DONE ref only stamps the sync time, moving this entity to DONE in both
     * tables.
     */
    private static void dealCfgWhenRefExist(long cfgPk, String entityNumber, String refStatus) {
        if (!SynStatusEnum.DONE.getNumber().equals(refStatus)) {
            // 关联实体尚未同步完成，重建索引
            rebuildIndex(new Object[]{cfgPk});
        } else {
            // 如果之前存在同步，那么直接更新同步时间即可
            updateLastSyncTimeInDB(entityNumber, System.currentTimeMillis());
        }
    }


    /**
     * 如果这个实体有方案设置，则同步范围需要增加方案预设的实体范围，用于按照方案个性化搜索
     *
     * @param cfgPk        配置实体的主键
     * @param entityNumber 配置实体的实体编号
     * @param ctx          配置同步数据的上下文
     */
    public static void saveNluRefEntity(long cfgPk, String entityNumber, DtsConfigContext ctx) {
        // Lets the config share preset ref entities: each scheme-referenced entity gets an
        // ais_entity_cfg_ref with a data_sync_config row, and one relation row links the config to
        // each ref.
        Set<String> refEntityNumbers;
        try {
            // If the scheme metadata cannot be read, the failure is logged and no refs or
            // relations are written.
            refEntityNumbers = EntityMetaManager.get().getSchemeFilterRefEntityId(entityNumber);
        } catch (Exception e) {
            log.warn(String.format("ais--dts--获取实体%s的方案元数据失败：%s", entityNumber, e.getMessage()), e);
            return;
        }
        if (CollectionUtil.isNullOrEmpty(refEntityNumbers)) {
            return;
        }
        List<String> allRefList = new ArrayList<>(refEntityNumbers);
        String selectFields = String.join(",", Arrays.asList(
                "id",
                "entitynumber",
                "entityfield",
                "dtsid"
        ));
        List<DynamicObject> hasList = queryFromRefByEntityNumber(allRefList, selectFields, ctx);
        // Referenced entities that have no ref yet, in context or database; those get new refs,
        // and existing ones are only linked.
        List<String> notHasList = findNotHasEntityNumber(allRefList, hasList);
        List<DynamicObject> relations = new ArrayList<>(refEntityNumbers.size());
        if (!CollectionUtil.isNullOrEmpty(notHasList)) {
            // 保存方案预设的实体数据，同时和配置关联起来
            long[] refPks = addNluRefConfig(notHasList, ctx);
            // refPks follows notHasList order, one new ref per missing entity.
            for (long refPk : refPks) {
                relations.add(ConfigRelationManager.newDynamicObject(cfgPk, refPk));
            }
        }
        // 已保存过的，需要添加其关联关系，避免遗漏
        for (DynamicObject e : hasList) {
            relations.add(ConfigRelationManager.newDynamicObject(cfgPk, (Long) e.getPkValue()));
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }


    /**
     * Creates or widens sync rows for the entity numbers, maps each number to its sync key, then
     * creates the refs pointing at those keys.
     */
    private static long[] addNluRefConfig(List<String> entityNumbers, DtsConfigContext ctx) {
        // 创建或更新这些关联实体的同步配置
        List<DynamicObject> dtsList = saveDts(entityNumbers, ctx);
        // 实体编号到同步配置主键的映射
        Map<String, Long> numberToDtsIdsMap = new HashMap<>(dtsList.size());
        for (DynamicObject e : dtsList) {
            // A number listed twice keeps the key of its last row, since put overwrites.
            numberToDtsIdsMap.put((String) e.get("entitynumber"), (Long) e.getPkValue());
        }
        return EntityConfigProxy.doAddRef(entityNumbers, numberToDtsIdsMap, ctx);
    }

    /**
     * Creates one ais_entity_cfg_ref per entity number with the fixed field list, enable true and
     * the mapped dtsid, which is null for a number missing from the map. The returned ids line up
     * by index with entityNumbers.
     */
    private static long[] doAddRef(List<String> entityNumbers, Map<String, Long> entityNumberToDtsIdsMap, DtsConfigContext ctx) {
        int size = entityNumbers.size();
        DynamicObject[] toAddRef = new DynamicObject[size];
        ORM orm = ORM.create();
        // Keys are generated up front so the ids can be returned and written into relations
        // without reading back.
        long[] ids = orm.genLongIds("ais_entity_cfg_ref", size);
        Map<String, String> numberToAppIdMap = DBQueryUtil.queryBizAppFidByTypeNumber(entityNumbers.toArray(new String[0]));
        for (int i = 0; i < size; ++i) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("ais_entity_cfg_ref");
            String number = entityNumbers.get(i);

            dynamicObject.set("id", ids[i]);
            dynamicObject.set("entitynumber", number);
            dynamicObject.set("entityfield", getNluRefField());
            dynamicObject.set("bizappid", numberToAppIdMap.get(number));
            dynamicObject.set("dtsid", entityNumberToDtsIdsMap.get(number));
            dynamicObject.set("enable", Boolean.TRUE);

            toAddRef[i] = dynamicObject;
        }
        SaveServiceHelper.save(toAddRef);
        // New refs go into the context so later configs in the same batch find them through
        // queryFromRefByEntityNumber.
        if (ctx != null) {
            ctx.addRef(toAddRef);
        }
        return ids;
    }


    /**
     * Looks up ais_entity_cfg (not the ref table) for the referenced entities. Each found config
     * with a non-zero dtsid gets its sync row's entityfields set to the config's fields plus the
     * fixed pair, replacing what the row held. Entities with no config get a new sync row holding
     * just the fixed pair. The returned list holds the updated and the new rows together.
     */
    private static List<DynamicObject> saveDts(List<String> entityNumbers, DtsConfigContext ctx) {
        List<DynamicObject> dtsList = new ArrayList<>(entityNumbers.size());
        String cfgSelectFields = String.join(",", Arrays.asList(
                "id",
                "entitynumber",
                "entityfield",
                "dtsid"
        ));
        String dtsSelectFields = String.join(",", Arrays.asList(
                "id",
                "entitynumber",
                "entityfields"
        ));
        // 个性化搜索关联的实体
        // 去DB或缓存中查询，已存在的同步配置，已存在的只需要累加同步范围即可；不存在的则添加这条数据以及相应的同步配置
        List<DynamicObject> cfgExistedDoc = EntityConfigProxy.queryByEntityNumber(entityNumbers, cfgSelectFields, ctx);
        // Entity numbers that already have a config, whether from the context or the database.
        Set<String> existedCfgNumbers = new HashSet<>(OrmUtil.getStringValue(cfgExistedDoc, "entitynumber"));

        // 找出需要新增的
        List<String> toInsertEntityNumbers = CollectionUtil.findNotHaveOfString(entityNumbers, existedCfgNumbers);
        // 获取所有已存在的同步配置，将关联实体的字段合并进去
        List<Long> existedDtsPks = OrmUtil.getLongValue(cfgExistedDoc, "dtsid");
        // Loads the sync rows of the found configs in one query, including any dtsid of 0.
        DynamicObjectCollection existedDtsList = DtsManager.queryByPk(existedDtsPks.toArray(), dtsSelectFields);
        for (DynamicObject cfg : cfgExistedDoc) {
            long dtsId = cfg.getLong("dtsid");
            if (dtsId == 0) {
                continue;
            }
            String nluField = getNluRefField();
            String configField = getString(cfg, "entityfield");
            // 合并到同步配置上
            Set<String> mergeSet = merge(nluField, configField);
            String mergeFields = packEntityField(mergeSet);
            // A config whose sync row was not loaded is skipped without error.
            DynamicObject dtsDmo = OrmUtil.findByProperty(existedDtsList, "id", dtsId);
            if (dtsDmo != null) {
                dtsDmo.set("entityfields", mergeFields);
            }
        }
        // Every loaded sync row is saved, even one left unchanged.
        SaveServiceHelper.update(existedDtsList.toArray(new DynamicObject[0]));
        dtsList.addAll(existedDtsList);

        int toInsertSize = toInsertEntityNumbers.size();
        ORM orm = ORM.create();
        // One key per entity to insert; zero entities requests zero keys.
        long[] dtsIds = orm.genLongIds(DtsUtil.getDtsConfigEntityName(), toInsertSize);

        // 添加不存在的
        List<DynamicObject> toAddDtsList = new ArrayList<>(toInsertSize);
        for (int i = 0; i < toInsertSize; ++i) {
            long dtsId = dtsIds[i];
            String entityNumber = toInsertEntityNumbers.get(i);
            String nluField = getNluRefField();
            toAddDtsList.add(DtsManager.createDtsDO(dtsId, entityNumber, nluField, true));
        }
        // The list returned by DtsManager.insert replaces the built one and is what goes into the
        // context and the result.
        toAddDtsList = DtsManager.insert(toAddDtsList, ctx);
        if (ctx != null) {
            ctx.addDts(toAddDtsList);
        }
        dtsList.addAll(toAddDtsList);
        return dtsList;
    }

    /**
     * 合并配置字段与关联实体字段并更新同步配置，同步配置不存在时插入一条。
     *
     * @param dtsId
     * @param entityNumber
     * @param cfgField
     * @param nluField
     * @param enable
     */
    public static void updateDtsEntityField(long dtsId, String entityNumber, String cfgField, String nluField, boolean enable) {
        // Unions the config's fields with the given ones and writes the result to the sync row.
        // When no row is updated, a row is inserted under the same key. Example: ",a,b," and
        // ",b,c," give a, b and c, in HashSet order.
        Set<String> cfgFieldSet = unpackEntityField(cfgField);
        Set<String> nluFieldSet = unpackEntityField(nluField);
        Set<String> mergeSet = merge(cfgFieldSet, nluFieldSet);
        String newEntityFields = packEntityField(mergeSet);

        // The update count tells whether the row existed; 0 means the key is missing.
        int count = DtsManager.updateEntityField(dtsId, newEntityFields, enable);
        if (count == 0) {
            DtsManager.justInsert(dtsId, entityNumber, newEntityFields, enable);
        }
    }


    /**
     * Builds a new object holding only id and entityfield and passes it to
     * SaveServiceHelper.update.
     */
    public static void updateCfgEntityField(Object pk, String entityField) {
        DynamicObject toUpdate = EntityConfigProxy.createEmptyCfg();
        toUpdate.set("id", pk);
        toUpdate.set("entityfield", entityField);

        SaveServiceHelper.update(toUpdate);
    }


    /**
     * <p>强制在DB中更新同步时间</p>
     *
     * @param entityNumber API查询的实体编号
     * @param ts           时间戳，表示该实体最后一次同步时间
     * @see #updateLastSyncTime(String, long, boolean)
     */
    public static void updateLastSyncTime(String entityNumber, long ts) {
        updateLastSyncTime(entityNumber, ts, true);
    }

    /**
     * <p>更新实体同步时间，{@code forceUpdate}为{@code true}或者距上次同步时间大于10分钟，则执行数据库更新同步时间；</p>
     * <p>缓存中保存最后一次写入数据库的时间</p>
     *
     * @param entityNumber API查询的实体编号
     * @param ts           时间戳，表示该实体最后一次同步时间
     * @param forceUpdate  is force update sync time in DB.
     */
    public static void updateLastSyncTime(String entityNumber, long ts, boolean forceUpdate) {
        // A forced write goes straight to the database and does not record the time in
        // lastSycTime.
        if (forceUpdate) {
            updateLastSyncTimeInDB(entityNumber, ts);
            return;
        }
        // Keys include the account, so the same entity in two accounts has separate cache entries.
        String key = getKeyOfLastSycTime(entityNumber);
        Long last = lastSycTime.get(key);
        // The cache holds the time last written to the database, which is written only on the
        // first call for this key or when at least 10 minutes (600,000 ms) have passed since
        // then. For example, with last = 1,000,000 and ts = 1,500,000 the gap is 500,000 ms, so
        // nothing changes.
        if (last == null || ts - last >= 10 * 60 * 1000L) {
            lastSycTime.put(key, ts);
            updateLastSyncTimeInDB(entityNumber, ts);
        }
    }

    /**
     * Marks the config and ref held in the context as DONE with the given time, in memory only;
     * nothing is written to the database. A null context, or a number the context does not hold,
     * does nothing.
     */
    public static void updateLastSyncTimeInContext(DtsConfigContext ctx, String entityNumber, long ts) {
        if (ctx == null) {
            return;
        }
        DynamicObject cfg = ctx.getConfig(entityNumber);
        if (cfg != null) {
            cfg.set("status", SynStatusEnum.DONE.getNumber());
            cfg.set("lastsyntime", ts);
        }
        DynamicObject ref = ctx.getRef(entityNumber);
        if (ref != null) {
            ref.set("status", SynStatusEnum.DONE.getNumber());
            ref.set("lastsyntime", ts);
        }
    }

    public static void updateLastSyncTimeInDB(String entityNumber, long ts) {
        updateLastSyncTimeInDB(Collections.singletonList(entityNumber), ts);
    }

    /**
     * Parameters are the timestamp first and then each entity number, matching the SQL's
     * placeholder order: SET flastsyntime=? and then IN (?, ...). Both tables get the same array
     * inside one new transaction scope. The cache work runs only after that block is left.
     */
    private static void updateLastSyncTimeInDB(List<String> entityNumbers, long ts) {
        List<Object> params = new ArrayList<>(entityNumbers.size() + 1);
        params.add(ts);
        params.addAll(entityNumbers);
        Object[] paramArray = params.toArray();
        // TX.requiresNew opens a transaction of its own rather than joining the caller's.
        try (TXHandle h = TX.requiresNew("bos_ais_cfg")) {
            final DBRoute route = OrmUtil.getDBRouteByEntityNumber("ais_entity_cfg");
            // 考虑到效率及代码直观性，update之前没有select
            // IN条件按实体数量拼接占位符
            DB.update(route, getUpdateLastSyncTimeSql("t_ais_entity_cfg", entityNumbers), paramArray);
            DB.update(route, getUpdateLastSyncTimeSql("t_ais_entity_cfg_ref", entityNumbers), paramArray);
        }
        // Every entity updated here is marked searchable, and user caches are dropped when any of
        // them lacks NLP search support.
        processCacheWhenFinishSync(entityNumbers);
    }

    /**
     * Builds the update for one table with an 'f' prefix on each column. Example for two entities
     * on t_ais_entity_cfg: UPDATE t_ais_entity_cfg SET flastsyntime=?,fstatus='<DONE number>'
     * WHERE fentitynumber in (?,?). The status value is inlined, so only ts and the entity numbers
     * are bound.
     */
    private static String getUpdateLastSyncTimeSql(String tableName, List<String> entityNumbers) {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(tableName).append(' ');
        sql.append("SET ").append('f').append("lastsyntime").append("=?");
        sql.append(',').append('f').append("status").append("='").append(SynStatusEnum.DONE.getNumber()).append("' ");

        sql.append("WHERE ").append('f').append("entitynumber").append(" in ");
        sql.append('(');
        sql.append(String.join(",", Collections.nCopies(entityNumbers.size(), "?")));
        sql.append(')');
        return sql.toString();
    }

    private static void processCacheWhenFinishSync(List<String> entityNumbers) {
        // 当有不支持NLP搜索的实体配置存在时，要移除该账套所有用户下的可搜索实体缓存；
        // 当以上实体都来自支持NLP的实体配置时，可避免清除缓存，保持可搜索实体缓存不用重建。
        if (!SearchEntityConfigCache.isAllEntitySupportNLPSearchInCache(entityNumbers)) {
            SearchEntityUserCache.get().removeAllCache();
        }
        // 将这些实体标记为可搜索
        SearchEntityConfigCache.updateEntitySearchableCache(entityNumbers, true);
    }

    public static void removeSycTimeCache(String entityNumber) {
        String key = getKeyOfLastSycTime(entityNumber);
        lastSycTime.remove(key);
    }

    /**
     * Clears every account's entries, not just the current one.
     */
    public static void clearSycTimeCache() {
        lastSycTime.clear();
    }

    /**
     * Key format is DtsUtil.getAccountKey(), an underscore, then the entity number.
     */
    private static String getKeyOfLastSycTime(String entityNumber) {
        return DtsUtil.getAccountKey() + "_" + entityNumber;
    }

    /**
     * 更新配置实体的同步状态
     *
     * @param pk     配置实体的主键
     * @param status 本次更新的同步状态
     */
    public static void updateStatus(long pk, String status) {
        // Only id is selected; the status is set on that object and saved. A key with no config
        // does nothing.
        ORM orm = ORM.create();
        DynamicObject dmo = orm.queryOne("ais_entity_cfg", "id",
                new QFilter[]{new QFilter("id", "=", pk)});
        if (dmo == null) {
            return;
        }
        dmo.set("status", status);
        SaveServiceHelper.update(dmo);
    }

    /**
     * @param fields 会被存在DB中的字段
     * @return ,field1,field2,...,fieldN,
     */
    public static String packEntityField(Set<String> fields) {
        // Wraps the fields in commas on both sides, in the set's iteration order. Example: {name,
        // number} gives ",name,number,"; an empty set gives ",," which unpacks back to an empty
        // set.
        StringJoiner sj = new StringJoiner(",", ",", ",");
        for (String s : fields) {
            sj.add(s);
        }
        return sj.toString();
    }

    /**
     * Splits on a comma plus any following whitespace, drops blank parts, and keeps the first
     * occurrence of each name in order. Example: ",name, number,,name," gives {name, number}.
     * Whitespace before a comma stays part of the name; a null or blank string gives an empty set.
     */
    public static Set<String> unpackEntityField(String field) {
        if (StringUtils.isBlank(field)) {
            return new LinkedHashSet<>(0);
        }
        Set<String> fieldSet = new LinkedHashSet<>();
        // Leading and trailing commas only yield empty strings, which the blank check drops.
        String[] cols = field.split(",\\s*");
        for (String s : cols) {
            if (!StringUtils.isBlank(s)) {
                fieldSet.add(s);
            }
        }
        return fieldSet;
    }

    /**
     * Equality of the unpacked sets; two blank or null strings compare equal.
     */
    private static boolean isFieldEquals(String field, String other) {
        Set<String> fieldSet = unpackEntityField(field);
        Set<String> otherSet = unpackEntityField(other);
        return fieldSet.equals(otherSet);
    }


    public static void updateDtsPk(long cfgPk, long dtsPk) {
        String selectFields = "id,dtsid";
        QFilter[] filters = {
                new QFilter("id", "=", cfgPk)
        };
        ORM orm = ORM.create();
        DynamicObject dmo = orm.queryOne("ais_entity_cfg", selectFields, filters);
        dmo.set("dtsid", dtsPk);
        SaveServiceHelper.update(dmo);
    }

    /**
     * 以事务形式删除配置及相关信息，用于配置清理：
     *
     * <ol>
     *     <li>删除实体配置</li>
     *     <li>删除配置关系</li>
     *     <li>删除不再被使用的关联实体</li>
     *     <li>删除不再被使用的同步配置</li>
     *     <li>清理同步缓存</li>
     * </ol>
     *
     * @param toDeleteCfgPks 指定删除的配置，为{@code null}或者空时，只清理不再被使用的关联实体和同步配置
     */
    public static void deleteAllDataByPk(Object[] toDeleteCfgPks) {
        // Null becomes an empty array, so the work below only cleans up unreferenced refs and sync
        // rows.
        if (toDeleteCfgPks == null) {
            toDeleteCfgPks = new Object[0];
        }
        // The entity numbers are read before deletion, while the configs still exist.
        List<String> entityNumbers = queryCfgEntityNumber(toDeleteCfgPks);

        // Every key must be a Long; any other type throws ClassCastException here before anything
        // is deleted.
        List<Long> toDeleteCfgPkList = Arrays.asList(toDeleteCfgPks).stream().map(obj -> (Long) obj).collect(Collectors.toList());
        // 找出能删除的关联实体和同步配置
        List<Long> toDeleteRefPks = getDeletableRefEntityPk(toDeleteCfgPkList);
        // Both deletable lists are computed from the current database state, before the
        // transaction starts.
        List<Long> deletableDtsPks = getDeletableDtsPk(toDeleteCfgPkList, toDeleteRefPks);

        // Caches are cleared before the deletes and SearchEntityUserCache again after the
        // transaction.
        clearSycTimeCache();
        // 清除可搜索的数据权限缓存
        SearchEntityUserCache.get().removeAllCache();
        SearchEntityConfigCache.updateEntitySearchableCache(entityNumbers, false);

        // Configs go first, then their relations, then unreferenced refs and sync rows, all in the
        // new transaction bos_ais_cfg_del.
        try (TXHandle h = TX.requiresNew("bos_ais_cfg_del")) {
            deleteCfgEntityByPk(toDeleteCfgPks);
            ConfigRelationManager.deleteByCfgPk(toDeleteCfgPks);
            deleteRefEntityByPk(toDeleteRefPks.toArray());
            DtsManager.delete(deletableDtsPks.toArray());
        }
        // 清除可搜索的数据权限缓存
        SearchEntityUserCache.get().removeAllCache();
    }

    /**
     * 删除实体配置数据
     *
     * @param pks
     */
    public static void deleteCfgEntityByPk(Object[] pks) {
        // An empty array does nothing; a null array is not accepted. If the metadata lookup fails,
        // the warning is logged and nothing is deleted.
        if (pks.length == 0) {
            return;
        }
        IDataEntityType dt;
        try {
            dt = EntityMetadataCache.getDataEntityType("ais_entity_cfg");
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return;
        }
        DeleteServiceHelper.delete(dt, pks);
    }

    /**
     * Same rules as deleteCfgEntityByPk, for ais_entity_cfg_ref.
     */
    public static void deleteRefEntityByPk(Object[] pks) {
        if (pks.length == 0) {
            return;
        }
        IDataEntityType dt;
        try {
            dt = EntityMetadataCache.getDataEntityType("ais_entity_cfg_ref");
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return;
        }
        DeleteServiceHelper.delete(dt, pks);
    }

    /**
     * 通过查询关联实体不在待删除的配置集合中，进而得到可以删除的不再被使用的关联实体
     *
     * @param toDeleteCfgPks 计划被删除的配置实体
     * @return
     */
    private static List<Long> getDeletableRefEntityPk(List<Long> toDeleteCfgPks) {
        // Selects refs not named by any relation that survives the deletion; relations of configs
        // being deleted are left out of the inner list. Example: ref 10 linked only to config 1 is
        // returned when config 1 is deleted, and kept when config 2 also links it. With no keys,
        // only refs with no relations at all are returned.
        final String fidName = "fid";
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append(fidName).append(' ');
        sql.append("FROM ").append("t_ais_entity_cfg_ref").append(' ');
        sql.append("WHERE ").append(fidName).append(" NOT IN ( ");
        sql.append("SELECT ");
        sql.append('f').append("refid").append(" FROM ").append("t_ais_entity_relation");
        // The placeholder count equals the number of keys, and the same size check guards the
        // parameters below so the two stay aligned.
        if (!CollectionUtil.isNullOrEmpty(toDeleteCfgPks)) {
            sql.append(" WHERE fcfgid NOT IN ( ");
            sql.append(String.join(",", Collections.nCopies(toDeleteCfgPks.size(), "?"))).append(')');
        }
        sql.append(')');

        SqlParameter[] params = null;
        if (!CollectionUtil.isNullOrEmpty(toDeleteCfgPks)) {
            params = new SqlParameter[toDeleteCfgPks.size()];
            String refPkName = "frefid";
            for (int i = 0; i < toDeleteCfgPks.size(); ++i) {
                params[i] = new SqlParameter(refPkName, Types.BIGINT, toDeleteCfgPks.get(i));
            }
        }

        // Reads every fid into a list; an SQLException from the result set is rethrown as a
        // KDException with the SQL error code.
        return DB.query(OrmUtil.getDBRouteByEntityNumber("ais_entity_cfg"), sql.toString(), params, rs -> {
            int n = rs.getRow();
            List<Long> list = new ArrayList<>(n);
            try {
                while (rs.next()) {
                    list.add(rs.getLong(fidName));
                }
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
            }
            return list;
        });
    }

    /**
     * 通过比对关联实体的同步配置外键，得出可被清理的同步配置
     *
     * @param toDeleteCfgPks 计划被删除的配置实体
     * @param toDeleteRefPks 计划被删除的关联实体
     * @return
     */
    private static List<Long> getDeletableDtsPk(List<Long> toDeleteCfgPks, List<Long> toDeleteRefPks) {
        // Takes data_sync_config rows that pass DtsManager.getAisFilter and left-joins them to the
        // dtsids still used by surviving configs and refs; unmatched rows are deletable. Example:
        // sync rows 1 and 2, where only row 1 is used by a config kept, returns [2].
        final String selectFields = "id";
        QFilter[] dtsQFilters = {DtsManager.getAisFilter()};
        final String algoKey = EntityConfigProxy.class.getName();

        try (DataSet dtsDataSet = QueryServiceHelper.queryDataSet(algoKey, "data_sync_config",
                selectFields, dtsQFilters, null)) {

            try (DataSet notDeleteableDts = getNotDeleteableDtsPk(toDeleteCfgPks, toDeleteRefPks)) {
                // Left join keeps every sync row, and a null dtsid marks one nothing surviving
                // points at.
                JoinDataSet joinDataSet = dtsDataSet.leftJoin(notDeleteableDts);
                try (DataSet ds = joinDataSet
                        .on("id", "dtsid")
                        .select(new String[]{"id", "dtsid"}).finish()) {

                    // The filter keeps exactly the sync rows with no surviving reference.
                    try (DataSet filterDS = ds.filter("dtsid is null")) {
                        List<Long> result = new ArrayList<>(10);
                        while (filterDS.hasNext()) {
                            Row row = filterDS.next();
                            result.add(row.getLong("id"));
                        }
                        return result;
                    }
                }
            }
        }
    }


    /**
     * Unions (id, dtsid) of configs not being deleted and refs not being deleted, giving the sync
     * keys still in use. The caller closes the union in its try-with-resources.
     */
    private static DataSet getNotDeleteableDtsPk(List<Long> toDeleteCfgPks, List<Long> toDeleteRefPks) {
        final String selectFields = String.join(",", Arrays.asList(
                "id",
                "dtsid"
        ));
        QFilter[] cfgQFilters = {new QFilter("id", "not in", toDeleteCfgPks)};
        QFilter[] refQFilters = {new QFilter("id", "not in", toDeleteRefPks)};
        final String algoKey = EntityConfigProxy.class.getName();

        DataSet cfgDataSet = QueryServiceHelper.queryDataSet(algoKey, "ais_entity_cfg",
                selectFields, cfgQFilters, null);

        DataSet refDataSet = QueryServiceHelper.queryDataSet(algoKey, "ais_entity_cfg_ref",
                selectFields, refQFilters, null);

        // The union is read and closed by the caller, which closes its source data sets with it.
        return cfgDataSet.union(refDataSet);
    }

    /**
     * Plain HashSet union: duplicates collapse and order is not kept.
     */
    private static Set<String> merge(Set<String> dtsFieldSet, Set<String> cfgFieldSet) {
        Set<String> merge = new HashSet<>();
        merge.addAll(dtsFieldSet);
        merge.addAll(cfgFieldSet);
        return merge;
    }

    /**
     * Unpacks both strings before the union, so blank or null inputs add nothing.
     */
    private static Set<String> merge(String field1, String field2) {
        return merge(unpackEntityField(field1), unpackEntityField(field2));
    }

    /**
     * Null-safe read: a null object yields null instead of throwing.
     */
    private static String getString(DynamicObject dmo, String propertyName) {
        return dmo == null ? null : dmo.getString(propertyName);
    }


    /**
     * Fixed field list given to every preset ref created by saveNluRefEntity and merged into
     * existing sync rows by saveDts.
     */
    private static String getNluRefField() {
        return ",name,number,";
    }

    /**
     * 找出allRefList中不在hasList里的实体编号
     */
    private static List<String> findNotHasEntityNumber(List<String> allRefList, List<DynamicObject> hasList) {
        // Returns allRefList itself when hasList is empty; otherwise a new list keeping allRefList
        // order.
        if (CollectionUtil.isNullOrEmpty(hasList)) {
            return allRefList;
        }
        Set<String> hasEntityNumber = new HashSet<>(hasList.size());
        for (DynamicObject e : hasList) {
            hasEntityNumber.add(e.getString("entitynumber"));
        }
        List<String> notHasList = new ArrayList<>(allRefList.size() - hasList.size());
        for (String s : allRefList) {
            if (!hasEntityNumber.contains(s)) {
                notHasList.add(s);
            }
        }
        return notHasList;
    }

    /**
     * A null property gives an empty LocaleString, and a primary-key property gives the localized
     * resource EntityConfigProxy_0 in bos-ais-core instead of its own display name.
     */
    public static LocaleString getFieldDisplayName(IDataEntityProperty dp) {
        if (dp == null) {
            return new LocaleString("");
        }
        if (dp instanceof PKFieldProp) {
            return new LocaleString(ResManager.loadKDString("主键", "EntityConfigProxy_0", "bos-ais-core"));
        }
        return dp.getDisplayName();
    }


    /**
     * 通过执行快速搜索验证元数据是否有问题
     *
     * @param entityNumber        实体编号，要验证的实体
     * @param selectFieldOneEntry 实体的第一个字段
     * @return
     */
    public static boolean isMetaUseable(String entityNumber, String selectFieldOneEntry) throws KDException {
        // Runs a one-row query on the entity and field; any exception is logged and turned into
        // false, so the method never throws from the query.
        try {
            QueryServiceHelper.query(EntityConfigProxy.class.getName(), entityNumber, selectFieldOneEntry, null, null, 1);
            return true;
        } catch (Exception e) {
            log.warn(entityNumber + "的元数据有问题：" + e.getMessage(), e);
        }
        return false;
    }


    /**
     * 实体没有数据时，直接将其同步状态更新为已同步
     *
     * @param entityNumber
     */
    public static void dealSyncStatus(String entityNumber) {
        // Counts the entity's rows. Zero sets status DONE and the sync time in both tables; a
        // non-zero count leaves status as it is. Count or update failures are logged, not thrown.
        try {
            ORM orm = ORM.create();
            int count = orm.count(EntityConfigProxy.class.getName(), entityNumber, null);
            // Only an entity with no rows at all is settled here; others are left for syncing to
            // finish.
            if (count == 0) {
                updateLastSyncTimeInDB(entityNumber, System.currentTimeMillis());
            }
        } catch (Exception e) {
            log.warn(String.format("query entity %s error", entityNumber), e);
        }
    }

    /**
     * 修复同步状态，并记录耗时
     */
    public static void fixSyncStatus() {
        // The duration is logged only when the fix completes; an exception is logged with no
        // timing.
        long start = System.currentTimeMillis();
        try {
            doFixSyncStatus();
            long end = System.currentTimeMillis();
            log.info(String.format("doFixSyncStatus()耗时：%sms", end - start));
        } catch (Exception e) {
            log.warn(e);
        }
    }

    /**
     * 将处于同步中、但已存在索引数据的实体，同步状态更新为已同步。
     */
    private static void doFixSyncStatus() {
        // Entities still ING are the candidates; none means no count query.
        List<String> entityNumbers = queryTransferringEntityNumber();
        if (entityNumbers.isEmpty()) {
            return;
        }
        // Counts come from BillFormSearcher, not from the entity tables.
        Map<String, Long> entityCount = BillFormSearcher.get().countByEntityNumber(entityNumbers);
        List<String> doneEntityNumbers = new ArrayList<>(entityNumbers.size());
        for (Map.Entry<String, Long> e : entityCount.entrySet()) {
            // An entity missing from the map or with count 0 stays ING.
            if (e.getValue() > 0) {
                doneEntityNumbers.add(e.getKey());
            }
        }
        if (doneEntityNumbers.isEmpty()) {
            return;
        }
        // All finished entities get the same timestamp in one batch update.
        updateLastSyncTimeInDB(doneEntityNumbers, System.currentTimeMillis());
    }


    /**
     * 为同步配置已被删除的实体配置和关联实体重建同步配置
     */
    public static void fixDeletedDts() {
        // Scans configs first and refs second; that order decides whose enable flag wins when both
        // share a dtsid.
        DynamicObjectCollection cfgDoc = fixDeletedDts(true);
        DynamicObjectCollection refDoc = fixDeletedDts(false);
        EntityConfigProxy.addCfgDeletedDts(cfgDoc, refDoc);
    }


    /**
     * 遍历可搜索的实体配置，将其中同步配置已不存在的进行收集，供外部直接使用
     *
     * @param cfgEntity true:查询ais_entity_cfg；false:查询ais_entity_cfg_ref；
     * @return 同步配置已不存在的实体配置以及对应搜索字段
     */
    private static DynamicObjectCollection fixDeletedDts(boolean cfgEntity) {
        // Left-joins the chosen table to data_sync_config on dtsid = id and keeps source rows with
        // no sync row, including rows with dtsid 0, which mergeEntityField skips later. Rows are
        // copied into config objects even for ref rows, and the pks set keeps each id once.
        String entityNumber;
        if (cfgEntity) {
            entityNumber = "ais_entity_cfg";
        } else {
            entityNumber = "ais_entity_cfg_ref";
        }
        DynamicObjectCollection doc = new DynamicObjectCollection();
        List<String> fields = Arrays.asList(
                "id",
                "entitynumber",
                "entityfield",
                "enable",
                "dtsid"
        );
        String[] fieldArr = fields.toArray(new String[fields.size()]);
        String cfgSelectFields = String.join(",", fields);
        String dtsSelectFields = String.join(",", Arrays.asList(
                "id",
                "entityfields"
        ));
        final String algoKey = EntityConfigProxy.class.getName();
        /* 有一些已经清除了同步配置的实体元数据，在这里需要找查出来，然后重建同步配置 */
        try (DataSet cfgDataSet = QueryServiceHelper.queryDataSet(algoKey, entityNumber,
                cfgSelectFields, null, null)) {

            try (DataSet dtsDataSet = QueryServiceHelper.queryDataSet(algoKey, "data_sync_config",
                    dtsSelectFields, null, null)) {

                // The right side's id is aliased bid so the filter can tell a missing sync row
                // from the source row's own id.
                JoinDataSet joinDataSet = cfgDataSet.leftJoin(dtsDataSet);
                try (DataSet ds = joinDataSet
                        .on("dtsid", "id")
                        .select(fieldArr, new String[]{"id as bid"}).finish()) {

                    // id is not null drops rows with no source id; bid is null keeps only rows
                    // with no sync row.
                    try (DataSet filterDS = ds.filter("id is not null and bid is null")) {
                        Set<Object> pks = new HashSet<>(10);
                        while (filterDS.hasNext()) {
                            Row row = filterDS.next();
                            Object pk = row.get("id");
                            // Set.add returns false for an id already copied, which stops a
                            // repeat.
                            if (pks.add(pk)) {
                                DynamicObject dm = createEmptyCfg();
                                for (String f : fieldArr) {
                                    dm.set(f, row.get(f));
                                }
                                doc.add(dm);
                            }
                        }
                    }
                }
            }
        }
        return doc;
    }

    /**
     * 将同步配置关联的实体配置合并一下，重新在DB中插入
     *
     * @param cfgDoc
     * @param refDoc
     */
    private static void addCfgDeletedDts(DynamicObjectCollection cfgDoc, DynamicObjectCollection refDoc) {
        // Rebuilds one sync row per distinct dtsid under that same key, so existing references
        // resolve again. Example: config dtsid 9 with ",a," and ref dtsid 9 with ",b," give row 9
        // with a and b and the config's enable value.
        if (cfgDoc.isEmpty() && refDoc.isEmpty()) {
            return;
        }
        List<DynamicObject> toAddDtsList = new ArrayList<>(cfgDoc.size() + refDoc.size());
        Map<Long, DynamicObject> mergedMap = new HashMap<>(cfgDoc.size() + refDoc.size());
        // Configs are merged before refs, so a config's enable and entity number are kept for a
        // shared key.
        mergeEntityField(cfgDoc, mergedMap);
        mergeEntityField(refDoc, mergedMap);
        // Each map value now holds the merged fields for one key.
        for (DynamicObject cfg : mergedMap.values()) {
            long dtsId = cfg.getLong("dtsid");
            String entityNumber = cfg.getString("entitynumber");
            String entityField = cfg.getString("entityfield");
            boolean enable = cfg.getBoolean("enable");
            toAddDtsList.add(DtsManager.createDtsDO(dtsId, entityNumber, entityField, enable));
        }
        DtsManager.insert(toAddDtsList, null);
    }

    /**
     * 按同步配置主键合并实体配置的搜索字段
     *
     * @param cfgDoc
     * @param mergedMap
     */
    private static void mergeEntityField(DynamicObjectCollection cfgDoc, Map<Long, DynamicObject> mergedMap) {
        // The first object for each dtsid is kept and receives the union of later rows' fields in
        // place.
        if (cfgDoc.isEmpty()) {
            return;
        }
        for (DynamicObject cfg : cfgDoc) {
            Long key = cfg.getLong("dtsid");
            // dtsid 0 means no key, and such a row is never recreated.
            if (key == 0) {
                continue;
            }
            // A repeat key merges fields only; enable and entity number stay from the first
            // object.
            DynamicObject existed = mergedMap.get(key);
            if (existed == null) {
                mergedMap.put(key, cfg);
            } else {
                String cfgField = cfg.getString("entityfield");
                String existedField = existed.getString("entityfield");
                Set<String> mergeSet = merge(existedField, cfgField);
                String mergeField = packEntityField(mergeSet);
                existed.set("entityfield", mergeField);
            }
        }
    }

    /**
     * 搜索字段可能存在一些已经删除字段，或者不支持的字段类型，需要剔除
     */
    public static void removeCfgEntryField() {
        // Checks every config against the entity's configurable fields; a config with none left is
        // deleted.
        String selectFields = String.join(",", Arrays.asList(
                "id",
                "entitynumber",
                "entityfield"
        ));

        ORM orm = ORM.create();
        DynamicObjectCollection doc = orm.query("ais_entity_cfg", selectFields, null);
        removeEntryField(doc, "entitynumber", "entityfield", false);
    }


    /**
     * 剔除同步配置中已经删除或不支持同步的字段
     */
    public static void removeDtsEntryField() {
        // Only data_sync_config rows that pass DtsManager.getAisFilter are checked, and they must
        // also be in the sync-supported set.
        String selectFields = String.join(",", Arrays.asList(
                "id",
                "entitynumber",
                "entityfields"
        ));

        ORM orm = ORM.create();
        DynamicObjectCollection doc = orm.query("data_sync_config", selectFields, new QFilter[]{DtsManager.getAisFilter()});
        removeEntryField(doc, "entitynumber", "entityfields", true);
    }

    /**
     * Compares each row's fields with the allowed ones. Rows with nothing left are deleted and
     * rows that lost fields are saved; unchanged rows are left alone. Example: fields ",a,gone,"
     * with allowed {a} save ",a,"; ",gone," alone deletes the row.
     */
    private static void removeEntryField(DynamicObjectCollection doc, String entityNumberKey, String entityFieldKey, boolean dts) {
        List<DynamicObject> toUpdateDoc = new ArrayList<>(doc.size());
        List<Object> toDeleteIds = new ArrayList<>(doc.size());
        for (DynamicObject e : doc) {
            String entityNumber = e.getString(entityNumberKey);
            String entityField = e.getString(entityFieldKey);
            Set<String> oldSet = unpackEntityField(entityField);
            Set<String> newSet = upgradeEntityField(entityNumber, oldSet, dts);
            // An empty allowed set means the row has no usable field left.
            if (newSet.isEmpty()) {
                toDeleteIds.add(e.getPkValue());
            } else if (!oldSet.equals(newSet)) {
                e.set(entityFieldKey, packEntityField(newSet));
                toUpdateDoc.add(e);
            }
        }
        if (!toUpdateDoc.isEmpty()) {
            SaveServiceHelper.update(toUpdateDoc.toArray(new DynamicObject[toUpdateDoc.size()]));
        }
        if (!toDeleteIds.isEmpty()) {
            if (dts) {
                DtsManager.delete(toDeleteIds.toArray());
            } else {
                EntityConfigProxy.deleteCfgEntityByPk(toDeleteIds.toArray());
            }
        }
    }

    /**
     * Keeps only fields the entity's metadata lists as configurable; the result is a HashSet and
     * does not keep the old order.
     */
    private static Set<String> upgradeEntityField(String entityNumber, Set<String> oldSet, boolean dts) {
        Set<String> newSet = new HashSet<>(oldSet.size());
        Map<String, String> fieldNameMap = EntityMetaManager.get().getEntitySearchConfigableField(entityNumber);
        Set<String> configableFields = fieldNameMap.keySet();
        // Sync rows are further narrowed to the fields DtsManager supports.
        if (dts) {
            configableFields = DtsManager.getDtsSupportField(configableFields);
        }
        for (String f : oldSet) {
            if (configableFields.contains(f)) {
                newSet.add(f);
            }
        }
        return newSet;
    }


    /**
     * Sets fenable to '1' on config rows whose fenable holds a single space, using direct SQL on
     * t_ais_entity_cfg.
     */
    private static void updateDefaultEnableValue() {
        DBRoute route = OrmUtil.getDBRouteByEntityNumber("ais_entity_cfg");
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append("t_ais_entity_cfg").append(' ');
        sql.append("SET ").append('f').append("enable").append("= '1'");
        // The WHERE begins right after the quoted value with no space before it, so the statement
        // depends on the database accepting that.
        sql.append("WHERE ").append('f').append("enable").append(" =' ' ");
        DB.update(route, sql.toString());
    }


}
