package ledger.allocation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

/** Collects offer options and items and distributes the items over the options.
  * Options that share items are linked; for each group of linked options every
  * application order is tried and the one giving the highest total plus extra
  * is kept, unless a flagged option has been added.
  *
  * All data exchange is done by means of indexes for each option and item.
  */

public final class OfferCalculator {
  /**
   * Reset value for every total and discount; BigDecimal is immutable, so all resets can share
   * this one instance.
   */
  public static final BigDecimal ZERO = new BigDecimal(0.0);
  private ArrayList options;
  private ArrayList items;
  private ArrayList links; // Groups of linked option indexes, each an ArrayList of Integer
  private boolean hasFlagged;
  private BigDecimal total;
  private BigDecimal extra;

  /**
   * Only the expected key builds an instance. Any other key throws a checked Exception that is not
   * declared, so callers can only catch it as Exception.
   */
  public OfferCalculator(String createKey) {
    if(createKey.equals("DFSD1F5375CNH31H51Y3K5U7I3F3C153B18U7TS13H4W86O7E1J31V3C1SAF5Q873")) {
      options = new ArrayList();
      items = new ArrayList();
      links = new ArrayList();
      hasFlagged = false;
      total = ZERO;
      extra = ZERO;
    } else { // Fail to instantiate
      throw sneakyThrow(new Exception("Error starting offers."));
    }
  }

  public OfferCalculator() {
    // Instantiation without a key always fails
    throw sneakyThrow(new Exception("Error starting offers."));
  }




  // Methods
  private ArrayList linkAt(int index) {
    return (ArrayList)links.get(index);
  };


  /**
   * Records that two option indexes share an item. The pair joins the group holding one of them;
   * a second group holding the other is merged into that one. A group already holding both ends
   * the scan. If no group holds either, a new two-element group is started.
   */
  private void joinLinks(int nodeA, int nodeB) {
    Integer a = Integer.valueOf(nodeA);
    Integer b = Integer.valueOf(nodeB);
    boolean set = false, keyA, keyB;
    ArrayList joined = null;
    for(int i = 0; i < links.size(); i++) {
      ArrayList thisLink = linkAt(i);

      keyA = thisLink.contains(a);
      keyB = thisLink.contains(b);
      if (keyA != keyB && joined != null) {
        // The pair bridges two groups: the first one already holds both, so take in the rest
        thisLink.remove(keyA ? a : b);
        joined.addAll(thisLink);
        links.remove(i--);
      } else if (keyA && !keyB) {
        set = true;
        joined = thisLink;
        thisLink.add(b);
      } else if (!keyA && keyB) {
        set = true;
        joined = thisLink;
        thisLink.add(a);
      } else if (keyA && keyB) {
        set = true;
        // Already added
        break;
      }
    }

    if (!set) {
      ArrayList newLink = new ArrayList();
      newLink.add(a);
      newLink.add(b);

      links.add(newLink);
    }
  };


  private Allocator optionAt(int index) {
    return (Allocator)options.get(index);
  };


  public final OfferItem itemAt(int index) {
    return (OfferItem)items.get(index);
  };


  /**
   * Returns the index of the option with this term and creates it on first use. Later calls with
   * the same option ignore the other arguments, including the flag. One flagged option turns off
   * the order search in optimize.
   */
  public final int addOption
    (boolean flag, int term, int sequence, int firstMode, int firstBlock, int secondMode, int secondBlock) {

    int optionIndex = indexOfOption(term);
    if (optionIndex == -1) {
     if (flag) hasFlagged = true;
      options.add(new Allocator(this, flag, term, 0, firstMode, firstBlock, secondMode, secondBlock));

      optionIndex = options.size() - 1;
    }

    return optionIndex;
  };


  /**
   * Items are keyed by product id. When a product was last added under a different option, both
   * options are closed. optimize then leaves them out of the plain sequence and applies them only
   * through their link group.
   */
  public final int addItem(int productId, int term, int kind, int mode, double percent) {
    int itemId = -1;
    // Find index
    for(int i = 0; i < items.size(); i++)
      if (itemAt(i).getItemId() == productId) {
        itemId = i;
        break;
      }

    if (itemId == -1) {
      items.add(new OfferItem(productId));

      itemId = items.size() - 1;
    }

    OfferItem thisItem = itemAt(itemId);
    // Mark the item as locked
    thisItem.lock(true);

    // addOption must have been called for term first; otherwise this is -1 and optionAt throws
    // IndexOutOfBoundsException.
    int optionId = indexOfOption(term);

    optionAt(optionId).addOffer(productId, itemId, kind, mode, new BigDecimal(percent));
    // Link this item's previous option with the current one
    if((thisItem.getPartner() >= 0) && (thisItem.getPartner()) != optionId) {
      // Force closure
      optionAt(thisItem.getPartner()).setClosed(true);
      optionAt(optionId).setClosed(true);
      // Join links
      joinLinks(thisItem.getPartner(), optionId);
    }

    // Remember the option this item was last added under
    thisItem.setPartner(optionId);

    return itemId;
  };


  /**
   * addedQuantity is added to the current quantity, and setQuantity then recomputes the subtotal.
   */
  public final void updateItem(int itemId, int addedQuantity, double unitPrice) {
    OfferItem thisItem = itemAt(itemId);

    thisItem.setUnitPrice(new BigDecimal(unitPrice));
    thisItem.setQuantity(thisItem.getQuantity() + addedQuantity);
  };


