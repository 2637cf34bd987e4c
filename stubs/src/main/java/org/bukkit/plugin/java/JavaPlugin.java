// Stand-in for the Bukkit/Spigot server: a plug-in's main class, and the loader that builds it from its jar.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private static String loading;
    private final Server server = Bukkit.getServer();
    private final File dataFolder = new File(server.getWorldContainer(), "plugins/" + loading);
    private final Map<String, Command> commands = new HashMap<>();
    private FileConfiguration config;

    /** Reads plugin.yml from the jar (or folder), builds its main class with its commands, then calls onLoad. */
    @SuppressWarnings("unchecked")
    public static JavaPlugin load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, JavaPlugin.class.getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        loading = (String) yml.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        ((Map<String, Object>) yml.getOrDefault("commands", Map.of())).keySet().forEach(name -> plugin.commands.put(name, new Command(name)));
        plugin.onLoad();
        return plugin;
    }

    public Server getServer() {
        return server;
    }

    public Command getCommand(String name) {
        return commands.get(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            config = new FileConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save();
        } catch (IOException e) {
            LogManager.getRootLogger().error("Could not save config.yml of " + dataFolder.getName(), e);
        }
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
