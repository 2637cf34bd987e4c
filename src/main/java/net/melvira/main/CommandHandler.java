package net.melvira.main;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Executor for "/ca". Players get clickable chat components. Console senders get plain text,
 * because a console cannot click.
 */
public class CommandHandler implements CommandExecutor {

    private final MelviRa ca;

    public CommandHandler(MelviRa ca) {
        this.ca = ca;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Players can only use "activate", and only with melvira.activate. Any other input gets
        // no reply.
        if (sender instanceof Player) {
            Player player = (Player) sender;
            if (args.length > 0) {
                if (args[0].equals("activate")) {
                    if (sender.hasPermission("melvira.activate")) {
                        player.spigot().sendMessage(this.ca.getHomepageLink(sender));
                        // The activation link may first fetch the ids over HTTPS, so it is built
                        // off the server thread.
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                player.spigot().sendMessage(ca.getActivationLink(sender));
                            }
                        }.runTaskAsynchronously(this.ca);
                    }
                }
            }
        } else {
            if (args.length > 0) {
                if (args[0].equals("activate")) {
                    this.ca.out("Copy and paste the following link into your browser. More information on panel.example/activate", sender);
                    // If no ids are stored yet, an HTTPS request fetches them first, so the link
                    // is built off the server thread.
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            ca.out(ca.getActivationLinkForConsole(sender), sender);
                        }
                    }.runTaskAsynchronously(this.ca);
                } else if (args[0].equals("test")) {
                    sender.sendMessage(ChatColor.AQUA + "AQUA" + ChatColor.BLACK + "BLACK" + ChatColor.BLUE + "BLUE" + ChatColor.BOLD + "BOLD" + ChatColor.DARK_AQUA + "DARKAQUA" + ChatColor.DARK_BLUE + "ARKBLUE" + ChatColor.DARK_GRAY + "DARKGRAY" + ChatColor.DARK_GREEN + "DARKGREEN" + ChatColor.DARK_PURPLE + "DARKPURPLE" + ChatColor.DARK_RED + "DARKRED" + ChatColor.GOLD + "GOLD" + ChatColor.GRAY + "GRAY" + ChatColor.GREEN + "GREEN" + ChatColor.ITALIC + "ITALIC" + ChatColor.LIGHT_PURPLE + "LITHGTPURPLE" + ChatColor.MAGIC + "MAGIC" + ChatColor.RED + "RED" + ChatColor.RESET + "RESET" + ChatColor.STRIKETHROUGH + "STRIKETHROUGH" + ChatColor.UNDERLINE + "UNDERLINE" + ChatColor.WHITE + "WHITE" + ChatColor.YELLOW + "YELLO");
                }
            } else
                this.ca.out("Visit panel.example for more information!", sender);
        }
        // Always returns true, so Bukkit never prints the usage text, even for unknown or missing
        // subcommands.
        return true;
    }
}
