/*
 * Turns database change rows from a data-sync feed into flat Elasticsearch documents for an NLP
 * full-text index. Table and field metadata come from monitor documents read out of Elasticsearch.
 * They are built into a TableMetaCacheData stored per account key in tablesMap. delayInit builds
 * it once, and checkTable rebuilds it when it is empty or when a distributed change flag is set.
 * preHandle lowercases row keys and makes one copy of each row per entity configured for the
 * table. It then adds number and name columns of referenced basedata, fetched by SQL. convert2Es
 * maps each enriched row to typed, language- and pinyin-suffixed field names.
 */
package kd.bos.ais.core.searcher;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.ais.core.EntityConfigProxy;
import kd.bos.ais.core.TableMetaCacheData;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.ais.util.DtsUtil;
import kd.bos.ais.util.PinYinUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.OperationContextCreator;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dts.RowInfo;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.impl.fulltext.Mapper;
import kd.bos.dts.impl.fulltext.mapping.CommonUtils;
import kd.bos.dts.impl.fulltext.mapping.FieldMeta;
import kd.bos.dts.impl.fulltext.mapping.TableMeta;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;
import kd.bos.fulltext.FullTextUpdater;
import kd.bos.fulltext.MatchProperty;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.fulltext.impl.FullTextUpdaterImpl;
import kd.bos.fulltext.storage.FieldValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * getTableMeta reads tablesMap, which only delayInit creates, so checkTable or preHandle must run
 * on an instance before convert2Es or getKeyId is called on it.
 */
public class DtsESNLPMapper implements Mapper {

	private static final Log log = LogFactory.getLog(DtsESNLPMapper.class);

	/**
	 * A monitor entry whose flang equals this marks its field as a pinyin field; any other
	 * non-blank flang is treated as a language code.
	 */
	private static final String PY = "py";
	/**
	 * Primary key column used in the generated SQL select and where clause, and as the key of each
	 * result row that findByValue matches on.
	 */
	private static final String ID_KEY = "fid";
	/**
	 * Shared across nodes and holding one change flag per account; setConfigChange writes it and
	 * isConfigChange reads and removes it.
	 */
	private static final DistributeSessionlessCache configChangeFlagCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("ais.dts.change");

	/**
	 * Keyed by account key and null until delayInit; a ConcurrentHashMap because checkTable reads
	 * it outside any lock.
	 */
	private Map<String, TableMetaCacheData> tablesMap = null;

	/**
	 * Selects the monitor index, the Elasticsearch client, the data index prefix and the full-text
	 * updater.
	 */
	private String region;

	/**
	 * Synchronized so that concurrent first callers build the metadata only once; later calls just
	 * log and return.
	 */
	public synchronized void delayInit() {
		if (tablesMap != null) {
			log.info("DtsESNLPMapper initialed");
			return;
		}
		// A region set through setRegion before the first call is kept.
		if (region == null) {
			region = DtsUtil.getDefaultRegion();
		}
		tablesMap = new ConcurrentHashMap<>();
		// Only the current account is loaded here; another account's entry is missing from the
		// map, so checkTable loads it on its first call for that account.
		tablesMap.put(getAccountKey(), init());
	}

	/**
	 * Reads every monitor document and builds the metadata from them. First the table metas are
	 * built, then number/billno fields are filled in, then referenced basedata tables are added
	 * under "ref." keys. Any failure is logged and returns an empty cache with no update time
	 * instead of throwing, so checkTable reads the monitor again on its next call.
	 */
	public TableMetaCacheData init() {
		log.info("DtsESNLPMapper initialing");
		try {
			// Fetches every t_monitor document by scroll; each row keeps only the listed fields
			// that are present and non-null.
			List<Map<String, String>> configures = esQuery(getMonitorIndexName(), "t_monitor",
					new String[] { "fpropertyName", "entityName", "tableName", "fieldName", "flang", "fdataType" });
			TableMetaCacheData tableMetas = new TableMetaCacheData();
			// A non-zero update time marks a completed load; checkNeedUpdate treats an update time
			// of zero as needing a reload.
			tableMetas.setUpdateTime(System.currentTimeMillis());
			tableMetas.setEsDataCount(configures.size());
			log.info("es monitor size = {}", configures.size());

			for (Map<String, String> configure : configures) {
				parseConfig(configure, tableMetas);
			}
			// 自动补充缺失的必要字段
			checkNecessaryField(tableMetas);
			// 初使化主表中关联的基础资料
			Map<String, List<TableMeta>> refTableMetas = initRefTable(tableMetas);
			// Referenced tables are stored under "ref."-prefixed keys, for example "ref.t_r", so
			// they never collide with a monitored table of the same name; addRefFieldValue looks
			// them up with the same prefix.
			for (Map.Entry<String, List<TableMeta>> e : refTableMetas.entrySet()) {
				String k = getRefTableKey(e.getKey());
				tableMetas.put(k, e.getValue());
			}
			return tableMetas;
		} catch (Exception e) {
			log.warn("DtsESNLPMapper init error:" + CommonUtil.getStackTrace(e));
			return new TableMetaCacheData();
		}
	}

