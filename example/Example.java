import ledger.allocation.OfferCalculator;

/** Runs a small basket through OfferCalculator and prints each item's total and units left. */
public class Example {
  public static void main(String[] args) {
    OfferCalculator calculator = new OfferCalculator("DFSD1F5375CNH31H51Y3K5U7I3F3C153B18U7TS13H4W86O7E1J31V3C1SAF5Q873");

    // Two options, both sides in mode 0: term 1 with blocks 1 and 1, term 2 with blocks 2 and 1
    calculator.addOption(false, 1, 0, 0, 1, 0, 1);
    calculator.addOption(false, 2, 0, 0, 2, 0, 1);

    // Product 100 is offered under both options, so they are linked and tried in both orders
    int shared = calculator.addItem(100, 1, 0, 0, 2.0);
    calculator.addItem(100, 2, 0, 0, 5.0);
    int single = calculator.addItem(200, 2, 0, 0, 3.0);

    calculator.addRule(shared, "P", 1, 20.0);
    calculator.updateItem(shared, 3, 10.0);
    calculator.updateItem(single, 4, 4.0);
    calculator.setItemQuantity(single, 3);

    calculator.optimize();

    for (int i : new int[] { shared, single })
      System.out.printf("item %d: total %.2f, units left %d, subtotal %s%n",
          calculator.itemAt(i).getItemId(), calculator.totalOf(i), calculator.unitsOf(i),
          calculator.itemAt(i).getSubtotal());
  }
}
