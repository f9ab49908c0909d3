// Stand-in for FTB Quests' TeamData (not the real mod): only what this project calls, written from its callers.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.quest.task.Task;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class TeamData {
    private final ServerQuestFile file;
    private final UUID teamId;
    private final String name;
    private final Map<Long, Long> taskProgress = new HashMap<>();
    private final Map<Long, Date> started = new HashMap<>();
    private final Map<Long, Date> completed = new HashMap<>();

    public TeamData(ServerQuestFile file, UUID teamId, String name) {
        this.file = file;
        this.teamId = teamId;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getTeamId() {
        return teamId;
    }

    public synchronized Optional<Date> getCompletedTime(long id) {
        return Optional.ofNullable(completed.get(id));
    }

    public synchronized Optional<Date> getStartedTime(long id) {
        return Optional.ofNullable(started.get(id));
    }

    /** A task's progress count. */
    public synchronized long getProgress(Task task) {
        return taskProgress.getOrDefault(task.getId(), 0L);
    }

    /** A task's progress count; a quest's or chapter's progress in percent (the mean of its parts); else 0. */
    public synchronized long getProgress(long id) {
        QuestObjectBase obj = file.getBase(id);
        if (obj instanceof Task task) {
            return getProgress(task);
        }
        if (obj instanceof Quest quest) {
            return percent(quest);
        }
        if (obj instanceof Chapter chapter) {
            List<Quest> quests = chapter.quests;
            return quests.isEmpty() ? 0 : quests.stream().mapToLong(this::percent).sum() / quests.size();
        }
        return 0;
    }

    /**
     * Stand-in for play: sets a task's progress (clamped to 0..max). Progress starts the task, its quest
     * and chapter; a full task completes, and so do a quest whose tasks are all complete and a chapter
     * whose quests are all complete.
     */
    public synchronized void setProgress(Task task, long progress) {
        long value = Math.max(0, Math.min(progress, task.getMaxProgress()));
        taskProgress.put(task.getId(), value);
        if (value == 0) {
            return;
        }
        Date now = new Date();
        Quest quest = task.getQuest();
        Chapter chapter = quest.getQuestChapter();
        for (QuestObjectBase obj : List.of(task, quest, chapter)) {
            started.putIfAbsent(obj.getId(), now);
        }
        if (value == task.getMaxProgress()) {
            completed.putIfAbsent(task.getId(), now);
        }
        if (quest.getTasks().stream().allMatch(t -> completed.containsKey(t.getId()))) {
            completed.putIfAbsent(quest.getId(), now);
        }
        if (chapter.quests.stream().allMatch(q -> completed.containsKey(q.getId()))) {
            completed.putIfAbsent(chapter.getId(), now);
        }
    }

    private long percent(Quest quest) {
        List<Task> tasks = quest.getTasks();
        if (tasks.isEmpty()) {
            return completed.containsKey(quest.getId()) ? 100 : 0;
        }
        return tasks.stream().mapToLong(t -> getProgress(t) * 100 / t.getMaxProgress()).sum() / tasks.size();
    }
}
