// Stand-in for FTB Quests' CheckmarkTask (not the real mod): ticked once, written from how this project calls tasks.
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftbquests.quest.Quest;

public class CheckmarkTask extends Task {
    public CheckmarkTask(long id, Quest quest, String rawTitle) {
        super(id, quest, rawTitle);
    }

    @Override
    public long getMaxProgress() {
        return 1;
    }
}
