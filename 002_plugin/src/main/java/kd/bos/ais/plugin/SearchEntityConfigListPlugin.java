/*
 * Shows search-index entity configurations as a list beside a tree of clouds and their
 * applications, and runs rebuild, enable, disable, delete and refresh actions on the selected
 * rows. AppTreeService builds the tree from cloud, application and localized-name queries, and
 * encodes each node's type and data id in its node id. Clicking a tree node turns that id back
 * into a filter on the application id. Before list rows are shown, raw values are turned into
 * readable text. For the toolbar actions, beforeItemClick caches the selected primary keys in the
 * page cache before itemClick runs, and deletion waits for a Yes in the confirm dialog.
 */
package kd.bos.ais.plugin;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ais.core.EntityConfigProxy;
import kd.bos.ais.core.db.EntityMetaManager;
import kd.bos.ais.core.db.PortalFunctionCache;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

/**
 * The list form plugin; it handles toolbar clicks itself and inherits the tree-list link from its
 * parent class.
 */
public class SearchEntityConfigListPlugin extends StandardTreeListPlugin implements ItemClickListener {

    private static final Log log = LogFactory.getLog(SearchEntityConfigListPlugin.class);

    /**
     * Toolbar item keys compared in beforeItemClick and itemClick; BTN_DEL also serves as the
     * confirm callback id.
     */
    private static final String BTN_REBUILD = "btn_rebuild"; // 重建索引
    private static final String BTN_DEL = "btn_del"; // 删除索引
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_ENABLE = "btn_enable"; // 启用
    private static final String BTN_DISABLE = "btn_disable";
    /**
     * Operation key invoked after rebuild, enable, disable and delete so the list reloads from
     * storage.
     */
    private static final String OP_REFRESH = "refresh";