	/**
	 * Adds one monitor entry to the metadata, and entries without a tableName or fieldName are
	 * skipped. With flang zh_CN, tableName T_X and fieldName FNAME, the field "fname" lands in the
	 * multi-language meta under key "t_x_l" with zh_CN added. With flang "py", the same field in
	 * "t_x" gets its pinyin flag set. With a null or blank flang, it is a plain field.
	 */
	private void parseConfig(Map<String, String> configure, TableMetaCacheData tableMetas) {
		String originalTableName = configure.get("tableName");
		if (originalTableName == null) {
			return;
		}
		String fieldName = configure.get("fieldName");
		if (fieldName == null) {
			return;
		}

		String entityName = configure.get("entityName");
		String flang = configure.get("flang");
		boolean isPy = PY.equals(flang);
		// A flang made only of whitespace counts as no language, so the entry goes to the base
		// table.
		boolean isMultLang = flang != null && flang.trim().length() != 0 && !isPy;

		String tableName;
		if (isMultLang) {
			tableName = originalTableName + "_l";
		} else {
			tableName = originalTableName;
		}
		fieldName = fieldName.toLowerCase();
		tableName = tableName.toLowerCase();

		String key = tableName;
		// One table key can hold several TableMeta, one per entity that shares the physical table,
		// so the entity name selects the entry.
		List<TableMeta> tables = tableMetas.computeIfAbsent(key, e -> new ArrayList<>(2));
		TableMeta table = null;
		for (TableMeta tableMeta : tables) {
			if (entityName.equals(tableMeta.getEntityName())) {
				table = tableMeta;
				break;
			}
		}
		if (table == null) {
			table = new TableMeta(key, isMultLang);
			tables.add(table);
		}
		table.setEntityName(entityName);
		// A field seen again, such as the same column with another language, reuses its FieldMeta
		// so its languages accumulate. The first entry's property name and data type are kept.
		FieldMeta fm = table.getField(fieldName);
		if (fm == null) {
			String propertyName = configure.get("fpropertyName");
			String dataType = configure.get("fdataType");
			fm = createFieldMeta(propertyName, fieldName, dataType);
			table.addField(fm);
		}
		// The _l field copies the pinyin flag only if the base-table py entry was read earlier.
		// setMultiLangTableFieldPy covers the opposite order, so either order ends with the flag
		// set.
		if (isMultLang) {
			fm.addLangStr(flang);
			// 多语言表字段的拼音和原表字段的拼音有关
			fm.setPy(this.isOriginalTableFieldPy(tableMetas, originalTableName, fieldName, entityName));
		} else if (isPy) {
			fm.setPy(true);
			// 如果当前字段为拼音字段，需要设置多语言表关联的字段为拼音
			setMultiLangTableFieldPy(tableMetas, originalTableName, fieldName, entityName);
		} else {
			// isPy is false here, so a plain entry read after a py entry for the same field sets
			// the flag back to false.
			fm.setPy(isPy);
		}
	}

	/**
	 * Flags only _l fields that already exist for the same entity; _l entries read later take the
	 * flag from isOriginalTableFieldPy instead.
	 */
	private void setMultiLangTableFieldPy(TableMetaCacheData tableMetas, String orignTableName, String fieldName,
			String entityName) {
		List<TableMeta> tmList = tableMetas.get((orignTableName + "_l").toLowerCase());
		if (tmList != null) {
			for (TableMeta tm : tmList) {
				if (entityName.equals(tm.getEntityName())) {
					FieldMeta f = tm.getField(fieldName);
					if (f != null) {
						f.setPy(true);
					}
				}
			}
		}
	}

