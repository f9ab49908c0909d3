// Stand-in for FTB Quests' ItemTask (not the real mod): collect a number of one item, written from how this project calls tasks.
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftbquests.quest.Quest;

public class ItemTask extends Task {
    private final long count;

    public ItemTask(long id, Quest quest, String item, long count) {
        super(id, quest, count + "x " + item);
        this.count = count;
    }

    @Override
    public long getMaxProgress() {
        return count;
    }
}
