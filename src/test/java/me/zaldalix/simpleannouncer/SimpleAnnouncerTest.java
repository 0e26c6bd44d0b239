package me.zaldalix.simpleannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the plug-in does, run as the stand-in server loads it, with Alice in "world" and Bob in
 * "nether" online, reading what the players and the console get.
 */
public class SimpleAnnouncerTest {

    /**
     * No delay and Interval 1: the tests expect one announcement every 20 ticks, and the task runs
     * on the first tick, so run(80) gives messages on ticks 1, 21, 41 and 61, that is a, b, c and
     * a again.
     */
    private static final String CONFIG = "DelayFromStart: 0\nInterval: 1\nTag: '&3[A] '\n"
            + "Announcements:\n  a: '&bOne %pname%'\n  b: Two\n  c: Three\n";

    /**
     * The section sign that colour codes such as "&3" become in the messages players get.
     */
    private static final String S = "\u00A7";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Players, the console sender and the plug-in's logger all print to System.out, so this buffer
     * collects all of them.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream console = System.out;
    /**
     * Alice and Bob sit in different worlds so that the world filter test can tell them apart.
     */
    private final Player alice = new Player("Alice", new World("world"));
    private final Player bob = new Player("Bob", new World("nether"));
    private Server server;

    @Before
    public void setUp() throws Exception {
        // Autoflush and UTF-8 match how printed decodes the buffer, and the redirect comes before
        // load so the enable log is caught.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        server = new Server(folder.getRoot());
        // The players must be online before load, because announcements go to whoever is online
        // when the task runs.
        server.players.addAll(Arrays.asList(alice, bob));
    }

    @After
    public void tearDown() {
        System.setOut(console);
    }

    private File file(String path) {
        // Server.load gives the plug-in plugins/<name> under the server folder as its data folder.
        return new File(folder.getRoot(), "plugins/SimpleAnnouncer/" + path);
    }

