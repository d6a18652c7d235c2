/*
 * Checks the limits that the settlement form's jobs rely on, with the same FormSession commands:
 * the cap set by what remains to settle and a contract where it does not hold, tax rates that are
 * zero or have no value, quantities derived beyond what remains, and contracts without a type or
 * with several rates. Each expected number follows from the sample listings, priced 113 with tax
 * at 13% unless stated otherwise.
 */
package kd.pmgt.pmct.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import formhost.Store;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * The rules the settlement form's jobs rest on.
 */
class SettleRulesTest {

    /**
     * The whole printed message for an entry over the remaining amount with tax; tests compare it
     * exactly.
     */
    private static final String OVER_REMAINING = "message: 本期计量含税金额不能超过剩余可结算含税金额。\n";

    @Test
    void remainingAmountCapsAnEntryUnlessTheContractIsOpened() throws Exception {
        FormSession form = new FormSession();
        form.run("new", "set contract 51", "click listmodelentry 0", "set isenterqty true");
        // listing 92: 35 x 226 = 7910 is under price x remaining (9040) but over its total less settled (6780)
        assertEquals(OVER_REMAINING, form.run("set thisqty 35 1"));
        // A rejected entry is not kept, and the row stays at 0.
        assertEquals("0", form.amount("thisqty", 1));
        // listing 91: price x remaining = 113 x 40 = 4520
        assertEquals(OVER_REMAINING, form.run("set thisoftaxmount 5000 0"));
        assertEquals("0", form.amount("thisoftaxmount", 0));

        // For contract 56 the same kind of entry passes silently: 5 × 113 = 565.
        form.run("set contract 56", "click listmodelentry 0");
        assertEquals("", form.run("set thisqty 5 0"));
        assertEquals("565", form.amount("thisoftaxmount", 0));
    }

    @Test
    void aZeroRateAddsNoTaxAndARateWithoutValueDerivesNothing() throws Exception {
        FormSession form = new FormSession();
        // A tax rate with an id but no rate value, stored as 34.
        DynamicObject rateWithoutValue = new DynamicObject();
        rateWithoutValue.set("id", 34L);
        Store.add("bd_taxrate", rateWithoutValue);
        // Card 1's listing has a zero rate, so 500 without tax stays 500 with tax, and the tax is
        // 0.
        form.run("new", "set contract 51", "click listmodelentry 1", "set isenterqty true", "set thisamount 500 0");
        assertEquals("500", form.amount("thisoftaxmount", 0));
        assertEquals("0", form.amount("thistax", 0));

        // With rate 34 the quantity still moves the cumulative quantity from 60 to 70, but no
        // amount is derived.
        form.run("click listmodelentry 0", "set listrate 34 0", "set thisqty 10 0");
        assertEquals("70", form.amount("lstqty", 0));
        assertEquals("0", form.amount("thisamount", 0));
        assertEquals("0", form.amount("thisoftaxmount", 0));
    }

    @Test
    void aDerivedQuantityIsClippedToWhatRemains() throws Exception {
        FormSession form = new FormSession();
        // 339 / 113 would give 3, but only 2 remain, so the quantity is cut to 2, bringing the
        // cumulative quantity to 10, while the amount still follows the typed 339.
        form.run("new", "set contract 56", "click listmodelentry 0", "set thisoftaxmount 339 0");
        assertEquals("2", form.amount("thisqty", 0));
        assertEquals("10", form.amount("lstqty", 0));
        assertEquals("300", form.amount("thisamount", 0));
    }

    @Test
    void aPeriodWithoutAnAuditedClaimEmptiesTheClaimRows() throws Exception {
        FormSession form = new FormSession();
        // Period 203 has no audited claim for contract 51, so the claim rows are emptied to null,
        // while row 2 keeps 0.
        form.run("new", "set contract 51", "set period 203");
        assertNull(form.value("amount", 0));
        assertNull(form.value("oftaxamount", 3));
        assertEquals("0", form.amount("amount", 2));
    }

    @Test
    void aContractWithoutTypeGetsATipAndNoPayItems() throws Exception {
        FormSession form = new FormSession();
        // A contract without a type prints a tip and gets no pay items, but its tax rate is still
        // copied.
        assertTrue(form.run("new", "set contract 55").startsWith("tip: "));
        assertEquals(0, form.rows("itementry"));
        assertEquals(31L, form.id("taxrate", 0));
        assertEquals("0", form.amount("conttotaloftaxamount", 0));
    }

    @Test
    void aMultiRateContractLeavesTheTaxRateEmpty() throws Exception {
        FormSession form = new FormSession();
        // With several rates, the header rate stays empty, while the budget item is still filled.
        form.run("new", "set contract 53");
        assertEquals(true, form.value("ismultirate", 0));
        assertNull(form.value("taxrate", 0));
        assertEquals(71L, form.id("paybudgetitem", 0));
    }

    @Test
    void headerTotalsAddPlusCardsSubtractMinusCardsAndLeaveOutZeroCards() throws Exception {
        FormSession form = new FormSession();
        // Card 0 (+) gives 20 × 100 = 2000 (2260 with tax), card 1 (-) gives 1 × 1000 at a zero
        // rate, and card 2 (0) is skipped: 2000 − 1000 = 1000 and 2260 − 1000 = 1260.
        form.run("new", "set contract 51", "set isenterqty true",
                "click listmodelentry 0", "set thisqty 20 0",
                "click listmodelentry 1", "set thisqty 1 0",
                "click listmodelentry 2", "set thisqty 1 0");
        assertEquals("5000", form.amount("modelamount", 2));
        assertEquals("1000", form.amount("settleamount", 0));
        assertEquals("1260", form.amount("settleoftaxamount", 0));
    }

    @Test
    void aBudgetLookupWithoutProjectIsCancelledWithATip() throws Exception {
        FormSession form = new FormSession();
        // Without a project in the header, the budget lookup prints a tip and is cancelled before
        // listing anything.
        assertEquals("tip: 单据头项目字段为空。\ncancelled\n", form.run("new", "f7 outbudget"));
    }
}
