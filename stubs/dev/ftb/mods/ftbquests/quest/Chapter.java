// Stand-in for FTB Quests' Chapter (not the real mod): only what this project calls, written from its callers.
package dev.ftb.mods.ftbquests.quest;

import java.util.ArrayList;
import java.util.List;

public class Chapter extends QuestObject {
    final List<Quest> quests = new ArrayList<>();

    public Chapter(long id, String rawTitle) {
        super(id, rawTitle);
    }

    @Override
    public Chapter getQuestChapter() {
        return this;
    }

    @Override
    public QuestObjectType getObjectType() {
        return QuestObjectType.CHAPTER;
    }
}
