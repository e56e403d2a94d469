// Stand-in for a Minecraft server, the host's part only: it enables the plug-in that plugin.yml on
// the classpath names, fires its events, runs its tasks and commands, and takes typed lines:
// join <name> [op] | <name> /<command line> | console /<command line> | click <name> <slot>
// | drag <name> | close <name> | papi <name> <text> | stop
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    public static Server current;

    public final Map<String, Player> players = new ConcurrentHashMap<>();
    public final CommandSender console = new CommandSender("console", true);
    /** Every line printed so far. */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());

    private final ExecutorService main = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService async = Executors.newSingleThreadScheduledExecutor();
    private final List<Runnable> timers = new CopyOnWriteArrayList<>();
    private final List<Consumer<Object>> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, String> usages = new HashMap<>();
    private final boolean clock;
    private JavaPlugin plugin;

    /** Without the clock, repeating tasks run only through runTimers(). */
    public Server(boolean clock) {
        this.clock = clock;
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        Server server = new Server(true);
        server.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.trim().isEmpty()) {
                server.type(line.trim());
            }
        }
        server.stop();
    }

    public void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    public void load() throws Exception {
        current = this;
        Map<?, ?> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.name = (String) description.get("name");
        ((Map<?, ?>) description.get("commands")).forEach((name, command) -> usages.put((String) name, (String) ((Map<?, ?>) command).get("usage")));
        print("[server] enabling " + plugin.name + " " + description.get("version"));
        plugin.enabled = true;
        main.submit(() -> plugin.onEnable()).get();
    }

    public void stop() throws Exception {
        async.shutdown();
        async.awaitTermination(10, TimeUnit.SECONDS);
        main.submit(() -> {
            plugin.enabled = false;
            plugin.onDisable();
        }).get();
        main.shutdown();
        print("[server] stopped");
    }

    /** Runs one typed line on the main thread and waits for it. */
    public void type(String line) throws Exception {
        main.submit(() -> {
            try {
                handle(line);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }).get();
    }

    /** Runs each repeating task once on this thread, then waits for the tasks they handed to the main thread. */
    public void runTimers() throws Exception {
        for (Runnable timer : timers) {
            timer.run();
        }
        main.submit(() -> { }).get();
    }

    private void handle(String line) {
        String[] words = line.split(" ", 3);
        String rest = line.substring(words[0].length()).trim();
        Player player = players.get(words.length > 1 ? words[1] : "");
        switch (words[0]) {
            case "join":
                players.put(words[1], new Player(words[1], words.length > 2 && words[2].equals("op")));
                print("[server] " + words[1] + " joined");
                break;
            case "click":
                int slot = Integer.parseInt(words[2]);
                Inventory open = player.getOpenInventory();
                boolean inside = open != null && slot < open.getSize();
                report(new InventoryClickEvent(player, open, inside ? open : null, inside ? open.getItem(slot) : null), "click " + slot);
                break;
            case "drag":
                report(new InventoryDragEvent(player, player.getOpenInventory()), "drag");
                break;
            case "close":
                player.closeInventory();
                break;
            case "papi":
                print("[" + words[1] + "] papi: " + PlaceholderAPI.setPlaceholders(player, words[2]));
                break;
            default:
                CommandSender sender = words[0].equals("console") ? console : players.get(words[0]);
                dispatch(sender, rest.substring(1));
        }
    }

    private void report(InventoryInteractEvent event, String what) {
        fire(event);
        print("[" + event.getWhoClicked().getName() + "] " + what + (event.isCancelled() ? " cancelled" : " not cancelled"));
    }

    /** The plug-in's commands go to onCommand, with the usage shown when it returns false; any other reaches the server. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        // Unknown commands are printed and still return true in this stub, unlike Bukkit's
        // dispatchCommand, which returns false when no command matches.
        String[] words = commandLine.split(" ");
        String usage = usages.get(words[0].toLowerCase());
        if (usage == null) {
            print("[server] " + sender.getName() + " runs: " + commandLine);
        } else if (!plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(usage);
        }
        return true;
    }

    public void fire(Object event) {
        for (Consumer<Object> handler : handlers) {
            handler.accept(event);
        }
    }

    public void registerEvents(Listener listener, JavaPlugin owner) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(event -> {
                    // Handlers run in registration order with no priorities, and a disabled
                    // owner's handlers are skipped but stay listed, unlike Bukkit, which orders
                    // handlers by priority and unregisters a plug-in's listeners when it is
                    // disabled.
                    if (owner.enabled && method.getParameterTypes()[0].isInstance(event)) {
                        try {
                            method.invoke(listener, event);
                        } catch (ReflectiveOperationException e) {
                            e.getCause().printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /** Every period ticks of 50 ms, off the main thread; a failing pass is printed and the next one runs. */
    public void runTaskTimerAsynchronously(JavaPlugin owner, Runnable task, long delay, long period) {
        Runnable pass = () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        };
        timers.add(pass);
        if (clock) {
            async.scheduleAtFixedRate(pass, delay * 50, period * 50, TimeUnit.MILLISECONDS);
        }
    }

    public void runTask(JavaPlugin owner, Runnable task) {
        // The owner is ignored in this stub, so a task is queued even for a disabled plug-in,
        // unlike Bukkit, which refuses tasks from a disabled plug-in.
        main.execute(task);
    }
}
