/*
 * Splits offer quantities into paired first and second blocks and records them as lines on an
 * OfferCalculator. addOffer collects offers, and prepareOffers sets fullAllocation and each
 * offer's remaining value, then orders the list. distribute totals units per offer kind: kind 1
 * feeds the first block, kind 2 the second, and kind 0 a shared reserve. It then works out how
 * many whole block pairs to grant and hands them out through drawFunds, which takes each draw from
 * an item's excess units before its spare ones.
 */
package ledger.allocation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public final class Allocator {

    /**
     * Supplies item data through itemAt and unitsOf and receives the lines and totals; set only by
     * the first constructor.
     */
    private OfferCalculator calculator;
    /**
     * Offer objects with unique ids; prepareOffers swaps in a reordered copy.
     */
    private ArrayList offers;
    private int term;

    /**
     * Set by prepareOffers when both modes are 0 and every offer is kind 0, or by distribute when
     * firstBlock is 0; all units are then pooled into first.
     */
    private boolean fullAllocation;
    private boolean lumpSum;
    private boolean closed;

    private int slotCount;
    
    /**
     * Mode 0 sums units across offers, mode 1 keeps the smallest count (see accumulate); the block
     * is the unit size of one first block.
     */
    private int firstMode;
    private int firstBlock;
    
    private int secondMode;
    private int secondBlock;

    /**
     * Set only by the second constructor and read only through getters.
     */
    private int reserveMode;
    private int reserveBlock;

    
    
    public Allocator(OfferCalculator calculator, boolean lumpSum, int term, int slotCount, int firstMode, int firstBlock, int secondMode, int secondBlock) {
        this.calculator = calculator;
        offers = new ArrayList();
        this.term = term;
        this.fullAllocation = false;
        this.lumpSum = lumpSum;
        this.slotCount = slotCount;
        this.firstMode = firstMode;
        this.firstBlock = firstBlock;
        this.secondMode = secondMode;
        this.secondBlock = secondBlock;
        
        
        // With no first block, distribute takes its lump-sum branch.
        if(this.firstBlock == 0)
            this.lumpSum = true;
        this.closed = false;
    }

    /**
     * Leaves calculator, offers and slotCount unset, so addOffer, prepareOffers and distribute need
     * the other constructor.
     */
    public Allocator(int term, int firstMode, int firstBlock, int secondMode, int secondBlock, int reserveMode, int reserveBlock) 
    {
        this.term = term;
        this.firstMode = firstMode;
        this.firstBlock = firstBlock;
        this.secondMode = secondMode;
        this.secondBlock = secondBlock;
        this.reserveMode = reserveMode;
        this.reserveBlock = reserveBlock;
    }

    public final  int getTerm( ) {
     return term;
    }
    public final  boolean isClosed( ) {
     return closed;
    }
    public final  void setClosed(boolean b) {
     closed=b;
    }    
    public final  int getFirstMode( ) {
     return firstMode;
    }
    public final  int getFirstBlock( ) {
     return firstBlock;
    }    
    public final  int getSecondMode( ) {
     return secondMode;
    }
    public final  int getSecondBlock( ) {
     return secondBlock;
    }     
    public final  int getReserveMode( ) {
     return reserveMode;
    }    
    public final  int getReserveBlock( ) {
     return reserveBlock;
    }     
        
    /**
     * A repeated offer id is ignored, so the first registration wins.
     */
    public final void addOffer(int offerId, int itemId, int kind, int mode, BigDecimal percent)     {
        for(Object ob : offers)        {
            Offer offer = (Offer) ob;
            if(offer.getOfferId() == offerId) {
                return;
            }
        }
        offers.add(new Offer(offerId, itemId, kind, mode, percent));
    }

    /**
     * Kind-1 offers are appended as they arrive. Any other offer goes in before the first
     * non-kind-1 offer whose remaining value is strictly smaller, or last if none is. Among
     * themselves these offers end in descending remaining order, with ties kept in arrival order.
     */
    public final void prepareOffers() {
        ArrayList offers2 = new ArrayList();
        boolean isFullAllocation = (this.firstMode == 0 && this.secondMode == 0);

        for(Object o :  offers) 
        {
            Offer offerA = (Offer) o;

            if(offerA.getKind() != 0)                isFullAllocation = false;

            // A mode-1 offer of kind 0 or 2 gets percent of the per-unit rate left after spreading
            // the subtotal over the quantity. Example: unit price 10.00, subtotal 20.00 and
            // quantity 4 give 5.00, and 20 percent makes remaining 1.00. With quantity 0 the plain
            // unit price is used.
            if(offerA.getKind() != 1 && offerA.getMode() == 1)             {
                
            OfferItem item = calculator.itemAt(offerA.getItemIndex());     
                
                BigDecimal oldRate = item.getQuantity()>0 ?
                    item.getUnitPrice().subtract( item.getSubtotal().divide(  new BigDecimal(item.getQuantity()), 2, RoundingMode.HALF_UP ) ).setScale(2, RoundingMode.HALF_UP) :
                    item.getUnitPrice();                

                offerA.setRemaining(  oldRate.multiply(offerA.getPercent().movePointLeft(2))  );
            }

            if(offerA.getKind() == 1 || offers2.isEmpty())
                offers2.add(offerA);
            else 
            {
                for(int k = 0; k < offers2.size(); k++) 
                {
                    Offer offerB = (Offer) offers2.get(k);
                    if(offerB.getRemaining().compareTo(offerA.getRemaining()) < 0 && offerB.getKind() != 1) {
                        offers2.add(k, offerA);
                        break;
                    }
                    // Reached only when no insertion point was found; the break keeps the loop off
                    // the list it just grew.
                    if(k == offers2.size() - 1) 
                    {
                        offers2.add(offerA);
                        break;
                    }
                }
            }
        }

        this.fullAllocation = isFullAllocation;
        this.offers = offers2;
    }

    public final void distribute()    {
        if(this.firstBlock == 0)        {
            this.fullAllocation = true;
        }

        int first = 0;
        int second = 0;
        int reserve = 0;
        int j = 0;
        
        // -1 marks a mode-1 total as not yet seen, and accumulate replaces it with the first
        // value.
        if(this.firstMode == 1)             first = -1;
        if(this.secondMode == 1)             second = -1;
            
        for(Object o :  offers)         {
            Offer offer = (Offer) o;
            if(this.fullAllocation)             {
                first = accumulate(first, 0, calculator.unitsOf(offer.getItemIndex()));
            } else if(offer.getKind() == 1) { // Excess 
                first = accumulate(first, this.firstMode, calculator.unitsOf(offer.getItemIndex()));
            } else if(offer.getKind() == 2) {
                second = accumulate(second, this.secondMode, calculator.unitsOf(offer.getItemIndex()));
            } else if(offer.getKind() == 0) {
                // j counts kind-0 offers so that mode-1 reserve grants can later be multiplied per
                // offer.
                int qty = calculator.unitsOf(offer.getItemIndex());
                
                reserve = accumulate(reserve, 0, qty);
                ++j;
                
                int firstQtyBundle = 0; // Excess qty of bundle
                int secondQtyBundle = 0; // Spare qty of bundle

                // Cuts this offer's units into alternating first and second blocks. Example:
                // blocks 3 and 1, both mode 1, qty 8 takes 3, 1, 3, 1, giving bundles of 6 and 2
                // that then feed the mode-1 minimums.
                for(;;)                 {
                    // Stop once no mode-1 block fits into the remaining quantity
                    if((this.firstMode != 1 || qty < this.firstBlock) 
                            && (this.secondMode != 1 || qty < this.secondBlock)) 
                    {
                        if(this.firstMode == 1)                     first = accumulate(first, this.firstMode, firstQtyBundle);
                        if(this.secondMode == 1)                     second = accumulate(second, this.secondMode, secondQtyBundle);
                        break;
                    }
                    
                    if(this.firstMode == 1) 
                    {
                        int taken = accumulate(-1, this.firstMode, min(qty, this.firstBlock));
                        firstQtyBundle += taken;
                        qty -= taken;
                    }
                    if(this.secondMode == 1) 
                    {
                        int taken = accumulate(-1, this.secondMode, min(qty, this.secondBlock));
                        secondQtyBundle += taken;
                        qty -= taken;
                    }
                }
            }
        }

        int blockCount = 0;
        int i = 0; // first-block quantity to hand out
        int k = 0; // second-block quantity to hand out
        int l = 0; // Amount of reserve granted in bundle by firstMode
        int p = 0; // Amount of reserve granted in bundle by secondMode
        
        // i and k become the first and second quantities to grant, and l and p the parts of them
        // covered by the reserve.
        if(this.lumpSum)        {
            k = first;
        } else if(this.fullAllocation) {
            // Odbacimo sve ono sto nije dovoljno za pun blok
            blockCount = (first - first % (this.firstBlock + this.secondBlock)) / (this.firstBlock + this.secondBlock);
            // Example: 10 pooled units with blocks 3 and 1 give blockCount 2, so i is 6 and k is
            // 2, and the 2 leftover units are dropped.
            k = blockCount * this.secondBlock;
            i = blockCount * this.firstBlock;
        } else {
            // n and g are the whole blocks covered by kind-1 and kind-2 units, and i and k the
            // leftovers.
            int n = (first - first % this.firstBlock) / this.firstBlock; // Broj blokova
            int g = (second - second % this.secondBlock) / this.secondBlock; // Broj blokova

            if(this.firstMode == 1) 
                    l = j * n * this.firstBlock;
                if(this.secondMode == 1) 
                    p = j * g * this.secondBlock;
            i = first - n * this.firstBlock;
            k = second - g * this.secondBlock;
            int reserveLeft = reserve - l - p; // bundle reserve not yet granted
            if(this.secondMode == 0) 
            {
                // preko is the shortfall to the next whole second block. Mode-1 first blocks are
                // dropped to free their reserve while they outnumber g and the reserve can't cover
                // it. Second blocks are then completed from the reserve until they match n.
                int preko = this.secondBlock - k % this.secondBlock;
                while(this.firstMode == 1 && preko > reserveLeft && n > g) 
                {
                    --n;
                    l = j * n * this.firstBlock;
                    reserveLeft = reserve - l - p;
                }
                while(g < n && preko <= reserveLeft) 
                {
                    ++g; p += preko;
                    preko = this.secondBlock;
                    reserveLeft = reserve - l - p;
                    while(this.firstMode == 1 && preko > reserveLeft && n > g)  
                    {
                        --n; l = j * n * this.firstBlock;                        
                        reserveLeft = reserve - l - p;
                    }
                    
                }
                // The units lent by the reserve (p) count toward the g blocks.
                k = second - (g * this.secondBlock - p);
                reserveLeft = reserve - l - p;
            }
            if(this.firstMode == 0) 
            {
                // Mirrors the step above with the roles of first and second swapped.
                int preko = this.firstBlock - i % this.firstBlock;
                while(this.secondMode == 1 && preko > reserveLeft && g > n) 
                {
                    --g;
                    p = j * g * this.secondBlock;
                    reserveLeft = reserve - l - p;
                }
                while(n < g && preko <= reserveLeft) 
                {
                    ++n;
                    l += preko;
                    preko = this.firstBlock;
                    reserveLeft = reserve - l - p;
                    while(this.secondMode == 1 && preko > reserveLeft && g > n) 
                    {
                        --g;
                        p = j * g * this.secondBlock;
                        reserveLeft = reserve - l - p;
                    }
                }
                i = first - (n * this.firstBlock - l);
            }
            // Tops up one partial or lagging block on each side if the reserve covers it, then
            // builds whole pairs from what is left. Example: blocks 3 and 1, first 7, second 1,
            // reserve 4 and one kind-0 offer start at n 2, g 1. g rises to 2 (p 1), n to 3 (l 2),
            // then g to 3 (p 2), which uses up the reserve, so i is 9 and k is 3.
            if(this.firstMode == 0 && this.secondMode == 0)             {
                int preko = this.secondBlock - k % this.secondBlock;
                if((preko < this.secondBlock || g < n) && preko > 0 && preko <= reserveLeft) 
                {
                    ++g;
                    p += preko;
                }
                k = second - (g * this.secondBlock - p);
                reserveLeft = reserve - l - p;
                
                preko = this.firstBlock - i % this.firstBlock;
                if((preko < this.firstBlock || n < g) && preko > 0 && preko <= reserveLeft) {
                    ++n;
                    l += preko;
                    reserveLeft = reserve - l - p;
                }
                
                preko = this.secondBlock - k % this.secondBlock;

                if((preko < this.secondBlock || g < n) && preko > 0 && preko <= reserveLeft) 
                {
                    ++g;
                    p += preko;
                }
                reserveLeft = reserve - l - p;
                int q = (reserveLeft > 0) ? ((reserveLeft - reserveLeft % (this.firstBlock + this.secondBlock)) / (this.firstBlock + this.secondBlock)) : 0;
                n += q;
                g += q;
                l += q * this.firstBlock;
                p += q * this.secondBlock;
            }
            // Only complete pairs are granted, so the smaller block count decides.
            blockCount = min(g, n);
            i = blockCount * this.firstBlock;
            k = blockCount * this.secondBlock;
            if(this.firstMode == 1) 
                l = j * blockCount * this.firstBlock;
            if(this.secondMode == 1) 
                p = j * blockCount * this.secondBlock;
        }

        // Counts left in the current pair. When both run out they reset to i and k if a mode-1
        // block is involved, or else to one block each.
        int firstQtyRemaining = 0; // Excess
        
        int secondQtyRemaining = 0; // Spare

        for(Object o : offers) {
            Offer offer = (Offer) o;
            // Nothing left to hand out in lump-sum mode
            if(i == 0 && k == 0 && this.lumpSum)
                return;
            // Continues while the item still reports units and this offer's kind, or the pooled
            // total, has quantity left.
            while(this.calculator.unitsOf(offer.getItemIndex()) > 0 
                    && ((offer.getKind() == 1 && i > 0)
                    || (offer.getKind() == 2 && k > 0)
                    || (this.fullAllocation && (i > 0 || k > 0))
                    || (offer.getKind() == 0
                    && (((this.firstMode == 1 || this.secondMode == 1) && (i > 0 || k > 0 || l > 0 || p > 0))
                    || (this.firstMode == 0 && this.secondMode == 0 && ((l > 0 && i > 0) || k > 0))))))  {


                if((firstQtyRemaining <= 0 && secondQtyRemaining <= 0)    && (this.firstMode == 1 || this.secondMode == 1))     {

                    firstQtyRemaining = i;
                    secondQtyRemaining = k;
                    
                } else if(firstQtyRemaining <= 0 && secondQtyRemaining <= 0) {
                    
                    firstQtyRemaining += this.firstBlock;
                    secondQtyRemaining += this.secondBlock;
                }
                
                if(this.fullAllocation && !this.lumpSum) 
                {
                    int h = drawFunds(firstQtyRemaining, offer.getItemIndex(), OfferCalculator.ZERO);
                    i -= h;
                    firstQtyRemaining -= h;
                    
                    int m = drawFunds(secondQtyRemaining, offer.getItemIndex(), offer.getRemaining());
                    
                    k -= m;
                    secondQtyRemaining -= m;
                    
                } else {
                    if(offer.getKind() == 1)    {
                        // A mode-1 quantity applies per offer, so i is not reduced and each kind-1
                        // offer draws it once.
                        if(this.firstMode == 1) {
                            drawFunds(i, offer.getItemIndex(), OfferCalculator.ZERO);
                        } else                             {
                            int v = drawFunds(i, offer.getItemIndex(), OfferCalculator.ZERO);
                            i -= v;
                            firstQtyRemaining -= v;
                        }
                    } else   {
                        
                        // In lump-sum mode the price is scaled by the second block's share of a
                        // pair, e.g. 0.25 for blocks 3 and 1.
                        BigDecimal percent =  this.lumpSum ? offer.getRemaining().multiply(new BigDecimal(this.secondBlock / (double) (this.firstBlock + this.secondBlock))) : offer.getRemaining();
                        
                        if(offer.getKind() == 2 || this.lumpSum)   
                        {
                            if(this.secondMode == 1) {
                                drawFunds(k, offer.getItemIndex(), percent);
                            } else  {
                                int v = drawFunds(k, offer.getItemIndex(), percent);
                                k -= v;
                                secondQtyRemaining -= v;
                            }
                        } else if(offer.getKind() == 0) {
                            if(this.firstMode == 1)                                     drawFunds(i, offer.getItemIndex(), OfferCalculator.ZERO);
                            if(this.secondMode == 1)                                     drawFunds(k, offer.getItemIndex(), percent);
                            if(this.firstMode == 0) 
                            {
                                // Takes at least the outstanding reserve grant l, otherwise the
                                // smaller of the block remainder and the ungranted reserve.
                                int u = drawFunds(max(min(firstQtyRemaining, reserve - l - p), l), offer.getItemIndex(), OfferCalculator.ZERO);
                                
                                i -= u;
                                firstQtyRemaining -= u;
                                l -= u;
                                reserve -= u;
                            }
                            if(this.secondMode == 0) 
                            {
                                int x = drawFunds(max(min(secondQtyRemaining, reserve - l - p), p), offer.getItemIndex(), percent);
                                k -= x;
                                secondQtyRemaining -= x;
                                p -= x;
                                reserve -= x;
                            }
                        }
                    }
                }
                // Mode-1 kinds draw a fixed quantity, so one pass per offer is enough.
                if(offer.getKind() == 1 && this.firstMode == 1) {
                    break;
                } else if(offer.getKind() == 2 && this.secondMode == 1)
                break;
                else if(offer.getKind() == 0 && (this.firstMode == 1 || this.secondMode == 1))
                break;
            }
        }
    }
    
    private static int min(int a, int b) 
    {
        return a > b ? b : a;
    }
       
    private static int max(int a, int b)
    {
        return a > b ? a : b;
    }    
    /**
     * Example: accumulate(-1, 1, 5) gives 5, then accumulate(5, 1, 3) gives 3; a mode other than 0
     * or 1 returns a unchanged.
     */
    private static int accumulate(int a, int mode, int b) 
    {
        if(mode == 0) 
        { 
            a += b;
        } else if(mode == 1 && (a == -1 || a > b))
            a = b;
        return a;
    }

    /**
     * Takes min(qty, excess), then as much of the rest as spare allows, and records both as one
     * line. A positive percent books percent times each count, rounded to 2 places, as amount and
     * discount and adds them to the calculator's totals. Example: qty 5, excess 3, spare 4 gives n
     * 3, p 2 and returns 5; qty of 0 or less returns 0 with nothing recorded.
     */
    private int drawFunds(int qty, int itemIndex, BigDecimal percent) 
    {
        if(qty <= 0)        {
            return 0;
        }
        int n = 0; // Excess
        int p = 0; // Spare
        int lineId = 0;
        OfferItem item = this.calculator.itemAt(itemIndex);

        if(qty > item.getExcess())
             n = item.getExcess();   
        else n = qty;   
             
        
        item.setLockedQuantity(item.getBilledQuantity() - n);
        qty -= n;

        if(qty > item.getSpare())
             p = item.getSpare();  
        else p = qty;     
             
        
        item.setLockedQuantity(item.getBilledQuantity() - p);
        lineId = item.addLine(this.term, this.slotCount, n, p);
        if(percent.compareTo(OfferCalculator.ZERO) > 0)        {
            BigDecimal h = percent.multiply(new BigDecimal(n)).setScale(2, RoundingMode.HALF_UP);
            BigDecimal m = percent.multiply(new BigDecimal(p)).setScale(2, RoundingMode.HALF_UP);
            item.addAmount(lineId, n, h);
            item.addDiscount(lineId, p, m);
            this.calculator.addTotal(h);
            this.calculator.addExtra(m);
        }
        return n + p;
    }

}
