/*
 * Holds one player's time card for one configured type: its start and end times, whether its end
 * commands have run, and the menu item that shows it. The getters read only memory. Each setter
 * first changes its field and then writes that one column to the timecard row matched by player
 * name and type. Instances can only be made inside this package, and the lookup in
 * TimeCardPlugin.API caches the ones it builds, so a setter call also changes what later cached
 * lookups return.
 */
package vip.onetool.time.card;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;

public class TimeCard {

    private final OfflinePlayer player;

    /**
     * The key under dungees in the config; together with the player name it picks the row through
     * the dungee column.
     */
    private final String type;

    private Date startTime;
    private Date endTime;
    /**
     * Set once the end commands for the current expiry have been queued, and also on a newly
     * inserted row; an admin restarting an expired card clears it.
     */
    private boolean isRun;
    /**
     * Built once per lookup, so its last lore line with the remaining time is a snapshot from when
     * the card was loaded.
     */
    private final ItemStack item;

    TimeCard(OfflinePlayer player, String type, Date startTime, Date endTime, boolean isRun, ItemStack item) {
        this.player = player;
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
        this.isRun = isRun;
        this.item = item;
    }

    public OfflinePlayer getPlayer() {
        return player;
    }

    public String getType() {
        return type;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public boolean isRunCommand() {
        return isRun;
    }

    /**
     * The field changes before the UPDATE runs. If the SQL fails, the trace is printed and the
     * in-memory value stays changed. Times are stored as "yyyy-MM-dd HH:mm:ss" text, so
     * milliseconds are dropped. The setters use the connection under the API.class lock, as
     * getPlayerTimeCard does, so that getConnection() does not close it under another thread.
     */
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
        synchronized (TimeCardPlugin.API.class) {
            Connection connection = TimeCardPlugin.getInstance().getConnection();
            try {
                if (connection == null) {
                    return;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                PreparedStatement statement = connection.prepareStatement("UPDATE timecard SET endtime=? WHERE player=? AND dungee=?");
                statement.setString(1, sdf.format(endTime));
                statement.setString(2, getPlayer().getName());
                statement.setString(3, getType());
                statement.execute();
                statement.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same write path as setEndTime: the field changes first, then the starttime column is updated
     * under the API.class lock.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
        synchronized (TimeCardPlugin.API.class) {
            Connection connection = TimeCardPlugin.getInstance().getConnection();
            try {
                if (connection == null) {
                    return;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                PreparedStatement statement = connection.prepareStatement("UPDATE timecard SET starttime=? WHERE player=? AND dungee=?");
                statement.setString(1, sdf.format(startTime));
                statement.setString(2, getPlayer().getName());
                statement.setString(3, getType());
                statement.execute();
                statement.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public void setRunCommand(boolean run) {
        isRun = run;
        synchronized (TimeCardPlugin.API.class) {
            Connection connection = TimeCardPlugin.getInstance().getConnection();
            try {
                if (connection == null) {
                    return;
                }
                PreparedStatement statement = connection.prepareStatement("UPDATE timecard SET isrun=? WHERE player=? AND dungee=?");
                // isrun is sent as the text "1" or "0"; the lookup reads it back with getInt and
                // treats only 1 as run.
                statement.setString(1, (run ? 1 : 0) + "");
                statement.setString(2, getPlayer().getName());
                statement.setString(3, getType());
                statement.execute();
                statement.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isExpired() {
        // True only once the end time is strictly before now, so a card ending this very
        // millisecond still counts as live. A new row gets an epoch end time, so it counts as
        // expired from the start.
        return endTime.before(new Date());
    }

    public ItemStack getItem() {
        return item;
    }

}
