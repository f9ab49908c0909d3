// The dev host's sample quest book: a stand-in for an FTB Quests pack (not a real one), so the quest tools have something to read.
package devhost;

import dev.ftb.mods.ftbquests.quest.Chapter;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.reward.ItemReward;
import dev.ftb.mods.ftbquests.quest.reward.XPReward;
import dev.ftb.mods.ftbquests.quest.task.CheckmarkTask;
import dev.ftb.mods.ftbquests.quest.task.ItemTask;

import net.minecraft.server.level.ServerPlayer;

public final class DevQuestBook {
    private DevQuestBook() {}

    /** Loads the sample book as ServerQuestFile.INSTANCE; the dev's team has one quest completed and one started. */
    public static void install(ServerPlayer dev) {
        ServerQuestFile file = new ServerQuestFile();

        Chapter basics = new Chapter(0x1B2C3D4E5F607001L, "Getting Started");
        Quest tree = new Quest(0x1B2C3D4E5F607101L, basics, "Punch a Tree");
        ItemTask logs = new ItemTask(0x1B2C3D4E5F607201L, tree, "minecraft:oak_log", 4);
        new XPReward(0x1B2C3D4E5F607301L, tree, 10);
        Quest planks = new Quest(0x1B2C3D4E5F607102L, basics, "Planks and Sticks");
        ItemTask plankTask = new ItemTask(0x1B2C3D4E5F607202L, planks, "minecraft:oak_planks", 8);
        new ItemTask(0x1B2C3D4E5F607203L, planks, "minecraft:stick", 4);
        new ItemReward(0x1B2C3D4E5F607302L, planks, "minecraft:bread", 3);
        Quest stone = new Quest(0x1B2C3D4E5F607103L, basics, "Stone Age");
        new ItemTask(0x1B2C3D4E5F607204L, stone, "minecraft:cobblestone", 16);
        new CheckmarkTask(0x1B2C3D4E5F607205L, stone, "Read about pickaxes");
        new XPReward(0x1B2C3D4E5F607303L, stone, 25);
        file.addChapter(basics);

        Chapter smelting = new Chapter(0x2C3D4E5F60718001L, "Smelting");
        Quest furnace = new Quest(0x2C3D4E5F60718101L, smelting, "Build a Furnace");
        new ItemTask(0x2C3D4E5F60718201L, furnace, "minecraft:furnace", 1);
        new XPReward(0x2C3D4E5F60718301L, furnace, 15);
        Quest iron = new Quest(0x2C3D4E5F60718102L, smelting, "Iron Age");
        new ItemTask(0x2C3D4E5F60718202L, iron, "minecraft:raw_iron", 3);
        new ItemTask(0x2C3D4E5F60718203L, iron, "minecraft:iron_ingot", 3);
        new ItemReward(0x2C3D4E5F60718302L, iron, "minecraft:iron_sword", 1);
        file.addChapter(smelting);

        TeamData team = file.getOrCreateTeamData(dev);
        team.setProgress(logs, 4);      // "Punch a Tree" completed
        team.setProgress(plankTask, 8); // "Planks and Sticks" started (sticks still missing)

        ServerQuestFile.INSTANCE = file;
    }
}
