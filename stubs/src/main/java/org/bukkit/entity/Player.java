// Stand-in for the Bukkit/Spigot server: a player, online or not. What it receives is printed with its name.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class Player extends OfflinePlayer implements CommandSender {
    public class Spigot {
        public void sendMessage(BaseComponent component) {
            Player.this.sendMessage(ComponentSerializer.toString(component));
        }
    }

    private final Server server;
    private final Spigot spigot = new Spigot();
    private boolean online;
    private InetSocketAddress address;
    private Location location;
    private GameMode gameMode;
    private long firstPlayed;

    public Player(Server server, UUID uuid, String name) {
        super(uuid, name);
        this.server = server;
    }

    public void connect(InetSocketAddress address, Location location, GameMode gameMode) {
        this.online = true;
        this.address = address;
        this.location = location;
        this.gameMode = gameMode;
        this.firstPlayed = firstPlayed == 0 ? System.currentTimeMillis() : firstPlayed;
    }

    public void disconnect() {
        online = false;
    }

    public boolean isOnline() {
        return online;
    }

    /** Text starting with "/" runs a command after its event; other text is chat to every player. */
    public void chat(String text) {
        if (text.startsWith("/")) {
            server.getPluginManager().callEvent(new PlayerCommandPreprocessEvent(this, text));
            server.dispatchCommand(this, text.substring(1));
        } else {
            server.getPluginManager().callEvent(new AsyncPlayerChatEvent(this, text));
            server.broadcastMessage("<" + getName() + "> " + text);
        }
    }

    public void kickPlayer(String message) {
        server.kick(this, message);
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("to " + getName() + ": " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return isOp();
    }

    public Spigot spigot() {
        return spigot;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public Location getLocation() {
        return location;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public long getFirstPlayed() {
        return firstPlayed;
    }

    public long getPlayerTime() {
        return server.getWorlds().get(0).getTime();
    }

    public double getHealth() {
        return 20;
    }

    public int getFoodLevel() {
        return 20;
    }

    public float getExhaustion() {
        return 0;
    }

    public int getLevel() {
        return 0;
    }

    public float getExp() {
        return 0;
    }

    public int getTotalExperience() {
        return 0;
    }
}
