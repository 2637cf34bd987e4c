package net.melvira.main;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.json.JSONArray;

/**
 * Forwards player, chat and command events to ServerHandler. Join, quit and kick also send a chat
 * notice with "ca-static-notice" in the name and id slots.
 */
public class MelviRaListener implements Listener {

    private final ServerHandler sh;

    public MelviRaListener(ServerHandler sh) {
        this.sh = sh;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // getHostName on the socket address may do a reverse DNS lookup. The last argument is 4
        // for ops, otherwise 0.
        this.sh.playerJoin(event.getPlayer().getName(), event.getPlayer().getUniqueId(), event.getPlayer().getAddress().getHostName(), event.getPlayer().isOp(), event.getPlayer().isWhitelisted(), event.getPlayer().isOp() ? 4 : 0);
        this.sh.chatMessage(new JSONArray(new Object[]{"ca-static-notice", "ca-static-notice", event.getPlayer().getName() + " joined the game"}));
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        this.sh.playerQuit(event.getPlayer().getUniqueId(), event.getPlayer().getName());
        this.sh.chatMessage(new JSONArray(new Object[]{"ca-static-notice", "ca-static-notice", event.getPlayer().getName() + " left the game"}));
    }

    @EventHandler
    public void onPlayerKick(PlayerKickEvent event) {
        this.sh.playerKick(event.getPlayer().getUniqueId(), event.getPlayer().getName(), event.getPlayer().isBanned());
        // A kick sends the same "left the game" text as a normal quit.
        this.sh.chatMessage(new JSONArray(new Object[]{"ca-static-notice", "ca-static-notice", event.getPlayer().getName() + " left the game"}));
    }

    /**
     * AsyncPlayerChatEvent can fire off the main thread, so chatMessage may be called
     * concurrently.
     */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // Element order is name, UUID, message, matching the notice arrays above.
        this.sh.chatMessage(new JSONArray(new Object[]{event.getPlayer().getName(), event.getPlayer().getUniqueId(), event.getMessage()}));
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
    }

    @EventHandler
    public void onConsoleCommand(ServerCommandEvent event) {
        this.sh.command(event.getCommand());
    }

    /**
     * For player commands. The text here keeps the leading "/", while
     * ServerCommandEvent's command does not.
     */
    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        this.sh.command(event.getMessage());
    }
}
