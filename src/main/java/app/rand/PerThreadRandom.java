package app.rand;

import java.util.Random;

/**
 * Hands out the {@link Random} kept by its storage.
 */
public final class PerThreadRandom extends RandomBase {
  private final RandomStorage storage = new RandomStorage();

  @Override
  public Random getRandom() {
    // Returns whatever the storage holds. A value that is not a Random fails here with
    // ClassCastException.
    Random implStorage = (Random) storage.get();
    return implStorage;
  }
}
