/*
 * Drives the edit form of an income-contract settlement bill. It filters the budget and contract
 * lookups, fills period dates on new bills, and rebuilds pay-item rows and listing tabs when the
 * contract changes. When one of a listing row's quantity, amount, tax or tax-inclusive amount is
 * edited, it recalculates the others. propertyChanged chooses one of three recalculation routines
 * from the header flags isenterqty and isadjustqty. The isSettingValue field blocks re-entry while
 * a routine writes derived values back. Each routine checks the entered value against the
 * listing's remaining settleable tax-inclusive amount, then refreshes totals through
 * sumListModelAmount and sumHeadAmount and resets item-entry editability.
 */
package kd.pmgt.pmct.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.business.utils.ContractTypeUtils;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.EcPeriodUtils;
import kd.pmgt.pmct.business.helper.ContractSettleHelper;
import kd.pmgt.pmct.common.enums.ComputeSourceEnum;
import kd.pmgt.pmct.common.enums.PayItemTypeEnum;

/**
 * 收入合同结算编辑页面插件
 */
public class InContractSettleEditUI extends AbstractContractSettleEditUI {

    /**
     * Re-entry guard shared by propertyChanged and the three setAmount routines. It is true only
     * while a routine runs, so change events raised by that routine's own writes (lstamount,
     * thisqty) return at once instead of recalculating again. It is always reset in a finally
     * block, so an exception cannot leave it stuck at true.
     */
    private boolean isSettingValue = false;

