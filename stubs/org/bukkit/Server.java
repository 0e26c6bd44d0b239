package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the game server, which is not rebuilt here. It loads the plug-in as a server does,
 * from plugin.yml on the class path, runs its commands and repeating tasks, and also plays the
 * scheduler, the plugin manager and the services manager.
 *
 * main runs it: each argument is an online player, "name" or "name@world"; each line on standard
 * input runs as a console command; "stop", or the end of input, disables the plug-in and exits.
 */
public class Server {

    public final List<Player> players = new ArrayList<Player>();
    final Set<Player> whitelist = new HashSet<Player>();
    public final Map<String, Plugin> plugins = new HashMap<String, Plugin>();
    final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }
    };
    private final File folder;
    private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();
    private final Map<Integer, Task> tasks = new LinkedHashMap<Integer, Task>();
    private int lastTaskId;
    private Map<String, Map<String, String>> commands;
    private JavaPlugin plugin;
    private long ticks;

    /**
     * @param folder the folder the server runs in; the plug-in's data folder is plugins/<name> in it
     */
    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        for (String arg : args) {
            String[] nameAndWorld = arg.split("@", 2);
            server.players.add(new Player(nameAndWorld[0], new World(nameAndWorld.length > 1 ? nameAndWorld[1] : "world")));
        }
        server.load();
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread console = new Thread() {
            @Override
            public void run() {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                lines.add("stop");
            }
        };
        console.setDaemon(true);
        console.start();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.trim().equalsIgnoreCase("stop")) {
                    server.disablePlugin(server.plugin);
                    System.exit(0);
                }
                server.dispatchCommand(server.console, line);
            }
            server.tick();
            Thread.sleep(50);
        }
    }

    /**
     * Reads plugin.yml, creates its main class, gives it its data folder and enables it.
     */
    @SuppressWarnings("unchecked")
    public void load() throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        String name = (String) description.get("name");
        commands = (Map<String, Map<String, String>>) description.get("commands");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).newInstance();
        plugin.init(name, new File(folder, "plugins/" + name));
        plugins.put(name, plugin);
        plugin.onEnable();
    }

    /**
     * Runs the repeating tasks that are due: each first runs after its delay, then every period.
     * The server calls it 20 times a second.
     */
    public void tick() {
        ticks++;
        for (Task task : new ArrayList<Task>(tasks.values())) {
            if (tasks.containsValue(task) && ticks >= task.next) {
                task.next = ticks + Math.max(1, task.period);
                task.runnable.run();
            }
        }
    }

    /**
     * Runs a command that plugin.yml declares through the plug-in, sending its usage when the
     * plug-in returns false; any other command line is only logged.
     */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        Map<String, String> command = commands.get(words[0].toLowerCase());
        if (command == null) {
            System.out.println(sender.getName() + " issued server command: /" + line);
        } else if (!plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.get("usage"));
        }
    }

    public Player[] getOnlinePlayers() {
        return players.toArray(new Player[0]);
    }

    public String getIp() {
        return "";
    }

    public int getPort() {
        return 25565;
    }

    public String getMotd() {
        return "A stand-in server";
    }

    public Server getScheduler() {
        return this;
    }

    public Server getPluginManager() {
        return this;
    }

    public int scheduleSyncRepeatingTask(Plugin owner, Runnable task, long delay, long period) {
        tasks.put(++lastTaskId, new Task(task, ticks + delay, period));
        return lastTaskId;
    }

    public void cancelTask(int id) {
        tasks.remove(id);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void disablePlugin(Plugin plugin) {
        plugins.values().remove(plugin);
        plugin.onDisable();
    }

    public <T> void register(Class<T> service, T provider) {
        services.put(service, provider);
    }

    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return services.containsKey(service) ? new RegisteredServiceProvider<T>(service.cast(services.get(service))) : null;
    }

    private static class Task {

        final Runnable runnable;
        long next;
        final long period;

        Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }

    }

}
