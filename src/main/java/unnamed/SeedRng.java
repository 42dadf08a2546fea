package unnamed;

import java.util.Random;

/**
 * Seeded random numbers for the game.
 */
public final class SeedRng
{
    private final Random random = new Random();

    public final void seed(int s)
    {
        // Equal seeds give equal nextInt sequences.
        random.setSeed(s);
    }

    public final int nextInt()
    {
        return random.nextInt();
    }
}
