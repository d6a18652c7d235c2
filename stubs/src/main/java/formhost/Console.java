/*
 * Stand-in of the platform's host, not its code: opens one form from its metadata with the plug-in named
 * there, hands the plug-in its view and model, and runs the user's commands, one a line:
 *   new                      a new bill
 *   set FIELD VALUE [ROW]    type into a field: a number, true/false, a lookup's id, or - for empty
 *   click ENTRY ROW          click a card of a card entry
 *   f7 FIELD                 open a lookup's list: prints the ids it offers, or cancelled
 *   view FIELD               open the detail of a lookup's value
 *   save                     keep the bill in the store, then bind the form again
 *   show                     print the bill, its entries, and the hidden and disabled keys
 * Start: Console FORMID DATAFILE, with the commands on standard input.
 */
package formhost;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class Console {

    public final FormModel model;
    final FormView view;
    private final AbstractBillPlugIn plugin;
    private final String formId;
    private final PrintStream out;

    public Console(String formId, PrintStream out) throws Exception {
        this.formId = formId;
        this.out = out;
        model = new FormModel(formId);
        view = new FormView(model, out);
        plugin = (AbstractBillPlugIn) Class.forName(model.plugin).getDeclaredConstructor().newInstance();
        plugin.setView(view);
        model.listener = plugin::propertyChanged;
        plugin.registerListener(new EventObject(this));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: Console FORMID DATAFILE (commands on standard input)");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        Store.load(args[1]);
        Console console = new Console(args[0], out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.trim().isEmpty()) {
                out.println("> " + line.trim());
                try {
                    console.run(line);
                } catch (RuntimeException e) {
                    out.println("error: " + e);
                }
            }
        }
    }

    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "new":
                model.newData();
                plugin.afterCreateNewData(new EventObject(this));
                plugin.afterBindData(new EventObject(this));
                break;
            case "set":
                model.setValue(words[1], model.parse(words[1], words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 0);
                break;
            case "click":
                view.<CardEntry>getControl(words[1]).entryRowClick(Integer.parseInt(words[2]));
                break;
            case "f7":
                lookup(words[1]);
                break;
            case "view":
                viewDetail(words[1]);
                break;
            case "save":
                // This stub saves even when the plug-in cancels beforeDoOperation, unlike the
                // platform, where a cancelled BeforeDoOperationEventArgs stops the operation.
                plugin.beforeDoOperation(new BeforeDoOperationEventArgs(this));
                out.println("saved: " + Store.save(formId, model.getDataEntity()));
                plugin.afterDoOperation(new AfterDoOperationEventArgs(this));
                plugin.afterBindData(new EventObject(this));
                break;
            case "show":
                show();
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private void lookup(String field) {
        BasedataEdit edit = view.getControl(field);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(model.entityOf(field));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, () -> field, list);
        edit.fireBeforeF7Select(event);
        if (event.isCancel()) {
            out.println("cancelled");
            return;
        }
        StringBuilder ids = new StringBuilder(list.isMultiSelect() ? "list:" : "list (single select):");
        for (DynamicObject row : Store.query(list.getFormId(), list.getListFilterParameter().getQFilters().toArray(new QFilter[0]), null)) {
            ids.append(' ').append(row.getPkValue());
        }
        out.println(ids);
    }

    private void viewDetail(String field) {
        BasedataEdit edit = view.getControl(field);
        DynamicObject value = (DynamicObject) model.getValue(field);
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(edit, value == null ? null : value.getPkValue());
        edit.fireBeforeF7ViewDetail(event);
        if (!event.isCancel()) {
            BillShowParameter detail = new BillShowParameter();
            detail.setFormId(model.entityOf(field));
            detail.setPkId(event.getPkId());
            view.showForm(detail);
        }
    }

    private void show() {
        out.println("header:" + fields(model.getDataEntity(), null));
        for (Map.Entry<String, String[]> key : model.types.entrySet()) {
            String entry = key.getKey();
            DynamicObjectCollection rows = key.getValue()[0].endsWith("entry") ? model.getEntryEntity(entry) : null;
            String owner = model.owners.get(entry);
            String card = owner == null ? "" : " (" + owner + " " + model.getEntryCurrentRowIndex(owner) + ")";
            for (int row = 0; rows != null && row < rows.size(); row++) {
                out.println(entry + card + " " + row + ":" + fields(rows.get(row), entry));
            }
        }
        out.println("hidden:" + keys(view.visible));
        out.println("disabled:" + keys(view.enabled));
    }

    private String fields(DynamicObject row, String owner) {
        StringBuilder text = new StringBuilder();
        for (String field : model.fieldsOf(owner)) {
            if (!model.typeOf(field).endsWith("entry")) {
                text.append(' ').append(field).append('=').append(format(row.get(field)));
            }
        }
        return text.toString();
    }

    private static String keys(Map<String, Boolean> shown) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Boolean> key : shown.entrySet()) {
            if (!key.getValue()) {
                text.append(' ').append(key.getKey());
            }
        }
        return text.toString();
    }

    private static String format(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value == null ? "-" : value.toString();
    }
}
