// Stand-in for FTB Quests' XPReward (not the real mod): written from how this project calls rewards.
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftbquests.quest.Quest;

public class XPReward extends Reward {
    public XPReward(long id, Quest quest, int xp) {
        super(id, quest, "+" + xp + " XP");
    }
}
