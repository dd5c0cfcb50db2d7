/*
 * Supplies the java.util.Random that a RandomStorage returns, reading the storage on each call.
 */
package app.random;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;

public final class ThreadRandom extends BaseRandom {

    private final RandomStorage randomStorage = new RandomStorage();

    @Override
    public Random getRandom() {
        Object obj = randomStorage.get();
        // Throws if the storage returns null.
        Intrinsics.checkNotNullExpressionValue(obj, "implStorage.get()");
        return (Random) obj;
    }
}
