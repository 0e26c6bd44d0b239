/*
 * Runs the announcer: on enable it loads config, language and optional Vault permissions, then
 * schedules a repeating task that picks an announcement id by the configured mode and broadcasts
 * it. Broadcasting filters each online player by the announcement's worlds, groups and
 * permissions, runs its before commands, sends the tagged and coloured text, then runs its after
 * commands. The /sa command shows help, toggles the running flag, or reloads, which rebuilds the
 * helpers, refills the id list, resets the rotation state and reschedules the task.
 */
package me.zaldalix.simpleannouncer;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SimpleAnnouncer extends JavaPlugin {

    /**
     * The scheduled task keeps firing while this is false; each announce method checks it and does
     * nothing.
     */
    private static boolean running = true;
    /**
     * Task id returned by the scheduler, kept so reload can cancel the old task before scheduling
     * a new one; it is also appended to the broadcaster debug line.
     */
    private int tid;
    /**
     * Top-level keys of the Announcements section, filled in onEnable and again on reload.
     */
    private final List<String> announcementIDs = new ArrayList<String>();
    public Language language;
    public PM PM;
    private VaultHelper VaultHelper;

    @Override
    public void onDisable() {
        PM.log(language.get("pluginDisabled"));
    }

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists, and must run before anything below
        // reads config.
        saveDefaultConfig();
        // PM is created before Language because Language logs through plugin.PM when its file copy
        // or load fails.
        PM = new PM(this);
        language = new Language(this);
        VaultHelper = new VaultHelper(this);
        PM.log(language.get("pluginLoading"));
        PM.log(language.get("languageLoaded"));
        // Vault is only touched when Vault.Bother is true; a missing Vault and a missing
        // permission provider both log the same vaultNotWorking message.
        if(VaultHelper.bother()) {
            if(VaultHelper.isVaultInstalled()) {
                if (!VaultHelper.setupPermissions())
                {
                    PM.log(language.get("vaultNotWorking"));
                }
            } else {
                PM.log(language.get("vaultNotWorking"));
            }
        }
        // The id list must be filled before the task is scheduled, since every announce mode
        // indexes into it.
        refillAnnouncementIDs();
        // DelayFromStart and Interval are in seconds and multiplied by 20 ticks, so 30 and 300
        // give a first run after 600 ticks and then one every 6000 ticks.
        tid = getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
            @Override
            public void run() {
                broadcastMessage();
            }
        }, getConfig().getLong("DelayFromStart") * 20L, getConfig().getLong("Interval") * 20L);
        PM.debug(language.get("debugSchedulerLoaded"));
        PM.log(language.get("pluginEnabled"));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        // Only the label "sa" is handled; anything else, and any subcommand the sender lacks
        // permission for, falls through to return false.
        if (commandLabel.equalsIgnoreCase("sa")) {
            String n = sender.getName();
            // Help needs no permission and is also shown when no argument is given.
            if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
                final ChatColor da = ChatColor.DARK_AQUA;
                final ChatColor a = ChatColor.AQUA;
                String status = language.get("helpStatusStart");
                if (running) {
                    status = status + language.get("helpStatusRunning");
                } else {
                    status = status + language.get("helpStatusNotRunning");
                }
                PM.commandMSG(sender, "          " + da + language.get("helpStart"), false);
                PM.commandMSG(sender, a + status, false);
                PM.commandMSG(sender, da + "/sa help" + a + " - " + language.get("helpDescribeHelp"), false);
                PM.commandMSG(sender, da + "/sa stop" + a + " - " + language.get("helpDescribeStop"), false);
                PM.commandMSG(sender, da + "/sa start" + a + " - " + language.get("helpDescribeStart"), false);
                PM.commandMSG(sender, da + "/sa reload" + a + " - " + language.get("helpDescribeReload"), false);
                return true;
            } else if (args[0].equalsIgnoreCase("start") && sender.hasPermission("SimpleAnnouncer.start")) {
                if (running) {
                    PM.commandMSG(sender, language.get("announcementsAlreadyRunning"), true);
                    PM.debug(language.get("debugAttemptedStart", n));
                } else {
                    running = true;
                    PM.commandMSG(sender, language.get("announcementsStarted"), true);
                    PM.debug(language.get("debugSuccessfulStart", n));
                }
                return true;
            } else if (args[0].equalsIgnoreCase("stop") && sender.hasPermission("SimpleAnnouncer.stop")) {
                if (running) {
                    running = false;
                    PM.commandMSG(sender, language.get("announcementsStopped"), true);
                    PM.debug(language.get("debugSuccessfulStop", n));
                } else {
                    PM.commandMSG(sender, language.get("announcementsAlreadyStopped"), true);
                    PM.debug(language.get("debugAttemptedStop", n));
                }
                return true;
            } else if (args[0].equalsIgnoreCase("reload") && sender.hasPermission("SimpleAnnouncer.reload")) {
                // The config is reloaded first so the new PM, Language and VaultHelper read the
                // fresh values, including a changed Locale.
                reloadConfig();
                PM = new PM(this);
                language = new Language(this);
                VaultHelper = new VaultHelper(this);
                // Unlike onEnable, a failure to find a permission provider here is not logged.
                if (VaultHelper.canBeUsed()) {
                    VaultHelper.setupPermissions();
                }
                refillAnnouncementIDs();
                // Cancelling the old task keeps only one broadcaster running after reload.
                getServer().getScheduler().cancelTask(tid);
                // Rotation state is reset because the refilled list may be shorter; an index of 5
                // left over with only 3 ids would point past the end.
                SHUFFLElist = null;
                NORMALcurrentLine = 0;
                tid = getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
                    @Override
                    public void run() {
                        broadcastMessage();
                    }
                }, getConfig().getLong("DelayFromStart") * 20L, getConfig().getLong("Interval") * 20L);
                PM.commandMSG(sender, language.get("pluginReloaded"), true);
                PM.debug(language.get("debugPluginReloaded", n));
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the filters and command sets once, then checks every online player against them in
     * turn: worlds, then groups, then permissions.
     */
    void broadcast(String messageId) {
        PM.debug("##############################################");
        PM.debug("STARTING BROADCAST FOR ANNOUNCEMENT " + messageId);
        Set<String> worlds = PM.getStringSet("Worlds." + messageId);
        Set<String> groups;
        // Group filters are read only when Vault is enabled in config and installed; otherwise no
        // group check is made.
        if(VaultHelper.canBeUsed()) {
            groups = PM.getStringSet("Groups." + messageId);
        } else {
            groups = new HashSet<String>();
        }
        Set<String> permissions = PM.getStringSet("Permissions." + messageId);
        // Commands starting with "[RB]" run before the message, with the prefix stripped; all
        // others run after it. Being sets, each group runs in no fixed order and duplicates
        // collapse.
        Set<String> rbCommands = Sets.newHashSet();
        Set<String> raCommands = Sets.newHashSet();
        PM.debug("VARIABLES DEFINED! STARTING COMMANDS ITERATION...");
        for(String command : PM.getStringSet("Commands." + messageId)) {
            PM.debug("CHECKING COMMAND " + command);
            if(command.startsWith("[RB]")) {
                rbCommands.add(command.substring(4));
            } else {
                raCommands.add(command);
            }
        }
        PM.debug("LOGGING THE ANNOUNCEMENT TO THE CONSOLE...");
        // The console copy is coloured but has no player placeholders replaced.
        PM.log(PM.colourText(getConfig().getString("Tag") + getConfig().getString("Announcements." + messageId)));
        PM.debug("ITERATING THROUGH PLAYERS");
        for (final Player player : Bukkit.getOnlinePlayers()) {
            PM.debug("PLAYER: " + player.getName());
            // The player's world must equal one of the listed worlds, ignoring case. An empty set
            // lets all players through.
            boolean inWorld = worlds.isEmpty();
            for(String world : worlds) {
                inWorld = inWorld || player.getWorld().getName().equalsIgnoreCase(world);
            }
            if(!inWorld) {
                PM.debug("    SKIPPING BECAUSE PLAYER IS NOT IN WORLDS " + worlds);
                continue;
            }
            PM.debug("    STARTING GROUP CHECK");
            boolean playerInGroups;
            if(VaultHelper.canBeUsed()) {
                playerInGroups = true;
                for(String group : groups) {
                    // Every listed group is required. When no permission provider was found, perms
                    // is null and the group condition passes.
                    playerInGroups = playerInGroups && (VaultHelper.perms == null || VaultHelper.perms.playerInGroup(player, group));
                }
                if(!playerInGroups) {
                    PM.debug("    SKIPPING BECAUSE GROUPS ARE WRONG");
                    continue;
                }
            }
            boolean shouldContinue = true;
            PM.debug("    STARTING PERMISSION CHECK");
            // Every listed permission is required; one missing permission skips the player.
            for(String permission : permissions) {
                if(!player.hasPermission(permission)) {
                    shouldContinue = false;
                }
            }
            if(!shouldContinue) {
                PM.debug("    SKIPPING BECAUSE PERMISSIONS ARE WRONG");
                continue;
            }
            PM.debug("    BEFORE COMMANDS!");
            for(String beforeCommand : rbCommands) {
                // "P:" makes the player run the command. Otherwise an optional "C:" is stripped
                // and the console runs it, so "C:/kick %pname%" becomes "kick" followed by the
                // player's name. A leading slash is stripped in both cases.
                if(beforeCommand.startsWith("P:")) {
                    beforeCommand = beforeCommand.substring(2);
                    if(beforeCommand.startsWith("/")) {
                        beforeCommand = beforeCommand.substring(1);
                    }
                    player.performCommand(PM.tagText(player, beforeCommand));
                } else {
                    if(beforeCommand.startsWith("C:")) {
                        beforeCommand = beforeCommand.substring(2);
                    }
                    if(beforeCommand.startsWith("/")) {
                        beforeCommand = beforeCommand.substring(1);
                    }
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), PM.tagText(player, beforeCommand));
                }
            }
            PM.debug("    BROADCAST SENT TO THE PLAYER");
            // Placeholders are replaced before colour codes are translated, so '&' codes inside
            // substituted values are coloured too.
            player.sendMessage(PM.colourText(PM.tagText(player, (getConfig().getString("Tag") + getConfig().getString("Announcements." + messageId)))));
            PM.debug("    AFTER COMMANDS!");
            // Same "P:" and "C:" handling as the before commands.
            for(String afterCommand : raCommands) {
                if(afterCommand.startsWith("P:")) {
                    afterCommand = afterCommand.substring(2);
                    if(afterCommand.startsWith("/")) {
                        afterCommand = afterCommand.substring(1);
                    }
                    player.performCommand(PM.tagText(player, afterCommand));
                } else {
                    if(afterCommand.startsWith("C:")) {
                        afterCommand = afterCommand.substring(2);
                    }
                    if(afterCommand.startsWith("/")) {
                        afterCommand = afterCommand.substring(1);
                    }
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), PM.tagText(player, afterCommand));
                }
            }
        }
        PM.debug("BROADCASTING COMPLETE!");
        PM.debug("##############################################");
    }

    /**
     * The mode is compared in upper case, so "shuffle" works; it defaults to NORMAL, and any other
     * value makes the tick do nothing.
     */
    void broadcastMessage() {
        final String mode = getConfig().getString("AnnouncementMode", "NORMAL").toUpperCase();
        if(mode.equals("NORMAL")) {
            announceNORMAL();
        } else if(mode.equals("RANDOM")) {
            announceRANDOM();
        } else if(mode.equals("SHUFFLE")) {
            announceSHUFFLE();
        }
    }

    /**
     * Ids not yet shown in the current shuffle round; null until the first shuffle and after
     * reload.
     */
    private List<String> SHUFFLElist = null;

    /**
     * Each id is shown once per round in random order: with 3 ids the list shrinks 3, 2, 1, then
     * refills from announcementIDs on the next call.
     */
    void announceSHUFFLE() {
        PM.debug(language.get("debugBroadcasterCalled", "shuffle") + tid);
        if (running) {
            PM.debug(language.get("debugRunningCheck"));
            if(SHUFFLElist == null || SHUFFLElist.isEmpty()) {
                SHUFFLElist = Lists.newArrayList(announcementIDs);
            }
            PM.debug(language.get("debugShuffleListCheck"));
            // With one id left, index 0 is used without drawing a random number.
            final int random = (SHUFFLElist.size() - 1) <= 0 ? 0 : (new Random().nextInt(SHUFFLElist.size()));
            broadcast(SHUFFLElist.get(random));
            SHUFFLElist.remove(random);
            PM.debug(language.get("debugBroadcasted"));
        }
    }

    /**
     * Each pick is independent of the ones before, so the same id can repeat.
     */
    void announceRANDOM() {
        PM.debug(language.get("debugBroadcasterCalled", "random") + tid);
        if (running) {
            PM.debug(language.get("debugRunningCheck"));
            final int random = new Random().nextInt(announcementIDs.size());
            broadcast(announcementIDs.get(random));
            PM.debug(language.get("debugBroadcasted"));
        }
    }

    /**
     * Index into announcementIDs of the next announcement in NORMAL mode.
     */
    private int NORMALcurrentLine = 0;

    /**
     * Walks the ids in list order and wraps, so 3 ids go 0, 1, 2, 0.
     */
    void announceNORMAL() {
        PM.debug(language.get("debugBroadcasterCalled", "NORMAL") + tid);
        if (running) {
            PM.debug(language.get("debugRunningCheck"));
            broadcast(announcementIDs.get(NORMALcurrentLine));
            PM.debug(language.get("debugBroadcasted"));
            if (NORMALcurrentLine + 1 == announcementIDs.size()) {
                PM.debug(language.get("debugLineCheckTrue"));
                NORMALcurrentLine = 0;
                PM.debug(language.get("debugCurrentLineReset"));
            } else {
                PM.debug(language.get("debugLineCheckFalse"));
                NORMALcurrentLine += 1;
                PM.debug(language.get("debugCurrentLineIncreased"));
            }
        }
    }

    /**
     * Takes only the top-level keys of the Announcements section, in the order the section returns
     * them. Clearing first keeps a reload from duplicating ids.
     */
    private void refillAnnouncementIDs() {
        PM.debug(language.get("debugAnnouncementIdFillStarted"));
        announcementIDs.clear();
        for(final Map.Entry<String, Object> ent : getConfig().getConfigurationSection("Announcements").getValues(false).entrySet()) {
            announcementIDs.add(ent.getKey());
        }
        PM.debug(language.get("debugAnnouncementIdFillCompleted"));
    }

}
