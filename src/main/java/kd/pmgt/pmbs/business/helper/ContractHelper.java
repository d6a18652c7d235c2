package kd.pmgt.pmbs.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同帮助类
 */
public class ContractHelper {

    /**
     * Income contracts settled by several parties, of the project and the org, each only when given.
     */
    public static DynamicObject[] getContractByMultiPartSettle(Long projectId, Long orgId) {
        QFilter filter = new QFilter("multipartsettlement", "=", true);
        if (projectId != null) {
            filter.and("project", "=", projectId);
        }
        if (orgId != null) {
            filter.and("org", "=", orgId);
        }
        return BusinessDataServiceHelper.load("pmct_incontract", "id", new QFilter[] {filter});
    }

    /**
     * Limits the contract lookup opened from the form formId to audited contracts of the pay direction.
     */
    public static void getContractByStatus(String formId, ListShowParameter showParameter, String payDirection) {
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("billstatus", "=", "C"));
        qFilters.add(new QFilter("paydirection", "=", payDirection));
    }
}
