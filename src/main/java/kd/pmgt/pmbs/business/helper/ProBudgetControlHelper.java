package kd.pmgt.pmbs.business.helper;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目预算控制帮助类
 */
public class ProBudgetControlHelper {

    /**
     * Ids of the project's budgets of one source type; with onlyAudited, only those in status C.
     */
    public static Set<Long> getProBudgetByPro(Long projectId, String sourceType, boolean onlyAudited) {
        QFilter filter = new QFilter("project", "=", projectId).and("sourcetype", "=", sourceType);
        if (onlyAudited) {
            filter.and("billstatus", "=", "C");
        }
        return Arrays.stream(BusinessDataServiceHelper.load("pmbs_probudget", "id", new QFilter[] {filter}))
                .map(budget -> budget.getLong("id")).collect(Collectors.toSet());
    }
}
