/* Stand-in of the platform's API, not its code: which form to open. */
package kd.bos.form;

public class FormShowParameter {

    private String formId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
