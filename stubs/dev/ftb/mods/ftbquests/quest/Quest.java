// Stand-in for FTB Quests' Quest (not the real mod): only what this project calls, written from its callers.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.quest.reward.Reward;
import dev.ftb.mods.ftbquests.quest.task.Task;

import java.util.ArrayList;
import java.util.List;

public class Quest extends QuestObject {
    private final Chapter chapter;
    private final List<Task> tasks = new ArrayList<>();
    private final List<Reward> rewards = new ArrayList<>();

    /** A quest in the given chapter (appended to it). */
    public Quest(long id, Chapter chapter, String rawTitle) {
        super(id, rawTitle);
        this.chapter = chapter;
        chapter.quests.add(this);
    }

    @Override
    public Chapter getQuestChapter() {
        return chapter;
    }

    public List<Task> getTasks() {
        return tasks;
    }

    public List<Reward> getRewards() {
        return rewards;
    }

    @Override
    public QuestObjectType getObjectType() {
        return QuestObjectType.QUEST;
    }
}
