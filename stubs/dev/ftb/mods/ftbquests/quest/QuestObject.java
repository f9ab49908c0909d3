// Stand-in for FTB Quests' QuestObject (not the real mod): only what this project calls, written from its callers.
package dev.ftb.mods.ftbquests.quest;

public abstract class QuestObject extends QuestObjectBase {
    protected QuestObject(long id, String rawTitle) {
        super(id, rawTitle);
    }

    public abstract Chapter getQuestChapter();
}
