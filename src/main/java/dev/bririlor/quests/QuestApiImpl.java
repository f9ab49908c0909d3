package dev.bririlor.quests;

import dev.ftb.mods.ftbquests.quest.Chapter;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.QuestObjectBase;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.Task;
import dev.bririlor.GameBridge;
import dev.bririlor.BririLor;
import dev.bririlor.util.Platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads quest state via FTB Quests' server file. */
public final class QuestApiImpl implements QuestApi {

    @Override
    public boolean available() {
        return ServerQuestFile.INSTANCE != null;
    }

    @Override
    public String summary(String playerName, String chapterFilter, int limit, String lang) {
        ServerQuestFile file = ServerQuestFile.INSTANCE;
        if (file == null) {
            return "quest file not loaded";
        }

        var player = GameBridge.player(playerName);
        // Creates team data for the player when none exists yet, so reading has that side effect.
        TeamData team = file.getOrCreateTeamData(player);
        // Titles default to the zh_cn lang file.
        Map<String, String> langTitles = loadLangTitles(lang == null || lang.isBlank() ? "zh_cn" : lang);

        List<Chapter> chapters = new ArrayList<>();
        file.forAllChapters(chapters::add);

        // Group quests by chapter up front: forAllQuests is a flat walk.
        Map<Long, List<Quest>> byChapter = new LinkedHashMap<>();
        // Insertion order follows forAllQuests, so quests print in the order the file walks them.
        file.forAllQuests(q -> byChapter.computeIfAbsent(q.getQuestChapter().getId(), id -> new ArrayList<>()).add(q));

        // Matches case-insensitively as a substring of the shown title, or exactly against the
        // chapter id in decimal.
        String wanted = chapterFilter == null || chapterFilter.isBlank() ? null : chapterFilter.toLowerCase();
        StringBuilder out = new StringBuilder();
        out.append("team: ").append(team.getName())
                .append(" (").append(team.getTeamId()).append(")\n");

        int questsShown = 0;
        int chaptersShown = 0;
        for (Chapter chapter : chapters) {
            String chapterTitle = title(chapter, langTitles);
            // The filter tests the localized title, so the same filter may match different
            // chapters under another lang.
            if (wanted != null && !chapterTitle.toLowerCase().contains(wanted)
                    && !String.valueOf(chapter.getId()).equals(chapterFilter)) {
                continue;
            }
            List<Quest> quests = byChapter.getOrDefault(chapter.getId(), List.of());
            // The header count covers the whole chapter even when the limit cuts the listing
            // short.
            long done = quests.stream().filter(q -> team.getCompletedTime(q.getId()).isPresent()).count();
            out.append("\n== ").append(chapterTitle).append("  [id=").append(chapter.getId())
                    .append("]  ").append(done).append('/').append(quests.size()).append(" completed ==\n");
            chaptersShown++;

            for (Quest quest : quests) {
                // Returns at once, so the closing totals line is omitted once the limit is hit; a
                // limit of 0 stops at the first quest.
                if (questsShown >= limit) {
                    out.append("  … limit reached, narrow with the chapter filter\n");
                    return out.toString();
                }
                boolean completed = team.getCompletedTime(quest.getId()).isPresent();
                out.append(completed ? "  [x] " : "  [ ] ").append(title(quest, langTitles))
                        .append("  id=").append(quest.getId())
                        .append("  tasks=").append(quest.getTasks().size());
                if (!completed && team.getStartedTime(quest.getId()).isPresent()) {
                    out.append(" (started)");
                }
                out.append('\n');
                questsShown++;
            }
        }

        // Also reached when no chapters exist, even without a filter.
        if (chaptersShown == 0) {
            out.append("(no chapter matched '").append(chapterFilter).append("')\n");
        }
        out.append("\n").append(questsShown).append(" quests listed, ")
                .append(chaptersShown).append(" chapters shown");
        return out.toString();
    }

