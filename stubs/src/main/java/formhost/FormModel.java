/*
 * Stand-in of the platform, not its code: the data model of one form, laid out by the form's metadata
 * (FORMID.properties on the class path: the plug-in, then each field with its type). Decimals start at 0,
 * check boxes false, the rest empty. A sub-entry's rows are those of the selected row of its card entry.
 * Outside beginInit/endInit, a changed value is handed to the listener (the plug-in's propertyChanged).
 */
package formhost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormModel implements IDataModel {

    /** Each key of the form in the metadata's order, with its type words: [decimal], [lookup, bd_project], [subentry, listmodelentry]. */
    final Map<String, String[]> types = new LinkedHashMap<>();
    /** The entry that holds each entry field, and the card entry that holds each sub-entry. */
    final Map<String, String> owners = new HashMap<>();
    final String plugin;
    Consumer<PropertyChangedArgs> listener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private boolean init;

    public FormModel(String formId) throws IOException {
        InputStream in = FormModel.class.getResourceAsStream("/" + formId + ".properties");
        if (in == null) {
            throw new IllegalArgumentException("no metadata for form " + formId);
        }
        String pluginClass = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] keyAndType = line.split("=", 2);
                String key = keyAndType[0].trim();
                String[] type = keyAndType[1].trim().split("\\s+");
                if ("plugin".equals(key)) {
                    pluginClass = type[0];
                    continue;
                }
                String name = key.substring(key.lastIndexOf('.') + 1);
                if (!name.equals(key)) {
                    owners.put(name, key.substring(0, key.lastIndexOf('.')));
                } else if ("subentry".equals(type[0])) {
                    owners.put(name, type[1]);
                }
                types.put(name, type);
            }
        }
        plugin = pluginClass;
    }

    /** Starts a new bill: every field at its first value, every entry empty, no card selected. */
    void newData() {
        data = newRow(null);
        currentRows.clear();
    }

    /** The fields and entries that lie directly in an entry (in the header for null), in the metadata's order. */
    List<String> fieldsOf(String owner) {
        List<String> fields = new ArrayList<>();
        for (Map.Entry<String, String[]> key : types.entrySet()) {
            if (Objects.equals(owners.get(key.getKey()), owner) && !"panel".equals(key.getValue()[0])) {
                fields.add(key.getKey());
            }
        }
        return fields;
    }

    String typeOf(String name) {
        String[] type = types.get(name);
        if (type == null) {
            throw new IllegalArgumentException("no field " + name);
        }
        return type[0];
    }

    /** The entity a lookup field refers to. */
    String entityOf(String name) {
        return "lookup".equals(typeOf(name)) ? types.get(name)[1] : null;
    }

    /** A value as the user types it: a number, true/false, a lookup's id, a yyyy-MM-dd date, or - for empty. */
    Object parse(String name, String text) {
        switch ("-".equals(text) ? "-" : typeOf(name)) {
            case "-":
                return null;
            case "decimal":
                return new BigDecimal(text);
            case "boolean":
                return Boolean.valueOf(text);
            case "lookup":
                return Long.valueOf(text);
            case "date":
                return Store.date(text);
            default:
                return text;
        }
    }

    private DynamicObject newRow(String owner) {
        DynamicObject row = new DynamicObject();
        for (String name : fieldsOf(owner)) {
            String type = typeOf(name);
            row.set(name, type.endsWith("entry") ? new DynamicObjectCollection(name)
                    : "decimal".equals(type) ? BigDecimal.ZERO : "boolean".equals(type) ? Boolean.FALSE : null);
        }
        return row;
    }

    private DynamicObjectCollection rows(String entryName) {
        String owner = owners.get(entryName);
        if (owner == null) {
            return data.getDynamicObjectCollection(entryName);
        }
        int card = getEntryCurrentRowIndex(owner);
        return card < 0 || card >= getEntryRowCount(owner) ? null : rows(owner).get(card).getDynamicObjectCollection(entryName);
    }

    private DynamicObject rowOf(String name, int row) {
        typeOf(name);
        String owner = owners.get(name);
        return owner == null ? data : rows(owner).get(row);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, 0);
    }

    @Override
    public Object getValue(String name, int row) {
        return rowOf(name, row).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, 0);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        if (name.endsWith(".id")) {
            rows(name.substring(0, name.length() - 3)).get(row).set("id", value);
            return;
        }
        Object newValue = value;
        if (value != null && !(value instanceof DynamicObject) && "lookup".equals(typeOf(name))) {
            newValue = BusinessDataServiceHelper.loadSingle(value, entityOf(name));
        }
        DynamicObject target = rowOf(name, row);
        Object oldValue = target.get(name);
        target.set(name, newValue);
        if (!init && !same(oldValue, newValue)) {
            listener.accept(new PropertyChangedArgs(() -> name, new ChangeData[] {new ChangeData(row, oldValue, newValue)}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public int getEntryRowCount(String entryName) {
        DynamicObjectCollection rows = rows(entryName);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return rows(entryName);
    }

    @Override
    public void deleteEntryData(String entryName) {
        DynamicObjectCollection rows = rows(entryName);
        if (rows != null) {
            rows.clear();
        }
        currentRows.remove(entryName);
    }

    @Override
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = rows(entryName);
        rows.add(newRow(entryName));
        return rows.size() - 1;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        return currentRows.getOrDefault(entryName, -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int row) {
        currentRows.put(entryName, row);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }
}
