/*
 * Combines the Callable and Function contracts over one result type R.
 */
package types;

import function.Function;

public interface Deferred<R> extends Callable<R>, Function<R> {
}