    @Override
    public String questDetail(long questId, String playerName, String lang) {
        ServerQuestFile file = ServerQuestFile.INSTANCE;
        if (file == null) {
            return "quest file not loaded";
        }

        // Any quest object kind is accepted; only quests get the chapter and task sections.
        QuestObjectBase obj = file.getBase(questId);
        if (obj == null) {
            return "no quest object with id " + questId;
        }

        var player = GameBridge.player(playerName);
        TeamData team = file.getOrCreateTeamData(player);
        Map<String, String> langTitles = loadLangTitles(lang == null || lang.isBlank() ? "zh_cn" : lang);

        StringBuilder out = new StringBuilder();
        out.append("type: ").append(obj.getObjectType()).append('\n');
        out.append("id: ").append(obj.getId()).append('\n');
        out.append("title: ").append(title(obj, langTitles)).append('\n');
        boolean completed = team.getCompletedTime(obj.getId()).isPresent();
        out.append("completed: ").append(completed);
        team.getCompletedTime(obj.getId()).ifPresent(c -> out.append(" at ").append(c));
        out.append('\n');
        team.getStartedTime(obj.getId()).ifPresent(s -> out.append("started: ").append(s).append('\n'));
        out.append("progress: ").append(team.getProgress(obj.getId())).append('\n');

        if (obj instanceof Quest quest) {
            out.append("chapter: ").append(title(quest.getQuestChapter(), langTitles)).append('\n');
            // Copied so the listing is taken from one snapshot of the task list.
            List<Task> tasks = new ArrayList<>(quest.getTasks());
            out.append("tasks (").append(tasks.size()).append("):\n");
            for (Task task : tasks) {
                out.append("  - ").append(task.getClass().getSimpleName())
                        .append(" id=").append(task.getId())
                        .append(" progress=").append(team.getProgress(task))
                        .append('\n');
            }
            out.append("rewards (").append(quest.getRewards().size()).append(")\n");
        }
        return out.toString();
    }

    /** The raw title, or a placeholder when it is blank or cannot be read. */
    private static String safeTitle(QuestObjectBase obj) {
        try {
            String raw = obj.getRawTitle();
            return raw != null && !raw.isBlank() ? raw : "(untitled)";
        } catch (RuntimeException e) {
            return "(title unavailable)";
        }
    }

    // --- Title localization ---
    // Titles are read from the pack's lang/<code>.snbt, where each line
    // "quest.<id>.title: ..." or "chapter.<id>.title: ..." keys the text by the
    // object's 16-hex code string (QuestObjectBase.getCodeString).
    private static final Pattern LANG_TITLE = Pattern.compile(
            "^\\s*(?:quest|chapter)\\.([0-9A-Fa-f]{16})\\.title:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /**
     * Returns an empty map when the file is missing. A read error keeps the titles parsed so far,
     * so callers fall back to raw titles.
     */
    private static Map<String, String> loadLangTitles(String lang) {
        Path file = Platform.gameDir().resolve("config").resolve("ftbquests").resolve("quests")
                .resolve("lang").resolve(lang + ".snbt");
        if (!Files.isRegularFile(file)) {
            return Map.of();
        }
        Map<String, String> byId = new HashMap<>();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                Matcher m = LANG_TITLE.matcher(line);
                if (m.find()) {
                    // Keys are upper-cased so lookups match regardless of the hex case in the
                    // file.
                    byId.put(m.group(1).toUpperCase(Locale.ROOT), m.group(2));
                }
            }
        } catch (IOException e) {
            BririLor.LOG.warn("[bririlor] could not read quest lang file {}", file, e);
        }
        return byId;
    }

    private static String title(QuestObjectBase obj, Map<String, String> langTitles) {
        // A blank localized title counts as missing and falls back to the raw title.
        String localized = langTitles.get(QuestObjectBase.getCodeString(obj.getId()));
        if (localized != null && !localized.isBlank()) {
            return localized;
        }
        return safeTitle(obj);
    }
}
