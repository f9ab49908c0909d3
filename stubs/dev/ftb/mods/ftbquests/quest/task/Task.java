// Stand-in for FTB Quests' Task (not the real mod): only what this project calls, written from its callers.
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftbquests.quest.Chapter;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.QuestObject;
import dev.ftb.mods.ftbquests.quest.QuestObjectType;

public abstract class Task extends QuestObject {
    private final Quest quest;

    /** A task of the given quest (appended to it). */
    protected Task(long id, Quest quest, String rawTitle) {
        super(id, rawTitle);
        this.quest = quest;
        quest.getTasks().add(this);
    }

    public Quest getQuest() {
        return quest;
    }

    @Override
    public Chapter getQuestChapter() {
        return quest.getQuestChapter();
    }

    /** The progress at which the task is complete. */
    public abstract long getMaxProgress();

    @Override
    public QuestObjectType getObjectType() {
        return QuestObjectType.TASK;
    }
}
