/*
 * Drives the plug-in through typed server lines and checks the printed output for its commands,
 * menu, placeholder, repeating task and time formatting. Before each test the config file is
 * deleted, so enabling copies the packaged one again, and then an op player p and a plain player
 * p+"x" join. After each test the server stops, which disables the plug-in. The helper run clears
 * the shared printed list before typing, so each call returns only its own lines. Each typed line
 * finishes on the main thread before the next one starts.
 */
package vip.onetool.time.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Server;

/**
 * Each test enables the plug-in in a fresh stand-in server on the MariaDB of setup-db.sh, with
 * fresh player names (rows stay in the table). The repeating task runs only through runTimers().
 */
class TimeCardPluginTest {

    private static final Path CONFIG = Paths.get("plugins", "TimeCard", "config.yml");
    /**
     * Base-36 text of the start time, so names from this run never clash with rows left by an
     * earlier run.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    private static int players;

    /**
     * players is static and bumped here, and JUnit builds a new instance per test, so the first
     * test built gets suffix _0, the next _1, and so on.
     */
    private final String p = "p" + RUN + "_" + players++;
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // Deleting the file makes saveDefaultConfig copy the packaged config.yml again, which
        // undoes the edits made by the reload and password tests.
        Files.deleteIfExists(CONFIG);
        server = new Server(false);
        server.load();
        // p joins as op and p+"x" as a plain player; the help and check tests rely on that split.
        run("join " + p + " op", "join " + p + "x");
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    private String run(String... lines) throws Exception {
        // Cleared first so the result holds only the lines this call produced.
        server.printed.clear();
        for (String line : lines) {
            server.type(line);
        }
        return String.join("\n", server.printed);
    }

    @Test
    void enableSavesConfigAndRegistersPlaceholder() throws Exception {
        assertTrue(Files.exists(CONFIG));
        // p has no card yet, so the expired text proves the hook was registered at enable.
        assertTrue(run("papi " + p + " %timecard_time_dragon%").endsWith("papi: §c已过期"));
    }

    @Test
    void menuOpensWithActiveCardsOnly() throws Exception {
        String none = run(p + " /timecard");
        assertTrue(none.contains("§c你没有有效的时卡"));
        assertFalse(none.contains("opens"));
        String menu = run(p + " /timecard add " + p + " tower 5", p + " /timecard");
        // A 9-slot menu with the tower card in slot 0, and no dragon card because p holds none.
        assertTrue(menu.contains("opens §9我的时卡 (9 slots)\n  0: BLAZE_ROD §c烈焰塔时卡 [§7点击进入烈焰塔副本"));
        assertFalse(menu.contains("龙穴"));
    }

    @Test
    void menuClickRunsStartCommandsUntilClosed() throws Exception {
        // * adds every configured card, so the menu holds two items.
        run(p + " /timecard add " + p + " * 5", p + " /timecard");
        String click = run("click " + p + " 1");
        // The console command is printed during the click event, directly before the cancelled
        // report.
        assertTrue(click.contains("console runs: tp " + p + " -1000 80 -1000\n[" + p + "] click 1 cancelled"));
        // A second click on the same slot must run nothing.
        assertFalse(run("click " + p + " 1").contains("runs:"));
        // Slot 5 is empty and a drag carries no item, so neither runs a command, yet the drag is
        // still cancelled.
        assertFalse(run("click " + p + " 5", "drag " + p).contains("runs:"));
        assertTrue(server.printed.contains("[" + p + "] drag cancelled"));
        // Once the menu is closed, clicks stay uncancelled.
        assertTrue(run("close " + p, "click " + p + " 0").endsWith("click 0 not cancelled"));
    }

    @Test
    void checkListsActiveCardsWithTimeLeft() throws Exception {
        run(p + " /timecard add " + p + "x dragon 5");
        // Just under five minutes are left after the add, which shows as 4 minutes and 5x seconds.
        String expected = "§6龙穴时卡§r - §e4分钟5";
        assertTrue(run(p + "x /timecard check").contains(expected));
        String check = run(p + " /timecard check " + p + "x");
        assertTrue(check.contains(expected) && check.endsWith("§9共1个有效的时卡"));
        // The database refuses the login: no card loads, and check lists none.
        String config = new String(Files.readAllBytes(CONFIG), StandardCharsets.UTF_8);
        // With a wrong password, the database login at reload fails.
        Files.write(CONFIG, config.replace("password: timecard", "password: wrong").getBytes(StandardCharsets.UTF_8));
        run(p + " /timecard reload");
        Thread.sleep(1100);
        assertEquals("[" + p + "x] §9共0个有效的时卡", run(p + "x /timecard check"));
    }

