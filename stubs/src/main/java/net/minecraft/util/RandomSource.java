// Stand-in for Minecraft's RandomSource (the host): a random number source over java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * Wraps java.util.Random; Minecraft's create returns its own seeded generator instead.
     */
    static RandomSource create() {
        Random random = new Random();
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }
        };
    }

    int nextInt(int bound);

    float nextFloat();

    double nextDouble();
}
