package net.minecraft.world.scores;

/** Stand-in for Minecraft's Score: one player's value on one objective. */
public class Score {
    private int score;

    /** increment */
    public void m_83392_() {
        score++;
    }

    public int m_83400_() {
        return score;
    }
}
