/*
 * Checks OfferCalculator only through its public calls, by asserting the totals, subtotals and
 * units left that tests expect. Each test builds options with addOption, then items with addItem,
 * adds rules and quantities with addRule, updateItem and setItemQuantity, and runs optimize before
 * reading totalOf, unitsOf or itemAt. Every calculator is built with KEY.
 */
package ledger.allocation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

class OfferCalculatorTest {
  private static final String KEY = "DFSD1F5375CNH31H51Y3K5U7I3F3C153B18U7TS13H4W86O7E1J31V3C1SAF5Q873";
  /**
   * JUnit Jupiter makes a new test instance for each test method, so every test starts from an
   * empty calculator.
   */
  private final OfferCalculator calculator = new OfferCalculator(KEY);

  @Test
  void startsOnlyWithItsKey() {
    // A wrong key and the no-argument constructor are both expected to fail with the same message.
    assertEquals("Error starting offers.", assertThrows(Exception.class, () -> new OfferCalculator("other")).getMessage());
    assertEquals("Error starting offers.", assertThrows(Exception.class, () -> new OfferCalculator()).getMessage());
  }

  @Test
  void addOptionKeepsTheFirstOptionOfATerm() {
    assertEquals(0, calculator.addOption(false, 7, 0, 0, 2, 0, 1));
    assertEquals(1, calculator.addOption(false, 8, 0, 0, 1, 0, 1));
    // Term 7 already has an option, so this call returns index 0 again, and the item's total of
    // 5.0 follows the first option rather than this flagged one.
    assertEquals(0, calculator.addOption(true, 7, 0, 1, 5, 1, 5));
    int item = calculator.addItem(100, 7, 0, 0, 5.0);
    calculator.updateItem(item, 3, 10.0);
    calculator.optimize();
    assertEquals(5.0, calculator.totalOf(item));
  }

  @Test
  void addItemKeepsOneItemPerProduct() {
    calculator.addOption(false, 1, 0, 0, 1, 0, 1);
    calculator.addOption(false, 2, 0, 0, 2, 0, 1);
    assertEquals(0, calculator.addItem(100, 1, 0, 0, 2.0));
    assertEquals(1, calculator.addItem(200, 1, 0, 0, 2.0));
    // A second item for product 100 returns the existing index 0, and an unknown term 9 is
    // expected to throw.
    assertEquals(0, calculator.addItem(100, 2, 0, 0, 5.0));
    assertThrows(IndexOutOfBoundsException.class, () -> calculator.addItem(300, 9, 0, 0, 1.0));
  }

  @Test
  void rulesMakeTheSubtotal() {
    calculator.addOption(false, 1, 0, 0, 1, 0, 1);
    int item = calculator.addItem(400, 1, 0, 0, 0.0);
    calculator.addRule(item, "P", 1, 20.0);
    // With rate 20 percent and amount 1, each unit at price 10.0 adds 2.00. The updates of 1 and 2
    // units give 6.00, so updateItem adds to the quantity, while setItemQuantity(item, 1) resets
    // it to give 2.00.
    calculator.updateItem(item, 1, 10.0);
    calculator.updateItem(item, 2, 10.0);
    assertEquals(new BigDecimal("6.00"), calculator.itemAt(item).getSubtotal());
    calculator.setItemQuantity(item, 1);
    assertEquals(new BigDecimal("2.00"), calculator.itemAt(item).getSubtotal());
  }

  @Test
  void fullAllocationHandsOutWholeBlocks() {
    calculator.addOption(false, 7, 0, 0, 2, 0, 1);
    int a = calculator.addItem(100, 7, 0, 0, 5.0);
    int b = calculator.addItem(200, 7, 0, 0, 3.0);
    calculator.updateItem(a, 6, 10.0);
    calculator.updateItem(b, 3, 4.0);
    calculator.optimize();
    // All six units of a are used up, and its total is 10.0, which is its price of 5.0 twice.
    assertEquals(10.0, calculator.totalOf(a));
    assertEquals(new BigDecimal("3.00"), calculator.itemAt(b).getTotal());
    assertEquals(0, calculator.unitsOf(a));
    assertEquals(0, calculator.unitsOf(b));
    calculator.itemAt(a).lock(false);
    assertEquals(6, calculator.itemAt(a).getBilledQuantity());
  }

