// Stand-in for FTB Quests' QuestObjectBase (not the real mod): only what this project calls, written from its callers.
package dev.ftb.mods.ftbquests.quest;

import java.util.Locale;

public abstract class QuestObjectBase {
    private final long id;
    private final String rawTitle;

    protected QuestObjectBase(long id, String rawTitle) {
        this.id = id;
        this.rawTitle = rawTitle;
    }

    public final long getId() {
        return id;
    }

    public String getRawTitle() {
        return rawTitle;
    }

    public abstract QuestObjectType getObjectType();

    /** The id as 16 upper-case hex digits, the key of the quest lang files. */
    public static String getCodeString(long id) {
        return String.format(Locale.ROOT, "%016X", id);
    }
}