    @Test
    void addRestartsExpiredAndExtendsActiveCards() throws Exception {
        assertTrue(run(p + " /timecard add " + p + " dragon 5").endsWith("§a增加成功，共增加1个时卡"));
        run(p + " /timecard add " + p + " dragon 5");
        // The second add extends instead of restarting: 5 + 5 minutes, less the elapsed time,
        // shows as 9 minutes 5x seconds.
        assertTrue(run(p + " /timecard check").contains("龙穴时卡§r - §e9分钟5"));
        // * counts one card for each configured entry, here two.
        assertTrue(run(p + " /timecard add " + p + " * 1").endsWith("共增加2个时卡"));
        assertTrue(run(p + " /timecard add " + p + " dragon x").endsWith("§c输入的x不是数字"));
        assertTrue(run(p + " /timecard add " + p + " nope 1").endsWith("§cnope不存在"));
        assertTrue(run(p + " /timecard add " + p + " dragon").contains("§c用法: /timecard"));
    }

    @Test
    void setEndsMinutesFromNowAndIsStored() throws Exception {
        // set replaces the end with two minutes from now, even on the 30-minute dragon card.
        run(p + " /timecard add " + p + " dragon 30", p + " /timecard set " + p + " * 2");
        Thread.sleep(1100);
        String check = run(p + " /timecard check");
        // 120 s less about 1.1 s shows as 1 minute 5x seconds on both cards.
        assertTrue(check.contains("龙穴时卡§r - §e1分钟5") && check.contains("烈焰塔时卡§r - §e1分钟5"));
    }

    @Test
    void reloadReadsEditedConfig() throws Exception {
        String config = new String(Files.readAllBytes(CONFIG), StandardCharsets.UTF_8);
        Files.write(CONFIG, config.replace("§c你没有有效的时卡", "none left").getBytes(StandardCharsets.UTF_8));
        assertTrue(run(p + " /timecard reload", p + " /timecard").endsWith("§a重载成功\n[" + p + "] none left"));
    }

    @Test
    void helpDependsOnOpAndConsoleIsRefused() throws Exception {
        assertTrue(run(p + " /timecard help").contains("/timecard reload"));
        // An unknown subcommand falls back to the op help.
        assertTrue(run(p + " /timecard what").contains("/timecard reload"));
        // A non-op trying add gets the player help, which lists check but not reload.
        String player = run(p + "x /timecard add " + p + " dragon 5");
        assertTrue(player.contains("/timecard check") && !player.contains("reload"));
        assertEquals("[console] §控制台别搞搞", run("console /timecard"));
    }

    @Test
    void repeatingTaskRunsEndCommandsOnceAndShowsCountdown() throws Exception {
        // -1 minutes makes the card already expired, so the first pass runs its end command.
        run(p + " /timecard add " + p + " dragon -1");
        server.printed.clear();
        server.runTimers();
        server.runTimers();
        // Two passes but exactly one end command: an expired card's end commands run once.
        assertEquals(1, server.printed.stream().filter(line -> line.equals("[server] console runs: tp " + p + " 0 80 0")).count());
        // 5900 ms ahead shows as 5 seconds in the title, so the partial second is dropped.
        TimeCardPlugin.API.getPlayerTimeCard(Bukkit.getOfflinePlayer(p), "tower").setEndTime(new Date(System.currentTimeMillis() + 5900));
        server.printed.clear();
        server.runTimers();
        assertEquals("[" + p + "] title: §c烈焰塔时卡 / §c剩余5秒", String.join("\n", server.printed));
    }

    @Test
    void placeholderShowsTimeLeftOrExpired() throws Exception {
        run(p + " /timecard add " + p + " dragon 5");
        // Card ids match regardless of case; a card p lacks and an unknown id both give the
        // expired text.
        String papi = run("papi " + p + " %timecard_time_DRAGON% %timecard_time_tower% %timecard_time_nope%");
        assertTrue(papi.matches(".*papi: §e4分钟5\\d秒 §c已过期 §c已过期"));
    }

    @Test
    void disableClosesMenuAndRemovesPlaceholder() throws Exception {
        run(p + " /timecard add " + p + " dragon 5", p + " /timecard");
        Server stopped = server;
        // Cleared so the after-each hook does not stop this server a second time.
        server = null;
        stopped.printed.clear();
        stopped.stop();
        assertTrue(stopped.printed.contains("[" + p + "] closes the inventory"));
        // With the hook gone, the placeholder stays as typed.
        assertEquals("%timecard_time_dragon%", PlaceholderAPI.setPlaceholders(null, "%timecard_time_dragon%"));
    }

    @Test
    void parseTimeFollowsLargestUnit() {
        // 90061000 ms = 86400000 + 3600000 + 60000 + 1000, so 1 day, 1 hour, 1 minute and 1
        // second.
        assertEquals("§21天1小时1分钟1秒", TimeCardPlugin.API.parseTime(90061000));
        assertEquals("§a1小时1分钟1秒", TimeCardPlugin.API.parseTime(3661000));
        // The leftover 999 ms are dropped, leaving 1 minute and 1 second.
        assertEquals("§e1分钟1秒", TimeCardPlugin.API.parseTime(61999));
        assertEquals("§41秒", TimeCardPlugin.API.parseTime(1000));
    }
}
