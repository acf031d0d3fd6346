// Stand-in for the phone: opens a page of the platform stand-in on a data file, takes commands, prints the page.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * {@code <formId> <dataFile> [param=value ...]}, then one command a line: {@code click KEY}, {@code set FIELD VALUE},
 * {@code row ENTRY N}, {@code link ENTRY FIELD N}, {@code tab TABKEY}, {@code f7 FIELD}, {@code custom KEY EVENT ARGS},
 * {@code open}, {@code close [DATA]}, {@code quit}. A key is looked up in the page, then in its cards;
 * {@code CARDFORMID/KEY} names the card. After each command the page in front is printed: its state (labels,
 * custom control data, hidden keys, fields, entry rows, charts, mobile table rows), then what happened since the
 * last print (notifications, shown forms, client actions, F7 lists), then its cards indented.
 */
public class Runner {

    private final List<AbstractFormView> pages = new ArrayList<>();
    private final Map<AbstractFormView, int[]> printed = new IdentityHashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: <formId> <dataFile> [param=value ...]");
            System.exit(2);
        }
        Store.load(args[1]);
        Logger.getLogger("").setLevel(Level.WARNING);
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(eq < 0 ? args[i] : args[i].substring(0, eq), eq < 0 ? "" : args[i].substring(eq + 1));
        }
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        Runner runner = new Runner();
        out.print(runner.open(args[0], params));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !"quit".equals(line.trim()); ) {
            if (!line.trim().isEmpty()) {
                out.print("> " + line.trim() + "\n" + runner.exec(line));
            }
        }
    }

    /** Opens a page with these custom params; returns it printed. */
    public String open(String formId, Map<String, Object> params) {
        ThreadCache.clear();
        AbstractFormView.reset();
        pages.clear();
        printed.clear();
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        params.forEach(parameter::setCustomParam);
        AbstractFormView view = AbstractFormView.create(parameter, null);
        pages.add(view);
        String error = run(view::start);
        return print() + error;
    }

    /** Runs one command; returns the page in front printed. */
    public String exec(String commandLine) {
        ThreadCache.clear();
        String error = run(() -> command(commandLine.trim()));
        while (pages.size() > 1 && top().isClosed()) {
            pages.remove(pages.size() - 1);
        }
        return print() + error;
    }

    /** The page in front. */
    public IFormView current() {
        return top();
    }

    private AbstractFormView top() {
        return pages.get(pages.size() - 1);
    }

    private void command(String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.split("\\s+");
        switch (words[0]) {
            case "click":
                control(args[0], Control.class).click();
                break;
            case "set": {
                String[] kv = rest.split("\\s+", 2);
                AbstractFormView view = find(kv[0], v -> v.getModel().getProperty(key(kv[0])) != null);
                view.getModel().setValue(key(kv[0]), kv.length > 1 ? kv[1] : null);
                break;
            }
            case "row":
                control(args[0], AbstractGrid.class).clickRow(Integer.parseInt(args[1]));
                break;
            case "link":
                control(args[0], AbstractGrid.class).clickHyperLink(args[1], Integer.parseInt(args[2]));
                break;
            case "tab": {
                AbstractFormView view = find(args[0], v -> tabOf(v, key(args[0])) != null);
                tabOf(view, key(args[0])).activeTab(key(args[0]));
                break;
            }
            case "f7": {
                AbstractFormView view = find(args[0], v -> v.getModel().getProperty(key(args[0])) != null);
                Control edit = view.getControl(key(args[0]));
                (edit instanceof BasedataEdit ? (BasedataEdit) edit : new BasedataEdit(key(args[0]), view)).click();
                break;
            }
            case "custom": {
                String[] parts = rest.split("\\s+", 3);
                AbstractFormView view = find(parts[0], v -> v.getControl(key(parts[0])) != null);
                CustomEventArgs e = new CustomEventArgs(view.getControl(key(parts[0])), key(parts[0]),
                        parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
                for (AbstractFormPlugin plugin : view.getPlugins()) {
                    plugin.customEvent(e);
                }
                break;
            }
            case "open": {
                AbstractFormView view = AbstractFormView.createLastShown();
                if (view == null) {
                    throw new IllegalStateException("no form shown to open");
                }
                pages.add(view);
                view.start();
                break;
            }
            case "close":
                if (!rest.isEmpty()) {
                    top().returnDataToParent(rest);
                }
                top().close();
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + line);
        }
    }

    private <T extends Control> T control(String target, Class<T> type) {
        AbstractFormView view = find(target, v -> type.isInstance(v.getControl(key(target))));
        return view.getControl(key(target));
    }

    private static Tab tabOf(AbstractFormView view, String tabKey) {
        for (Control control : view.getControls().values()) {
            if (control instanceof Tab && ((Tab) control).getTabs().contains(tabKey)) {
                return (Tab) control;
            }
        }
        return null;
    }

    private static String key(String target) {
        return target.substring(target.indexOf('/') + 1);
    }

    /** The page in front or the first of its cards that has the key; {@code FORMID/KEY} looks in that card only. */
    private AbstractFormView find(String target, Predicate<AbstractFormView> has) {
        int slash = target.indexOf('/');
        String formId = slash < 0 ? null : target.substring(0, slash);
        AbstractFormView view = find(top(), formId, has);
        if (view == null) {
            throw new IllegalArgumentException("no " + target + " on this page");
        }
        return view;
    }

    private static AbstractFormView find(AbstractFormView view, String formId, Predicate<AbstractFormView> has) {
        if ((formId == null || formId.equals(view.getFormShowParameter().getFormId())) && has.test(view)) {
            return view;
        }
        for (AbstractFormView child : view.getChildren()) {
            AbstractFormView found = find(child, formId, has);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String run(Runnable action) {
        try {
            action.run();
            return "";
        } catch (RuntimeException | LinkageError e) {
            StringBuilder sb = new StringBuilder("error ").append(e).append('\n');
            StackTraceElement[] trace = e.getStackTrace();
            for (int i = 0; i < Math.min(5, trace.length); i++) {
                sb.append("  at ").append(trace[i]).append('\n');
            }
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause != e) {
                sb.append("  caused by ").append(cause).append('\n');
            }
            return sb.toString();
        }
    }

    private String print() {
        StringBuilder sb = new StringBuilder();
        print(sb, top(), "");
        return sb.toString();
    }

    private void print(StringBuilder sb, AbstractFormView view, String indent) {
        StringJoiner plugins = new StringJoiner(", ", " [", "]");
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugins.add(plugin.getClass().getSimpleName());
        }
        sb.append(indent).append(indent.isEmpty() ? "page " : "card ").append(view.getFormShowParameter().getFormId())
                .append(view.hasMetadata() ? plugins.toString() : " (no metadata)")
                .append(view.isClosed() ? " closed" : "").append('\n');
        for (Control control : view.getControls().values()) {
            if (control instanceof Label && ((Label) control).getText() != null) {
                line(sb, indent, "label " + control.getKey() + " = " + ((Label) control).getText());
            }
        }
        view.getControlMetadata().forEach((key, data) -> {
            if (data.containsKey("data")) {
                line(sb, indent, "data " + key + " = " + format(data.get("data")));
            }
        });
        if (!view.getHiddenKeys().isEmpty()) {
            line(sb, indent, "hidden " + String.join(", ", view.getHiddenKeys()));
        }
        FormDataModel model = (FormDataModel) view.getModel();
        for (String field : model.getFieldKeys()) {
            String value = format(model.getValue(field));
            if (!value.isEmpty() && !"[]".equals(value)) {
                line(sb, indent, "field " + field + " = " + value);
            }
        }
        for (String entry : model.getEntryKeys()) {
            DynamicObjectCollection rows = model.getEntryEntity(entry);
            for (int i = 0; i < rows.size(); i++) {
                line(sb, indent, "entry " + entry + "[" + i + "] " + formatRow(rows.get(i)));
            }
        }
        for (Control control : view.getControls().values()) {
            if (control instanceof PieChart) {
                printChart(sb, indent, (PieChart) control);
            } else if (control instanceof MobTable) {
                for (MobTableRowData row : ((MobTable) control).getRows()) {
                    line(sb, indent, "mobtable " + control.getKey() + "[" + row.getIndex() + "] " + row.getValues());
                }
            }
        }
        int[] mark = printed.computeIfAbsent(view, v -> new int[4]);
        for (; mark[0] < view.getNotifications().size(); mark[0]++) {
            line(sb, indent, "notify " + view.getNotifications().get(mark[0]));
        }
        for (; mark[1] < view.getShownForms().size(); mark[1]++) {
            FormShowParameter shown = view.getShownForms().get(mark[1]);
            line(sb, indent, "shown " + shown.getFormId() + " (" + shown.getOpenStyle().getShowType() + ")"
                    + (shown.getCaption() == null ? "" : " " + shown.getCaption()) + " " + shown.getCustomParams());
        }
        for (; mark[2] < view.getClientActions().size(); mark[2]++) {
            Object[] action = view.getClientActions().get(mark[2]);
            line(sb, indent, action[0] + " " + action[1] + " " + format(action[2]));
        }
        for (; mark[3] < view.getLists().size(); mark[3]++) {
            Object[] list = view.getLists().get(mark[3]);
            StringJoiner records = new StringJoiner(", ");
            for (DynamicObject record : (DynamicObjectCollection) list[1]) {
                records.add(format(record));
            }
            line(sb, indent, "f7 " + list[0] + ": " + records);
        }
        if (view.getReturnData() != null) {
            line(sb, indent, "returned " + format(view.getReturnData()));
        }
        for (AbstractFormView child : view.getChildren()) {
            print(sb, child, indent + "  ");
        }
    }

    private static void printChart(StringBuilder sb, String indent, PieChart chart) {
        if (chart.getProps().get("title.text") != null) {
            line(sb, indent, "chart " + chart.getKey() + " title = " + chart.getProps().get("title.text"));
        }
        for (PieSeries series : chart.getSeries()) {
            StringJoiner items = new StringJoiner(", ");
            Object data = series.getProps().get("data");
            for (Object item : data instanceof List ? (List<?>) data : new ArrayList<>()) {
                items.add(item instanceof Map ? ((Map<?, ?>) item).get("name") + "=" + format(((Map<?, ?>) item).get("value"))
                        : format(item));
            }
            line(sb, indent, "chart " + chart.getKey() + " " + series.getName() + ": " + items);
        }
    }

    private static void line(StringBuilder sb, String indent, String text) {
        sb.append(indent).append("  ").append(text.replace("\n", "\\n")).append('\n');
    }

    private static String formatRow(DynamicObject row) {
        StringJoiner values = new StringJoiner(", ", "{", "}");
        for (IDataEntityProperty prop : row.getDynamicObjectType().getProperties()) {
            Object value = prop instanceof BasedataProp ? null : row.get(prop.getName());
            if (value != null) {
                values.add(prop.getName() + "=" + format(value));
            }
        }
        return values.toString();
    }

    /** A record as {@code id name}, the rows of a multi-basedata field as a list of records, dates as days. */
    private static String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObjectCollection) {
            StringJoiner items = new StringJoiner(", ", "[", "]");
            for (DynamicObject row : (DynamicObjectCollection) value) {
                items.add(format(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row));
            }
            return items.toString();
        }
        if (value instanceof DynamicObject) {
            DynamicObject record = (DynamicObject) value;
            return record.containsProperty("name") ? record.getPkValue() + " " + record.getString("name") : formatRow(record);
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value).toString();
        }
        return value.toString();
    }
}
