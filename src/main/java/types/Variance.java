package types;

import enums.EntryList;
import enums.EntryLists;

public enum Variance {
  INVARIANT,
  IN,
  OUT;

  /**
   * Entry list built once from the three constants returned by values().
   */
  private static final EntryList entries = EntryLists.of(values());
}
