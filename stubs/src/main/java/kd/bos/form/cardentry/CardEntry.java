/* Stand-in of the platform's API, not its code: an entry shown as cards, one of which is selected. */
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEntryListener;
import kd.bos.form.control.events.RowClickEvent;

public class CardEntry extends Control {

    private final IDataModel model;
    private final List<RowClickEntryListener> rowClickListeners = new ArrayList<>();

    public CardEntry(String key, IDataModel model) {
        super(key);
        this.model = model;
    }

    public void addRowClickListener(RowClickEntryListener listener) {
        rowClickListeners.add(listener);
    }

    public void selectRows(int row) {
        model.setEntryCurrentRowIndex(getKey(), row);
    }

    public void entryRowClick(int row) {
        selectRows(row);
        RowClickEvent event = new RowClickEvent(this, row);
        for (RowClickEntryListener listener : rowClickListeners) {
            listener.entryRowClick(event);
        }
    }
}