    /**
     * Property read from the referenced entity object to get the entity number passed to the
     * field-name lookup.
     */
    private static final String ENTITY_NUMBER = "number";
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        // The tree is built from scratch on every call; making the root current leaves the list
        // unfiltered at first, because a root node id gives no application filter.
        TreeNode root = AppTreeService.getRootTreeNode();
        getTreeModel().setRoot(root);
        getTreeModel().setCurrentNodeId(root.getId());
    }

    public void initTreeToolbar(EventObject e) {
        // Hides the tree's own new, edit and delete buttons, since the tree is built from metadata
        // here and has no records of its own.
        getView().setVisible(Boolean.FALSE, "btnnew", "btnedit", "btndel");
    }

    public void refreshNode(RefreshNodeEvent e) {
        // toSafeString turns a null id into "", so the blank check below covers both null and
        // whitespace ids.
        String nodeId = toSafeString(e.getNodeId());
        if (null == nodeId || nodeId.trim().isEmpty()) {
            return;
        }
        TreeNode root = AppTreeService.getRootTreeNode();
        // Looks the expanded node up in a freshly built tree and hands back its children, so an
        // expand shows the current cloud and application data.
        TreeNode treeNode = root.getTreeNode(nodeId, 16);
        e.setChildNodes(treeNode.getChildren());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        // Cancels the parent's tree filter; the application filter below takes its place.
        e.setCancel(true);
        String nodeId = e.getNodeId().toString();
        // A null result only comes from the root node and means no filter, so every row is listed.
        List<String> appIds = AppTreeService.getAppIdFilter(nodeId);
        if (appIds == null) {
            return;
        }
        // Limits rows to the applications under the clicked node, e.g. node "2a__a123" gives
        // bizappid in ("123").
        QFilter filter = new QFilter("bizappid", "in", appIds);
        e.addQFilter(filter);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Wraps the standard provider so that each page of rows is reformatted after loading and
        // before it is shown.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {

                DynamicObjectCollection dos = super.getData(start, limit);
                if (dos.isEmpty()) {
                    return dos;
                }
                // Created for each page; the format gives text like "2020-01-31 08:05:00" for an
                // epoch-millisecond value.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIME_FORMAT);
                for (DynamicObject db : dos) {
                    long time = db.getLong("lastsyntime");
                    // Zero or negative times are left as stored rather than shown as a date near
                    // the epoch.
                    if (time > 0L) {
                        String dateStr = simpleDateFormat.format(new Date(time));
                        db.set("lastsyntime", dateStr);
                    }
                    // 序列化的实体字段列表
                    convertEntityField(db);
                    // 有可能这张表没有创建人字段，填个默认值
                    dealCreater(db);
                }

                return dos;
            }
        });
    }

    /**
     * 把实体字段转为可读的描述
     */
    private void convertEntityField(DynamicObject db) {
        // The column holds a packed field list that EntityConfigProxy.unpackEntityField turns into
        // a set of field keys.
        String fields = db.getString("entityfield");
        if (StringUtils.isBlank(fields)) {
            return;
        }
        // entitynumber is a reference to an entity object, so its number is read from that object
        // rather than from this row.
        Object entity = db.get("entitynumber");
        if (entity == null) {
            return;
        }
        String entityNumber = ((DynamicObject) entity).getString(ENTITY_NUMBER);
        Set<String> fieldSet = EntityConfigProxy.unpackEntityField(fields);
        if (CollectionUtil.isNullOrEmpty(fieldSet)) {
            return;
        }
        // 建立字段-描述的映射
        Map<String, String> fieldNameMap = EntityMetaManager.get().getEntitySearchConfigableField(entityNumber);
        StringBuilder text = new StringBuilder();
        for (String f : fieldSet) {
            String name = fieldNameMap.get(f);
            if (name != null) {
                // Names are joined with the full-width semicolon, e.g. keys {a, b} named "名称" and
                // "编码" give "名称；编码；" before the trim.
                text.append(name).append('；');
            }
        }
        if (text.length() > 0) {
            // Drops the last separator; if no key had a name, the text stays empty and the column
            // is set to "".
            text.setLength(text.length() - 1);
        }
        db.set("entityfield", text.toString());
    }

    /**
     * 创建人字段可能没升级，创建人为空时默认填administrator
     */
    private void dealCreater(DynamicObject db) {
        DynamicObject creater;
        try {
            // If the property cannot be read, the warning is logged and the row is left unchanged.
            creater = db.getDynamicObject("creater");
        } catch (Exception e) {
            log.warn("获取创建人属性遇到问题，元数据没升级？" + e.getMessage(), e);
            return;
        }
        if (creater != null) {
            return;
        }
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bos_user");
        // Builds a user object with primary key 1 in memory only; it is set on this row for
        // display and nothing here saves it.
        DynamicObject v = new DynamicObject(dt, 1L);
        v.set("name", "administrator");
        db.set("creater", v);
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String itemKey = e.getItemKey();
        // The selection has already been cached by beforeItemClick, so these actions read it
        // through getSelectRowPk.
        if (StringUtils.equals(BTN_REBUILD, itemKey)) {
            rebuild();
        } else if (StringUtils.equals(BTN_ENABLE, itemKey)) {
            enable(Boolean.TRUE);
        } else if (StringUtils.equals(BTN_DISABLE, itemKey)) {
            enable(Boolean.FALSE);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(BTN_REBUILD, itemKey) || StringUtils.equals(BTN_ENABLE, itemKey)
                || StringUtils.equals(BTN_DISABLE, itemKey)) {
            // Runs before itemClick; besides the tip it caches the selected PKs in the page cache,
            // which rebuild() and enable() read through getSelectRowPk.
            this.checkHaveSelected(true);
        } else if (StringUtils.equals(BTN_DEL, itemKey)) {
            // Here the check runs without a tip; when nothing is selected the method returns and
            // shows no confirm dialog.
            if (!this.checkHaveSelected(false)) {
                return;
            }
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_DEL, this);
            String confirmTip = ResManager.loadKDString("删除选中的%1$s条记录后将无法恢复，%2$s确定要删除该记录吗？", "SearchEntityConfigListPlugin_1", "bos-ais-formplugin");
            // 新行回车
            Object[] pks = getSelectRowPk();
            // The first placeholder gets the number of selected rows and the second a line break,
            // so the question starts on a new line.
            this.getView().showConfirm(String.format(confirmTip, pks.length, "\r\n"),
                    MessageBoxOptions.YesNo,
                    ConfirmTypes.Delete, confirmCallBacks);
            // Stops the default delete; the records are deleted only in confirmCallBack after the
            // user answers Yes.
            evt.setCancel(true);
        } else if (StringUtils.equals(BTN_REFRESH, itemKey)) {
            // 刷数据
            EntityConfigProxy.fixDeletedDts();
            EntityConfigProxy.fixSyncStatus();
        }
    }

    private boolean checkHaveSelected(boolean showTip) {
        // The selection is cached before the emptiness check, so each check overwrites the cached
        // keys, even when none are selected.
        ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
        // 保存用户勾选的pk
        this.putSelectRowPk(selectedRows.getPrimaryKeyValues());
        if (CollectionUtil.isNullOrEmpty(selectedRows)) {
            if (showTip) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据", "SearchEntityConfigListPlugin_0",
                                "bos-ais-formplugin"));
            }
            return false;
        }
        return true;
    }

    private static String toSafeString(Object value) {
        // Gives "" for null and the value's toString otherwise.
        return null == value ? "" : value.toString();
    }

    private void rebuild() {
        Object[] selectRowPk = this.getSelectRowPk();
        // An empty selection with no cached keys ends here and nothing is sent to the index
        // service.
        if (selectRowPk == null || selectRowPk.length == 0) {
            return;
        }
        // Starts a rebuild for the selected configs; the notice says syncing is under way, and the
        // reloaded list shows the sync state.
        EntityConfigProxy.rebuildIndex(selectRowPk);
        this.getView().invokeOperation(OP_REFRESH);
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("重新同步中", "SearchEntityConfigListPlugin_3", "bos-ais-formplugin"));
    }

    private void enable(Boolean enable) {
        Object[] selectRowPk = this.getSelectRowPk();
        if (selectRowPk == null || selectRowPk.length == 0) {
            return;
        }
        // The same call both enables and disables; the Boolean picks which, and the list is
        // reloaded afterwards.
        EntityConfigProxy.enable(selectRowPk, enable);
        this.getView().invokeOperation(OP_REFRESH);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 如果不是确定的按钮，就返回不进行操作
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            return;
        }
        if (StringUtils.equals(BTN_DEL, messageBoxClosedEvent.getCallBackId())) {
            // Deletion uses the selection at the moment of confirming, not the cached primary
            // keys.
            ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
            doDelete(selectedRows);
            this.getView().invokeOperation(OP_REFRESH);
        }
    }

    private void doDelete(ListSelectedRowCollection selectedRows) {
        Object[] pkids = selectedRows.getPrimaryKeyValues();
        // Deletes all data stored for these primary keys, then the caller reloads the list.
        EntityConfigProxy.deleteAllDataByPk(pkids);
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("删除成功。", "SearchEntityConfigListPlugin_5",
                        "bos-ais-formplugin"), 1000);
    }

    private String getKeyOfSelectRowPk() {
        // One fixed key in the page cache, shared by putSelectRowPk and getSelectRowPk, so each
        // save replaces the last.
        return "ais.select.pk";
    }

    private void putSelectRowPk(Object[] pks) {
        // Stored as JSON because the page cache holds strings; getSelectRowPk parses it back.
        this.getPageCache().put(this.getKeyOfSelectRowPk(), SerializationUtils.toJsonString(pks));
    }

    private Object[] getSelectRowPk() {
        ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        // The current selection wins. The cached PKs are used only when nothing is selected now,
        // and they come from the last rebuild, enable, disable or delete click.
        if (pks.length > 0) {
            return pks;
        }
        String s = this.getPageCache().get(this.getKeyOfSelectRowPk());
        if (s == null || s.isEmpty()) {
            // Nothing cached yet gives an empty array, which rebuild and enable treat as no work.
            return new Object[0];
        }
        // Returns the keys parsed from JSON; their types follow the JSON parse rather than the
        // list's own key types.
        return SerializationUtils.fromJsonStringToList(s, Object.class).toArray();
    }

    /**
     * 应用树服务
     */
    private static class AppTreeService {

        /**
         * The node type is the numeric prefix of each node id: 0 root, 1 cloud, 2 application.
         */
        public static final int NODE_TYPE_ROOT = 0;
        public static final int NODE_TYPE_CLOUD = 1;
        public static final int NODE_TYPE_APP = 2;

        /**
         * Separator between the type prefix and the data id; packNodeId(1, "C1") gives "1a__aC1".
         */
        private static final String SEP = "a__a";

        private static String packNodeId(int nodeType, String id) {
            return nodeType + SEP + id;
        }

        private static String getRootNodeId() {
            // The root id is "0a__a-11"; only its type prefix is ever read back.
            return packNodeId(NODE_TYPE_ROOT, "-11");
        }

        private static String getDataId(String nodeId) {
            // Splits at the first separator, so "2a__a123" gives "123"; an id without the
            // separator gives "".
            int idx = nodeId.indexOf(SEP);
            if (idx < 0) {
                return "";
            }
            return nodeId.substring(idx + SEP.length(), nodeId.length());
        }

        /**
         * 获取树的根节点
         */
        public static TreeNode getRootTreeNode() {
            long start = System.currentTimeMillis();
            TreeNode root = new TreeNode();
            root.setText(ResManager.loadKDString("全部", "SearchEntityConfigListPlugin_2", "bos-ais-formplugin"));
            root.setParentid("");
            root.setId(getRootNodeId());
            root.setIsOpened(true);
            List<TreeNode> cloudNodes = getAllCloudNodes();
            root.addChildren(cloudNodes);
            // Logs how long the build took; it rebuilds every time because initializeTree and
            // refreshNode both call it.
            log.info(String.format("build app tree takes %s ms", System.currentTimeMillis() - start));
            return root;
        }

        /**
         * 获取所有云的TreeNode，包括下级节点
         */
        private static List<TreeNode> getAllCloudNodes() {
            // One node per cloud comes first, all children of the root; applications are attached
            // to them further down.
            DynamicObjectCollection cloudDoc = BizCloudServiceHelp.getAllBizClouds();
            List<TreeNode> cloudNodes = new ArrayList<>(cloudDoc.size());
            for (DynamicObject dmo : cloudDoc) {
                TreeNode node = new TreeNode();
                node.setId(packNodeId(NODE_TYPE_CLOUD, dmo.getString("id")));
                node.setText(dmo.getString("name"));
                node.setParentid(getRootNodeId());
                cloudNodes.add(node);
            }

            // 批量查询所有的应用，按云分组
            List<String> cloudIds = getCloudId(cloudDoc);
            // Applications come in one query for all clouds, limited to those the permission cache
            // allows, then are grouped by cloud id.
            DynamicObjectCollection appDoc = getCanShowApp(cloudIds);
            Map<String, DynamicObjectCollection> appMap = groupByCloudId(appDoc);

            // 批量查询所有应用名和描述
            DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
            List<String> appIds = new ArrayList<>(10);
            for (DynamicObject app : allBizApps) {
                appIds.add(app.getString("id"));
            }

            Map<String, Map<String, Object>> dictionaries = getDictionaries(appIds);

            for (TreeNode cloudNode : cloudNodes) {
                String cloudId = getDataId(cloudNode.getId());
                // A cloud with no permitted applications has no map entry, gets null here and ends
                // up with an empty child list.
                List<TreeNode> appNodes = getAppNodesByCloudId(appMap.get(cloudId), cloudId, dictionaries);
                cloudNode.setChildren(appNodes);
            }

            return cloudNodes;
        }

        /**
         * 获取应用名和描述
         */
        private static Map<String, Map<String, Object>> getDictionaries(List<String> appIds) {
            String sql = "select b.fid, d.fname, d.fdescription from t_meta_bizapp b"
                    + " left join t_meta_appruntime_l d on b.fnumber = d.fappid"
                    + " where b.fid in (%s)"
                    + " and d.flocaleid = '%s'";

            // Fills in the quoted id list and the current language code; rows are limited to that
            // locale.
            sql = String.format(sql, changeSetToSqlStr(appIds), Lang.get().toString());

            // Runs against the metadata database route and reads the result set into a map as rows
            // arrive.
            return DB.query(DBRoute.meta, sql, new ResultSetHandler<Map<String, Map<String, Object>>>() {

                @Override
                public Map<String, Map<String, Object>> handle(ResultSet resultSet) throws Exception {
                    Map<String, Map<String, Object>> rs = new HashMap<>(16);
                    while (resultSet.next()) {
                        Map<String, Object> map = new HashMap<>(16);
                        String id = resultSet.getString(1);
                        map.put("name", resultSet.getString(2));
                        map.put("description", resultSet.getString(3));
                        // Keyed by application id; if an id has several rows, the last one read
                        // wins.
                        rs.put(id, map);
                    }
                    return rs;
                }
            });
        }

        /**
         * 将list转化为sql语句中in的值列表。
         * <p>
         * 每个值加上单引号并以逗号分隔，null或空字符串将被忽略。如果元素的类型是{@link Map.Entry}，
         * 则取其value并调用toString。
         * </p>
         *
         * @param set 要转换的值
         * @return 如 "'1','2','3'"，前后无括号；没有可用的值时返回null
         */
        private static String changeSetToSqlStr(List<String> set) {
            if (set == null || set.isEmpty()) {
                return null;
            } else {
                StringBuilder sb = new StringBuilder();
                for (Object item : set) {
                    if (item == null) {
                        continue;
                    }
                    String val = null;
                    if (item instanceof String) {
                        val = item.toString();
                    } else if (item instanceof Map.Entry) {
                        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) item;
                        Object tVal = entry.getValue();
                        val = tVal == null ? null : tVal.toString();
                    }
                    if (StringUtils.isNotEmpty(val)) {
                        sb.append('\'').append(val).append("',");
                    }
                }
                String str = sb.toString();
                // Removes the trailing comma, so "'1','2'," becomes "'1','2'".
                if (str.length() > 0) {
                    return str.substring(0, str.length() - 1);
                } else {
                    return null;
                }
            }
        }

        /**
         * 获取云下级应用
         */
        private static List<TreeNode> getAppNodesByCloudId(DynamicObjectCollection appDoc, String cloudId,
                Map<String, Map<String, Object>> dictionaries) {
            if (appDoc == null) {
                // Null means the cloud had no permitted applications in groupByCloudId's map.
                return new ArrayList<>(0);
            }
            List<TreeNode> appNodes = new ArrayList<>(appDoc.size());
            String cloudNodeId = packNodeId(NODE_TYPE_CLOUD, cloudId);
            for (DynamicObject dmo : appDoc) {
                // Only applications whose type is "0" become nodes, as in
                // getCanShowBizAppByCloudId.
                if (isAppCanShow(dmo)) {
                    TreeNode node = new TreeNode();
                    String id = dmo.getString("id");
                    node.setId(packNodeId(NODE_TYPE_APP, id));
                    String name = dmo.getString("name");

                    // use the name in the current language
                    for (Map.Entry<String, Map<String, Object>> map : dictionaries.entrySet()) {
                        // A full scan of the dictionary for each app; a matching entry replaces
                        // the default name, even if its name value is null.
                        if (id.equals(map.getKey())) {
                            name = (String) map.getValue().get("name");
                        }
                    }

                    node.setText(name);
                    node.setParentid(cloudNodeId);
                    appNodes.add(node);
                }
            }
            return appNodes;
        }

        private static DynamicObjectCollection getCanShowApp(List<String> cloudIds) {
            Set<String> hasPermAppPkids = PortalFunctionCache.getCanShowAppPkidOfDBCenter();
            // Applications must belong to one of the listed clouds and have an id in the permitted
            // set.
            QFilter[] filters = {new QFilter("bizcloud", "in", cloudIds),
                    new QFilter("id", "in", hasPermAppPkids)};
            return QueryServiceHelper.query("bos_devportal_bizapp",
                    "id,number,name,bizcloud,type", filters);
        }

        /**
         * 根据nodeId获取需要查询的业务应用id，根节点返回null表示不过滤
         */
        public static List<String> getAppIdFilter(String nodeId) {
            // Cases traced: "0a__a-11" gives null, "1a__aC1" gives the cloud's showable apps,
            // "2a__a123" gives ["123"], and anything else gives the placeholder list.
            int idx = nodeId.indexOf(SEP);
            if (idx < 0) {
                return getNoneDataApp();
            }
            String t = nodeId.substring(0, idx);
            // The prefix must be numeric, or parseInt throws NumberFormatException.
            int nodeType = Integer.parseInt(t);
            if (nodeType == NODE_TYPE_ROOT) {
                return null;
            }
            String dataId = nodeId.substring(idx + SEP.length(), nodeId.length());
            if (nodeType == NODE_TYPE_CLOUD) {
                List<String> appIds = getCanShowBizAppByCloudId(dataId);
                // A cloud with no showable apps falls back to the placeholder list, since an empty
                // "in" list is never built.
                if (!appIds.isEmpty()) {
                    return appIds;
                } else {
                    return getNoneDataApp();
                }
            } else if (nodeType == NODE_TYPE_APP) {
                return Collections.singletonList(dataId);
            }

            return getNoneDataApp();
        }

        /**
         * 获取一个-11的列表，以显示空数据
         */
        private static List<String> getNoneDataApp() {
            // An "in" list holding only this id, used so the filter still applies but shows no
            // rows.
            return Collections.singletonList("-11");
        }

        /**
         * 获取云下可显示的应用id
         */
        private static List<String> getCanShowBizAppByCloudId(String cloudId) {

            // Reads every application of the cloud through BizAppServiceHelp; the only filter
            // applied here is isAppCanShow.
            DynamicObjectCollection dynamicObjects = BizAppServiceHelp.getAllBizAppsByCloudID(cloudId);
            List<String> list = new ArrayList<>(dynamicObjects.size());

            for (DynamicObject dynamicObject : dynamicObjects) {
                if (isAppCanShow(dynamicObject)) {
                    list.add(dynamicObject.getString("id"));
                }
            }
            return list;
        }

        private static List<String> getCloudId(DynamicObjectCollection cloudDoc) {
            return cloudDoc.stream().map(e -> e.getString("id")).collect(Collectors.toList());
        }

        private static Map<String, DynamicObjectCollection> groupByCloudId(DynamicObjectCollection appDoc) {
            Map<String, DynamicObjectCollection> result = new HashMap<>();
            for (DynamicObject app : appDoc) {
                // Grouped by the application's bizcloud value, read as a string so it matches the
                // ids from getCloudId.
                List<DynamicObject> value = result.computeIfAbsent(app.getString("bizcloud"),
                        e -> new DynamicObjectCollection());
                value.add(app);
            }
            return result;
        }

        /**
         * 判断应用是否可以显示在所有列表中
         */
        public static boolean isAppCanShow(DynamicObject dynamicObject) {
            // Compares the type as a string, so an application with a null type is not shown.
            return "0".equals(dynamicObject.getString("type"));
        }
    }
}
