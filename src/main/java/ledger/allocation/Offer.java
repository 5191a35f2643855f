package ledger.allocation;

import java.math.BigDecimal;

/**
 * One offer applied to an item.
 *
 * In mode 0 the remaining value starts as the percent; in any other mode it
 * starts at zero and is set later by {@link Allocator#prepareOffers()}.
 */
public final class Offer {

    private final int offerId;
    /**
     * Allocator passes its item id here and later uses it as the index for itemAt() and unitsOf().
     */
    private final int itemIndex;
    private final int kind;
    private final int mode;
    private final BigDecimal percent;
    private BigDecimal remaining;

    public Offer(int offerId, int itemIndex, int kind, int mode, BigDecimal percent) {

        this.offerId = offerId;
        this.itemIndex = itemIndex;
        this.kind = kind;
        this.mode = mode;
        this.percent = percent;
        this.remaining = (mode == 0 ? percent : OfferCalculator.ZERO);

    }
    
    public final int getOfferId() {
        return offerId;
    }

    public final int getItemIndex() {
        return itemIndex;
    }

    public final int getKind() {
        return kind;
    }

    public final int getMode() {
        return mode;
    }

    public final BigDecimal getPercent() {
        return percent;
    }

    public final BigDecimal getRemaining() {
        return remaining;
    }
    
    /**
     * The class is final, so this is reachable only within the package; Allocator sets the
     * per-unit amount here.
     */
    protected final void setRemaining(BigDecimal remaining) {
        this.remaining = remaining;
    }

}
