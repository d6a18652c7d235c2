/*
 * The parent of the contract settlement edit forms. It hands a change of contract or period to the
 * subclass, limits the contract lookup to the header org and project, fills a listing card's rows from the
 * contract's listings the first time the card is clicked, and sums the listing rows into their card and the
 * cards into the header.
 */
package kd.pmgt.pmct.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEntryListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同结算编辑页面插件基类
 */
public abstract class AbstractContractSettleEditUI extends AbstractBillPlugIn
        implements BeforeF7SelectListener, RowClickEntryListener {

    /**
     * 合同改变后联动事件
     */
    public abstract void onChangeContract();

    /**
     * 期间变化后联动事件
     */
    public abstract void onPeriodChange();

    /**
     * 表单插件注册
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit contract = getControl("contract");
        // Without this, beforeF7Select never runs for the contract lookup; it still checks the
        // field name, so if the listener is added to another lookup, that lookup's filters are
        // left alone.
        contract.addBeforeF7SelectListener(this);
        CardEntry listModelEntry = getControl("listmodelentry");
        // Sends card clicks of listmodelentry to entryRowClick, which fills the clicked card's
        // listing rows.
        listModelEntry.addRowClickListener(this);
    }

    /**
     * 监听值更新事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Clearing the contract also arrives here, so onChangeContract must cope with an empty
        // contract; changes to any other field do nothing in this class.
        if ("contract".equals(propName)) {
            onChangeContract();
        } else if ("period".equals(propName)) {
            onPeriodChange();
        }
    }

    /**
     * 合同过滤：单据头组织及项目
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (!"contract".equals(event.getProperty().getName())) {
            return;
        }
        // The filters go straight into the list's own filter list, so they apply together with any
        // filter already on it.
        List<QFilter> qFilters = ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // Each filter is added only when its header field is set; with neither org nor project,
        // this method does not narrow the lookup.
        if (org != null) {
            qFilters.add(new QFilter("org", "=", org.getPkValue()));
        }
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        if (project != null) {
            qFilters.add(new QFilter("project", "=", project.getPkValue()));
        }
    }

    /**
     * 行点击事件：首次点击清单页签时带出合同清单
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        IDataModel model = getModel();
        DynamicObject contract = (DynamicObject) model.getValue("contract");
        // Leaves on clicks in any other card entry, when no contract is chosen, or when listentry
        // already has rows, so rows that were already filled or edited are never loaded again.
        if (!"listmodelentry".equals(((CardEntry) evt.getSource()).getKey()) || contract == null
                || model.getEntryRowCount("listentry") > 0) {
            return;
        }
        // Listings of the chosen contract that belong to the clicked card: evt.getRow() is the
        // card's row, and its listmodelid picks them.
        QFilter[] filters = new QFilter[] {
            new QFilter("contract", "=", contract.getPkValue()),
            new QFilter("listmodelid", "=", model.getValue("listmodelid", evt.getRow()))
        };
        // Only these fields are read below, so a newly copied column needs its field added here.
        DynamicObject[] listings = BusinessDataServiceHelper.load("pmct_contractlist",
                "taxrate,qty,lstsettleqty,taxprice,lstsettleamount", filters);
        // Between beginInit and endInit, set values raise no property-change events, so subclass
        // handlers do not recompute amounts for each copied field.
        model.beginInit();
        for (DynamicObject listing : listings) {
            // One row per listing, in load order; with no listings the card stays empty and the
            // next click queries again.
            int row = model.createNewEntryRow("listentry");
            model.setValue("listing", listing, row);
            // By id, so that the model loads the whole tax rate with its taxrate value.
            DynamicObject taxRate = listing.getDynamicObject("taxrate");
            model.setValue("listrate", taxRate == null ? null : taxRate.getPkValue(), row);
            // The listing's total quantity, already settled quantity and amount, and its price
            // with tax become the row's starting values.
            model.setValue("totalqty", listing.getBigDecimal("qty"), row);
            model.setValue("preqty", listing.getBigDecimal("lstsettleqty"), row);
            model.setValue("curtaxprice", listing.getBigDecimal("taxprice"), row);
            model.setValue("preamout", listing.getBigDecimal("lstsettleamount"), row);
        }
        model.endInit();
    }

    /**
     * 汇总当前清单页签金额
     */
    protected void sumListModelAmount() {
        IDataModel model = getModel();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal ofTaxAmount = BigDecimal.ZERO;
        for (DynamicObject row : model.getEntryEntity("listentry")) {
            amount = amount.add(row.getBigDecimal("thisamount"));
            ofTaxAmount = ofTaxAmount.add(row.getBigDecimal("thisoftaxmount"));
        }
        // The sums land on the current card row, so call this while the card whose rows were
        // summed is current, as right after an edit in one of them.
        int card = model.getEntryCurrentRowIndex("listmodelentry");
        model.setValue("modelamount", amount, card);
        model.setValue("modeloftaxamount", ofTaxAmount, card);
    }

    /**
     * 汇总单据头结算金额：(+) 加，(-) 减，(0) 不计
     */
    protected void sumHeadAmount() {
        IDataModel model = getModel();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal ofTaxAmount = BigDecimal.ZERO;
        for (DynamicObject card : model.getEntryEntity("listmodelentry")) {
            // Worked example: cards (+) 2000, (-) 1000 and (0) 5000 give a header amount of 2000 −
            // 1000 = 1000.
            if ("(+)".equals(card.getString("cmptype"))) {
                amount = amount.add(card.getBigDecimal("modelamount"));
                ofTaxAmount = ofTaxAmount.add(card.getBigDecimal("modeloftaxamount"));
            } else if ("(-)".equals(card.getString("cmptype"))) {
                amount = amount.subtract(card.getBigDecimal("modelamount"));
                ofTaxAmount = ofTaxAmount.subtract(card.getBigDecimal("modeloftaxamount"));
            }
        }
        // Both totals are rebuilt from all cards on each call, so run sumListModelAmount first
        // after a listing edit, or the current card's old total is used.
        model.setValue("settleamount", amount);
        model.setValue("settleoftaxamount", ofTaxAmount);
    }
}
