/*
 * Answers PlaceholderAPI requests under the timecard identifier. A time_<type> parameter returns
 * the remaining time of the player's live card of that type, formatted by parseTime, or a fixed
 * red message when no live card matches. Any other parameter returns null.
 */
package vip.onetool.time.card;

import java.util.Date;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderHook;

import org.bukkit.entity.Player;

public class TimeCardPlaceholder extends PlaceholderHook {

    private final String identifier = "timecard";

    public boolean hook() {
        return PlaceholderAPI.registerPlaceholderHook(identifier, this);
    }

    @Override
    public String onPlaceholderRequest(Player p, String params) {
        Date now = new Date();
        if (params.startsWith("time_")) {
            for (TimeCard timeCard : TimeCardPlugin.API.getPlayerTimeCards(p)) {
                // Type matching ignores case, so time_Boss and time_boss give the same card.
                String type = params.substring(5);
                if (timeCard.isExpired() || !type.equalsIgnoreCase(timeCard.getType())) {
                    continue;
                }
                long time = timeCard.getEndTime().getTime() - now.getTime();
                return TimeCardPlugin.API.parseTime(time);
            }
            return "§c已过期";
        }
        return null;
    }
}
