/*
 * Pins StarLimitRules' arithmetic on the star limit, in which -1 means unlimited. A purchase only
 * ever raises the limit, isApplied tells whether the current limit already covers an item, and
 * isExceedLimit compares a count with the limit.
 */
package com.quadetix.life.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadetix.life.billing.PurchaseItem;

import org.junit.Test;

public class StarLimitRulesTest {

    private final StarLimitRules rules = new StarLimitRules();

    @Test
    public void purchasesOnlyRaiseTheLimitAndMinusOneIsUnlimited() {
        assertEquals(5, rules.newLimit(PurchaseItem.FIVE_STARS, 2));
        // A limit already above five stays as it is, and an unlimited -1 stays -1.
        assertEquals(7, rules.newLimit(PurchaseItem.FIVE_STARS, 7));
        assertEquals(-1, rules.newLimit(PurchaseItem.FIVE_STARS, -1));
        assertEquals(-1, rules.newLimit(PurchaseItem.UNLIMITED_STARS, 5));

        assertTrue(rules.isApplied(PurchaseItem.FIVE_STARS, -1));
        // A limit of 4 is below the five an item grants, and only -1 covers the unlimited item, so
        // 5 does not.
        assertFalse(rules.isApplied(PurchaseItem.FIVE_STARS, 4));
        assertFalse(rules.isApplied(PurchaseItem.UNLIMITED_STARS, 5));

        // Only a count above the limit exceeds it: 3 over 2 does, 2 over 2 does not, and no count
        // exceeds -1.
        assertTrue(rules.isExceedLimit(2, 3));
        assertFalse(rules.isExceedLimit(2, 2));
        assertFalse(rules.isExceedLimit(-1, 1000));
    }
}
