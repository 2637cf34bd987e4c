// Stand-in for the Bukkit/Spigot server's start: runs the server in the current folder with the plug-in
// jars named on the command line, then reads console lines. Not Minecraft.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.bukkit.Server;

public final class Main {
    /**
     * Lines: "join NAME" (or "join NAME op"), "quit NAME", "NAME: text" (chat, or a command when text
     * starts with /), "stop"; any other line is a console command.
     */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.start(Arrays.stream(args).map(File::new).toArray(File[]::new));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("stop");) {
            String[] words = line.split(" ");
            try {
                if (words[0].equals("join") && words.length > 1) {
                    server.join(words[1], words.length > 2 && words[2].equals("op"));
                } else if (words[0].equals("quit") && words.length > 1) {
                    server.quit(server.getPlayer(words[1]));
                } else if (words[0].endsWith(":") && words.length > 1) {
                    server.getPlayer(words[0].substring(0, words[0].length() - 1)).chat(line.substring(words[0].length() + 1));
                } else {
                    server.console(line);
                }
            } catch (RuntimeException e) {
                LogManager.getRootLogger().error("Could not run \"" + line + "\": " + e);
            }
        }
        server.stop();
        System.exit(0);
    }
}
