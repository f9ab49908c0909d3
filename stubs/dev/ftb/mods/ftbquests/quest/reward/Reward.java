// Stand-in for FTB Quests' Reward (not the real mod): only what this project calls, written from its callers.
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.QuestObjectBase;
import dev.ftb.mods.ftbquests.quest.QuestObjectType;

public abstract class Reward extends QuestObjectBase {
    /** A reward of the given quest (appended to it). */
    protected Reward(long id, Quest quest, String rawTitle) {
        super(id, rawTitle);
        quest.getRewards().add(this);
    }

    @Override
    public QuestObjectType getObjectType() {
        return QuestObjectType.REWARD;
    }
}
