/*
 * Holds one product's quantity, unit price, pricing rules and the results of an allocation run.
 * The calculator creates one per product id and locks it. Before each run it copies quantity into
 * the locked quantity and resets total, discount and lines, then options add lines and amounts
 * through addLine, addAmount and addDiscount. Setting the quantity recomputes the subtotal from
 * the rules, so the rules and the price must already be in place.
 */
package ledger.allocation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;

public final class OfferItem {
  private final int itemId;
  private int quantity;
  private BigDecimal unitPrice;
  private BigDecimal subtotal;
  private boolean locked;
  private BigDecimal total;
  private BigDecimal discount;
  private final ArrayList entries = new ArrayList();

  // For optimizer
  private int lockedQuantity;
  /**
   * Index of the option this item was last added under, or -1 before its first addition; the
   * calculator links options that share this item through it.
   */
  private int partner;
  private ArrayList lines;


  // Constructor
  public OfferItem(int id) {
    this.itemId = id;
    this.quantity = 0;
    this.unitPrice = OfferCalculator.ZERO;
    this.subtotal = OfferCalculator.ZERO;
    this.locked = false;
    this.total = OfferCalculator.ZERO;
    this.discount = OfferCalculator.ZERO;

    this.lockedQuantity = 0;
    this.partner = -1;
  };


  // Getters/Setters
  public final int getItemId() { return itemId; };


  public final int getQuantity() { return quantity; };

  protected final void setQuantity(int value) {
    quantity = value;

    if (quantity > 0) {
      BigDecimal result = OfferCalculator.ZERO;

      for (Iterator i = entries.iterator(); i.hasNext(); ) {
        Rule entry = (Rule)i.next();
        BigDecimal unit = null;
        // Each rule in mode P gives a per-unit value of the rounded unit price times the rule
        // amount times the rate as a percentage, added once per unit: price 10.00, amount 2 and
        // rate 50 give 10.00, so quantity 3 adds 30.00.
        if (entry.getMode().equals("P"))
          unit = getUnitPrice().multiply(new BigDecimal(entry.getAmount())).multiply(entry.getRate().movePointLeft(2));

       for (int p = quantity; p > 0; p--) result = result.add(unit);
      }

      subtotal = result;
    } else {
      subtotal = OfferCalculator.ZERO;
    }
  };


  public final BigDecimal getUnitPrice() { return unitPrice.setScale(2, RoundingMode.HALF_UP); };

  protected final void setUnitPrice(BigDecimal value) { unitPrice = value; };


  protected final void addEntry(Rule value) { entries.add(value); };


  public final BigDecimal getSubtotal() { return subtotal.setScale(2, RoundingMode.HALF_UP); };


  protected final void lock(boolean value) { locked = value; };


  public final BigDecimal getTotal() { return total.setScale(2, RoundingMode.HALF_UP); };

  protected final void setTotal(BigDecimal value) { total = value; };

  protected final void setDiscount(BigDecimal value) { discount = value; };


  // Getters/Setters for optimizer
  public final int getBilledQuantity() { return locked ? lockedQuantity : quantity; };

  protected final void setLockedQuantity(int value) { lockedQuantity = value; };


  public final int getPartner() { return partner; };

  protected final void setPartner(int value) { partner = value; };


  // Methods
  private OfferLine lineAt(int index) { return (OfferLine)lines.get(index); };


  /**
   * Lines start null, so this must run before addLine; the calculator calls it at the start of
   * each run.
   */
  public final void clearLines() {
    if (lines == null)
      lines = new ArrayList();
    else
      lines.clear();
  };


  /**
   * Lines are keyed by item id: a repeated id adds its count and bonus to the existing line, and
   * the returned index is the one addAmount and addDiscount take.
   */
  public final int addLine(int itemId, int units, int count, int bonus) {
    int lineId;
    // Find index
    int i;
    for(i = 0; i < lines.size(); i++)
      if (lineAt(i).getItemId() == itemId) {
        break;
      }
    if (i >= lines.size()) {
      lineId = -1;
    } else {
      lineId = i;
    }

    if (lineId == -1) {
      lines.add(new OfferLine(itemId, units, count, bonus));

      lineId = lines.size() - 1;
    } else {
      // Modify existing line
      OfferLine line = lineAt(lineId);
      line.addCount(count);
      line.addBonus(bonus);
    }

    return lineId;
  };


  public final void addAmount(int index, int units, BigDecimal amount) {
    lineAt(index).addAmount(units, amount);

    // The running total is rounded to two places before each amount is added.
    total = getTotal().add(amount);
  };


  public final void addDiscount(int index, int units, BigDecimal amount) {
    lineAt(index).addBonusAmount(units, amount);

    discount = discount.setScale(2, RoundingMode.HALF_UP).add(amount);
  };


  // Methods for optimizer
  private int remainingQuantity() { return quantity - getBilledQuantity(); };


  /**
   * Remaining quantity is quantity minus billed quantity, so this reduces to the billed quantity
   * floored at zero, while getSpare returns it only when it is zero or below; their sum, as
   * unitsOf reads it, is the billed quantity.
   */
  public final int getExcess() {
    int result = quantity - remainingQuantity();
    return result < 0 ? 0 : result;
  };


  public final int getSpare() {
    int result = 0;

    result += quantity - remainingQuantity();

    if(result > 0) return 0; else return result;
  };
}