  @Test
  void firstAndSecondBlocksInModeOne() {
    calculator.addOption(false, 5, 0, 1, 2, 0, 1);
    int first = calculator.addItem(300, 5, 1, 0, 0.0);
    int second = calculator.addItem(400, 5, 2, 1, 25.0);
    calculator.updateItem(first, 4, 10.0);
    calculator.addRule(second, "P", 1, 20.0);
    calculator.updateItem(second, 3, 10.0);
    calculator.optimize();
    // The mode 1 option leaves the first-block item at 0.0 and the second-block item at 4.0 with
    // one unit left.
    assertEquals(0.0, calculator.totalOf(first));
    assertEquals(4.0, calculator.totalOf(second));
    assertEquals(0, calculator.unitsOf(first));
    assertEquals(1, calculator.unitsOf(second));
  }

  @Test
  void lumpSumForFlaggedOptionOrFirstBlockZero() {
    calculator.addOption(true, 3, 0, 0, 3, 0, 2);
    calculator.addOption(false, 6, 0, 0, 0, 0, 2);
    int flagged = calculator.addItem(500, 3, 0, 0, 10.0);
    int plain = calculator.addItem(600, 6, 0, 0, 1.0);
    int second = calculator.addItem(700, 6, 2, 0, 2.0);
    calculator.updateItem(flagged, 5, 10.0);
    calculator.updateItem(plain, 2, 10.0);
    calculator.updateItem(second, 3, 10.0);
    calculator.optimize();
    // The first two totals are twice their item prices, while the block 2 item is three times its
    // price of 2.0.
    assertEquals(20.0, calculator.totalOf(flagged));
    assertEquals(2.0, calculator.totalOf(plain));
    assertEquals(6.0, calculator.totalOf(second));
  }

  @Test
  void linkedOptionsRunInBestOrderUntilAnOptionIsFlagged() {
    OfferCalculator flagged = new OfferCalculator(KEY);
    for (OfferCalculator each : new OfferCalculator[] { calculator, flagged }) {
      each.addOption(false, 1, 0, 0, 1, 0, 1);
      each.addOption(false, 2, 0, 0, 2, 0, 1);
      each.addItem(100, 1, 0, 0, 2.0);
      each.addItem(100, 2, 0, 0, 5.0);
      each.updateItem(0, 3, 10.0);
    }
    // Adding a flagged option is the only difference between the two calculators, and it changes
    // product 100 from total 5.0 with no units left to 2.0 with one unit left.
    flagged.addOption(true, 3, 0, 0, 1, 0, 1);
    calculator.optimize();
    flagged.optimize();
    assertEquals(5.0, calculator.totalOf(0));
    assertEquals(0, calculator.unitsOf(0));
    assertEquals(2.0, flagged.totalOf(0));
    assertEquals(1, flagged.unitsOf(0));

    // Product 300 bridges the groups of options 1-2 and 3-4, which then run as one group
    OfferCalculator bridged = new OfferCalculator(KEY);
    for (int term = 1; term <= 4; term++)
      bridged.addOption(false, term, 0, 0, 1, 0, 1);
    for (int[] product : new int[][] { {100, 1}, {200, 3}, {300, 2} }) {
      int item = bridged.addItem(product[0], product[1], 0, 0, 2.0);
      bridged.addItem(product[0], product[1] + 1, 0, 0, 5.0);
      bridged.updateItem(item, 4, 10.0);
    }
    bridged.optimize();
    // Index 1 is product 200's first item, which is expected to reach 10.0.
    assertEquals(10.0, bridged.totalOf(1));
  }
}
