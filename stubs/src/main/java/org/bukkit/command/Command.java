// Stand-in for Bukkit's Command: the plug-in's command as handed to onCommand.
package org.bukkit.command;

public class Command {
}
