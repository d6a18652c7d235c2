package kd.pmgt.pmct.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 合同结算帮助类
 */
public class ContractSettleHelper {

    /**
     * On each pay-item row, the amounts can be edited only when the row's pay item allows it.
     */
    public static void setEnableItementry(IFormView view) {
        IDataModel model = view.getModel();
        int rowCount = model.getEntryRowCount("itementry");
        for (int row = 0; row < rowCount; row++) {
            DynamicObject payItem = (DynamicObject) model.getValue("payitem", row);
            view.setEnable(payItem != null && payItem.getBoolean("isupdateamount"), row, "amount", "oftaxamount", "taxamt");
        }
    }
}
