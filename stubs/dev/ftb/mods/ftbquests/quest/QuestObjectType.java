// Stand-in for FTB Quests' QuestObjectType (not the real mod): only what this project calls, written from its callers.
package dev.ftb.mods.ftbquests.quest;

public enum QuestObjectType {
    CHAPTER("chapter"),
    QUEST("quest"),
    TASK("task"),
    REWARD("reward");

    private final String id;

    QuestObjectType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
