package ledger.allocation;

import java.math.BigDecimal;

/**
 * One pricing rule of an item. In mode "P" each unit adds the unit price times amount times rate
 * percent to the item's subtotal.
 */
public final class Rule {

    private final String mode;
    private final int amount;
    private final BigDecimal rate;

    public Rule(String mode, int amount, BigDecimal rate) {

        this.mode = mode;
        this.amount = amount;
        this.rate = rate;

    }

    public final String getMode() {
        return mode;
    }

    public final int getAmount() {
        return amount;
    }

    public final BigDecimal getRate() {
        return rate;
    }

}
