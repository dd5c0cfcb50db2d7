/*
 * Abstract source of random bits whose shared default comes from the platform implementation.
 * Default is a DefaultRandom that forwards each nextBits call to the instance returned by
 * getDefault.
 */
package app.random;

import java.io.Serializable;

import x1.PlatformImplementationsKt;

public abstract class RandomSource {

    public abstract int nextBits();

    public static final DefaultRandom Default = new DefaultRandom();

    public static final RandomSource getDefault() {
        return defaultImpl;
    }

    private static final RandomSource defaultImpl = PlatformImplementationsKt.IMPLEMENTATIONS.defaultPlatformRandom();

    public static final class DefaultRandom extends RandomSource implements Serializable {

        private DefaultRandom() {
        }

        @Override
        public int nextBits() {
            // The default is read on each call, so this wrapper holds no state of its own.
            return getDefault().nextBits();
        }

    }

}
