/*
 * Supplies the calling thread's ThreadLocalRandom as the Random, so each thread uses its own
 * generator.
 */
package random.source;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import app.rand.LegalInfoController;

public final class ThreadLocalRandomProvider extends LegalInfoController {
    @Override
    public Random createRandom() {
        return ThreadLocalRandom.current();
    }
}
