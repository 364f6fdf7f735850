// Stand-in for the host platform: drives one plug-in through a form's lifecycle and events, recording what it does.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.bill.events.AICommand;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormHost {

    private final String pluginClass;
    private final String formId;
    private final FormView view;
    private final Map<String, String[]> containers = new LinkedHashMap<>();
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object pk;
    private AbstractFormPlugin plugin;
    private List<QFilter> listFilters;
    private boolean listOpen;

    private FormHost(String pluginClass, String formId) {
        this.pluginClass = pluginClass;
        this.formId = formId;
        this.view = new FormView(this, formId);
    }

    public static FormHost of(String pluginClass, String formId) {
        return new FormHost(pluginClass, formId);
    }

    public FormHost control(String key, String type) {
        view.controls.put(key, view.newControl(key, type));
        return this;
    }

    public FormHost container(String key, String... childKeys) {
        control(key, "container");
        containers.put(key, childKeys);
        return this;
    }

    public FormHost param(String name, Object value) {
        view.formShowParameter.setCustomParam(name, value);
        return this;
    }

    public FormHost pk(Object pk) {
        this.pk = pk;
        return this;
    }

    public FormHost value(String field, Object value) {
        values.put(field, value);
        return this;
    }

    public FormHost start() {
        plugin = (AbstractFormPlugin) TypesContainer.createInstance(pluginClass);
        view.model = new FormModel(view, formId, pk);
        view.model.setPlugin(plugin);
        values.forEach((field, value) -> view.model.set(field, value, false));
        containers.forEach((key, childKeys) -> {
            List<Control> items = ((Container) view.controls.get(key)).getItems();
            for (String childKey : childKeys) {
                Control child = view.controls.get(childKey);
                items.add(child != null ? child : view.newControl(childKey, "control"));
            }
        });
        // Only initialize, registerListener, afterCreateNewData (for new rows only) and
        // afterBindData are raised here; the platform also raises beforeBindData.
        EventObject e = new EventObject(view);
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(e);
        if (plugin instanceof StandardTreeListPlugin) {
            ((StandardTreeListPlugin) plugin).initializeTree(e);
            ((StandardTreeListPlugin) plugin).initTreeToolbar(e);
            view.record("tree", "root", ((StandardTreeListPlugin) plugin).getTreeModel().getRoot());
        } else if (pk == null) {
            plugin.afterCreateNewData(e);
        }
        plugin.afterBindData(e);
        return this;
    }

    public FormHost customEvent(String key, String eventName, String eventArgs) {
        plugin.customEvent(new CustomEventArgs(key, eventName, eventArgs));
        return this;
    }

    public FormHost click(String key) {
        Button button = view.getControl(key);
        for (ClickListener listener : button.getClickListeners()) {
            listener.click(new EventObject(button));
        }
        return this;
    }

    public FormHost itemClick(String key) {
        // The plug-in is called directly whenever it implements ItemClickListener, even if it
        // never registered on the toolbar, unlike the platform, which notifies only registered
        // listeners.
        if (plugin instanceof ItemClickListener) {
            ItemClickListener listener = (ItemClickListener) plugin;
            BeforeItemClickEvent before = new BeforeItemClickEvent(view, key);
            listener.beforeItemClick(before);
            if (!before.isCancel()) {
                listener.itemClick(new ItemClickEvent(view, key));
            }
        }
        return this;
    }

    public FormHost setValue(String field, Object value) {
        view.model.set(field, value, true);
        return this;
    }

    public FormHost setValue(String field, String refEntity, Object key) {
        return setValue(field, BusinessDataServiceHelper.loadSingle(key, refEntity));
    }

    public FormHost operation(String key) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(key));
        plugin.beforeDoOperation(before);
        if (before.isCancel()) {
            return this;
        }
        // Only save touches data here, and afterDoOperation always reports success; the platform
        // runs the operation's own services and may report failure.
        if ("save".equals(key)) {
            view.model.save();
        }
        plugin.afterDoOperation(new AfterDoOperationEventArgs(key, new AfterDoOperationEventArgs.OperationResult(true)));
        return this;
    }

    public FormHost confirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = view.confirmListener;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(listener.getCallBackId(), result));
        return this;
    }

    public FormHost clientCallBack(String name) {
        plugin.clientCallBack(new ClientCallBackEvent(name));
        return this;
    }

    public FormHost f7(String field) {
        BasedataEdit edit = view.getControl(field);
        String ref = view.model.refEntity(field);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(ref);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(view.model.property(field), parameter);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(e);
        }
        List<String> numbers = new ArrayList<>();
        QFilter[] filters = parameter.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        for (DynamicObject row : QueryServiceHelper.query(ref, "number", filters)) {
            numbers.add(row.getString("number"));
        }
        view.record("f7", "control", field, "rows", numbers);
        return this;
    }

    public FormHost selectRows(Object... pks) {
        view.selectedRows = new ListSelectedRowCollection(pks);
        return this;
    }

    public FormHost refreshNode(Object nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(nodeId);
        ((StandardTreeListPlugin) plugin).refreshNode(e);
        view.record("treeNodes", "nodeId", nodeId, "children", e.getChildNodes());
        return this;
    }

    public FormHost selectNode(Object nodeId) {
        listFilters = treeFilters(nodeId);
        return listRows();
    }

    private List<QFilter> treeFilters(Object nodeId) {
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(nodeId);
        ((StandardTreeListPlugin) plugin).buildTreeListFilter(e);
        return e.getQFilters();
    }

    public FormHost listRows() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
        if (plugin instanceof StandardTreeListPlugin) {
            StandardTreeListPlugin tree = (StandardTreeListPlugin) plugin;
            Object current = tree.getTreeModel().getCurrentNodeId();
            if (listFilters == null && current != null) {
                listFilters = treeFilters(current);
            }
            tree.setFilter(new SetFilterEvent());
            tree.beforeCreateListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(formId);
        provider.setQFilters(listFilters != null ? listFilters : new ArrayList<>());
        // At most the first 1000 rows are recorded.
        view.record("listRows", "rows", provider.getData(0, 1000));
        listOpen = true;
        return this;
    }

    boolean isListOpen() {
        return listOpen;
    }

    public static ApiResult aiCommand(String pluginClass, String formId, Map<String, Object> parameter) {
        IBillWebApiPlugin apiPlugin = (IBillWebApiPlugin) TypesContainer.createInstance(pluginClass);
        apiPlugin.setFormId(formId);
        AICommandEvent e = new AICommandEvent(new AICommand(parameter));
        apiPlugin.doAICommand(e);
        return e.getResult();
    }

    public static Map<String, Object> apiRecord(ApiResult r) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("type", "apiResult");
        record.put("success", r.getSuccess());
        record.put("errorCode", r.getErrorCode());
        record.put("message", r.getMessage());
        record.put("data", r.getData());
        return record;
    }

    public List<Map<String, Object>> records() {
        synchronized (view.records) {
            return new ArrayList<>(view.records);
        }
    }

    public List<Map<String, Object>> records(String type) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> r : records()) {
            if (type.equals(r.get("type"))) {
                found.add(r);
            }
        }
        return found;
    }

    public Map<String, Object> await(String type, Predicate<Map<String, Object>> predicate, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Map<String, Object> r : records(type)) {
                if (predicate.test(r)) {
                    return r;
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    public FormModel model() {
        return view.model;
    }

    public PageCache pageCache() {
        return view.pageCache;
    }
}