    /**
     * 表单插件注册
     */
    @Override
    public void registerListener(EventObject e) {
        // The parent registers its listeners first; this method only adds more, so all parent
        // lookups and events keep working.
        super.registerListener(e);
        //注册F7配置
        BasedataEdit outBudget = getControl("outbudget");
        if (outBudget != null) {
            outBudget.addBeforeF7SelectListener(this);
        }

        BasedataEdit payBudgetItem = this.getView().getControl("paybudgetitem");
        if (payBudgetItem != null) {
            payBudgetItem.addBeforeF7SelectListener(this);
        }

        BasedataEdit detailBudgetItem = this.getView().getControl("detailbudgetitem");
        if (detailBudgetItem != null) {
            detailBudgetItem.addBeforeF7SelectListener(this);
        }

        // project and contract are used without a null check, so the form must contain
        // both controls. Their view-detail action is cancelled and replaced by a custom form: the
        // project helper's detail show parameter, or the pmct_incontract bill detail for the
        // contract.
        BasedataEdit project = this.getView().getControl("project");
        project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });

        BasedataEdit contract = this.getView().getControl("contract");
        contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(DetailBillUtils.viewDetail("pmct_incontract", beforeF7ViewDetailEvent.getPkId()));
        });

    }

    /**
     * 新建单据后处理
     */

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults period to the current accounting period and copies its begin and end dates.
        // When EcPeriodUtils finds no current period, all three fields keep whatever the parent
        // set.
        super.afterCreateNewData(e);
        // 会计期间
        DynamicObject period = EcPeriodUtils.getCurrentPeriod();
        if (period != null) {
            getModel().setValue("period", period.getPkValue());
            getModel().setValue("begindate", period.getDate("begindate"));
            getModel().setValue("enddate", period.getDate("enddate"));
        }
    }

    /**
     * 行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Delegates entirely to the parent; row-click handling for the entries comes from
        // AbstractContractSettleEditUI, and afterBindData relies on it for the first listing card.
        super.entryRowClick(evt);
    }
    
    /**
     * 表单操作前置事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * 操作事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    /**
     * 模态框事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Parent filtering runs first; the branches below add filters to the same list show
        // parameter the parent may already have changed.
        super.beforeF7Select(event);
        //预算表相关字段过滤
        String key = event.getProperty().getName();
        // Budget lookups need a header project. Without one, a tip is shown and the lookup is
        // cancelled. With one, the list is limited to the ids of that project's budgets of the IN
        // source type, and only one row may be picked.
        if ("outbudget".equals(key) || "paybudgetitem".equals(key) || "detailbudgetitem".equals(key)
        ) {
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            if(project==null){
                this.getView().showTipNotification(ResManager.loadKDString("单据头项目字段为空。","InContractSettleEditUI_3",
                        "pmgt-pmct-formplugin",new Object[0]));
                event.setCancel(true);
                return;
            }
            Set<Long> proBudgetIds = ProBudgetControlHelper.getProBudgetByPro(Long.parseLong(project.getPkValue().toString()),
                    BudgetSourceTypeEnum.IN.getValue(), true);
            QFilter filter = new QFilter("id", "in", proBudgetIds);
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            parameter.setMultiSelect(false);
            parameter
                    .getListFilterParameter()
                    .getQFilters()
                    .add(filter);
        }
        // The contract-lookup filter handling runs only when the list already carries more than
        // one filter, so it works on filters set by the parent or the layout. getContractByStatus
        // at the end is applied to every contract lookup either way.
        if (StringUtils.equalsIgnoreCase("contract",key)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            Boolean isMultiContract = (Boolean) getModel().getValue("ismulticontract");
            if (qFilters.size() > 1) {
                List<Long> contractIds = new ArrayList<>(16);
                QFilter contractQFilter = null;
                // Collects the Long ids of every existing "id in" filter whose property starts
                // with "id". The last such filter is remembered so it can later be narrowed rather
                // than replaced.
                for (QFilter qFilter : qFilters) {
                    if (qFilter.getProperty().startsWith("id")
                            && qFilter.getCP().equals("in")
                            && qFilter.getValue() != null) {
                        contractQFilter = qFilter;
                        for (Object object : (Object[]) qFilter.getValue()) {
                            if (object instanceof Long) {
                                contractIds.add((Long) object);
                            }
                        }
                    }
                }
                // Multi-contract bills discard the collected ids and use the contracts returned by
                // getContractByMultiPartSettle for the header project and org. Either key is
                // passed as null when its header field is empty.
                if (isMultiContract) {
                    contractIds.clear();
                    DynamicObject org = (DynamicObject) getModel().getValue("org");
                    DynamicObject project = (DynamicObject) getModel().getValue("project");

                    Long orgpk = (org==null)?null:Long.parseLong(org.getPkValue().toString());
                    Long propk = (project==null)?null:Long.parseLong(project.getPkValue().toString());
                   //查询可以选择的合同
                    DynamicObject[] shareContracts = ContractHelper.getContractByMultiPartSettle(propk, orgpk);
                    if (shareContracts!=null && shareContracts.length>0) {
                        for (DynamicObject shareContract : shareContracts) {
                            contractIds.add(Long.parseLong(shareContract.getPkValue().toString()));
                        }
                    }
                    // When no contract qualifies, 0L is added so the id list given to the filter
                    // below is never empty.
                    if(contractIds.size()==0){
                        contractIds.add(0L);
                    }
                } else {
                    // Single-contract bills load the pmct_contracttpl rows among the collected ids
                    // and keep those not flagged multipartsettlement. These ids are appended to
                    // the collected ones rather than replacing them. The list also gets a
                    // multipartsettlement = false filter.
                    QFilter contractIdsFilter = new QFilter("id", "in", contractIds);
                   //如果是非多方结算，对应的合同ID要取不是多方结算合同的ID
                    List<Long> nonMultipartContractIds = Arrays.stream(
                            BusinessDataServiceHelper.load(
                                "pmct_contracttpl",
                                "multipartsettlement", new QFilter[]{contractIdsFilter})
                    ).filter(contract -> !contract.getBoolean("multipartsettlement")).
                    map(it -> it.getLong("id")).collect(Collectors.toList());
                    contractIds.addAll(nonMultipartContractIds);
                    showParameter.getListFilterParameter().getQFilters()
                            .add(new QFilter("multipartsettlement", "=", false));
                }
                // With no existing id filter, the whole filter list is replaced by one id-in
                // filter, which also drops the multipartsettlement filter just added. With an
                // existing one, the new id set is ANDed onto it. Example: existing ids {1,2} and
                // multi-party result {2,3} give {2}.
                if (contractQFilter == null && contractIds.size() > 0) {
                    contractQFilter = new QFilter("id", "in", contractIds);
                    showParameter.getListFilterParameter().setQFilters(Collections.singletonList(contractQFilter));
                }else if (contractQFilter != null) {
                    contractQFilter.and(new QFilter("id", "in", contractIds));
                }
            }
            // Receives this bill's form id and the IN pay direction, so status rules are applied
            // after the id narrowing above.
            ContractHelper.getContractByStatus("pmct_incontract_settle", showParameter, PayDirectionEnum.IN.getValue());
        }
    }

    /**
     * 期间变化后填充起止日期及进度款金额
     */
    public void onPeriodChange() {
        // Begin and end dates always follow the period and are cleared when it is empty. Only
        // itementry rows whose pay item's computesource is CLAIM are touched below; rows with
        // other sources keep their amounts.
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        this.getModel().setValue("begindate", period == null ? null : period.getDate("begindate"));
        this.getModel().setValue("enddate", period == null ? null : period.getDate("enddate"));
        DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
        if (period != null &&  contract != null) {
            //期间不为空，合同不为空自动计算进度款金额
            int rowCount = this.getModel().getEntryRowCount("itementry");
            for (int index = 0; index < rowCount; index++) {
                // payitem is read without a null check, so every itementry row must have a pay
                // item when the period changes.
                DynamicObject payItem = (DynamicObject) this.getModel().getValue("payitem", index);
                String computeSource = payItem.getString("computesource");
                //进度款
                if (computeSource.equals(ComputeSourceEnum.CLAIM.getValue())) {
                    // Looks up the claim bill for this contract and period in status C. Only the
                    // three amount fields are loaded. When none matches, the row's amounts are set
                    // to null rather than zero.
                    QFilter[] filters = new QFilter[] {
                        new QFilter("contract", "=", contract.getPkValue()),
                        new QFilter("period", "=", period.getPkValue()),
                        new QFilter("billstatus", "=", "C")
                    };
                    DynamicObject claim = BusinessDataServiceHelper
                            .loadSingle("pmct_inclaimbill", Stream.of("claimoftaxamount",
                                    "claimamount", "taxamount").collect(Collectors.joining(",")), filters);
                    this.getModel().setValue("oftaxamount", claim == null ? null : claim.getBigDecimal("claimoftaxamount"), index);
                    this.getModel().setValue("amount", claim == null ? null : claim.getBigDecimal("claimamount"), index);
                    this.getModel().setValue("taxamt", claim == null ? null : claim.getBigDecimal("taxamount"), index);
                }
            }
        } else {
            // Without both period and contract, CLAIM rows lose their amounts, so stale claim
            // figures never stay on the bill.
            int rowCount = this.getModel().getEntryRowCount("itementry");
            for (int index = 0; index < rowCount; index++) {
                DynamicObject payItem = (DynamicObject) this.getModel().getValue("payitem", index);
                String computeSource = payItem.getString("computesource");
                //进度款
                if (computeSource.equals(ComputeSourceEnum.CLAIM.getValue())) {
                    this.getModel().setValue("oftaxamount", null, index);
                    this.getModel().setValue("amount", null, index);
                    this.getModel().setValue("taxamt", null, index);
                }
            }
        }
    }
    /**
     * 合同改变后联动事件
     */
    public void onChangeContract() {
        // Every contract change starts by emptying itementry, so pay items are always rebuilt from
        // scratch for the new contract.
        IDataModel model = this.getModel();
        DynamicObject contract = (DynamicObject) model.getValue("contract");
        //先清空付款项明细
        model.deleteEntryData("itementry");

        // Clearing the contract resets the tax rate, the three mode flags and contattr, and
        // empties both listing entries. Header org, project and period are left as they were.
        if (contract == null) {
            model.setValue("taxrate", null);
            model.setValue("ismultirate", Boolean.FALSE);
            model.setValue("ismulticurrency", Boolean.FALSE);
            model.setValue("isonlist", Boolean.FALSE);
            model.setValue("contattr", null);
            //处理合同清单信息
            DynamicObjectCollection modelEntry = model.getEntryEntity("listmodelentry");
            if (modelEntry != null) {
                model.deleteEntryData("listmodelentry");
            }
            DynamicObjectCollection listEntry = model.getEntryEntity("listentry");
            if (listEntry != null) {
                model.deleteEntryData("listentry");
            }
            return;
        }
        // The selected reference is reloaded as a full pmct_incontract object. Flags, org,
        // project, tax rate, contract type and listing configs are read from this copy. The two
        // totals near the end come from the original reference instead.
        DynamicObject singleContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                "pmct_incontract");
        //设置多币种
        model.setValue("ismulticurrency", singleContract.getBoolean("ismulticurrency"));
        //设置多税率
        model.setValue("ismultirate", singleContract.getBoolean("ismultirate"));
        //清单模式
        model.setValue("isonlist", singleContract.getBoolean("isonlist"));
        DynamicObject project = singleContract.getDynamicObject("project");
        //非多合同时设置组织和项目
        if (!this.getModel().getDataEntity().getBoolean("ismulticontract")) {
            // Only single-contract bills take org and project from the contract; multi-contract
            // bills keep their header values. The project is cleared when the contract has none.
            this.getModel().setValue("org",
                            singleContract.getDynamicObject("org").getPkValue(), 0);
            if (project != null) {
                this.getModel().setValue("project", project.getPkValue(), 0);
            } else {
                this.getModel().setValue("project", null);
            }
        }
        //合同税率
        DynamicObject taxRate = singleContract.getDynamicObject("lsttaxrate");
        // Multi-rate contracts leave the header tax rate empty. Otherwise lsttaxrate is used,
        // falling back to taxrate, and the header value stays unchanged if both are empty. The
        // variable keeps whichever rate was found and is passed on to initContractSettleItem.
        if (singleContract.getBoolean("ismultirate")) {
            model.setValue("taxrate", null);
        }
        else {
            if (taxRate != null) {
                model.setValue("taxrate", taxRate.getPkValue());
            }
            else {
                taxRate = singleContract.getDynamicObject("taxrate");
                if (taxRate != null) {
                    model.setValue("taxrate", taxRate.getPkValue());
                }
            }
        }
        // A contract without a type stops here after a tip. Pay items stay empty, and
        // listing-panel visibility, the totals and the listing tabs are not updated.
        if (singleContract.getDynamicObject("contracttype") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前合同的合同类型为空。","InContractSettleEditUI_4", "pmgt-pmct-formplugin", new Object[0]));
            return;
        }
        Object contTypePk = singleContract.getDynamicObject("contracttype").getPkValue();
        // Pay items are enabled FIXED items that either have no contract type (preFilter) or list
        // this contract's type (contTypeFilter). They are ordered with preset items first, then by
        // number.
        QFilter commonFilter = new QFilter("enable", "=", "1").and("paymentitemtype", "=", PayItemTypeEnum.FIXED.getValue());
        QFilter preFilter = new QFilter("enable", "=", "1").and("paymentitemtype", "=", PayItemTypeEnum.FIXED.getValue())
                .and("contracttype.fbasedataid.id", "is null", null);
        QFilter contTypeFilter = new QFilter("contracttype.fbasedataid.id", "in", Collections.singleton(contTypePk)).and(commonFilter);
        boolean isMultiRate = singleContract.getBoolean("ismultirate");
        boolean isOnList = singleContract.getBoolean("isonlist");
        DynamicObject[] payItems = BusinessDataServiceHelper.load("pmct_payitem",
                "id,isupdateamount,computesource,ispreitem,description", new QFilter[] { preFilter.or(contTypeFilter) },
                "ispreitem desc,number asc");

        ORM orm = ORM.create();
        DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("itementry");
        // Row ids for all pay items are generated in one call and assigned in order through
        // itemIndex. Because itementry was emptied above, itemIndex runs in step with the new row
        // index.
        long[] itemEntryIds = orm.genLongIds(itemEntry.getRootEntityType(), payItems.length);
        int itemIndex = 0;

        for (DynamicObject payItem : payItems) {
            int row = model.createNewEntryRow("itementry");
            model.setValue("itementry.id", itemEntryIds[itemIndex], itemIndex);

            model.setValue("payitem", payItem.getPkValue(), row);

            // Among preset items, only the one whose id equals the literal triggers
            // initContractSettleItem. Non-preset items copy their description into the row remark,
            // and preset items get no remark.
            if (payItem.getBoolean("ispreitem")) {
                if (StringUtils.equals("850444247600913408", payItem.getString("id"))) {
                    // 预置付款项：带出合同预算明细
                    initContractSettleItem(singleContract, taxRate, isMultiRate, isOnList);
                }
            } else if (!payItem.getBoolean("ispreitem")){
                model.setValue("remark", payItem.getString("description"), row);
            }
            itemIndex++;
        }
        // The listing panel is shown only for isonlist contracts; afterBindData applies the same
        // rule when a saved bill is opened.
        if (!isOnList) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"listingpanelap"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"listingpanelap"});
        }

        //带入合同总含税金额及累计结算含税金额
        model.setValue("conttotaloftaxamount", contract.getBigDecimal("totaloftaxamount"));
        // Both totals are read from the lookup reference, not from singleContract, so they carry
        // the values held on that reference.
        model.setValue("totalsettleoftaxamount", contract.getBigDecimal("totalsettleoftaxamount"));

        // Listing tabs are rebuilt last, from the list configs of the reloaded contract's type.
        loadContractListing(singleContract);
    }

    /**
     * 初始化拨款明细
     */
    private void initContractSettleItem(DynamicObject contract, DynamicObject taxRate, boolean isMultiRate, boolean isOnList) {
        // Sets row 0 of paybudgetitem from the contract's budgetitem only for non-listing
        // contracts on single-contract bills; the multi-rate and single-rate branches do the same.
        // Listing-mode contracts and multi-contract bills leave the field untouched.
        // ismulticontract is unboxed here, so it must be non-null.
        boolean ismultiContract = (boolean)this.getModel().getValue("ismulticontract");
        if (!isMultiRate && !isOnList) {
            // 非多税率、非清单模式：非多合同时设置合同预算明细
            if (!ismultiContract) {
            	this.getModel().setValue("paybudgetitem", contract.getDynamicObject("budgetitem"), 0);
            }
        }  else if (isMultiRate && !isOnList) {
            // 多税率、非清单模式
            if (!ismultiContract) {
            	this.getModel().setValue("paybudgetitem", contract.getDynamicObject("budgetitem"), 0);
            }
        }
    }


    /**
     * 监听值更新事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Events raised by this plugin's own derived-value writes return here before the parent
        // handler runs, so the parent sees no recalculation writes either.
        if (isSettingValue) {
            return;
        }
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry is used; its row index picks the listentry row the routines
        // below read and write.
        Object propValue = valueSet[0].getNewValue();
        int curIndex = valueSet[0].getRowIndex();
        Object oldValue = valueSet[0].getOldValue();
        switch (propName) {
            // Entering quantities disables isadjustqty, so the two modes cannot both be switched
            // on from the form.
            case "isenterqty":
                boolean isEnterQty = (Boolean) propValue;
                this.getView().setEnable(!isEnterQty, new String[]{"isadjustqty"});
                break;
            // Applies only when quantities are not entered. Turning adjust off re-enables both
            // checkboxes, and turning it on disables isenterqty. The case falls through to
            // default, which only breaks.
            case "isadjustqty":
                boolean isAdjustQty = (Boolean) propValue;
                isEnterQty = (Boolean) this.getModel().getValue("isenterqty");
                if (!isEnterQty) {
                    if (!isAdjustQty) {
                        this.getView().setEnable(true, new String[]{"isadjustqty"});
                        this.getView().setEnable(true, new String[]{"isenterqty"});
                    } else  {
                        this.getView().setEnable(false, new String[]{"isenterqty"});
                    }
                }
            default:
                break;
        }
        // After the toggle handling, every property change, header fields included, reaches one of
        // three routines chosen by the current flags. isenterqty leads to setAmountIsEnterQty,
        // neither flag to setAmountNotAdjustQty, and isadjustqty alone to setAmountIsAdjustQty.
        // The routines ignore property names they do not handle. Both flags are unboxed, so they
        // must be non-null.
        boolean isEnterQty = (Boolean) getModel().getValue("isenterqty");
        boolean isAdjustQty = (Boolean) getModel().getValue("isadjustqty");
        if (isEnterQty) {
            // 录入计量
            // 本期计量数量告警以及计量数量字段变动后联动关联字段计算
            isSettingValue = true;
            try {
                setAmountIsEnterQty(propName, propValue, curIndex, oldValue);
            } finally {
                isSettingValue = false;
            }
        } else {
            if (!isAdjustQty) {
                // 不调整计量
                // 累计计量数量字段变动后联动关联字段计算
                // 本期计量数量告警
                isSettingValue = true;
                try {
                    setAmountNotAdjustQty(propName, propValue, curIndex, oldValue);
                } finally {
                    isSettingValue = false;
                }
            } else {
                // 调整计量，金额变化后关联字段联动计算
                isSettingValue = true;
                try {
                    setAmountIsAdjustQty(propName, propValue, curIndex, oldValue);
                } finally {
                    isSettingValue = false;
                }
            }
        }
        // listentry is redrawn after every handled change, including rejected edits that restored
        // an old value.
        this.getView().updateView("listentry");
    }

    /**
     * 录入计量时联动计算值更新
     */
    private void setAmountIsEnterQty(String propName, Object propValue, int curIndex, Object oldValue) {
        //录入计量：本期计量数量、本期计量单价、本期计量金额。联动字段：累计计量数量、累计计量金额、累计计量含税金额、本期计量含税金额，
        BigDecimal qty = BigDecimal.ZERO;
        // Edits to thisqty, thisamount, thistax, thisoftaxmount or listrate each recompute the
        // row's money fields; amtChangeFlag marks that one of them was handled. Outputs start at
        // zero, so a tax-rate object whose taxrate is null leaves the fields not derived from the
        // input at zero.
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal ofTaxAmount = BigDecimal.ZERO;
        boolean amtChangeFlag = false;
        // The quantity cap is remaining quantity (totalqty − preqty) × curtaxprice. It is replaced
        // by lstoftaxamount − lstsettleoftaxamount when the listing has a positive total. Example:
        // price 10, totalqty 100, preqty 60 gives a cap of 400. Entering 50 gives 500, which is
        // over the cap, so unless openedcontract the old quantity is restored and nothing else
        // changes.
        if ("thisqty".equals(propName)) {
            amtChangeFlag = true;
            BigDecimal totalqty = (BigDecimal) this.getModel().getValue("totalqty", curIndex);
            BigDecimal preQty = (BigDecimal) this.getModel().getValue("preqty", curIndex);
            qty = (BigDecimal) propValue;
            //预结算中的可计量数量
            BigDecimal balanceQty = totalqty.subtract(preQty);
            DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
            // contract is read without a null check here, so a quantity edit needs a header
            // contract.
            boolean openedContract = contract.getBoolean("openedcontract");
            //合同原币单价
            BigDecimal taxPrice = (BigDecimal) this.getModel().getValue("curtaxprice", curIndex);
            //本期含税金额
            BigDecimal thisOfTaxAmount = qty.multiply(taxPrice);
            DynamicObject listingRef = (DynamicObject) this.getModel().getValue("listing", curIndex);
            //清单可结算含税金额：含税结算单价*可计量数量
            BigDecimal balanceOfTaxAmount = taxPrice.multiply(balanceQty);
            if (listingRef != null) {
                DynamicObject listing = BusinessDataServiceHelper.loadSingle(listingRef.getPkValue(),
                        "pmct_contractlist");
                if (listing != null) {
                    //清单累计已结算含税金额
                    BigDecimal lstSettleOfTaxAmount = listing.getBigDecimal("lstsettleoftaxamount");
                    //清单总含税金额
                    BigDecimal listTotalOfTaxAmount = listing.getBigDecimal("lstoftaxamount");
                    if (listTotalOfTaxAmount != null && listTotalOfTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                        balanceOfTaxAmount = listTotalOfTaxAmount.subtract(lstSettleOfTaxAmount);
                    }
                }
            }
            if (thisOfTaxAmount.compareTo(balanceOfTaxAmount) > 0 && !openedContract) {
                this.getView().showMessage(
                        ResManager.loadKDStringExt(
                                "本期计量含税金额不能超过剩余可结算含税金额。",
                                "InContractSettleEditUI_2", "pmgt-pmct-formplugin", new Object[0]));
                // The rollback is bracketed by beginInit and endInit, the form model's
                // initialisation mode, as are all derived-value writes in these routines.
                this.getModel().beginInit();
                this.getModel().setValue("thisqty", oldValue, curIndex);
                this.getModel().endInit();
                return;
            }
            // Net price = taxPrice / (1 + rate/100) at 10 decimals; amount = price × qty,
            // tax-inclusive = taxPrice × qty, and tax is their difference. Example: taxPrice 113,
            // rate 13, qty 2 gives price 100, amount 200, tax-inclusive 226, tax 26. A zero price
            // leaves all three at zero, and an empty listrate counts as rate 0.
            if (taxPrice.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal taxRate = BigDecimal.ZERO;
                DynamicObject rateObj = (DynamicObject)this.getModel().getValue("listrate", curIndex);
                if (rateObj != null) {
                    taxRate = rateObj.getBigDecimal("taxrate");
                }
                if (taxRate != null) {
                    taxRate = taxRate.divide(BigDecimal.valueOf(100));
                    BigDecimal price = taxPrice.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP);
                    amount = price.multiply(qty);
                    ofTaxAmount = taxPrice.multiply(qty);
                    tax = ofTaxAmount.subtract(amount);
                }
            }
            this.getModel().beginInit();
            // lstqty becomes the cumulative measured quantity: the earlier settled quantity plus
            // this period's.
            this.getModel().setValue("lstqty", preQty.add(qty), curIndex);
            this.getModel().endInit();
        } else if ("thisamount".equals(propName)) {
            //本期计量金额
            // 【本期计量含税金额】=【本期计量金额】*（1+【税率】）；
            // 【本期计量税额】=【本期计量含税金额】-【本期计量金额】；
            amtChangeFlag = true;
            // Tax-inclusive amount = amount × (1 + rate/100), and tax is the difference; at rate 0
            // the tax-inclusive amount equals the amount and tax stays 0. Example: 200 at 13 gives
            // 226 and 26.
            BigDecimal thisAmount = (BigDecimal) propValue;
            BigDecimal taxRate = BigDecimal.ZERO;
            DynamicObject rateObj = (DynamicObject)this.getModel().getValue("listrate", curIndex);
            if (rateObj != null) {
                taxRate = rateObj.getBigDecimal("taxrate");
            }
            if (taxRate != null) {
                taxRate = taxRate.divide(BigDecimal.valueOf(100));
                if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
                    ofTaxAmount = thisAmount.multiply(BigDecimal.ONE.add(taxRate));
                    tax = ofTaxAmount.subtract(thisAmount);
                } else {
                    ofTaxAmount = thisAmount;
                }
            }
            amount = thisAmount;
        } else if ("thistax".equals(propName)) {
            //本期计量税额
            // 【本期计量金额】=【本期计量含税金额】-【本期计量税额】；
            amtChangeFlag = true;
            // The tax-inclusive amount is kept and the net amount is derived from it. Example: 226
            // with tax 30 gives 196. thisoftaxmount must be non-null.
            tax = (BigDecimal) propValue;
            ofTaxAmount = (BigDecimal) this.getModel().getValue("thisoftaxmount", curIndex);
            amount = ofTaxAmount.subtract(tax);
        } else if ("thisoftaxmount".equals(propName)) {
            //本期计量含税金额
            // 【本期计量金额】= 【本期计量含税金额】/（1+【税率】）；
            // 【本期计量税额】=【本期计量含税金额】-【本期计量金额】；
            amtChangeFlag = true;
            // The tax-inclusive amount is checked against the same cap as quantity, but only when
            // contract, curtaxprice, totalqty and preqty are all present and the price is nonzero.
            // In this mode the quantity is never derived from the amount.
            ofTaxAmount = (BigDecimal) propValue;
            //告警
            DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
            if (contract != null) {
                boolean openedContract = contract.getBoolean("openedcontract");
                //合同原币单价
                BigDecimal taxPrice = (BigDecimal) this.getModel().getValue("curtaxprice", curIndex);
                BigDecimal totalQty = (BigDecimal) this.getModel().getValue("totalqty", curIndex);
                BigDecimal preQty = (BigDecimal) this.getModel().getValue("preqty", curIndex);
                if (taxPrice != null && totalQty != null && preQty != null && taxPrice.compareTo(BigDecimal.ZERO) != 0) {
                    //预结算中的可计量数量
                    BigDecimal balanceQty = totalQty.subtract(preQty);
                    DynamicObject listingRef = (DynamicObject) this.getModel().getValue("listing", curIndex);
                    //清单可结算含税金额：含税结算单价*可计量数量
                    BigDecimal balanceOfTaxAmount = taxPrice.multiply(balanceQty);
                    if (listingRef != null) {
                        DynamicObject listing = BusinessDataServiceHelper.loadSingle(listingRef.getPkValue(),
                                "pmct_contractlist");
                        if (listing != null) {
                            //清单累计已结算含税金额
                            BigDecimal lstSettleOfTaxAmount = listing.getBigDecimal("lstsettleoftaxamount");
                            //清单总含税金额
                            BigDecimal listTotalOfTaxAmount = listing.getBigDecimal("lstoftaxamount");
                            if (listTotalOfTaxAmount != null && listTotalOfTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                                balanceOfTaxAmount = listTotalOfTaxAmount.subtract(lstSettleOfTaxAmount);
                            }
                        }
                    }
                    if (ofTaxAmount.compareTo(balanceOfTaxAmount) > 0 && !openedContract) {
                        this.getView().showMessage(
                                ResManager.loadKDStringExt(
                                        "本期计量含税金额不能超过剩余可结算含税金额。",
                                        "InContractSettleEditUI_2", "pmgt-pmct-formplugin", new Object[0]));
                        this.getModel().beginInit();
                        this.getModel().setValue("thisoftaxmount",oldValue,curIndex);
                        this.getModel().endInit();
                        return;
                    }
                }
            }
            BigDecimal taxRate = BigDecimal.ZERO;
            DynamicObject rateObj = (DynamicObject)this.getModel().getValue("listrate", curIndex);
            if (rateObj != null) {
                taxRate = rateObj.getBigDecimal("taxrate");
            }
            if (taxRate != null) {
                taxRate = taxRate.divide(BigDecimal.valueOf(100));
                if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
                    // Net amount = tax-inclusive / (1 + rate/100) at 10 decimals. Example: 226 at
                    // 13 gives 200.0000000000 and tax 26.
                    amount = ofTaxAmount.divide((BigDecimal.ONE.add(taxRate)), 10, RoundingMode.HALF_UP);
                    tax = ofTaxAmount.subtract(amount);
                } else {
                    amount = ofTaxAmount;
                }
            }
        } else if ("listrate".equals(propName)) {
            //清单税率:
            // 【本期计量含税金额】= 【本期计量金额】*（1+【清单税率】）；
            // 【本期计量税额】=【本期计量含税金额】-【本期计量金额】；
            amtChangeFlag = true;
            BigDecimal taxRate = BigDecimal.ZERO;
            // The new rate comes from the event value, not the model, and is applied to the
            // existing thisamount, which is kept as the net amount. thisamount must be non-null.
            DynamicObject rateObj = (DynamicObject)propValue;
            if (rateObj != null) {
                taxRate = rateObj.getBigDecimal("taxrate");
            }
            BigDecimal thisAmount = (BigDecimal) this.getModel().getValue("thisamount", curIndex);
            if (taxRate != null) {
                taxRate = taxRate.divide(BigDecimal.valueOf(100));
                if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
                    ofTaxAmount = thisAmount.multiply((BigDecimal.ONE.add(taxRate)));
                    tax = ofTaxAmount.subtract(thisAmount);
                } else {
                    ofTaxAmount = thisAmount;
                }
            }
            amount = thisAmount;
        }
        if (amtChangeFlag) {
            // The three money fields are written in init mode. lstamount (preamout + amount) is
            // written outside it, so its change event reaches propertyChanged but is skipped by
            // isSettingValue. Header and listing totals are summed only after the row is
            // consistent.
            BigDecimal preAmount = (BigDecimal) this.getModel().getValue("preamout", curIndex);
            this.getModel().beginInit();
            this.getModel().setValue("thisamount", amount, curIndex);
            this.getModel().setValue("thisoftaxmount", ofTaxAmount, curIndex);
            this.getModel().setValue("thistax", tax, curIndex);
            this.getModel().endInit();
            getView().updateView("listentry");
            this.getModel().setValue("lstamount", preAmount.add(amount), curIndex);
            sumListModelAmount();
            sumHeadAmount();
            //设置物资与发票明细字段可编辑性
            ContractSettleHelper.setEnableItementry(getView());
        }
    }

    /**
     * 不调整计量时联动计算值更新
     */
    private void setAmountNotAdjustQty(String propName, Object propValue, int curIndex, Object oldValue) {
        // In this mode quantity follows the amount: editing the tax-inclusive amount derives
        // thisqty and lstqty, and the other money edits behave as in enter mode.
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal ofTaxAmount = BigDecimal.ZERO;
        boolean qtyChangeFlag = false;
        boolean amtChangeFlag = false;
        // A quantity edit is only checked against the cap. When it passes, no amounts or lstqty
        // are recomputed, since both flags stay false and nothing is written at the end.
        if ("thisqty".equals(propName)) {
            BigDecimal totalqty = (BigDecimal) this.getModel().getValue("totalqty", curIndex);
            BigDecimal preQty = (BigDecimal) this.getModel().getValue("preqty", curIndex);
            qty = (BigDecimal) propValue;

            //预结算中的可计量数量
            BigDecimal balanceQty = totalqty.subtract(preQty);
            DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
            boolean openedContract = contract.getBoolean("openedcontract");
            //合同原币单价
            BigDecimal taxPrice = (BigDecimal) this.getModel().getValue("curtaxprice", curIndex);
            //本期含税金额
            BigDecimal thisOfTaxAmount = qty.multiply(taxPrice);
            DynamicObject listingRef = (DynamicObject) this.getModel().getValue("listing", curIndex);
            //清单可结算含税金额：含税结算单价*可计量数量
            BigDecimal balanceOfTaxAmount = taxPrice.multiply(balanceQty);
            if (listingRef != null) {
                DynamicObject listing = BusinessDataServiceHelper.loadSingle(listingRef.getPkValue(),
                        "pmct_contractlist");
                if (listing != null) {
                    //清单累计已结算含税金额
                    BigDecimal lstSettleOfTaxAmount = listing.getBigDecimal("lstsettleoftaxamount");
                    //清单总含税金额
                    BigDecimal listTotalOfTaxAmount = listing.getBigDecimal("lstoftaxamount");
                    if (listTotalOfTaxAmount != null && listTotalOfTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                        balanceOfTaxAmount = listTotalOfTaxAmount.subtract(lstSettleOfTaxAmount);
                    }
                }
            }
            if (thisOfTaxAmount.compareTo(balanceOfTaxAmount) > 0 && !openedContract) {
                this.getView().showMessage(
                        ResManager.loadKDStringExt(
                                "本期计量含税金额不能超过剩余可结算含税金额。",
                                "InContractSettleEditUI_2", "pmgt-pmct-formplugin", new Object[0]));
                this.getModel().beginInit();
                this.getModel().setValue("thisqty", oldValue, curIndex);
                this.getModel().endInit();
                return;
            }
        } else if ("thisamount".equals(propName)) {
            //本期计量金额
            // 【本期计量含税金额】=【本期计量金额】*（1+【税率】）；
            // 【本期计量税额】=【本期计量含税金额】-【本期计量金额】；
            amtChangeFlag = true;
            // Same net-to-gross rule as in enter mode: tax-inclusive = amount × (1 + rate/100),
            // and tax is the difference.
            BigDecimal thisAmount = (BigDecimal) propValue;
            BigDecimal taxRate = BigDecimal.ZERO;
            DynamicObject rateObj = (DynamicObject)this.getModel().getValue("listrate", curIndex);
            if (rateObj != null) {
                taxRate = rateObj.getBigDecimal("taxrate");
            }
            if (taxRate != null) {
                taxRate = taxRate.divide(BigDecimal.valueOf(100));
                if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
                    ofTaxAmount = thisAmount.multiply((BigDecimal.ONE.add(taxRate)));
                    tax = ofTaxAmount.subtract(thisAmount);
                } else {
                    ofTaxAmount = thisAmount;
                }
            }
            amount = thisAmount;
        } else if ("thistax".equals(propName)) {
            //本期计量税额
            // 【本期计量金额】=【本期计量含税金额】-【本期计量税额】；
            amtChangeFlag = true;
            // The current thisoftaxmount is kept and the net amount is derived as tax-inclusive
            // minus the entered tax.
            tax = (BigDecimal) propValue;
            ofTaxAmount = (BigDecimal) this.getModel().getValue("thisoftaxmount", curIndex);
            amount = ofTaxAmount.subtract(tax);
        } else if ("thisoftaxmount".equals(propName)) {
            //本期含税金额
            // 【本期计量数量】= 【本期计量含税金额】/【含税结算单价】；
            // 【本期计量金额】= 【本期计量含税金额】/（1+【税率】）；
            // 【本期计量税额】=【本期计量含税金额】-【本期计量金额】；
            amtChangeFlag = true;
            // Quantity = tax-inclusive / curtaxprice at 10 decimals, clipped to the remaining
            // quantity. Example: price 113, tax-inclusive 339 gives 3. With remaining 2 the
            // quantity becomes 2, the cap is 226, and 339 is over it, so unless openedcontract the
            // old amount is restored.
            ofTaxAmount = (BigDecimal) propValue;
            BigDecimal taxRate = BigDecimal.ZERO;
            DynamicObject rateObj = (DynamicObject)this.getModel().getValue("listrate", curIndex);
            // 含税结算单价
            BigDecimal taxPrice = (BigDecimal) this.getModel().getValue("curtaxprice", curIndex);
            // curtaxprice, totalqty and preqty are read without null checks here, so the row must
            // carry all three; a zero price leaves the quantity at zero.
            if (taxPrice.compareTo(BigDecimal.ZERO) != 0) {
                qty = ofTaxAmount.divide(taxPrice, 10, RoundingMode.HALF_UP);
            }
            BigDecimal totalQty = (BigDecimal) this.getModel().getValue("totalqty", curIndex);
            BigDecimal preQty = (BigDecimal) this.getModel().getValue("preqty", curIndex);
            BigDecimal balanceQty = totalQty.subtract(preQty);
            DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
            // 计量数量超过剩余可计量数量时取剩余可计量数量
            if (qty.compareTo(balanceQty) > 0) {
                qty = balanceQty;
            }
            // The cap check runs only when a header contract exists; without one, the clipped
            // quantity and derived amounts are written unchecked.
            if (contract != null) {
                boolean openedContract = contract.getBoolean("openedcontract");
                DynamicObject listingRef = (DynamicObject) this.getModel().getValue("listing", curIndex);
                //清单可结算含税金额：含税结算单价*可计量数量
                BigDecimal balanceOfTaxAmount = taxPrice.multiply(balanceQty);
                if (listingRef != null) {
                    DynamicObject listing = BusinessDataServiceHelper.loadSingle(listingRef.getPkValue(),
                            "pmct_contractlist");
                    if (listing != null) {
                        //清单累计已结算含税金额
                        BigDecimal lstSettleOfTaxAmount = listing.getBigDecimal("lstsettleoftaxamount");
                        //清单总含税金额
                        BigDecimal listTotalOfTaxAmount = listing.getBigDecimal("lstoftaxamount");
                        if (listTotalOfTaxAmount != null && listTotalOfTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                            balanceOfTaxAmount = listTotalOfTaxAmount.subtract(lstSettleOfTaxAmount);
                        }
                    }
                }
                if (ofTaxAmount.compareTo(balanceOfTaxAmount) > 0 && !openedContract) {
                    this.getView().showMessage(
                            ResManager.loadKDStringExt(
                                    "本期计量含税金额不能超过剩余可结算含税金额。",
                                    "InContractSettleEditUI_2", "pmgt-pmct-formplugin", new Object[0]));
                    this.getModel().beginInit();
                    this.getModel().setValue("thisoftaxmount",oldValue,curIndex);
                    this.getModel().endInit();
                    return;
                }
            }

            // lstqty = preqty + the clipped quantity, written in init mode before the amounts are
            // split.
            this.getModel().beginInit();
            this.getModel().setValue("lstqty", preQty.add(qty), curIndex);
            this.getModel().endInit();

            // Marks that thisqty must be rewritten with the derived quantity after the amount
            // branch finishes.
            qtyChangeFlag = true;

            if (rateObj != null) {
                taxRate = rateObj.getBigDecimal("taxrate");
            }
            if (taxRate != null) {
                taxRate = taxRate.divide(BigDecimal.valueOf(100));
                if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
                    // Net amount = tax-inclusive / (1 + rate/100) at 10 decimals, with tax as the
                    // remainder; the tax-inclusive amount itself is kept as entered, not
                    // recomputed from the clipped quantity.
                    amount = ofTaxAmount.divide((BigDecimal.ONE.add(taxRate)), 10, RoundingMode.HALF_UP);
                    tax = ofTaxAmount.subtract(amount);
                } else {
                    amount = ofTaxAmount;
                }
            }

        } else if ("listrate".equals(propName)) {
            //清单税率:
            // 【本期计量含税金额】= 【本期计量金额】*（1+【清单税率】）；
            // 【本期计量税额】=【本期计量含税金额】-【本期计量金额】；
            amtChangeFlag = true;
            BigDecimal taxRate = BigDecimal.ZERO;
            DynamicObject rateObj = (DynamicObject)propValue;
            if (rateObj != null) {
                taxRate = rateObj.getBigDecimal("taxrate");
            }
            // The new rate from the event is applied to the existing thisamount; the quantity is
            // left unchanged.
            BigDecimal thisAmount = (BigDecimal) this.getModel().getValue("thisamount", curIndex);
            if (taxRate != null) {
                taxRate = taxRate.divide(BigDecimal.valueOf(100));
                if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
                    ofTaxAmount = thisAmount.multiply((BigDecimal.ONE.add(taxRate)));
                    tax = ofTaxAmount.subtract(thisAmount);
                } else {
                    ofTaxAmount = thisAmount;
                }
            }
            amount = thisAmount;
        }


        // thisqty is written outside init mode; isSettingValue, still raised by propertyChanged,
        // stops its event from recalculating.
        if (qtyChangeFlag) {
            this.getModel().setValue("thisqty", qty, curIndex);
        }

        if (amtChangeFlag) {
            // Same write-back order as in enter mode: the three money fields in init mode, then
            // lstamount, then both totals and item-entry editability.
            BigDecimal preAmount = (BigDecimal) this.getModel().getValue("preamout", curIndex);
            this.getModel().beginInit();
            this.getModel().setValue("thisamount", amount, curIndex);
            this.getModel().setValue("thisoftaxmount", ofTaxAmount, curIndex);
            this.getModel().setValue("thistax", tax, curIndex);
            this.getModel().endInit();
            getView().updateView("listentry");
            this.getModel().setValue("lstamount", preAmount.add(amount), curIndex);
            sumListModelAmount();
            sumHeadAmount();
            //设置物资与发票明细字段可编辑性
            ContractSettleHelper.setEnableItementry(getView());
        }
    }

    /**
     * 调整计量时联动计算值更新
     */
    private void setAmountIsAdjustQty(String propName, Object propValue, int curIndex, Object oldValue) {
        // In adjust mode, quantity and amount are edited independently: a quantity edit never
        // changes money fields, while money edits recompute each other as in the other modes.
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal ofTaxAmount = BigDecimal.ZERO;
        boolean qtyChangeFlag = false;
        boolean amtChangeFlag = false;
        // Quantity edits use the same cap as the other modes. When the check passes, lstqty is
        // updated and thisqty is rewritten with the entered value; amtChangeFlag stays false.
        if ("thisqty".equals(propName)) {
            //告警
            BigDecimal totalqty = (BigDecimal) this.getModel().getValue("totalqty", curIndex);
            BigDecimal preQty = (BigDecimal) this.getModel().getValue("preqty", curIndex);
            qty = (BigDecimal) propValue;

            //预结算中的可计量数量
            BigDecimal balanceQty = totalqty.subtract(preQty);
            DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
            boolean openedContract = contract.getBoolean("openedcontract");
            //合同原币单价
            BigDecimal taxPrice = (BigDecimal) this.getModel().getValue("curtaxprice", curIndex);
            //本期含税金额
            BigDecimal thisOfTaxAmount = qty.multiply(taxPrice);
            DynamicObject listingRef = (DynamicObject) this.getModel().getValue("listing", curIndex);
            //清单可结算含税金额：含税结算单价*可计量数量
            BigDecimal balanceOfTaxAmount = taxPrice.multiply(balanceQty);
            if (listingRef != null) {
                DynamicObject listing = BusinessDataServiceHelper.loadSingle(listingRef.getPkValue(),
                        "pmct_contractlist");
                if (listing != null) {
                    //清单累计已结算含税金额
                    BigDecimal lstSettleOfTaxAmount = listing.getBigDecimal("lstsettleoftaxamount");
                    //清单总含税金额
                    BigDecimal listTotalOfTaxAmount = listing.getBigDecimal("lstoftaxamount");
                    if (listTotalOfTaxAmount != null && listTotalOfTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                        balanceOfTaxAmount = listTotalOfTaxAmount.subtract(lstSettleOfTaxAmount);
                    }
                }
            }
            if (thisOfTaxAmount.compareTo(balanceOfTaxAmount) > 0 && !openedContract) {
                this.getView().showMessage(
                        ResManager.loadKDStringExt(
                                "本期计量含税金额不能超过剩余可结算含税金额。",
                                "InContractSettleEditUI_2", "pmgt-pmct-formplugin", new Object[0]));
                this.getModel().beginInit();
                this.getModel().setValue("thisqty", oldValue, curIndex);
                this.getModel().endInit();
                return;
            }
            this.getModel().beginInit();
            this.getModel().setValue("lstqty", preQty.add(qty), curIndex);
            this.getModel().endInit();

            // Only qtyChangeFlag is set, so the write-back below rewrites thisqty but leaves
            // amounts and totals alone.
            qtyChangeFlag = true;



        } else if ("thisamount".equals(propName)) {
            //本期计量金额
            // 【本期计量含税金额】=【本期计量金额】*（1+【税率】）；
            // 【本期计量税额】=【本期计量含税金额】-【本期计量金额】；
            amtChangeFlag = true;
            // Same net-to-gross rule: tax-inclusive = amount × (1 + rate/100), and tax is the
            // difference.
            BigDecimal thisAmount = (BigDecimal) propValue;
            BigDecimal taxRate = BigDecimal.ZERO;
            DynamicObject rateObj = (DynamicObject)this.getModel().getValue("listrate", curIndex);
            if (rateObj != null) {
                taxRate = rateObj.getBigDecimal("taxrate");
            }
            if (taxRate != null) {
                taxRate = taxRate.divide(BigDecimal.valueOf(100));
                if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
                    ofTaxAmount = thisAmount.multiply((BigDecimal.ONE.add(taxRate)));
                    tax = ofTaxAmount.subtract(thisAmount);
                } else {
                    ofTaxAmount = thisAmount;
                }
            }
            amount = thisAmount;
        } else if ("thistax".equals(propName)) {
            //本期计量税额
            // 【本期计量金额】=【本期计量含税金额】-【本期计量税额】；
            amtChangeFlag = true;
            // The current thisoftaxmount is kept; the net amount is its difference from the
            // entered tax.
            tax = (BigDecimal) propValue;
            ofTaxAmount = (BigDecimal) this.getModel().getValue("thisoftaxmount", curIndex);
            amount = ofTaxAmount.subtract(tax);
        } else if ("thisoftaxmount".equals(propName)) {
            //本期含税金额
            // 【本期计量数量】= 【本期计量含税金额】/【含税结算单价】；
            // 【本期计量金额】= 【本期计量含税金额】/（1+【税率】）；
            // 【本期计量税额】=【本期计量含税金额】-【本期计量金额】；
            amtChangeFlag = true;
            // A quantity is derived and clipped as in the no-adjust mode but only feeds the cap
            // check. qtyChangeFlag stays false and lstqty is not touched, so thisqty keeps its
            // value. Example: price 113 and 339 entered give quantity 3, clipped to a remaining 2;
            // the cap is 226, so 339 is rejected unless openedcontract.
            ofTaxAmount = (BigDecimal) propValue;
            BigDecimal taxRate = BigDecimal.ZERO;
            DynamicObject rateObj = (DynamicObject)this.getModel().getValue("listrate", curIndex);
            // 含税结算单价
            BigDecimal taxPrice = (BigDecimal) this.getModel().getValue("curtaxprice", curIndex);
            if (taxPrice.compareTo(BigDecimal.ZERO) != 0) {
                qty = ofTaxAmount.divide(taxPrice, 10, RoundingMode.HALF_UP);
            }
            //可计量数量
            BigDecimal totalQty = (BigDecimal) this.getModel().getValue("totalqty", curIndex);
            BigDecimal preQty = (BigDecimal) this.getModel().getValue("preqty", curIndex);
            //预结算中的可计量数量
            BigDecimal balanceQty = totalQty.subtract(preQty);
            //告警
            DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");

            // 计量数量超过剩余可计量数量时取剩余可计量数量
            if (qty.compareTo(balanceQty) > 0) {
                qty = balanceQty;
            }
            //告警
            if (contract != null) {
                boolean openedContract = contract.getBoolean("openedcontract");
                DynamicObject listingRef = (DynamicObject) this.getModel().getValue("listing", curIndex);
                //清单可结算含税金额：含税结算单价*可计量数量
                BigDecimal balanceOfTaxAmount = taxPrice.multiply(balanceQty);
                if (listingRef != null) {
                    DynamicObject listing = BusinessDataServiceHelper.loadSingle(listingRef.getPkValue(),
                            "pmct_contractlist");
                    if (listing != null) {
                        //清单累计已结算含税金额
                        BigDecimal lstSettleOfTaxAmount = listing.getBigDecimal("lstsettleoftaxamount");
                        //清单总含税金额
                        BigDecimal listTotalOfTaxAmount = listing.getBigDecimal("lstoftaxamount");
                        if (listTotalOfTaxAmount != null && listTotalOfTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                            balanceOfTaxAmount = listTotalOfTaxAmount.subtract(lstSettleOfTaxAmount);
                        }
                    }
                }
                if (ofTaxAmount.compareTo(balanceOfTaxAmount) > 0 && !openedContract) {
                    this.getView().showMessage(
                            ResManager.loadKDStringExt(
                                    "本期计量含税金额不能超过剩余可结算含税金额。",
                                    "InContractSettleEditUI_2", "pmgt-pmct-formplugin", new Object[0]));
                    this.getModel().beginInit();
                    this.getModel().setValue("thisoftaxmount",oldValue,curIndex);
                    this.getModel().endInit();
                    return;
                }
            }

            // The split uses listrate read before the check. Example: 226 at 13 gives net 200 and
            // tax 26; with no rate object the net amount equals the tax-inclusive amount.
            if (rateObj != null) {
                taxRate = rateObj.getBigDecimal("taxrate");
            }
            if (taxRate != null) {
                taxRate = taxRate.divide(BigDecimal.valueOf(100));
                if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
                    amount = ofTaxAmount.divide((BigDecimal.ONE.add(taxRate)), 10, RoundingMode.HALF_UP);
                    tax = ofTaxAmount.subtract(amount);
                } else {
                    amount = ofTaxAmount;
                }
            }

        } else if ("listrate".equals(propName)) {
            //清单税率:
            // 【本期计量含税金额】= 【本期计量金额】*（1+【清单税率】）；
            // 【本期计量税额】=【本期计量含税金额】-【本期计量金额】；
            amtChangeFlag = true;
            BigDecimal taxRate = BigDecimal.ZERO;
            // The new rate from the event is reapplied to the current thisamount, which stays as
            // the net amount.
            DynamicObject rateObj = (DynamicObject)propValue;
            if (rateObj != null) {
                taxRate = rateObj.getBigDecimal("taxrate");
            }
            BigDecimal thisAmount = (BigDecimal) this.getModel().getValue("thisamount", curIndex);
            if (taxRate != null) {
                taxRate = taxRate.divide(BigDecimal.valueOf(100));
                if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
                    ofTaxAmount = thisAmount.multiply((BigDecimal.ONE.add(taxRate)));
                    tax = ofTaxAmount.subtract(thisAmount);
                } else {
                    ofTaxAmount = thisAmount;
                }
            }
            amount = thisAmount;
        }


        // Set only by the quantity branch; the value written is the user's own quantity, already
        // reflected in lstqty.
        if (qtyChangeFlag) {
            this.getModel().setValue("thisqty", qty, curIndex);
        }

        // lstamount is written outside init mode, after the three money fields; the totals are
        // then recomputed from the updated rows.
        if (amtChangeFlag) {
            BigDecimal preAmount = (BigDecimal) this.getModel().getValue("preamout", curIndex);
            this.getModel().beginInit();
            this.getModel().setValue("thisamount", amount, curIndex);
            this.getModel().setValue("thisoftaxmount", ofTaxAmount, curIndex);
            this.getModel().setValue("thistax", tax, curIndex);
            this.getModel().endInit();
            getView().updateView("listentry");
            this.getModel().setValue("lstamount", preAmount.add(amount), curIndex);
            sumListModelAmount();
            sumHeadAmount();
            //设置物资与发票明细字段可编辑性
            ContractSettleHelper.setEnableItementry(getView());
        }
    }


    /**
     * 初始化清单信息
     */
    public void loadContractListing(DynamicObject contract) {
        //固定清单信息
        DynamicObjectCollection listConfigs =
                ContractTypeUtils.getListConfigs(contract.getDynamicObject("contracttype"));
        // listmodelentry is rebuilt only when the contract type has list configs; otherwise its
        // existing rows stay. computerule codes 00, 01 and 02 map to the labels (+), (-) and (0);
        // any other code leaves cmptype empty.
        if (listConfigs != null && listConfigs.size() > 0) {

            this.getModel().deleteEntryData("listmodelentry");
            for (DynamicObject listConfig : listConfigs) {
                String tabname = listConfig.getString("tabname");
                String cmpRule = listConfig.getString("computerule");
                int rowIndex = this.getModel().createNewEntryRow("listmodelentry");
                this.getModel().setValue("modelname", tabname, rowIndex);
                this.getModel().setValue("listmodelid", listConfig.getPkValue(), rowIndex);
                if ("00".equals(cmpRule)) {
                    this.getModel().setValue("cmptype", "(+)", rowIndex);
                } else if ("01".equals(cmpRule)) {
                    this.getModel().setValue("cmptype", "(-)", rowIndex);
                } else if ("02".equals(cmpRule)) {
                    this.getModel().setValue("cmptype", "(0)", rowIndex);
                }

            }
            // The listmodelentry control is used without a check, so it must exist whenever
            // configs are present. Row 0 is selected so the first tab is active after a rebuild.
            CardEntry cardEntry = this.getControl("listmodelentry");
            cardEntry.selectRows(0);
        }
    }

    /**
     * 加载数据后初始化清单布局
     */
    @Override
    public void afterBindData(EventObject e) {
        // The parent binds first. A non-listing bill hides the listing panel. A listing bill with
        // cards selects card 0 and raises a row click on it, so entryRowClick handling runs for
        // the first tab. isonlist is unboxed and must be non-null.
        super.afterBindData(e);
        boolean isOnList = (boolean)this.getModel().getValue("isonlist");
        if (!isOnList) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"listingpanelap"});
        }else {
            int rowCount = this.getModel().getEntryRowCount("listmodelentry");
            if (rowCount > 0) {
                CardEntry cardEntry = this.getControl("listmodelentry");
                // Selecting alone does not raise the click, so entryRowClick is called as well,
                // unlike loadContractListing, which only selects.
                cardEntry.selectRows(0);
                cardEntry.entryRowClick(0);
            }
        }
        //设置物资与发票明细字段可编辑性
        ContractSettleHelper.setEnableItementry(getView());
    }
}
