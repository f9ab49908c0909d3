package dev.bririlor.quests;

/**
 * Quest reads against FTB Quests, kept behind an interface so callers need no
 * reference to FTB Quests types.
 */
public interface QuestApi {

    /**
     * False while the quest file is not loaded; the other methods then return a message instead of
     * failing.
     */
    boolean available();

    /** Human-readable quest outline for one team, optionally limited to one chapter. */
    String summary(String player, String chapter, int limit, String lang);

    String questDetail(long questId, String player, String lang);
}
