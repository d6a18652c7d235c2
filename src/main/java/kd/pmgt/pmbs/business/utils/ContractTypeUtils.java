package kd.pmgt.pmbs.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同类型工具
 */
public class ContractTypeUtils {

    /**
     * The contract type's list configs (tabname, computerule), or null when the type is not found.
     */
    public static DynamicObjectCollection getListConfigs(DynamicObject contractType) {
        DynamicObject type = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmbs_contracttype");
        return type == null ? null : type.getDynamicObjectCollection("listconfigentry");
    }
}
