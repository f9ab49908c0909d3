// Stand-in for FTB Quests' ItemReward (not the real mod): written from how this project calls rewards.
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftbquests.quest.Quest;

public class ItemReward extends Reward {
    public ItemReward(long id, Quest quest, String item, int count) {
        super(id, quest, count + "x " + item);
    }
}
