/*
 * Drives the settlement form as a user would, through FormSession commands such as new, set,
 * click, f7, view and save, and then checks the model's values, the printed hidden and disabled
 * keys, and the ids each lookup offers. Each test opens its own FormSession, which loads the
 * sample data again, and records added with Store.add go in after that load. Expected numbers come
 * from the sample contracts: contract 52 carries pay items and a 9% rate, and contract 51 has
 * three listing cards priced 113 with tax at 13%.
 */
package kd.pmgt.pmct.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

import formhost.Store;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * One test a job of the settlement form, each run from the console's host as a user would.
 */
class InContractSettleEditUITest {

    /**
     * Id of the pay item that is expected in the first itementry row of contract 52, ahead of the
     * items ordered by number.
     */
    private static final Object PROGRESS_ITEM = 850444247600913408L;

    /**
     * Midnight of today plus fromToday days in the system zone, computed the same way as
     * EcPeriodUtils computes today, so comparisons with period dates line up.
     */
    private static Date day(int fromToday) {
        return Date.from(LocalDate.now().plusDays(fromToday).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void newBillTakesTheCurrentPeriodAndHidesTheListingPanel() throws Exception {
        FormSession form = new FormSession();
        // A period from yesterday to tomorrow always holds today, so the test does not depend on
        // the day it runs.
        DynamicObject aroundToday = new DynamicObject();
        aroundToday.set("id", 299L);
        aroundToday.set("begindate", day(-1));
        aroundToday.set("enddate", day(1));
        Store.add("bd_period", aroundToday);

        // Runs afterCreateNewData and then afterBindData on an empty bill.
        form.run("new");

        DynamicObject period = (DynamicObject) form.value("period", 0);
        // The checks only require a period that holds today, not id 299, because another stored
        // period may hold today too and the single-row load returns just one.
        assertFalse(period.getDate("begindate").after(day(0)));
        assertFalse(period.getDate("enddate").before(day(0)));
        assertEquals(period.getDate("begindate"), form.value("begindate", 0));
        assertEquals(period.getDate("enddate"), form.value("enddate", 0));
        assertEquals("hidden: listingpanelap", form.line("hidden:"));
    }

    @Test
    void choosingAContractFillsTheBillAndClearingItResetsIt() throws Exception {
        FormSession form = new FormSession();
        // Picking a contract copies its org, project, tax rate, currency flag and totals to the
        // header.
        form.run("new", "set contract 52");
        assertEquals(1L, form.id("org", 0));
        assertEquals(11L, form.id("project", 0));
        assertEquals(32L, form.id("taxrate", 0));
        assertEquals(true, form.value("ismulticurrency", 0));
        assertEquals("545000", form.amount("conttotaloftaxamount", 0));
        assertEquals("109000", form.amount("totalsettleoftaxamount", 0));
        // enabled fixed items without a type or of this type: preset first, then by number
        Object[] payItems = {PROGRESS_ITEM, 66L, 61L, 63L};
        assertEquals(payItems.length, form.rows("itementry"));
        for (int row = 0; row < payItems.length; row++) {
            assertEquals(payItems[row], form.id("payitem", row));
        }
        assertEquals(71L, form.id("paybudgetitem", 0));
        // Remarks come from the pay item, so row 1 stays null where its item has none.
        assertNull(form.value("remark", 1));
        assertEquals("Advance payment", form.value("remark", 2));
        assertEquals("hidden: listingpanelap", form.line("hidden:"));

        // Contract 51 shows the listing panel and gets one card per cmptype, in the order "(+)",
        // "(-)", "(0)", while the first pay-item row loses its budget item.
        form.run("set contract 51");
        assertEquals(31L, form.id("taxrate", 0));
        assertNull(form.id("paybudgetitem", 0));
        assertEquals("hidden:", form.line("hidden:"));
        String[] cmpTypes = {"(+)", "(-)", "(0)"};
        assertEquals(cmpTypes.length, form.rows("listmodelentry"));
        for (int row = 0; row < cmpTypes.length; row++) {
            assertEquals(cmpTypes[row], form.value("cmptype", row));
        }

        // The "-" value empties the field, which clears both entries and the tax rate and sets
        // isonlist back to false.
        form.run("set contract -");
        assertEquals(0, form.rows("itementry"));
        assertEquals(0, form.rows("listmodelentry"));
        assertNull(form.value("taxrate", 0));
        assertEquals(false, form.value("isonlist", 0));
    }

    @Test
    void aPeriodChangeMovesTheDatesAndTakesTheAuditedClaim() throws Exception {
        FormSession form = new FormSession();
        form.run("new", "set contract 52", "set period 201");
        // The period's dates are copied into the header, and the audited claim fills row 0: 50000
        // plus 9% tax (4500) gives 54500.
        assertTrue(form.line("header:").contains(" begindate=2026-11-01 enddate=2026-11-30 "));
        assertEquals("50000", form.amount("amount", 0));
        assertEquals("54500", form.amount("oftaxamount", 0));
        assertEquals("4500", form.amount("taxamt", 0));
        assertEquals("0", form.amount("amount", 2));
    }

    @Test
    void budgetLookupsOfferTheProjectsAuditedIncomeBudgetsOnly() throws Exception {
        FormSession form = new FormSession();
        form.run("new", "set project 11");
        // All three budget lookups offer the same single-select list, holding only budgets 71 and
        // 72 of project 11.
        for (String field : new String[] {"outbudget", "paybudgetitem", "detailbudgetitem"}) {
            assertEquals("list (single select): 71 72\n", form.run("f7 " + field));
        }
    }

    @Test
    void contractLookupOffersSingleOrMultiPartyContractsOfTheOrgAndProject() throws Exception {
        FormSession form = new FormSession();
        form.run("new", "set org 1", "set project 11");
        assertEquals("list: 51 52 53 55 56\n", form.run("f7 contract"));
        // Turning on the multi-party flag swaps the offered list, from single-party contracts to
        // contract 54.
        form.run("set ismulticontract true");
        assertEquals("list: 54\n", form.run("f7 contract"));
    }

    @Test
    void viewingProjectAndContractOpensTheirDetailForms() throws Exception {
        FormSession form = new FormSession();
        form.run("new", "set contract 52");
        // The view command opens the detail form of each field's value, using the form of that
        // field's entity.
        assertEquals("form: bd_project 11\n", form.run("view project"));
        assertEquals("form: pmct_incontract 52\n", form.run("view contract"));
    }

    @Test
    void clickingACardFillsItsRowsAndSavingClicksTheFirstCard() throws Exception {
        FormSession form = new FormSession();
        // Card 1 of contract 51 has one listing, 93; its tax rate, quantity and price are copied
        // in.
        form.run("new", "set contract 51", "click listmodelentry 1");
        assertEquals(1, form.rows("listentry"));
        assertEquals(93L, form.id("listing", 0));
        assertEquals(33L, form.id("listrate", 0));
        assertEquals("1", form.amount("totalqty", 0));
        assertEquals("1000", form.amount("curtaxprice", 0));

        // Saving rebinds the form and selects the first card, which fills listings 91 and 92;
        // listing 92 was settled 10 earlier, for 2000. Clicking card 1 again shows its single row.
        form.run("save");
        assertEquals(2, form.rows("listentry"));
        assertEquals(92L, form.id("listing", 1));
        assertEquals("10", form.amount("preqty", 1));
        assertEquals("2000", form.amount("preamout", 1));
        form.run("click listmodelentry 1");
        assertEquals(1, form.rows("listentry"));
    }

    @Test
    void enteringQuantitiesDerivesAmountsAndTotals() throws Exception {
        FormSession form = new FormSession();
        // In quantity mode, 30 × 100 = 3000, plus 13% (390) = 3390. The cumulative quantity is 60
        // + 30 = 90 and its amount is 90 × 100 = 9000; the header takes card 0, a "(+)" card.
        form.run("new", "set contract 51", "click listmodelentry 0", "set isenterqty true", "set thisqty 30 0");
        assertEquals("3000", form.amount("thisamount", 0));
        assertEquals("3390", form.amount("thisoftaxmount", 0));
        assertEquals("390", form.amount("thistax", 0));
        assertEquals("90", form.amount("lstqty", 0));
        assertEquals("9000", form.amount("lstamount", 0));
        assertEquals("3390", form.amount("modeloftaxamount", 0));
        assertEquals("3000", form.amount("settleamount", 0));

        // 41 exceeds the 40 left after 60 were settled, so a message is printed and 30 is kept.
        assertTrue(form.run("set thisqty 41 0").startsWith("message: "));
        assertEquals("30", form.amount("thisqty", 0));

        // 1000 × 1.13 = 1130. Typing tax 100 then gives 1130 − 100 = 1030; 2260 with tax gives
        // 2260 / 1.13 = 2000; and the 9% rate 32 turns 2000 into 2180, tax 180.
        form.run("set thisamount 1000 0");
        assertEquals("1130", form.amount("thisoftaxmount", 0));
        form.run("set thistax 100 0");
        assertEquals("1030", form.amount("thisamount", 0));
        form.run("set thisoftaxmount 2260 0");
        assertEquals("2000", form.amount("thisamount", 0));
        form.run("set listrate 32 0");
        assertEquals("2180", form.amount("thisoftaxmount", 0));
        assertEquals("180", form.amount("thistax", 0));
        assertEquals("2180", form.amount("settleoftaxamount", 0));
    }

    @Test
    void withoutAdjustingTheAmountDerivesTheQuantityWhichIsOnlyChecked() throws Exception {
        FormSession form = new FormSession();
        // With both modes off, 339 with tax derives the quantity 339 / 113 = 3, the cumulative
        // quantity 63 and the amount 300.
        form.run("new", "set contract 51", "click listmodelentry 0", "set thisoftaxmount 339 0");
        assertEquals("3", form.amount("thisqty", 0));
        assertEquals("63", form.amount("lstqty", 0));
        assertEquals("300", form.amount("thisamount", 0));

        // A typed quantity in this mode moves neither the cumulative quantity nor the amount; it
        // is only checked against what remains.
        form.run("set thisqty 5 0");
        assertEquals("63", form.amount("lstqty", 0));
        assertEquals("339", form.amount("thisoftaxmount", 0));
        assertTrue(form.run("set thisqty 41 0").startsWith("message: "));
        assertEquals("5", form.amount("thisqty", 0));
    }

    @Test
    void adjustingKeepsQuantityAndAmountApart() throws Exception {
        FormSession form = new FormSession();
        // In adjust mode the quantity 5 moves the cumulative quantity to 65 but no amount, and a
        // later amount of 339 leaves the quantity at 5.
        form.run("new", "set contract 51", "click listmodelentry 0", "set isadjustqty true", "set thisqty 5 0");
        assertEquals("65", form.amount("lstqty", 0));
        assertEquals("0", form.amount("thisamount", 0));

        form.run("set thisoftaxmount 339 0");
        assertEquals("300", form.amount("thisamount", 0));
        assertEquals("5", form.amount("thisqty", 0));
        assertEquals("339", form.amount("modeloftaxamount", 0));
    }

    @Test
    void eachModeSwitchDisablesTheOther() throws Exception {
        FormSession form = new FormSession();
        // Each mode flag disables the other while it is on; with both off, nothing is disabled.
        form.run("new", "set isenterqty true");
        assertEquals("disabled: isadjustqty", form.line("disabled:"));
        form.run("set isenterqty false", "set isadjustqty true");
        assertEquals("disabled: isenterqty", form.line("disabled:"));
        form.run("set isadjustqty false");
        assertEquals("disabled:", form.line("disabled:"));
    }

    @Test
    void payItemAmountsAreEditableOnlyWhereThePayItemAllowsIt() throws Exception {
        FormSession form = new FormSession();
        // After saving, only row 0's pay item forbids editing amounts, so only its three amount
        // fields are disabled.
        form.run("new", "set contract 52", "save");
        assertEquals("disabled: amount[0] oftaxamount[0] taxamt[0]", form.line("disabled:"));
    }
}
