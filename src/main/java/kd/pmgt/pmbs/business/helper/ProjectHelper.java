package kd.pmgt.pmbs.business.helper;

import kd.bos.bill.BillShowParameter;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;

/**
 * 项目帮助类
 */
public class ProjectHelper {

    /**
     * The show parameter that opens the project form on the project pkId.
     */
    public static BillShowParameter getProjectDetailShowParameter(Object pkId) {
        return DetailBillUtils.viewDetail("bd_project", pkId);
    }
}
