/*
 * An abstract source of ints whose process-wide default is fixed once in the static initializer.
 * SerializedDefault is a serializable instance that looks up that default on every call instead of
 * holding it.
 */
package app.rand;

import java.io.Serializable;

import k9.j_2;

public abstract class RandomSource {
  public static final SerializedDefault DEFAULT = new SerializedDefault(null);
  private static final RandomSource delegate;
  public static final RandomSource getDefault(){
    return delegate;
  }

  public abstract int nextInt();

  public abstract int nextIntBounded(int bound);

  /**
   * Serializable instance that forwards every call to {@link #getDefault()}.
   */
  public static final class SerializedDefault extends RandomSource implements Serializable {
    public SerializedDefault(j_2 marker) {
      this();
    }

    private SerializedDefault() {
    }

    @Override
    public int nextInt(){
      // The default is looked up per call, so DEFAULT works even though it is created before
      // delegate is assigned during class initialization.
      RandomSource defalt = RandomSource.getDefault();
      return defalt.nextInt();
    }

    @Override
    public int nextIntBounded(int bound){
      RandomSource defalt = RandomSource.getDefault();
      return defalt.nextIntBounded(bound);
    }
  }

  static {
    delegate= e9.b_2.a.b();
  }
}