	/**
	 * True only when the base table holds a field of this name, for the same entity, already
	 * flagged as pinyin.
	 */
	private boolean isOriginalTableFieldPy(TableMetaCacheData tableMetas, String originalTableName, String fieldName,
			String entityName) {
		List<TableMeta> tmList = tableMetas.get(originalTableName.toLowerCase());
		if (tmList != null) {
			for (TableMeta tm : tmList) {
				if (entityName.equals(tm.getEntityName())) {
					FieldMeta f = tm.getField(fieldName);
					if (f != null && f.isPy()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Reads the whole index with a match-all scroll: 100 hits per page and a 30-minute keep-alive,
	 * looping until a page comes back empty. An IOException is wrapped in a KDException, which
	 * init catches.
	 */
	private List<Map<String, String>> esQuery(String index, String type, String[] fields) {
		Scroll scroll = new Scroll(TimeValue.timeValueMinutes(30L));
		SearchRequest req = new SearchRequest(index);
		req.scroll(scroll);
		req.types(type);
		SearchSourceBuilder builder = new SearchSourceBuilder();
		builder.query(QueryBuilders.matchAllQuery());
		builder.size(100);
		req.source(builder);
		try {
			RestHighLevelClient client = NLPEsAccess.get(region).getClient();
			SearchResponse res = client.search(req, RequestOptions.DEFAULT);
			String scrollId = res.getScrollId();
			List<Map<String, String>> result = new ArrayList<>();
			SearchHit[] hits = res.getHits().getHits();
			// The first page comes from the search, and each later page from a scroll request with
			// the latest scroll id.
			while (hits != null && hits.length > 0) {
				for (SearchHit hit : hits) {
					Map<String, Object> source = hit.getSourceAsMap();
					result.add(parseField(fields, source));
				}

				SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
				scrollRequest.scroll(scroll);
				res = client.scroll(scrollRequest, RequestOptions.DEFAULT);
				scrollId = res.getScrollId();
				hits = res.getHits().getHits();
			}
			// Releases the server-side scroll context once the empty last page has been reached.
			NLPEsAccess.get(region).clearScroll(scrollId);
			return result;
		} catch (IOException e) {
			log.warn("DtsESNLPMapper HighLevelAccess.query error", e);
			throw new KDException(e, DtsErrorCode.ioError, "HighLevelAccess.query error");
		}
	}

	/**
	 * Values are stored as their toString form; absent or null source fields are left out of the
	 * row, so callers must null-check.
	 */
	private Map<String, String> parseField(String[] fields, Map<String, Object> source) {
		Map<String, String> row = new HashMap<>(4);
		for (String field : fields) {
			Object v = source.get(field);
			if (v != null) {
				row.put(field, v.toString());
			}
		}
		return row;
	}

	/**
	 * Collects the basedata tables referenced by any monitored field. An IllegalArgumentException
	 * from getBaseEntityId is rethrown as a KDException, which init then catches.
	 */
	private Map<String, List<TableMeta>> initRefTable(TableMetaCacheData tableMetas) {
		try {
			Map<String, List<TableMeta>> refTableMap = new HashMap<>();
			String[] refProperties = new String[] { "name", "number" };
			for (Map.Entry<String, List<TableMeta>> e : tableMetas.entrySet()) {
				initRefTable(e, refProperties, refTableMap);
			}
			return refTableMap;
		} catch (IllegalArgumentException e) {
			throw new KDException(e, DtsErrorCode.dtserror, "invoke BasedataProp.getBaseEntityId() error");
		}
	}

	/**
	 * Entities whose metadata fails to load are skipped; only fields whose property is a
	 * BasedataProp lead to a referenced table.
	 */
	private void initRefTable(Map.Entry<String, List<TableMeta>> e, String[] refProperties,
			Map<String, List<TableMeta>> refTableMap) {
		for (TableMeta tableMeta : e.getValue()) {
			String entityNumber = tableMeta.getEntityName();
			MainEntityType entityType = getDataEntityType(entityNumber);
			if (entityType == null) {
				continue;
			}
			for (FieldMeta fieldMeta : tableMeta.getFields()) {
				// Matched case-insensitively against the entity's top-level properties only.
				IDataEntityProperty property = findEntityPropertyByName(entityType.getProperties(),
						fieldMeta.getPropertyName());
				if (property instanceof BasedataProp) {
					initRefTable((BasedataProp) property, refProperties, refTableMap);
				}
			}
		}
	}

	/**
	 * Adds at most one TableMeta per referenced entity under its table alias, and repeated
	 * references are ignored. Its fields are the entity's name and number properties, whichever
	 * exist. The name field gets three languages, so addRefFieldValue treats it as multi-language.
	 */
	private void initRefTable(BasedataProp bp, String[] refProperties, Map<String, List<TableMeta>> refTableMap) {
		String entityName = bp.getBaseEntityId();
		MainEntityType refEntityType = getDataEntityType(entityName);
		if (refEntityType == null) {
			return;
		}
		// The entity alias is used as the table name, lowercased to match the lowercased keys used
		// elsewhere.
		String refTableName = refEntityType.getAlias().toLowerCase();
		List<TableMeta> tableMetas = refTableMap.computeIfAbsent(refTableName, e -> new ArrayList<>(2));
		for (TableMeta tableMeta : tableMetas) {
			if (entityName.equals(tableMeta.getEntityName())) {
				return;
			}
		}

		// Created as not multi-language; language handling for the name field comes from the
		// field's own language list instead.
		TableMeta refTableMeta = new TableMeta(refTableName, false);
		refTableMeta.setEntityName(entityName);
		Map<String, String> map = getEntityProperty(entityName, refProperties);
		for (Map.Entry<String, String> p : map.entrySet()) {
			FieldMeta refFm = new FieldMeta();
			refFm.setPropertyName(p.getKey().toLowerCase());
			refFm.setFiledName(p.getValue().toLowerCase());
			refFm.setDatatype(getDefaultType());
			if ("name".equals(p.getKey())) {
				Set<String> langs = getLangSet();
				for (String lang : langs) {
					refFm.addLangStr(lang);
				}
			}
			refTableMeta.addField(refFm);
		}

		tableMetas.add(refTableMeta);
	}

	/**
	 * Any lookup failure is logged and turned into null, so callers skip that entity instead of
	 * failing.
	 */
	private MainEntityType getDataEntityType(String entityNumber) {
		try {
			return EntityMetadataCache.getDataEntityType(entityNumber);
		} catch (Exception e1) {
			log.warn("getDataEntityType遇到问题：" + e1.getMessage(), e1);
			return null;
		}
	}

	// 检查是否包含number字段，若不存在，则补充
	private void checkNecessaryField(TableMetaCacheData tableMetaCacheData) {
		for (List<TableMeta> tableMetaList : tableMetaCacheData.values()) {
			for (TableMeta tableMeta : tableMetaList) {
				checkNecessaryField(tableMeta);
			}
		}
	}

	/**
	 * Adds number and billno only when the table has neither. It adds whichever of the two the
	 * entity actually defines, and a failure is logged without stopping the load.
	 */
	private void checkNecessaryField(TableMeta tableMeta) {
		if (tableMeta.getField("number") == null && tableMeta.getField("billno") == null) {
			try {
				List<FieldMeta> fms = createFieldMeta(tableMeta.getEntityName(), new String[] { "number", "billno" });
				for (FieldMeta e : fms) {
					tableMeta.addField(e);
				}
			} catch (Exception e) {
				log.warn("checkNecessaryField遇到问题：" + e.getMessage(), e);
			}
		}
	}

	private FieldMeta createFieldMeta(String propertyName, String fieldName, String dataType) {
		FieldMeta fm = new FieldMeta();
		fm.setPropertyName(propertyName);
		fm.setFiledName(fieldName);
		fm.setDatatype(dataType);
		return fm;
	}

	/**
	 * Compares the lowercased keys of the entity's fields with the given names. Each match becomes
	 * a FieldMeta whose property name is that key, whose column is the lowercased alias, and whose
	 * type is the default type.
	 */
	private List<FieldMeta> createFieldMeta(String entityNumber, String[] filedNames) {
		List<FieldMeta> result = new ArrayList<>();
		MainEntityType entity = getDataEntityType(entityNumber);
		if (entity == null) {
			return result;
		}

		for (Map.Entry<String, IDataEntityProperty> e : entity.getAllFields().entrySet()) {
			String name = e.getKey().toLowerCase();
			for (String fieldName : filedNames) {
				if (name.equals(fieldName)) {
					IDataEntityProperty value = e.getValue();
					result.add(createFieldMeta(name, value.getAlias().toLowerCase(), getDefaultType()));
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Uses the new monitor index name if that index exists, otherwise the older name; an error
	 * while checking also falls back to the older name.
	 */
	private String getMonitorIndexName() {
		String index = DtsUtil.getNewMonitorIndexName(region);
		try {
			if (NLPEsAccess.get(null).isExistIndex(index)) {
				return index;
			} else {
				return DtsUtil.getMonitorIndexName(region);
			}
		} catch (Exception e) {
			log.warn(e);
			return DtsUtil.getMonitorIndexName(region);
		}
	}

	/**
	 * The account key separates cache entries in tablesMap and also forms part of the change-flag
	 * key.
	 */
	private static String getAccountKey() {
		return DtsUtil.getAccountKey();
	}

	/**
	 * A single entry is returned whatever its entity name. With several entries, the one whose
	 * entity name matches case-insensitively wins; for example, "t_a" holding A and B, asked for
	 * "b", gives B. The warning is logged only when the table is absent or empty.
	 */
	private TableMeta getTableMeta(String tableName, String entityName) {
		TableMetaCacheData tableMetaCacheData = tablesMap.get(getAccountKey());
		List<TableMeta> tableMetaList = null;
		if (tableMetaCacheData != null) {
			tableMetaList = tableMetaCacheData.get(tableName);
		}
		if (tableMetaList != null) {
			if (tableMetaList.size() == 1) {
				return tableMetaList.get(0);
			} else if (tableMetaList.size() > 1) {
				for (TableMeta tableMeta : tableMetaList) {
					if (entityName.equalsIgnoreCase(tableMeta.getEntityName())) {
						return tableMeta;
					}
				}
			}
		}
		if (tableMetaList == null || tableMetaList.isEmpty()) {
			log.warn("DtsESNLPMapper tableMeta[{}:{}] is null", tableName, entityName);
		}
		return null;
	}

	/**
	 * Returns the stored list itself, or null when the table is unknown for this account.
	 */
	private List<TableMeta> getTableMeta(String tableName) {
		TableMetaCacheData tableMetaCacheData = tablesMap.get(getAccountKey());
		List<TableMeta> tableMetaList = null;
		if (tableMetaCacheData != null) {
			tableMetaList = tableMetaCacheData.get(tableName);
		}

		if (tableMetaList == null) {
			log.warn("DtsESNLPMapper tableMeta[" + tableName + "] is null");
		}

		return tableMetaList;
	}

	/**
	 * The lookup uses the row's own table and entity number; a row with no matching meta becomes
	 * an empty map.
	 */
	public Map<?, ?> convert2Es(String tableName, RowInfo row) {
		TableMeta tableMeta = getTableMeta(row.getTable(), row.getEntityNumber());
		if (tableMeta == null) {
			log.info("table {} : {} meta is null, return empty", row.getTable(), row.getEntityNumber());
			return Collections.emptyMap();
		}
		return convert2Es(tableMeta, row);
	}

	/**
	 * With an entity number the exact meta is required; without one the first meta of the table is
	 * used. An empty string is returned when no meta is found, otherwise CommonUtils builds the id
	 * from entity name and row key.
	 */
	@Override
	public String getKeyId(RowInfo row) {
		TableMeta tableMeta;
		if (!StringUtils.isBlank(row.getEntityNumber())) {
			tableMeta = getTableMeta(row.getTable(), row.getEntityNumber());
			if (tableMeta == null) {
				log.info("table {}, meta is null", row.getTable());
				return "";
			}
		} else {
			List<TableMeta> tableMetaList = getTableMeta(row.getTable());
			if (tableMetaList == null || tableMetaList.isEmpty()) {
				log.info("table {}, meta is null", row.getTable());
				return "";
			}
			tableMeta = tableMetaList.get(0);
		}
		return CommonUtils.getIdByEntityNamePkId(tableMeta.getEntityName(), row.getKey());
	}

	/**
	 * Every result holds "pkid" and "entityname" before the field entries. Row keys are lowercased
	 * to match the lowercased column names in FieldMeta. Since the FieldValue list is folded into
	 * a map, a later entry with the same name replaces an earlier one.
	 */
	private Map<String, Object> convert2Es(TableMeta tableMeta, RowInfo row) {
		Map<String, Object> data = keyToLowerCase(row.getData());
		// 若是包含关联数据，以以下格式包含  key:列名.关联表.关联列名 value:value
		Map<String, Object> result = new HashMap<>();
		List<FieldValue> fvList = new ArrayList<>();
		String pkId = row.getKey();
		// String.valueOf turns a null key into the text "null".
		fvList.add(createFieldValue("pkid", String.valueOf(pkId)));
		fvList.add(createFieldValue("entityname", tableMeta.getEntityName()));
		FieldMeta[] fields = tableMeta.getFields();
		if (tableMeta.isMultLangTable()) {
			convert2EsOfMultLangTable(tableMeta, data, fields, fvList);
		} else {
			convert2EsOfCommonTable(tableMeta, data, fields, fvList);
		}
		fvList.forEach(v -> result.put(v.getName(), v.getValue()));
		return result;
	}

	/**
	 * Only String values are lowercased, for example "ABC" becomes "abc"; the key and non-string
	 * values are kept as they are.
	 */
	private FieldValue createFieldValue(String key, Object value) {
		if (value == null) {
			return new FieldValue(key, value);
		}
		if (!(value instanceof String)) {
			return new FieldValue(key, value);
		}
		return new FieldValue(key, ((String) value).toLowerCase());
	}

	private void convert2EsOfCommonTable(TableMeta tableMeta, Map<String, Object> data, FieldMeta[] fields,
			List<FieldValue> fvList) {
		for (Map.Entry<String, Object> e : data.entrySet()) {
			convert2EsOfCommonTable(tableMeta, data, e, fields, fvList);
		}
	}

	/**
	 * Null and empty-string values produce no field. Column names containing a dot are reference
	 * columns that preHandle added in the form column.reftable.refcolumn.
	 */
	private void convert2EsOfCommonTable(TableMeta tableMeta, Map<String, Object> data, Map.Entry<String, Object> e,
			FieldMeta[] fields, List<FieldValue> fvList) {
		Object fieldData = e.getValue();
		if (fieldData == null || "".equals(fieldData)) {
			return;
		}

		String columnName = e.getKey();
		if (columnName.indexOf('.') >= 0) {
			// 需要关联查询
			addRefFieldValue(tableMeta, data, fields, fieldData, columnName, fvList);
		} else {
			addFieldValue(tableMeta, fields, columnName, fieldData, fvList);
		}
	}

	/**
	 * For "fx.t_r.fname", the original column is fx, the referenced table t_r and the referenced
	 * column fname. The output name is fx's property name, a dot, and the referenced property,
	 * such as "p.name". The reference meta is looked up under "ref.t_r" with the current table's
	 * entity name.
	 */
	private void addRefFieldValue(TableMeta tableMeta, Map<String, Object> data, FieldMeta[] fields, Object fieldData,
			String columnName, List<FieldValue> fvList) {
		String[] names = unPackRefColumn(columnName);
		String originalColumnName = names[0];
		String refTable = names[1];
		String refColumnName = names[2];
		FieldMeta originalFieldMeta = findFieldMeta(fields, originalColumnName);
		if (originalFieldMeta == null) {
			return;
		}
		String refTableKey = getRefTableKey(refTable);
		TableMeta refTableMeta = getTableMeta(refTableKey, tableMeta.getEntityName());
		if (refTableMeta == null) {
			return;
		}
		FieldMeta refFieldMeta = refTableMeta.getField(refColumnName);
		if (refFieldMeta == null) {
			return;
		}
		String refProperty = refFieldMeta.getPropertyName();
		String[] langs = refFieldMeta.getLangStr();
		String name = String.format("%s.%s", originalFieldMeta.getPropertyName(), refProperty);
		// A name field with languages takes its locale from the sibling column "fx.t_r.flocaleid"
		// copied by preHandle. That locale picks a language-specific field name; otherwise the
		// name gets the default type suffix.
		if (langs.length > 0) {
			String localeIdKey = packRefColumn(originalColumnName, refTable, "flocaleid");
			String lang = (String) data.get(localeIdKey);
			fvList.add(createLangFieldValue(name, lang, getDefaultType(), fieldData));
		} else {
			fvList.add(createFieldValue(DtsUtil.getTypeFieldName(name, getDefaultType()), fieldData));
		}
	}

	/**
	 * Columns without a FieldMeta are dropped. A pinyin field also gets a merged-pinyin entry next
	 * to its typed value.
	 */
	private void addFieldValue(TableMeta tableMeta, FieldMeta[] fields, String columnName, Object fieldData,
			List<FieldValue> fvList) {
		FieldMeta field = findFieldMeta(fields, columnName);
		if (field == null) {
			return;
		}
		fvList.add(createFieldValue(DtsUtil.getTypeFieldName(field.getPropertyName(), field.getDatatype()), fieldData));
		if (field.isPy()) {
			fvList.add(createMergePyFieldValue(field, fieldData));
		}
	}

	/**
	 * The whole row has one locale, read from its flocaleid column. Each configured field whose
	 * key is present yields a language-specific entry, even when its value is null.
	 */
	private void convert2EsOfMultLangTable(TableMeta tableMeta, Map<String, Object> data, FieldMeta[] fields,
			List<FieldValue> fvList) {
		String lang = (String) data.get("flocaleid");
		for (FieldMeta field : fields) {
			String filedName = field.getFiledName();
			if (data.containsKey(filedName)) {
				Object fieldData = data.get(filedName);
				fvList.add(createLangFieldValue(field.getPropertyName(), lang, field.getDatatype(), fieldData));
				// 仅用户中文名称追加合并拼音
				if (field.isPy() && "zh_CN".equalsIgnoreCase(lang)
						&& "bos_user".equalsIgnoreCase(tableMeta.getEntityName())
						&& "name".equalsIgnoreCase(field.getPropertyName())) {
					fvList.add(createMergePyFieldValue(field, fieldData));
				}
			}
		}
	}

	/**
	 * Entries with a null key are dropped. If two keys differ only in case, the one iterated last
	 * wins.
	 */
	private Map<String, Object> keyToLowerCase(Map<String, Object> data) {
		Map<String, Object> result = new HashMap<>();
		for (Map.Entry<String, Object> e : data.entrySet()) {
			if (e.getKey() != null) {
				result.put(e.getKey().toLowerCase(), e.getValue());
			}
		}
		return result;
	}

	private String getDefaultType() {
		return DtsUtil.getDefaultType();
	}

	/**
	 * The language is folded into the property name by CommonUtils before the data type suffix is
	 * added.
	 */
	private FieldValue createLangFieldValue(String propertyName, String lang, String datatype, Object fieldData) {
		String name = DtsUtil.getTypeFieldName(CommonUtils.getLangPN(propertyName, lang), datatype);
		return createFieldValue(name, fieldData);
	}

	/**
	 * A 12-character value is cut to its first 10 characters before conversion. If conversion
	 * throws, the full original value is stored instead. The field name comes from the pinyin form
	 * of the property name.
	 */
	private FieldValue createMergePyFieldValue(FieldMeta fieldMeta, Object fieldValue) {
		Object pyValue = fieldValue;
		try {
			// 只取前10个字符转拼音
			String s = String.valueOf(pyValue);
			if (s.length() > 10) {
				s = s.substring(0, 10);
			}
			pyValue = PinYinUtil.getMergePinyin(s);
		} catch (Exception e) {
			log.warn("trans py error ", e);
		}
		return createFieldValue(
				DtsUtil.getTypeFieldName(CommonUtils.getPinyinPN(fieldMeta.getPropertyName()), fieldMeta.getDatatype()),
				pyValue);
	}

	/**
	 * Sets up an operation context, makes sure metadata exists, and reloads it under the instance
	 * lock when needed. It then tests the table name against the keys, which are lowercase, so a
	 * name in another case is not found. "ref." keys count as well.
	 */
	@Override
	public boolean checkTable(String tableName) {
		OperationContextCreator.getOrCreateDefault("ais");
		delayInit();
		String key = getAccountKey();
		TableMetaCacheData currentAccountMap = tablesMap.get(key);
		synchronized (this) {
			// isConfigChange removes the flag when it reads it, so one setConfigChange triggers a
			// reload only for whichever caller reads it first.
			if (checkNeedUpdate(currentAccountMap)) {
				log.info("re init account {}", key);
				currentAccountMap = init();
				tablesMap.put(key, currentAccountMap);
			}
		}
		boolean b = currentAccountMap.containsKey(tableName);
		if (!Cache.contains("checkTable:" + tableName)) {
			log.info("DtsESNLPMapper checkTable:" + tableName + " result:" + b);
			Cache.put("checkTable:" + tableName, "check");
		}
		log.info("checkTable {}  result is {}", tableName, b);
		return b;
	}

	/**
	 * Reloads when the account has no data, when its update time is zero, or when the change flag
	 * is found.
	 */
	private boolean checkNeedUpdate(TableMetaCacheData data) {
		if (data == null || data.getUpdateTime() == 0) {
			log.info("DtsESNLPMapper checkNeedUpdate cacheData empty");
			return true;
		}
		return isConfigChange();
	}

	@Override
	public String getFieldStoredName(String tableName, String filed) {
		throw new UnsupportedOperationException("Deprecated method，2022-6-28");
	}

	/**
	 * Every object maps to the same index, "<region prefix>_data".
	 */
	@Override
	public String getIndexName(String object) {
		return CommonUtil.getIndexNamePrefix(region) + "_data";
	}

	@Override
	public String getESDataType() {
		return DtsUtil.getESDataType();
	}

	@Override
	public void setRegion(String region) {
		this.region = region;
	}

	/**
	 * All rows are taken to belong to the first row's table. Rows are lowercased in place, copied
	 * once per entity configured for that table, and enriched with referenced number and name
	 * columns. The result is an empty list when the table has no metadata.
	 */
	@Override
	public List<RowInfo> preHandle(List<RowInfo> rowInfos) {
		if (CollectionUtil.isNullOrEmpty(rowInfos)) {
			log.info("rowInfos is empty");
			return rowInfos;
		}
		delayInit();
		String tableName = rowInfos.get(0).getTable();
		log.info("table : {} rowInfos size = {}", tableName, rowInfos.size());
		// Recorded before the metadata check; updateLastSycTime itself does nothing when the table
		// has no metadata.
		updateLastSycTime(tableName, System.currentTimeMillis());
		List<TableMeta> tableMetaList = getTableMeta(tableName);
		if (tableMetaList == null || tableMetaList.isEmpty()) {
			log.warn("没有找到表{}的配置信息", tableName);
			return Collections.emptyList();
		}

		// 转成小写
		for (RowInfo e : rowInfos) {
			Map<String, Object> data = e.getData();
			Map<String, Object> keyToLowerCaseData = keyToLowerCase(data);
			// Rewrites the caller's maps in place so that copies and getValue see lowercase column
			// names matching the FieldMeta column names.
			data.clear();
			data.putAll(keyToLowerCaseData);
		}

		List<RowInfo> resultRows = new ArrayList<>(rowInfos.size());
		// For example, 3 rows on a table shared by 2 entities give 6 rows, each tagged with its
		// entity number so that convert2Es picks the matching meta.
		for (TableMeta tableMeta : tableMetaList) {
			List<RowInfo> copyRows = copyRows(rowInfos, tableMeta);
			// 每个实体配置各复制一份行数据，并追加关联基础资料字段
			List<EntityPropertyMeta> propertyList = getRefDataEntityProperty(tableMeta);
			Map<String, List<EntityPropertyMeta>> group = groupByEntity(propertyList);
			for (Map.Entry<String, List<EntityPropertyMeta>> e : group.entrySet()) {
				String entityNumber = e.getKey();
				// Fields are grouped by referenced entity; the first field's table alias and route
				// key serve the whole group.
				String refTableName = e.getValue().get(0).getRefTableName();
				String refDBRouteKey = e.getValue().get(0).getDbRouteKey();
				Set<Object> ids = getValue(copyRows, e.getValue());
				Map<String, String> property2Column = getEntityProperty(entityNumber,
						new String[] { "number", "name" });
				// number is selected from the base table, while name and flocaleid come from the
				// joined "_l" table.
				String[] columnNames = new String[] { property2Column.get("number") };
				String[] multiLangColumnNames = new String[] { property2Column.get("name"), "flocaleid" };
				// One query per referenced entity for each TableMeta; an empty id set returns no
				// data without querying.
				List<Map<String, Object>> data = queryMultiLangBySql(refDBRouteKey, refTableName, columnNames,
						multiLangColumnNames, new ArrayList<>(ids));
				addFieldValue(entityNumber, copyRows, e.getValue(), data);
			}
			resultRows.addAll(copyRows);
			log.info("table : {} : {} resultRows size = {}", tableMeta.getTableName(), tableMeta.getEntityName(),
					resultRows.size());
		}
		return resultRows;
	}

	private List<RowInfo> copyRows(List<RowInfo> originRows, TableMeta tableMeta) {
		List<RowInfo> newRows = new ArrayList<>(originRows.size());
		for (RowInfo rowInfo : originRows) {
			newRows.add(copyRowInfo(rowInfo, tableMeta));
		}
		return newRows;
	}

	/**
	 * The copy takes its entity number from the meta, not from the original row, and copies every
	 * data entry.
	 */
	private RowInfo copyRowInfo(RowInfo originRow, TableMeta tableMeta) {
		RowInfo newRow = new RowInfo();
		newRow.setEntityNumber(tableMeta.getEntityName());
		newRow.setDatabase(originRow.getDatabase());
		newRow.setKey(originRow.getKey());
		newRow.setTable(originRow.getTable());
		newRow.setType(originRow.getType());
		newRow.setTimestamp(originRow.getTimestamp());
		for (Map.Entry<String, Object> entry : originRow.getData().entrySet()) {
			newRow.getData().put(entry.getKey(), entry.getValue());
		}
		return newRow;
	}

	/**
	 * Calls EntityMetadataCache directly rather than the logging wrapper, so a failure to load
	 * this entity propagates.
	 */
	private List<EntityPropertyMeta> getRefDataEntityProperty(TableMeta tableMeta) {
		List<EntityPropertyMeta> result = new ArrayList<>();
		String entityNumber = tableMeta.getEntityName();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		try {
			for (FieldMeta fieldMeta : tableMeta.getFields()) {
				fetchRefDataEntityProperty(fieldMeta, entityType, result, entityNumber);
			}
			return result;
		} catch (IllegalArgumentException e) {
			throw new KDException(e, DtsErrorCode.dtserror, "invoke BasedataProp.getBaseEntityId() error");
		}
	}

	/**
	 * Only BasedataProp fields produce a meta. If the referenced entity fails to load, its table
	 * alias and route key stay null.
	 */
	private void fetchRefDataEntityProperty(FieldMeta fieldMeta, MainEntityType entityType,
			List<EntityPropertyMeta> result, String entityNumber) {
		IDataEntityProperty property = findEntityPropertyByName(entityType.getProperties(),
				fieldMeta.getPropertyName());
		if (!(property instanceof BasedataProp)) {
			return;
		}
		BasedataProp bp = (BasedataProp) property;
		String refEntityName = bp.getBaseEntityId();
		EntityPropertyMeta meta = new EntityPropertyMeta();
		meta.setEntityNumber(entityNumber);
		meta.setPropertyName(fieldMeta.getPropertyName());
		meta.setColumnName(fieldMeta.getFiledName());
		meta.setRefEntityName(refEntityName);
		MainEntityType refEntityType = getDataEntityType(refEntityName);
		if (refEntityType != null) {
			meta.setRefTableName(refEntityType.getAlias());
			meta.setDbRouteKey(refEntityType.getDBRouteKey());
		}
		result.add(meta);
	}

	/**
	 * Maps each requested property name to its alias, which is the column name; properties the
	 * entity lacks are left out.
	 */
	private Map<String, String> getEntityProperty(String entityNumber, String[] properties) {
		Map<String, String> result = new HashMap<>();
		MainEntityType entityType = getDataEntityType(entityNumber);
		if (entityType == null) {
			return result;
		}
		for (String p : properties) {
			IDataEntityProperty property = findEntityPropertyByName(entityType.getProperties(), p);
			if (property != null) {
				result.put(p, property.getAlias());
			}
		}
		return result;
	}

	private Map<String, List<EntityPropertyMeta>> groupByEntity(List<EntityPropertyMeta> list) {
		Map<String, List<EntityPropertyMeta>> map = new HashMap<>();
		for (EntityPropertyMeta meta : list) {
			String key = meta.getRefEntityName();
			List<EntityPropertyMeta> value = map.computeIfAbsent(key, k -> new ArrayList<>());
			value.add(meta);
		}
		return map;
	}

	/**
	 * With columns {fnumber}, {fname, flocaleid} and two ids, this gives "SELECT
	 * A.fid,A.fnumber,B.fname,B.flocaleid FROM t A LEFT JOIN t_l B ON A.FID=B.FID WHERE A.fid in
	 * (?,?)". The left join returns one row per language, or one row with null name columns when
	 * no language row exists.
	 */
	private List<Map<String, Object>> queryMultiLangBySql(String dbRouteKey, String tableName, String[] columnNames,
			String[] multiLangColumnNames, List<Object> fids) {
		if (fids == null || fids.isEmpty()) {
			return new ArrayList<>(0);
		}
		long startTime = System.currentTimeMillis();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT A.").append(ID_KEY).append(',');
		sql.append(this.packSelectColumn("A.", columnNames)).append(',');
		sql.append(this.packSelectColumn("B.", multiLangColumnNames)).append(' ');

		sql.append("FROM ").append(tableName).append(" A ");
		sql.append("LEFT JOIN ").append(tableName).append("_l").append(" B ON A.FID=B.FID ");
		sql.append("WHERE A.fid in (").append(String.join(",", Collections.nCopies(fids.size(), "?"))).append(')');
		SqlParameter[] params = new SqlParameter[fids.size()];
		for (int i = 0; i < fids.size(); i++) {
			Object fid = fids.get(i);
			// Every id is bound as VARCHAR whatever its Java type.
			params[i] = new SqlParameter(ID_KEY, Types.VARCHAR, fid);
		}
		int fieldSize = 1 + columnNames.length + multiLangColumnNames.length;
		ResultSetHandler<List<Map<String, Object>>> action = rs -> {
			int n = rs.getRow();
			List<Map<String, Object>> rowDatas = new ArrayList<>(n);
			while (rs.next()) {
				Map<String, Object> rowData = new HashMap<>(fieldSize);
				Object id = rs.getObject(ID_KEY);
				// BigDecimal ids are turned into long because BigDecimal.equals never matches a
				// Long, which findByValue relies on.
				if (id instanceof BigDecimal){
					rowData.put(ID_KEY, ((BigDecimal)id).longValue());
				}else {
					rowData.put(ID_KEY, id);
				}

				for (String field : columnNames) {
					rowData.put(field, rs.getObject(field));
				}
				for (String field : multiLangColumnNames) {
					rowData.put(field, rs.getObject(field));
				}
				rowDatas.add(rowData);
			}
			return rowDatas;
		};
		List<Map<String, Object>> result = DB.query(DBRoute.of(dbRouteKey), sql.toString(), params, action);
		log.info(String.format("ESNLPMapper, db query 耗时： %s ms", System.currentTimeMillis() - startTime));
		return result;
	}

	/**
	 * With prefix "A." and {x, y} the result is "A.x,A.y"; the trailing comma is removed by
	 * shortening the builder by one.
	 */
	private String packSelectColumn(String prefix, String[] columnNames) {
		if (columnNames == null || columnNames.length == 0) {
			return "";
		}
		StringBuilder sql = new StringBuilder();
		for (String s : columnNames) {
			if (prefix != null) {
				sql.append(prefix);
			}
			sql.append(s).append(',');
		}
		sql.setLength(sql.length() - 1);
		return sql.toString();
	}

	/**
	 * The set removes duplicates, so each referenced id is queried once even if many rows or
	 * columns share it.
	 */
	private Set<Object> getValue(List<RowInfo> rowInfos, List<EntityPropertyMeta> propertyMetas) {
		Set<Object> result = new HashSet<>();
		for (RowInfo rowInfo : rowInfos) {
			Map<String, Object> rowData = rowInfo.getData();
			for (EntityPropertyMeta meta : propertyMetas) {
				Object value = rowData.get(meta.getColumnName());
				if (value != null) {
					result.add(value);
				}
			}
		}
		return result;
	}

	private void addFieldValue(String entityNumber, List<RowInfo> rowInfos, List<EntityPropertyMeta> propertyMetas,
			List<Map<String, Object>> dataList) {
		for (RowInfo rowInfo : rowInfos) {
			Map<String, Object> rowData = rowInfo.getData();
			for (EntityPropertyMeta meta : propertyMetas) {
				addFieldValue(rowData, meta, dataList);
			}
		}
	}

	/**
	 * Copies every non-id column of the first joined row whose id equals the value, under the
	 * lowercase name "column.reftable.refcolumn". With one joined row per language, only the first
	 * language is kept. No match adds nothing.
	 */
	private void addFieldValue(Map<String, Object> rowData, EntityPropertyMeta meta,
							   List<Map<String, Object>> dataList) {
		Object value = rowData.get(meta.getColumnName());
		if (value == null) {
			return;
		}
		Map<String, Object> refRowData = findByValue(dataList, ID_KEY, value);
		for (Map.Entry<String, Object> refRowDataEntry : refRowData.entrySet()) {
			if (ID_KEY.equalsIgnoreCase(refRowDataEntry.getKey())) {
				continue;
			}
			String name = packRefColumn(meta.getColumnName(), meta.getRefTableName(), refRowDataEntry.getKey());
			name = name.toLowerCase();
			rowData.put(name, refRowDataEntry.getValue());
		}
	}

	/**
	 * 一般用于多层组装，关联查询接口需要生成 属性.关联表.列名 ，
	 */
	private String packRefColumn(String columnName, String refTableName, String refColumnName) {
		return String.format("%s.%s.%s", columnName, refTableName, refColumnName);
	}

	/**
	 * 反向解析packRefColumn
	 */
	private String[] unPackRefColumn(String s) {
		// Splits on every dot; callers read only the first three parts.
		return s.split("\\.");
	}

	/**
	 * Returns the first map whose value under the key equals the given value; equals is
	 * type-sensitive, so Long 5 does not match Integer 5.
	 */
	private Map<String, Object> findByValue(List<Map<String, Object>> list, String key, Object value) {
		for (Map<String, Object> map : list) {
			if (value.equals(map.get(key))) {
				return map;
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * Case-insensitive; returns the first match, or null if the collection has none.
	 */
	private IDataEntityProperty findEntityPropertyByName(DataEntityPropertyCollection c, String name) {
		for (IDataEntityProperty v : c) {
			if (v.getName().equalsIgnoreCase(name)) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Matches on the column name, case-insensitively; returns null when no field uses that column.
	 */
	private FieldMeta findFieldMeta(FieldMeta[] fields, String columnName) {
		for (FieldMeta m : fields) {
			if (columnName.equalsIgnoreCase(m.getFiledName())) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Describes one basedata field of a monitored entity and where its referenced entity is
	 * stored; preHandle groups these by refEntityName.
	 */
	static protected class EntityPropertyMeta {

		/** 本表的实体编码 */
		private String entityNumber;
		private String propertyName;
		private String columnName;

		/** 关联表的实体名 */
		private String refEntityName;
		private String refTableName;
		private String dbRouteKey;

		@Override
		public String toString() {
			return "{" + "entityNumber=" + entityNumber + ", propertyName=" + propertyName + ", columnName="
					+ columnName + ", refEntityName=" + refEntityName + ", refTableName=" + refTableName
					+ ", dbRouteKey=" + dbRouteKey + "}";
		}

		public String getEntityNumber() {
			return entityNumber;
		}

		public void setEntityNumber(String entityNumber) {
			this.entityNumber = entityNumber;
		}

		public String getPropertyName() {
			return propertyName;
		}

		public void setPropertyName(String propertyName) {
			this.propertyName = propertyName;
		}

		public String getColumnName() {
			return columnName;
		}

		public void setColumnName(String columnName) {
			this.columnName = columnName;
		}

		public String getRefEntityName() {
			return refEntityName;
		}

		public void setRefEntityName(String refEntityName) {
			this.refEntityName = refEntityName;
		}

		public String getRefTableName() {
			return refTableName;
		}

		public void setRefTableName(String refTableName) {
			this.refTableName = refTableName;
		}

		public String getDbRouteKey() {
			return dbRouteKey;
		}

		public void setDbRouteKey(String dbRouteKey) {
			this.dbRouteKey = dbRouteKey;
		}
	}

	private String getRefTableKey(String table) {
		return "ref." + table;
	}

	/**
	 * Fixed set of languages given to every referenced name field.
	 */
	private Set<String> getLangSet() {
		Set<String> set = new HashSet<>();
		set.add("zh_TW");
		set.add("zh_CN");
		set.add("en_US");
		return set;
	}

	/**
	 * Records the same timestamp for each entity that shares the table.
	 */
	private void updateLastSycTime(String table, long ts) {
		List<TableMeta> tableMetaList = getTableMeta(table);
		if (tableMetaList == null || tableMetaList.isEmpty()) {
			return;
		}
		for (TableMeta tableMeta : tableMetaList) {
			String entityNumber = tableMeta.getEntityName();
			EntityConfigProxy.updateLastSyncTime(entityNumber, ts, false);
		}
	}

	/**
	 * 删除所有的 指定实体的数据
	 */
	@Override
	public void deleteEntity(String entityNumber) {
		// Each call builds a new FullTextUpdaterImpl for the current region.
		getUpdate(region).deleteAll(entityNumber);
	}

	/**
	 * 删除 指定实体的部分字段的数据
	 */
	@Override
	public void deleteEntityFileds(String entityNumber, List<MatchProperty> match) {
		getUpdate(region).deleteProperty(entityNumber, match.toArray(new MatchProperty[0]));
	}

	/**
	 * 创建新的实体节点的元数据
	 */
	@Override
	public void initCreateEntityMeta(String entityNumber, List<MatchProperty> match) {
		FullTextUpdater ftu = getUpdate(region);
		ftu.addProperty(entityNumber, match.toArray(new MatchProperty[0]));
	}

	private FullTextUpdater getUpdate(String region){
		return new FullTextUpdaterImpl(region);
	}


	private static String getKeyOfConfigChange() {
		return "ais.dts.ischange." + getAccountKey();
	}

	/**
	 * Only the presence of the value is tested later; the timestamp itself is never read.
	 */
	public static void setConfigChange() {
		configChangeFlagCache.put(getKeyOfConfigChange(), String.valueOf(System.currentTimeMillis()));
	}

	// 实现只查询一次,查询即删除
	public static boolean isConfigChange() {
		// Returns true only when the flag exists and its removal succeeds. If removal throws, the
		// error is logged, false is returned and the flag is left for the next read.
		String key = getKeyOfConfigChange();
		String s = configChangeFlagCache.get(key);
		if (s == null) {
			return false;
		}
		try {
			configChangeFlagCache.remove(key);
			return true;
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}
		return false;
	}

}
