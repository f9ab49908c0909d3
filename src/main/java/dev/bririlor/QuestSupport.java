package dev.bririlor;

import dev.bririlor.quests.QuestApi;

/**
 * Loads the {@link QuestApi} implementation only when FTB Quests is present, by name, the way
 * {@link ClientSupport} loads the client half.
 */
public final class QuestSupport {

    private static final String FTB_QUESTS_CLASS = "dev.ftb.mods.ftbquests.quest.ServerQuestFile";

    private static QuestApi api;
    private static boolean loaded;

    private QuestSupport() {}

    public static boolean installed() {
        try {
            // Passing false only checks that the class can be found, without running its static
            // initialisers; any Throwable reads as absent.
            Class.forName(FTB_QUESTS_CLASS, false, QuestSupport.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** The quest API, resolved once; null when FTB Quests is absent or the load failed. */
    public static synchronized QuestApi get() {
        if (!loaded) {
            // Set before the attempt, so a failed load is never retried and every later call
            // returns null.
            loaded = true;
            if (installed()) {
                try {
                    // Loaded by name, so nothing here links to QuestApiImpl unless FTB Quests was
                    // found.
                    api = (QuestApi) Class.forName("dev.bririlor.quests.QuestApiImpl")
                        .getDeclaredConstructor().newInstance();
                } catch (Throwable t) {
                    BririLor.LOG.warn("[bririlor] quest bridge unavailable: {}", t.toString());
                }
            }
        }
        return api;
    }
}
