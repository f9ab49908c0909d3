// Stand-in for FTB Quests' ServerQuestFile (not the real mod): only what this project calls, written from its callers.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.quest.reward.Reward;
import dev.ftb.mods.ftbquests.quest.task.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;

public class ServerQuestFile {
    /** The loaded quest book, or null when none is loaded. */
    public static volatile ServerQuestFile INSTANCE;

    private final List<Chapter> chapters = new ArrayList<>();
    private final Map<UUID, TeamData> teams = new ConcurrentHashMap<>();

    public void addChapter(Chapter chapter) {
        chapters.add(chapter);
    }

    /** The player's team data; each player is their own team (id = the player's UUID), created on first use. */
    public TeamData getOrCreateTeamData(Entity player) {
        return teams.computeIfAbsent(player.getUUID(), id -> new TeamData(this, id, player.getName().getString()));
    }

    public void forAllChapters(Consumer<Chapter> action) {
        chapters.forEach(action);
    }

    public void forAllQuests(Consumer<Quest> action) {
        for (Chapter chapter : chapters) {
            chapter.quests.forEach(action);
        }
    }

    /** The chapter, quest, task or reward with that id, or null. */
    public QuestObjectBase getBase(long id) {
        for (Chapter chapter : chapters) {
            if (chapter.getId() == id) {
                return chapter;
            }
            for (Quest quest : chapter.quests) {
                if (quest.getId() == id) {
                    return quest;
                }
                for (Task task : quest.getTasks()) {
                    if (task.getId() == id) {
                        return task;
                    }
                }
                for (Reward reward : quest.getRewards()) {
                    if (reward.getId() == id) {
                        return reward;
                    }
                }
            }
        }
        return null;
    }
}
