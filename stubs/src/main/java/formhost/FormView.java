/*
 * Stand-in of the platform, not its code: the view of one form. It holds a lookup control for each lookup
 * field and a card control for each card entry, prints messages, tips and opened forms at once, and keeps
 * which keys are hidden or disabled (a key on one entry row as key[row]).
 */
package formhost;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

public class FormView implements IFormView {

    final Map<String, Boolean> visible = new TreeMap<>();
    final Map<String, Boolean> enabled = new TreeMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final FormModel model;
    private final PrintStream out;

    FormView(FormModel model, PrintStream out) {
        this.model = model;
        this.out = out;
        for (Map.Entry<String, String[]> key : model.types.entrySet()) {
            if ("lookup".equals(key.getValue()[0])) {
                controls.put(key.getKey(), new BasedataEdit(key.getKey()));
            } else if ("cardentry".equals(key.getValue()[0])) {
                controls.put(key.getKey(), new CardEntry(key.getKey(), model));
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        out.println("form: " + parameter.getFormId() + (pkId == null ? "" : " " + pkId));
    }

    @Override
    public void showMessage(String message) {
        out.println("message: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        out.println("tip: " + message);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + row + "]", enable);
        }
    }

    /** Nothing to redraw: `show` prints the model as it is. */
    @Override
    public void updateView(String key) {
    }
}
