// Stand-in for the platform class kd.bos.form.AbstractFormView: the view of a page, made from its metadata
// (forms/<formId>.json); it runs the plug-ins and records what the phone would show.
package kd.bos.form;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.PieChart;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * A page shown {@code InContainer} opens at once inside the page that shows it (a card); any other form shown
 * is recorded, and opens as the next page when the runner goes into it. Notifications, client actions, shown
 * forms and F7 lists are recorded on the page, also when a card in it makes them.
 */
public class AbstractFormView implements IFormView {

    private static final Map<String, AbstractFormView> OPEN = new LinkedHashMap<>();
    private static AbstractFormView lastOpener;
    private static FormShowParameter lastShown;
    private static int pageSeq;

    private final FormShowParameter parameter;
    private final AbstractFormView parent;
    private final boolean inContainer;
    private final String pageId;
    private final boolean hasMetadata;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final FormDataModel model;
    private final Map<String, String> cache = new HashMap<>();
    private final Set<String> hiddenKeys = new LinkedHashSet<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<Object[]> clientActions = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Object[]> lists = new ArrayList<>();
    private final Map<String, AbstractFormView> children = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }
    };

    private final IClientViewProxy clientProxy = new IClientViewProxy() {
        @Override
        public void addAction(String action, Object param) {
            page().clientActions.add(new Object[]{"action", action, param});
        }

        @Override
        public void invokeControlMethod(String key, String method, Object... args) {
            page().clientActions.add(new Object[]{"invoke", key + "." + method, Arrays.asList(args)});
        }
    };

    private AbstractFormView(FormShowParameter parameter, AbstractFormView parent, boolean inContainer, String pageId) {
        this.parameter = parameter;
        this.parent = parent;
        this.inContainer = inContainer;
        this.pageId = pageId;
        JSONObject meta = readMetadata(parameter.getFormId());
        this.hasMetadata = meta != null;
        if (meta == null) {
            meta = new JSONObject();
        }
        if (meta.containsKey("plugins")) {
            for (String className : meta.getJSONArray("plugins").toJavaList(String.class)) {
                plugins.add(newPlugin(className));
            }
        }
        this.model = new FormDataModel(parameter.getFormId(), orEmpty(meta.getJSONObject("fields")),
                orEmpty(meta.getJSONObject("entries")), plugins);
        orEmpty(meta.getJSONObject("controls")).forEach((key, spec) -> controls.put(key, newControl(key, (JSONObject) spec)));
        OPEN.put(pageId, this);
    }

    /** A new page for this show parameter, shown by {@code opener} (null for the first page); not started yet. */
    public static AbstractFormView create(FormShowParameter parameter, AbstractFormView opener) {
        return new AbstractFormView(parameter, opener, false, "p" + (++pageSeq));
    }

    /** The page for the form last shown (not in a container), opened by the page that showed it; null if none. */
    public static AbstractFormView createLastShown() {
        FormShowParameter shown = lastShown;
        lastShown = null;
        return shown == null ? null : create(shown, lastOpener);
    }

    /** Forgets every open page. */
    public static void reset() {
        OPEN.clear();
        pageSeq = 0;
        lastShown = null;
        lastOpener = null;
    }

    private static Map<String, Object> orEmpty(JSONObject section) {
        return section == null ? new JSONObject() : section;
    }

    private static JSONObject readMetadata(String formId) {
        try (InputStream in = AbstractFormView.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the metadata of " + formId, e);
        }
    }

    private AbstractFormPlugin newPlugin(String className) {
        try {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            plugin.setView(this);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the plug-in " + className, e);
        }
    }

    private Control newControl(String key, JSONObject spec) {
        String type = spec.getString("type");
        switch (type == null ? "" : type) {
            case "Label":
                return new Label(key, this);
            case "Tab":
                return new Tab(key, this, spec.getJSONArray("tabs").toJavaList(String.class));
            case "EntryGrid":
                return new EntryGrid(key, this);
            case "CardEntry":
                return new CardEntry(key, this);
            case "PieChart":
                return new PieChart(key, this);
            case "BasedataEdit":
                return new BasedataEdit(key, this);
            case "Container":
                return new Container(key, this);
            case "MobTable":
                return new MobTable(key, this, spec.getJSONArray("columns").toJavaList(String.class));
            default:
                return new Control(key, this);
        }
    }

    /** Runs the life cycle: registerListener, afterCreateNewData, afterBindData on every plug-in, then binds the tables. */
    public void start() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(e);
        }
        createAndBind();
    }

    private void createAndBind() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterCreateNewData(e);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(e);
        }
        updateView();
    }

    /** The page that records for this view: itself, or the page whose container holds it. */
    private AbstractFormView page() {
        return inContainer ? parent.page() : this;
    }

    /** Removes the page shown in the container item of this key. */
    public void removeChild(String targetKey) {
        AbstractFormView child = children.remove(targetKey);
        if (child != null) {
            OPEN.remove(child.pageId);
        }
    }

    /** Records the F7 list of a field: the records it offers. */
    public void showList(String fieldKey, DynamicObjectCollection rows) {
        page().lists.add(new Object[]{fieldKey, rows});
    }

    public IClientViewProxy getClientProxy() {
        return clientProxy;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return OPEN.get(pageId);
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    /**
     * In a container: opens at once as a card of this page (page id: container key + this page id), replacing the
     * card of that container; else, or without metadata, recorded as shown.
     */
    @Override
    public void showForm(FormShowParameter shown) {
        String targetKey = shown.getOpenStyle().getTargetKey();
        if (shown.getOpenStyle().getShowType() == ShowType.InContainer && readMetadata(shown.getFormId()) != null) {
            removeChild(targetKey);
            AbstractFormView child = new AbstractFormView(shown, this, true, targetKey + pageId);
            children.put(targetKey, child);
            child.start();
            return;
        }
        page().shownForms.add(shown);
        if (shown.getOpenStyle().getShowType() != ShowType.InContainer) {
            lastShown = shown;
            lastOpener = this;
        }
    }

    /** {@code refresh} runs afterCreateNewData and afterBindData again. */
    @Override
    public void invokeOperation(String operationKey) {
        if ("refresh".equals(operationKey)) {
            createAndBind();
        }
    }

    /** Sends another view's changes to the phone: the views here are always up to date. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> data) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(data);
    }

    /** Binds every mobile table again. */
    @Override
    public void updateView() {
        for (Control control : controls.values()) {
            if (control instanceof MobTable) {
                ((MobTable) control).bindData();
            }
        }
    }

    /** A mobile table binds again; other controls always show their data. */
    @Override
    public void updateView(String key) {
        Control control = controls.get(key);
        if (control instanceof MobTable) {
            ((MobTable) control).bindData();
        }
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (Boolean.TRUE.equals(visible)) {
                hiddenKeys.remove(key);
            } else {
                hiddenKeys.add(key);
            }
        }
    }

    @Override
    public void showTipNotification(String message) {
        page().notifications.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        page().notifications.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        page().notifications.add("success: " + message);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        page().clientActions.add(new Object[]{"command", command, Arrays.asList(args)});
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Runs beforeClosed (a plug-in may cancel), then the close callback of the page that showed this one. */
    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeClosed(e);
        }
        if (e.isCancel()) {
            return;
        }
        closed = true;
        OPEN.remove(pageId);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type == IClientViewProxy.class ? (T) clientProxy : null;
    }

    public boolean hasMetadata() {
        return hasMetadata;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** The declared controls, in metadata order. */
    public Map<String, Control> getControls() {
        return controls;
    }

    public Set<String> getHiddenKeys() {
        return hiddenKeys;
    }

    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }

    /** Notifications as {@code tip|error|success: message}. */
    public List<String> getNotifications() {
        return notifications;
    }

    /** Client actions as {kind (action|command|invoke), name, data}. */
    public List<Object[]> getClientActions() {
        return clientActions;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** F7 lists as {field key, records}. */
    public List<Object[]> getLists() {
        return lists;
    }

    /** The pages shown in containers of this page (cards), in the order shown. */
    public Collection<AbstractFormView> getChildren() {
        return children.values();
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }
}
