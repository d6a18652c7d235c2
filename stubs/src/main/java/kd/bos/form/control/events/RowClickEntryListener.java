/* Stand-in of the platform's API, not its code: listens to clicks on an entry's rows. */
package kd.bos.form.control.events;

public interface RowClickEntryListener {

    void entryRowClick(RowClickEvent evt);
}