    private void config(String text) throws Exception {
        // file("") is the data folder itself; creating it lets a config be written before the
        // plug-in first runs, and the default config is then not copied over it.
        file("").mkdirs();
        Files.write(file("config.yml").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes config.yml (none when null), enables the plug-in and returns what it printed. */
    private String start(String config) throws Exception {
        if (config != null) {
            config(config);
        }
        // With no config written, the plug-in writes its default files, as the first test checks.
        server.load();
        return printed();
    }

    private String printed() {
        String printed = new String(out.toByteArray(), StandardCharsets.UTF_8);
        // Resetting after decoding makes each later call see only new output.
        out.reset();
        return printed;
    }

    /** Runs the server for the given ticks and returns what it printed. */
    private String run(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            server.tick();
        }
        return printed();
    }

    /** The messages that the player got in the printed lines. */
    private static List<String> to(Player player, String printed) {
        List<String> got = new ArrayList<String>();
        // A line counts when it starts with "to <name>: "; the prefix is the name plus five
        // characters, so "to Bob: Two" gives substring(8), "Two".
        for (String line : printed.split("\n")) {
            if (line.startsWith("to " + player.getName() + ": ")) {
                got.add(line.substring(player.getName().length() + 5));
            }
        }
        return got;
    }

    private String console(String line) {
        // The console sender passes every permission check, so these commands never fall back to
        // the usage line.
        server.dispatchCommand(Bukkit.getConsoleSender(), line);
        return printed();
    }

    @Test
    public void enableWritesTheFilesAndSchedulesAfterTheDelayEveryInterval() throws Exception {
        String log = start(null);
        assertTrue(file("config.yml").exists() && file("languages/en_UK.properties").exists());
        assertTrue(log.contains("Loading SimpleAnnouncer...\n[SimpleAnnouncer] Language loaded.\n"));
        assertTrue(log.contains("[SimpleAnnouncer] SimpleAnnouncer enabled."));
        // Default config: nothing in the first 199 ticks, one message on tick 200, then nothing
        // until tick 1400.
        assertEquals(0, to(alice, run(199)).size());
        assertTrue(to(alice, run(1)).get(0).contains("Welcome, Alice!"));
        assertEquals(0, to(alice, run(1199)).size());
        assertEquals(1, to(alice, run(1)).size());
    }

    @Test
    public void normalModeSendsInConfigOrderAndWrapsAndStopPausesIt() throws Exception {
        start(CONFIG);
        String printed = run(80);
        assertEquals(Arrays.asList(S + "3[A] " + S + "bOne Alice", S + "3[A] Two", S + "3[A] Three", S + "3[A] " + S + "bOne Alice"), to(alice, printed));
        assertEquals(S + "3[A] " + S + "bOne Bob", to(bob, printed).get(0));
        // The console copy keeps %pname% unfilled, as placeholders are filled only for each
        // player.
        assertTrue(printed.startsWith("[SimpleAnnouncer] " + S + "3[A] " + S + "bOne %pname%\n"));
        assertTrue(console("sa stop").contains("Announcements stopped."));
        assertEquals(0, to(alice, run(60)).size());
        console("sa start");
        // Start resumes where stop left off: after a, b, c, a the next one is b, not a.
        assertEquals(Arrays.asList(S + "3[A] Two"), to(alice, run(20)));
    }

    @Test
    public void randomModeDrawsOnlyConfiguredAnnouncements() throws Exception {
        start(CONFIG + "AnnouncementMode: random\n");
        List<String> got = to(alice, run(400));
        // 400 ticks at one every 20 give 20 draws; more than one distinct message shows that the
        // choice varies.
        assertEquals(20, got.size());
        assertTrue(Arrays.asList(S + "3[A] " + S + "bOne Alice", S + "3[A] Two", S + "3[A] Three").containsAll(got));
        assertTrue(new HashSet<String>(got).size() > 1);
    }

    @Test
    public void shuffleModeSendsEachOnceARound() throws Exception {
        // The tag is removed so the messages compare plainly, and the mode is also given in upper
        // case.
        start(CONFIG.replace("&3[A] ", "") + "AnnouncementMode: SHUFFLE\n");
        List<String> got = to(alice, run(120));
        List<String> all = Arrays.asList(S + "bOne Alice", "Two", "Three");
        // Each run of three messages holds all three announcements.
        assertTrue(got.subList(0, 3).containsAll(all) && got.subList(3, 6).containsAll(all));
    }

    @Test
    public void anUnknownModeSendsNothing() throws Exception {
        start(CONFIG + "AnnouncementMode: SIDEWAYS\n");
        assertEquals(0, to(alice, run(60)).size());
    }

    @Test
    public void helpListsTheCommandsAndTheStatus() throws Exception {
        start(CONFIG);
        for (String help : new String[] {console("sa"), console("sa help")}) {
            for (String command : new String[] {"help", "stop", "start", "reload"}) {
                assertTrue(help.contains("/sa " + command));
            }
            assertTrue(help.contains("Announcements are running."));
        }
        console("sa stop");
        assertTrue(console("sa help").contains("Announcements are not running."));
        console("sa start");
    }

    @Test
    public void stopAndStartSayAlreadyAndNeedTheirPermissions() throws Exception {
        start(CONFIG);
        assertTrue(console("sa start").contains("Announcements are already running."));
        alice.performCommand("sa stop");
        assertTrue(printed().contains("to Alice: /sa [help|stop|start|reload]"));
        // Bob still gets an announcement, so the refused stop changed nothing.
        assertEquals(1, to(bob, run(20)).size());
        alice.permissions.add("SimpleAnnouncer.stop");
        alice.performCommand("sa stop");
        assertTrue(printed().contains("to Alice: [" + S + "3SimpleAnnouncer" + S + "f] " + S + "bAnnouncements stopped."));
        assertTrue(console("sa stop").contains("Announcements are already stopped."));
        assertTrue(console("sa start").contains("Announcements started."));
    }

    @Test
    public void reloadTakesTheNewConfigFromTheFirstAnnouncement() throws Exception {
        start(CONFIG);
        to(alice, run(40));
        // Interval 2 and announcement d in place of c; before this, a and b were sent on ticks 1
        // and 21.
        config(CONFIG.replace("Interval: 1", "Interval: 2").replace("c: Three", "d: Four"));
        assertTrue(console("sa reload").contains("SimpleAnnouncer reloaded."));
        List<String> got = to(alice, run(160));
        // The new schedule starts again at a and runs every 40 ticks, so 160 ticks give a, b, d,
        // a.
        assertEquals(Arrays.asList(S + "3[A] " + S + "bOne Alice", S + "3[A] Two", S + "3[A] Four", S + "3[A] " + S + "bOne Alice"), got);
    }

    @Test
    public void worldFilterLetsInPlayersOfAnyListedWorld() throws Exception {
        // a reaches players in world or end (Alice), b only nether (Bob), and c, with no entry,
        // everyone.
        start(CONFIG.replace("&3[A] ", "") + "Worlds:\n  a: [world, end]\n  b: nether\n");
        String printed = run(60);
        assertEquals(Arrays.asList(S + "bOne Alice", "Three"), to(alice, printed));
        assertEquals(Arrays.asList("Two", "Three"), to(bob, printed));
    }

    @Test
    public void permissionFilterNeedsEveryListedPermission() throws Exception {
        alice.permissions.addAll(Arrays.asList("x.one", "x.two"));
        bob.permissions.add("x.one");
        // Alice holds both listed permissions and Bob only one, so in 20 ticks only Alice gets a.
        start(CONFIG + "Permissions:\n  a: [x.one, x.two]\n");
        String printed = run(20);
        assertEquals(1, to(alice, printed).size());
        assertEquals(0, to(bob, printed).size());
    }

    @Test
    public void groupFilterAsksVaultsProviderAlsoAfterReload() throws Exception {
        // Vault must be present as a plug-in and a Permission provider registered before load;
        // this provider puts Alice in every group and Bob only in vip.
        server.plugins.put("Vault", new JavaPlugin());
        server.register(Permission.class, new Permission() {
            @Override
            public boolean playerInGroup(Player player, String group) {
                return player == alice || group.equals("vip");
            }
        });
        // Bob is in vip but not donor and still gets nothing, so every listed group is required.
        start(CONFIG + "Vault:\n  Bother: true\nGroups:\n  a: [vip, donor]\n");
        String beforeReload = run(20);
        console("sa reload");
        // The same result after reload shows that reload looks the provider up again.
        for (String printed : new String[] {beforeReload, run(20)}) {
            assertEquals(1, to(alice, printed).size());
            assertEquals(0, to(bob, printed).size());
        }
    }

    @Test
    public void groupsAreNotCheckedWithoutVault() throws Exception {
        String log = start(CONFIG + "Vault:\n  Bother: true\nGroups:\n  a: [vip]\n");
        assertTrue(log.contains("[SimpleAnnouncer] Vault or its permission provider was not found"));
        // Without Vault the group list is ignored, so Bob gets a.
        assertEquals(1, to(bob, run(20)).size());
    }

    @Test
    public void commandsRunBeforeAndAfterAsThePlayerOrTheConsole() throws Exception {
        // [RB]C: runs as the console before the message, P: runs as the player after it, and a
        // bare line runs as the console after it.
        start(CONFIG + "Commands:\n  a: ['[RB]C:/say before %pname%', 'P:/spawn', 'after']\n");
        String printed = run(20);
        int message = printed.indexOf("to Alice: ");
        assertTrue(printed.indexOf("CONSOLE issued server command: /say before Alice") < message);
        assertTrue(printed.indexOf("Alice issued server command: /spawn") > message);
        assertTrue(printed.indexOf("CONSOLE issued server command: /after") > message);
    }

    @Test
    public void placeholdersAreFilledForEachPlayerAndABadDateFormatFallsBack() throws Exception {
        // Exp 0.5 shows as 50.0 in the first placeholder, and level 0 gives an exp-to-level of 2 *
        // 0 + 7 = 7.
        alice.exp = 0.5F;
        alice.weather = "DOWNFALL";
        alice.lastDamageCause = new Player.Damage("ENTITY_ATTACK");
        // A stormy, thundering world with no weather of Bob's own is expected to read as Thunder.
        bob.getWorld().storm = true;
        bob.getWorld().thundering = true;
        // The $ and backslash in this name check that it is inserted literally, not read as regex
        // replacement syntax.
        Player cy = new Player("Cy$1\\", new World("world"));
        server.players.add(cy);
        String log = start("DelayFromStart: 0\nInterval: 1\nTag: '%pname%: '\nDateFormat: qq\nAnnouncements:\n"
                + "  a: '%pexptolevel%% %pexptolevel% %plastdamage% %pweather%'\n  b: '%date%'\n  c: '%ip%%port%%name%"
                + "%motd%%version%%onlineplayers%%whitelistedplayers%%pdisplayname%%plistname%%pjoindate%%pip%%pfood%"
                + "%phealth%%pworld%%plevel%%ptotalexp%%plastdamageamount%%pflyspeed%%pwalkspeed%'\n");
        // Three announcements, a, b and c, fall on ticks 1, 21 and 41.
        String printed = run(60);
        assertEquals("Alice: 50.0 7 Entity Attack Downfall", to(alice, printed).get(0));
        assertEquals("Bob: 0.0 7 nothing Thunder", to(bob, printed).get(0));
        assertTrue(to(cy, printed).get(0).startsWith("Cy$1\\: "));
        assertTrue(to(alice, printed).get(1).matches("Alice: \\d\\d:\\d\\d .+ \\d\\d/\\d\\d/\\d\\d"));
        assertTrue(printed.contains("[SimpleAnnouncer] The DateFormat qq is not valid; the default is used."));
        // Every server and player placeholder in c is filled, so no percent sign is left.
        assertFalse(to(alice, printed).get(2).contains("%"));
    }

    @Test
    public void languageComesFromTheLocaleFileOrFallsBackToEnglish() throws Exception {
        // There is no fr_FR file yet, so the plug-in falls back to English and still enables.
        assertTrue(start(CONFIG + "Locale: fr_FR\n").contains("SimpleAnnouncer enabled."));
        String english = new String(Files.readAllBytes(file("languages/en_UK.properties").toPath()), StandardCharsets.ISO_8859_1);
        // Properties files are read as ISO-8859-1, so the copy uses that charset and changes only
        // the reload line.
        Files.write(file("languages/fr_FR.properties").toPath(), english.replace("SimpleAnnouncer reloaded.", "SimpleAnnouncer recharge.").getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(console("sa reload").contains("SimpleAnnouncer recharge."));
    }

    @Test
    public void debugLinesAreLoggedOnlyInDebugMode() throws Exception {
        String log = start(CONFIG) + run(20);
        assertFalse(log.contains("[Debug "));
        config(CONFIG + "DebugMode: true\n");
        log = console("sa reload");
        assertTrue(log.contains("] Filling the announcement IDs...") && log.contains("] Announcement IDs filled."));
        // After the reload with DebugMode on, each announcement also logs debug lines.
        assertTrue(run(20).contains("[Debug "));
    }

    @Test
    public void disablingLogsTheDisabledLine() throws Exception {
        start(CONFIG);
        server.disablePlugin(server.getPlugin("SimpleAnnouncer"));
        assertTrue(printed().contains("[SimpleAnnouncer] SimpleAnnouncer disabled."));
    }

}