  /**
   * Add an item's rules before updateItem or setItemQuantity, which recompute its subtotal.
   */
  public final void addRule(int itemId, String mode, int amount, double rate) {
    itemAt(itemId).addEntry(new Rule(mode, amount, new BigDecimal(rate)));
  };


  public final void setItemQuantity(int itemId, int quantity) {
    itemAt(itemId).setQuantity(quantity);
  };


  public final double totalOf(int itemId) {
    return itemAt(itemId).getTotal().doubleValue();
  };


  public final int unitsOf(int itemId) {
    OfferItem item = itemAt(itemId);

    return item.getExcess() + item.getSpare();
  };


  private static int[] toIntArray(ArrayList source) {
    int[] converted = new int[source.size()];
    for(int i = 0; i < source.size(); i++) {
      Integer holder = (Integer)source.get(i);
      converted[i] = holder.intValue();
    }
    return converted;
  }


  /**
   * Unclosed options run first, in index order, then each link group. A group runs in its
   * best-scoring order, or in insertion order once any flagged option exists.
   */
  public final void optimize() {
    ArrayList sequence = new ArrayList();
    TraceLog.startTimer();

    for(int i = 0; i < options.size(); i++) {
      Allocator option = optionAt(i);

      option.prepareOffers();

      // Add this option to the sequence
      if (!option.isClosed())
        sequence.add(Integer.valueOf(i));
    }

    for(int i = 0; i < links.size(); i++) {
      ArrayList chosen = linkAt(i);
      ArrayList grouped;
      // Try all permutations and use best result
      if ((chosen.size() > 0) && !hasFlagged) {
        grouped = bestCombination(chosen);
      } else {
        grouped = chosen;
      }

      for (Iterator n = grouped.iterator(); n.hasNext(); ) {
        Integer node = (Integer)n.next();
        sequence.add(node);
      };
    }

    applyOrder(sequence);

    TraceLog.stopTimer();
  };


  /**
   * Every call restarts from the item quantities, so each trial order is scored on its own. The
   * last call made by optimize leaves its result in the items.
   */
  private void applyOrder(ArrayList sequence) {
    // Reset original quantities / values (only variable members)
    total = ZERO;
    extra = ZERO;
    for (Iterator n = items.iterator(); n.hasNext(); ) {
      OfferItem node = (OfferItem)n.next();

      node.setLockedQuantity(node.getQuantity());
      node.setTotal(ZERO);
      node.setDiscount(ZERO);
      node.clearLines();
    }

    // Then start offer distribution
    for (Iterator n = sequence.iterator(); n.hasNext(); ) {
      Integer option = (Integer)n.next();
      optionAt(option.intValue()).distribute();
    }
  }


  private int indexOfOption(int term) {
    for(int i = 0; i < options.size(); i++)
      if (optionAt(i).getTerm() == term) return i;
    return -1;
  };


  public final void addTotal(BigDecimal amount) {
    total = total.add(amount);
  };


  public final void addExtra(BigDecimal amount) {
    extra = extra.add(amount);
  };


  private BigDecimal bestSum;
  /**
   * Scores each ordering as total plus extra and keeps the first one strictly above the running
   * best, so ties keep the earlier ordering. bestSum starts at zero, so if nothing scores above
   * zero the group is returned in its given order.
   */
  private ArrayList bestCombination(ArrayList chosen) {
      // Generate all possible order combinations and keep the best one
      bestSum = ZERO;
      ArrayList iteration;

      // factorial only presizes the list. A group of 4 gives 24 orderings, each a full applyOrder
      // over all items.
      for (Iterator i = permute(new ArrayList(OfferCalculator.factorial(chosen.size())),
                                    chosen,
                                    new ArrayList(chosen.size())).iterator(); i.hasNext(); ) {
        iteration = (ArrayList)i.next();

        // Try and compare resulting sum against best
        applyOrder(iteration);

        BigDecimal permutationSum = this.total;
        permutationSum = permutationSum.add(this.extra);

        if (permutationSum.compareTo(bestSum) > 0) {
          bestSum = permutationSum;

          toIntArray(chosen);
          chosen = iteration;
        }
      };

      return chosen;
  }


  private static int factorial(int limit) {
    int result = 1;
    for(int i = 1; i <= limit; i++)
      result *= i;

    return result;
  }


  /**
   * Appends every ordering of original, each after the fixed prefix item. original is rotated in
   * place and is back in its starting order after size rotations. For a,b,c the result is bac,
   * bca, cba, cab, acb, abc.
   */
  private ArrayList permute(ArrayList result, ArrayList original, ArrayList item) {
    // Rotate the remaining elements so each one is used once as the next element,
    // then recurse on the rest until two elements remain

    for(int i = 0; i < original.size(); i++) {
      original.add(original.remove(0));
      ArrayList source = (ArrayList)original.clone();
      ArrayList destination = (ArrayList)item.clone();
      if (source.size() == 2) {
        // Deploy into result
        destination.add(source.get(0));
        destination.add(source.get(1));

        result.add(destination);
      } else {
        // Remove used and continue
        destination.add(source.remove(0));

        permute(result, source, destination);
      }
    }

    return result;
  }


  // Throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
