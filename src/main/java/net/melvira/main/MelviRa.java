package net.melvira.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import net.melvira.socket.ServerClient;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.JSONObject;

/**
 * Plugin entry point. onLoad sets up config, ServerHandler and the log hook before enable, so log
 * lines from startup are captured. onEnable adds listeners, stats and the socket client.
 */
public class MelviRa extends JavaPlugin {

    public FileConfiguration config = this.getConfig();
    private ServerHandler sh;
    private ServerClient client;
    private ConsoleCommandSender console;
    private StatsHandler ss;
    private Timer retryTimer;

    @Override
    public void onLoad() {
        // preInit must run first: the appender keeps the ServerHandler it is given, and it would
        // be null otherwise.
        this.preInit();
        this.injectLogger();
    }

    @Override
    public void onEnable() {
        this.registerListener();
        this.ss = new StatsHandler(this);
        this.initService();
    }

    private void initService() {
        // Launching is skipped only when both values are empty. If just one of them is set, the
        // client still starts.
        if (config.getString("authtoken").equals("") && config.getString("uuid").equals("")) {
            this.out("You need to activate the plugin with '/ca activate'. More information on https://app.panel.example/activate/");
        } else {
            this.launch();
        }
        // Registered on both paths, so "/ca activate" works before activation.
        this.getCommand("ca").setExecutor(new CommandHandler(this));
    }

    private void launch() {
        // Each call builds a new client and replaces the field. retry() calls this again, so only
        // the newest client is reachable.
        this.client = new ServerClient(this);
        this.client.start();
    }

    private void preInit() {
        this.console = this.getServer().getConsoleSender();
        setupConfig();
        this.sh = new ServerHandler(this);
    }

    private void injectLogger() {
        final Logger log = (Logger) LogManager.getRootLogger();
        log.addAppender(new LoggerAppender(sh));
    }

    private void registerListener() {
        this.getServer().getPluginManager().registerEvents(new MelviRaListener(this.sh), this);
    }

    private void setupConfig() {
        // The "" defaults mean the getString(...).equals("") checks get a value even when the keys
        // are absent from the file.
        config.addDefault("uuid", "");
        config.addDefault("authtoken", "");
        // With copyDefaults, saveConfig writes any missing keys to disk on first load.
        config.options().copyDefaults(true);
        saveConfig();
    }

    @Override
    public void onDisable() {
        if (this.client != null) {
            this.client.kill();
            this.client.interrupt();
        }
        if (this.retryTimer != null) {
            this.retryTimer.cancel();
        }
        this.getServer().getScheduler().cancelTasks(this);
        this.ss.kill();
    }

    /**
     * Fetches uuid and authtoken, saves them and starts the client. It runs on the caller's
     * thread. On an I/O error the config is left unchanged, so the links carry empty ids. A
     * response without either key throws JSONException, which is not caught here.
     */
    private void requestServerUnique() {
        String https_url = "https://app.panel.example/ajax/activate.php";
        URL url;
        try {
            url = new URL(https_url);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            if (con != null) {
                BufferedReader br;
                try {
                    br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String input;
                    // Lines are joined with no separator, so the body must parse as one JSON
                    // object.
                    String data = "";
                    while ((input = br.readLine()) != null) {
                        data = data + input;
                    }
                    br.close();
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        this.config.set("uuid", json.getString("uuid"));
                        this.config.set("authtoken", json.getString("authtoken"));
                        saveConfig();
                        this.launch();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getRandomString() {
        SecureRandom random = new SecureRandom();
        // Each 130-bit number in base 32 has at most 26 digits (130 / 5), so the result has at
        // most 52 characters. It is shorter when leading digits are zero.
        return new BigInteger(130, random).toString(32) + new BigInteger(130, random).toString(32);
    }

    public ServerHandler getServerHandler() {
        return this.sh;
    }

    public StatsHandler getStatsHandler() {
        return this.ss;
    }

    /**
     * Events are dropped while no client exists, e.g. before activation.
     */
    public void event(String name, Object payload) {
        if (this.client != null) {
            this.client.event(name, payload);
        }
    }

    public TextComponent getActivationLink(CommandSender sender) {
        TextComponent message = new TextComponent(ChatColor.DARK_AQUA + "[MelviRa] ");
        TextComponent message2 = this.getActivationLink();
        message2.setColor(ChatColor.DARK_GRAY);
        message2.setUnderlined(true);
        TextComponent message3 = new TextComponent(ChatColor.GRAY + "to activate this server!");
        message.addExtra(message2);
        message.addExtra(message3);
        return message;
    }

    private TextComponent getHomepageLink() {
        TextComponent message = new TextComponent("panel.example ");
        message.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://panel.example/"));
        message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("Click to open this URL with your browser").create()));
        return message;
    }

    private synchronized TextComponent getActivationLink() {
        // Ids are requested on first use only. Once stored, the same link is built every time.
        if (config.getString("uuid").equals("") && config.getString("authtoken").equals("")) {
            this.requestServerUnique();
        }
        TextComponent message = new TextComponent("Click here ");
        message.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://app.panel.example/a/" + config.getString("uuid") + "/" + config.getString("authtoken")));
        message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("Click to open this URL with your browser").create()));
        return message;
    }

    public TextComponent getHomepageLink(CommandSender sender) {
        TextComponent message = new TextComponent(ChatColor.DARK_AQUA + "[MelviRa] " + ChatColor.GRAY + "Visit ");
        TextComponent message2 = this.getHomepageLink();
        message2.setColor(ChatColor.DARK_GRAY);
        message2.setUnderlined(true);
        TextComponent message3 = new TextComponent(ChatColor.GRAY + "for more information!");
        message.addExtra(message2);
        message.addExtra(message3);
        return message;
    }

    public synchronized String getActivationLinkForConsole(CommandSender sender) {
        if (config.getString("uuid").equals("") && config.getString("authtoken").equals("")) {
            this.requestServerUnique();
        }
        return "https://app.panel.example/a/" + config.getString("uuid") + "/" + config.getString("authtoken");
    }

    protected void out(String message, CommandSender sender) {
        sender.sendMessage(ChatColor.DARK_AQUA + "[MelviRa] " + ChatColor.WHITE + message);
    }

    public void out(String message) {
        this.out(message, this.console);
    }

    /**
     * Each call makes a new Timer. launch() then runs on that timer's thread after 30000 ms (30
     * s), not on the server thread.
     */
    public void retry() {
        this.retryTimer = new Timer();
        this.retryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MelviRa.this.launch();
            }
        }, 30000);
    }

    public ServerClient getClient() {
        return this.client;
    }
}
