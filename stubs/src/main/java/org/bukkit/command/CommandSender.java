// Stand-in for Bukkit's CommandSender: whoever runs a command; what it receives is printed.
package org.bukkit.command;

import standin.Server;

public class CommandSender {

    private final String name;
    private final boolean op;

    public CommandSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    public void sendMessage(String... messages) {
        for (String message : messages) {
            Server.current.print("[" + name + "] " + message);
        }
    }
}
