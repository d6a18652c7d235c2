package kd.pmgt.pmbs.common.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 会计期间工具
 */
public class EcPeriodUtils {

    /**
     * The bd_period row whose begin and end dates hold today, or null when no period does.
     */
    public static DynamicObject getCurrentPeriod() {
        Date today = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        QFilter[] filters = new QFilter[] {
            new QFilter("begindate", "<=", today),
            new QFilter("enddate", ">=", today)
        };
        return BusinessDataServiceHelper.loadSingle("bd_period", "id,begindate,enddate", filters);
    }
}
