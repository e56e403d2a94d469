/*
 * Runs the time card plugin. Card types come from the dungees section of the config, and a MySQL
 * timecard table stores each player's start, end and run flag per type. A one-second async task
 * dispatches each type's end-commands once a card expires and shows a countdown title in the last
 * ten seconds. Players open a menu of their live cards, and one click per opening dispatches that
 * type's start-commands; ops can also check, extend or set card times by command. Every card
 * lookup goes through API, which caches cards and a shared connection for one second.
 */
package vip.onetool.time.card;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class TimeCardPlugin extends JavaPlugin implements Listener {

    /**
     * Set in onEnable; getInstance returns null before that.
     */
    private static TimeCardPlugin timeCardPlugin;

    /**
     * Players whose card menu is open. Their click and drag events are cancelled until the close
     * event removes them.
     */
    private static final Set<Player> openedPlayer = new HashSet<>();

    /**
     * One entry per menu opening. The stored time is never read; a click only checks whether an
     * entry exists.
     */
    private static final Map<Player, Long> colddown = new HashMap<>();

    /**
     * Shared connection; getConnection replaces it once it is a second old.
     */
    private static Connection cacheConn;

    /**
     * When cacheConn was opened, in epoch milliseconds.
     */
    private static long cacheTime;

    /**
     * Cards keyed by player name, '!', and type; cacheCardTimes holds when each one was built.
     */
    private static Map<String, TimeCard> cacheCards = new HashMap<>();

    private static Map<String, Long> cacheCardTimes = new HashMap<>();

    @Override
    public void onEnable() {
        timeCardPlugin = this;
        saveDefaultConfig();
        Bukkit.getPluginManager().registerEvents(this, this);
        new TimeCardPlaceholder().hook();
        // Runs every 20 ticks, about once a second, off the main thread and starting at once. Each
        // card lookup here may hit the one-second cache or reload from the database.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                for (TimeCard timeCard : API.getPlayerTimeCards(player)) {
                    if (timeCard.isExpired() && !timeCard.isRunCommand()) {
                        // The run flag is set and written before the commands are queued, so the
                        // next tick sees the card as handled and does not queue them again.
                        timeCard.setRunCommand(true);
                        // The commands are dispatched back on the main thread through runTask, and
                        // the config is read when that task runs.
                        Bukkit.getScheduler().runTask(this, () -> {
                            // In each entry <player> is replaced by the online player's name, and
                            // the command runs as the console.
                            for (String cmd : getConfig().getStringList("dungees." + timeCard.getType() + ".end-commands")) {
                                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("<player>", player.getName()));
                            }
                        });
                    }
                    if (!timeCard.isExpired()) {
                        // Remaining whole seconds, rounded down: 9500 ms left gives 9.5, then 9.
                        int seconds = (int) Math.floor((timeCard.getEndTime().getTime() - new Date().getTime()) / 1000f);
                        // Titles show only with 1 to 10 seconds left; a card with under a second
                        // left gets none.
                        if (seconds <= 10 && seconds > 0) {
                            // The title is the card item's display name. Fade-in, stay and
                            // fade-out are 5, 10 and 5 ticks, which together match the 20-tick
                            // period, so each run replaces the previous title.
                            player.sendTitle(timeCard.getItem().getItemMeta().getDisplayName(), "§c剩余" + seconds + "秒", 5, 10, 5);
                        }
                    }
                }
            }
        }, 0, 20);
    }

    @Override
    public void onDisable() {
        for (Player player : openedPlayer) {
            player.closeInventory();
        }
        PlaceholderAPI.unregisterPlaceholderHook(this);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!openedPlayer.contains(e.getWhoClicked())) {
            return;
        }
        // Every click by a player with the menu open is cancelled, including clicks in their own
        // inventory, so nothing can be taken or moved.
        e.setCancelled(true);
        // Only clicks in the menu itself go on to start a card.
        if (e.getInventory() != e.getClickedInventory()) {
            return;
        }
        // Clicking an empty slot gives no item and is ignored.
        if (e.getCurrentItem() == null) {
            return;
        }
        for (TimeCard timeCard : API.getPlayerTimeCards((Player) e.getWhoClicked())) {
            // Cards are matched by item display name, ignoring case. The first card that is not
            // expired and not run wins. It uses up the cooldown entry that opening the menu put, so
            // only one click per opening dispatches the start-commands.
            if (timeCard.isExpired() || timeCard.isRunCommand() || !timeCard.getItem().getItemMeta().getDisplayName().equalsIgnoreCase(e.getCurrentItem().getItemMeta().getDisplayName())) {
                continue;
            }
            if (colddown.remove(e.getWhoClicked()) == null) {
                return;
            }
            List<String> commands = getConfig().getStringList("dungees." + timeCard.getType() + ".start-commands");
            System.out.println("commands = " + commands);
            for (String command : commands) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("<player>", e.getWhoClicked().getName()));
            }
            // Stops after the first card handled, so one click starts at most one type.
            break;
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        // Removing the player here ends the click and drag blocking. The cooldown entry stays
        // until the next opening replaces it or a click uses it.
        openedPlayer.remove(e.getPlayer());
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent e) {
        // Drags are cancelled in both inventories, for the same reason as clicks.
        if (openedPlayer.contains(e.getWhoClicked())) {
            e.setCancelled(true);
        }
    }

    public static TimeCardPlugin getInstance() {
        return timeCardPlugin;
    }

    @Override
    public boolean onCommand(final CommandSender sender, Command command, String label, String[] args) {
        // Only players may use the command; the console gets a fixed message.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§控制台别搞搞");
            return true;
        }
        Player p = (Player) sender;
        // Ops get check, add, set, reload and help. Everyone else gets only check and help. Any
        // unknown subcommand falls through to the help text.
        if (sender.isOp()) {
            if (args.length == 0) { // 默认打开
                API.openPlayerTimeCardManage(p);
            } else {
                switch (args[0]) {
                    case "check":
                        // check defaults to the sender and takes an optional player name as its
                        // second argument.
                        OfflinePlayer target = p;
                        if (args.length > 1) {
                            target = Bukkit.getOfflinePlayer(args[1]);
                        }
                        // The list already leaves out expired cards. The isExpired check below
                        // skips one that expired since then, but the total still counts the whole
                        // list.
                        List<TimeCard> timeCards = API.getPlayerTimeCardsIgnoredExpired(target);
                        Date now = new Date();
                        for (TimeCard card : timeCards) {
                            if (card.isExpired()) {
                                continue;
                            }
                            // Each line is the item name, a reset code, then the remaining time
                            // from parseTime.
                            sender.sendMessage(card.getItem().getItemMeta().getDisplayName() + "§r - " + API.parseTime(card.getEndTime().getTime() - now.getTime()));
                        }
                        sender.sendMessage("§9共" + timeCards.size() + "个有效的时卡");
                        break;
                    case "add":
                        // Usage is add <player> <type or *> <minutes>. Any other length returns
                        // false, so Bukkit prints the command's usage text.
                        if (args.length != 4) {
                            return false;
                        }
                        int minutes;
                        try {
                            minutes = Integer.parseInt(args[3]);
                        } catch (NumberFormatException e) {
                            p.sendMessage("§c输入的" + args[3] + "不是数字");
                            return true;
                        }
                        target = Bukkit.getOfflinePlayer(args[1]);
                        int times = 0;
                        // * goes over every configured type, expired cards included. The lookup
                        // inserts rows for types the player lacks, so every type gets the minutes.
                        if ("*".equals(args[2])) {
                            for (TimeCard timeCard : API.getPlayerTimeCards(target)) {
                                now = new Date();
                                // An expired card restarts from now: run flag cleared, start set
                                // to now, end set to now plus the minutes. A live card keeps its
                                // start and gets the minutes added to its end; 30 gives 30 * 60 *
                                // 1000 = 1,800,000 ms.
                                if (timeCard.isExpired()) {
                                    timeCard.setRunCommand(false);
                                    timeCard.setStartTime(now);
                                    timeCard.setEndTime(new Date(now.getTime() + minutes * 60 * 1000L));
                                } else {
                                    timeCard.setEndTime(new Date(timeCard.getEndTime().getTime() + minutes * 60 * 1000L));
                                }
                                times++;
                            }
                        } else {
                            // A type missing from dungees, or one that fails to load, gives null
                            // and an error message.
                            TimeCard timeCard = API.getPlayerTimeCard(target, args[2]);
                            if (timeCard == null) {
                                p.sendMessage("§c" + args[2] + "不存在");
                                return true;
                            }
                            now = new Date();
                            if (timeCard.isExpired()) {
                                timeCard.setRunCommand(false);
                                timeCard.setStartTime(now);
                                timeCard.setEndTime(new Date(now.getTime() + minutes * 60 * 1000L));
                            } else {
                                timeCard.setEndTime(new Date(timeCard.getEndTime().getTime() + minutes * 60 * 1000L));
                            }
                            times++;
                        }
                        p.sendMessage("§a增加成功，共增加" + times + "个时卡");
                        break;
                    case "set":
                        // set takes the same arguments as add. The new end is always now plus the
                        // minutes, live cards included: 5 on a card with an hour left leaves five
                        // minutes.
                        if (args.length != 4) {
                            return false;
                        }
                        try {
                            minutes = Integer.parseInt(args[3]);
                        } catch (NumberFormatException e) {
                            p.sendMessage("§c输入的" + args[3] + "不是数字");
                            return true;
                        }
                        target = Bukkit.getOfflinePlayer(args[1]);
                        times = 0;
                        if ("*".equals(args[2])) {
                            for (TimeCard timeCard : API.getPlayerTimeCards(target)) {
                                now = new Date();
                                // As in add, an expired card also gets a new start and a cleared
                                // run flag, so its end-commands can fire again.
                                if (timeCard.isExpired()) {
                                    timeCard.setRunCommand(false);
                                    timeCard.setStartTime(now);
                                    timeCard.setEndTime(new Date(now.getTime() + minutes * 60 * 1000L));
                                } else {
                                    timeCard.setEndTime(new Date(now.getTime() + minutes * 60 * 1000L));
                                }
                                times++;
                            }
                        } else {
                            TimeCard timeCard = API.getPlayerTimeCard(target, args[2]);
                            if (timeCard == null) {
                                p.sendMessage("§c" + args[2] + "不存在");
                                return true;
                            }
                            now = new Date();
                            if (timeCard.isExpired()) {
                                timeCard.setRunCommand(false);
                                timeCard.setStartTime(now);
                                timeCard.setEndTime(new Date(now.getTime() + minutes * 60 * 1000L));
                            } else {
                                timeCard.setEndTime(new Date(now.getTime() + minutes * 60 * 1000L));
                            }
                            times++;
                        }
                        // set reports the same success text as add.
                        p.sendMessage("§a增加成功，共增加" + times + "个时卡");
                        break;
                    case "reload":
                        // Reloading changes which types exist and their commands. Cached cards are
                        // still returned until a second after they were built.
                        reloadConfig();
                        p.sendMessage("§a重载成功");
                        break;
                    case "help":
                    default:
                        // The help text is a string list from the config, sent line by line.
                        p.sendMessage(getConfig().getStringList("message.admin-help").toArray(new String[0]));
                }
            }
        } else {
            // Non-ops open the same menu when they give no arguments.
            if (args.length == 0) {
                API.openPlayerTimeCardManage(p);
            } else {
                switch (args[0]) {
                    case "check":
                        // Non-ops can check only their own cards.
                        List<TimeCard> timeCards = API.getPlayerTimeCardsIgnoredExpired(p);
                        Date now = new Date();
                        for (TimeCard card : timeCards) {
                            if (card.isExpired()) {
                                continue;
                            }
                            sender.sendMessage(card.getItem().getItemMeta().getDisplayName() + "§r - " + API.parseTime(card.getEndTime().getTime() - now.getTime()));
                        }
                        sender.sendMessage("§9共" + timeCards.size() + "个有效的时卡");
                        break;
                    case "help":
                    default:
                        p.sendMessage(getConfig().getStringList("message.player-help").toArray(new String[0]));
                }
            }
        }
        return true;
    }

    /**
     * Static entry points shared by commands, events, the async task and the placeholder. The card
     * lookup synchronizes on this class, the same lock the TimeCard setters take.
     */
    public static class API {

        public static void openPlayerTimeCardManage(Player p) {
            FileConfiguration main = TimeCardPlugin.getInstance().getConfig();
            // Only live cards go in the menu, in config key order, one per slot from slot 0.
            List<TimeCard> timeCards = getPlayerTimeCardsIgnoredExpired(p);
            if (timeCards.size() == 0) {
                p.sendMessage(main.getString("message.no-time-card"));
                return;
            }
            // The inventory is sized in whole rows and capped at six: 10 cards give ceil(10 / 9.0)
            // = 2 rows, so 18 slots.
            Inventory inv = Bukkit.createInventory(p, Math.min((int) Math.ceil(timeCards.size() / 9.0) * 9, 54), main.getString("message.inventory-title"));
            for (int i = 0; i < timeCards.size(); i++) {
                inv.setItem(i, timeCards.get(i).getItem());
            }
            p.openInventory(inv);
            // Registering the player and arming the cooldown after opening is what lets the click
            // handler act on this menu.
            openedPlayer.add(p);
            colddown.put(p, System.currentTimeMillis());
        }

        /**
         * Returns the cached card if it was built less than 1000 ms ago. Types not under dungees
         * give null, and so does a SQL error or a failed connection. Synchronized on API.class, the
         * lock that every user of getConnection() holds, as the async task calls it too.
         */
        public static synchronized TimeCard getPlayerTimeCard(OfflinePlayer p, String type) {
            // Player name and type joined with '!', the key for both cacheCards and
            // cacheCardTimes.
            String key = p.getName() + "!" + type;
            // A missing build time reads as 0, so a key never built always misses the cache.
            if ((System.currentTimeMillis() - cacheCardTimes.getOrDefault(key, 0L) < 1000) && cacheCards.containsKey(key)) {
                return cacheCards.get(key);
            }
            ConfigurationSection dungees = TimeCardPlugin.getInstance().getConfig().getConfigurationSection("dungees");
            // Unconfigured types stop here, before any connection is used.
            if (!dungees.contains(type)) {
                return null;
            }
            Connection conn = TimeCardPlugin.getInstance().getConnection();
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                if (conn == null) {
                    return null;
                }
                String sql = "SELECT * FROM timecard WHERE player=? AND dungee=?;";
                // A scrollable result lets last() and getRow() count the matches; getRow() is 0
                // when there are none.
                PreparedStatement statement = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                statement.setString(1, p.getName());
                statement.setString(2, type);
                ResultSet resultSet = statement.executeQuery();
                resultSet.last();
                // Defaults for a new row: start and end at the epoch and the run flag set. The new
                // card therefore counts as expired, and the async task never fires its
                // end-commands.
                boolean isRunCommand = true;
                Date start = new Date(0);
                Date end = new Date(0);
                if (resultSet.getRow() == 0) {
                    // The inserted row stores those same defaults, formatted as text, with isrun
                    // 1.
                    sql = "INSERT INTO timecard (player, dungee, starttime, endtime, isrun) VALUES (?, ?, ?, ?, 1)";
                    PreparedStatement insert = conn.prepareStatement(sql);
                    insert.setString(1, p.getName());
                    insert.setString(2, type);
                    insert.setString(3, sdf.format(start));
                    insert.setString(4, sdf.format(end));
                    insert.execute();
                    insert.close();
                    resultSet.close();
                } else {
                    // An existing row supplies the stored times and flag; if several rows match,
                    // last() leaves the cursor on the final one.
                    start = resultSet.getTimestamp("starttime");
                    end = resultSet.getTimestamp("endtime");
                    isRunCommand = resultSet.getInt("isrun") == 1;
                }

                Material itemType;
                try {
                    // Any failure to resolve the configured material, such as an unknown or
                    // missing name, falls back to a diamond sword and prints the value.
                    itemType = Material.valueOf(dungees.getString(type + ".item.type"));
                } catch (Exception e) {
                    itemType = Material.DIAMOND_SWORD;
                    System.err.println(dungees.getString(type + ".item.type") + "不存在");
                }
                ItemStack item = new ItemStack(itemType);
                ItemMeta meta = item.getItemMeta();
                meta.setDisplayName(dungees.getString(type + ".item.name"));
                List<String> lore = dungees.getStringList(type + ".item.lore");
                // Appends the remaining time at build time as the last lore line; the line is not
                // updated until the card is rebuilt.
                lore.add(parseTime(end.getTime() - new Date().getTime()));
                meta.setLore(lore);
                item.setItemMeta(meta);
                statement.close();
                // Only a fully built card is cached. Null results are not cached, so they are
                // retried on every call.
                cacheCardTimes.put(key, System.currentTimeMillis());
                TimeCard timeCard = new TimeCard(p, type, start, end, isRunCommand, item);
                cacheCards.put(key, timeCard);
                return timeCard;
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Lists every configured type that loads, expired ones included, in config key order. Each
         * lookup may insert a row for a type the player lacks.
         */
        public static List<TimeCard> getPlayerTimeCards(OfflinePlayer p) {
            ConfigurationSection dungees = TimeCardPlugin.getInstance().getConfig().getConfigurationSection("dungees");
            List<TimeCard> timeCards = new ArrayList<>();
            for (String key : dungees.getKeys(false)) {
                TimeCard timeCard = getPlayerTimeCard(p, key);
                if (timeCard != null) {
                    timeCards.add(timeCard);
                }
            }
            return timeCards;
        }

        /**
         * Lists cards in config key order, leaving out cards that are expired or failed to load.
         */
        public static List<TimeCard> getPlayerTimeCardsIgnoredExpired(OfflinePlayer p) {
            ConfigurationSection dungees = TimeCardPlugin.getInstance().getConfig().getConfigurationSection("dungees");
            List<TimeCard> timeCards = new ArrayList<>();
            for (String key : dungees.getKeys(false)) {
                TimeCard timeCard = getPlayerTimeCard(p, key);
                if (timeCard == null || timeCard.isExpired()) {
                    continue;
                }
                timeCards.add(timeCard);
            }
            return timeCards;
        }

        /**
         * Splits milliseconds into days, hours, minutes and seconds by taking off one unit at a
         * time, then leaves out leading units that are zero. For example, 90,061,000 ms gives
         * 90061 s, then 1501 min and 1 s, then 25 h and 1 min, then 1 day and 1 h, so every count
         * is 1 and the text is dark green (§2).
         */
        public static String parseTime(long time) {
            // Integer division drops partial seconds.
            int seconds = (int) (time / 1000);
            int minutes = (int) Math.floor(seconds / 60.0);
            seconds -= minutes * 60;
            int hours = (int) Math.floor(minutes / 60.0);
            minutes -= hours * 60;
            int day = (int) Math.floor(hours / 24.0);
            hours -= day * 24;
            if (day > 0) {
                return "§2" + day + "天" + hours + "小时" + minutes + "分钟" + seconds + "秒";
            }
            // The color code follows the largest unit shown: green with hours, yellow with minutes
            // only, dark red with seconds only.
            if (hours > 0) {
                return "§a" + hours + "小时" + minutes + "分钟" + seconds + "秒";
            }
            if (minutes > 0) {
                return "§e" + minutes + "分钟" + seconds + "秒";
            }
            return "§4" + seconds + "秒";
        }

    }

    /**
     * Reuses one connection for up to one second after it was opened. After that, the old
     * connection is closed and a new one is opened. Returns null if connecting fails. Callers hold
     * the API.class lock while they use the connection, so it is never closed under another thread.
     */
    public Connection getConnection() {
        // Within a second of opening, the open connection is returned as is; if it is closed, the
        // code falls through and opens a new one.
        if (cacheConn != null && System.currentTimeMillis() - cacheTime < 1000) {
            try {
                if (!cacheConn.isClosed()) {
                    return cacheConn;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // A connection older than a second is closed before it is replaced; one found closed
        // inside the window is replaced without closing it.
        if (cacheConn != null && System.currentTimeMillis() - cacheTime >= 1000) {
            try {
                cacheConn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        try {
            // Loads the MySQL Connector/J driver class; if the class is missing, the error is only
            // printed and the method goes on.
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Host, port and database come from the mysql config section. SSL is off, public key
        // retrieval is allowed, and the server time zone is PRC.
        String url = "jdbc:mysql://#host:#port/#database?useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=PRC".replace("#host", getConfig().getString("mysql.host")).replace("#port", getConfig().getInt("mysql.port") + "").replace("#database", getConfig().getString("mysql.database"));
        try {
            // The time is taken before connecting, so the one-second reuse window starts at the
            // attempt.
            cacheTime = System.currentTimeMillis();
            cacheConn = DriverManager.getConnection(url, getConfig().getString("mysql.user"), getConfig().getString("mysql.password"));
            return cacheConn;
        } catch (SQLException e) {
            // A failed connect is printed and null is returned. Every caller in this document
            // treats null as no database and skips its work.
            e.printStackTrace();
        }
        return null;
    }
}
