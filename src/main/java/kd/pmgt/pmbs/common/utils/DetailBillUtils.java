package kd.pmgt.pmbs.common.utils;

import kd.bos.bill.BillShowParameter;

/**
 * 单据详情工具
 */
public class DetailBillUtils {

    /**
     * The show parameter that opens the bill form formId on the bill pkId.
     */
    public static BillShowParameter viewDetail(String formId, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        return parameter;
    }
}
