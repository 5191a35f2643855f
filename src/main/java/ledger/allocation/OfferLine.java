/*
 * Accumulates, for one item id in an item's allocation, a count and a bonus count, plus the
 * charged amount and the discount amount, each with the units it covers.
 */
package ledger.allocation;

import java.math.BigDecimal;

public final class OfferLine {
  private final int itemId;
  private int count;
  private int bonus;
  private BigDecimal amount;
  private BigDecimal bonusAmount;
  private int units;
  private int bonusUnits;


  // Constructor
  public OfferLine(int itemId, int units, int count, int bonus) {
    this.itemId = itemId;
    this.count = count;
    this.bonus = bonus;
    this.amount = OfferCalculator.ZERO;
    this.bonusAmount = OfferCalculator.ZERO;
    this.units = 0;
    this.bonusUnits = 0;
  };


  // Getters/Setters
  public final int getItemId() { return itemId; };


  // Methods
  public final void addCount(int count) { this.count += count; };


  public final void addBonus(int bonus) { this.bonus += bonus; };


  /**
   * Amounts add here unrounded; the calling OfferItem keeps its own rounded total alongside.
   */
  public final void addAmount(int units, BigDecimal amount) {
    this.amount = this.amount.add(amount);
    this.units += units;
  };


  public final void addBonusAmount(int units, BigDecimal amount) {
    this.bonusAmount = this.bonusAmount.add(amount);
    this.bonusUnits += units;
  };
}
