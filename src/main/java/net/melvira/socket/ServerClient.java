/*
 * Keeps a line-based JSON link to a remote panel over TLS and carries out the panel's requests on
 * this game server. run() connects, waits for an "auth" line, sends the configured credentials,
 * then blocks in startClient(), which reads one JSON message per line and hands each to read() to
 * answer or act on. Replies and events go out through send(), one message per CRLF-terminated
 * line. Kick, ban, ip-ban and console actions are scheduled onto the server's main thread with
 * BukkitRunnable.runTask; the other actions run on this socket thread. Any connection failure goes
 * through shutdownClient(), which interrupts this thread, closes the socket and calls ca.retry().
 */
package net.melvira.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.UUID;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.melvira.main.MelviRa;
import net.melvira.main.ServerHandler;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServerClient extends Thread
{

	private final MelviRa ca;
	private Socket socket;
	private ServerHandler sh;
	private BufferedReader br;
	private OutputStreamWriter out;
	/**
	 * The three event flags start false and are switched on only by getChatBacklog, getPlayerList
	 * and getConsoleBacklog, which "init" handling calls; nothing shown resets them.
	 */
	private boolean chatEvent;
	private boolean playerEvent;
	private boolean consoleEvent = false;
	/**
	 * Set true only when the server answers with an auth "success" message.
	 */
	private boolean connected;

	public ServerClient(MelviRa ca)
	{
		this.ca = ca;
		// The handler is fetched once here, so ca must already hold it when this client is built.
		this.sh = this.ca.getServerHandler();
	}

	private void setStreams()
	{
		try
		{
			// Reader and writer use the platform default charset, since no charset is passed.
			this.br = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
			this.out = new OutputStreamWriter(this.socket.getOutputStream());
		} catch (IOException e)
		{
			shutdownClient(e);
		}
	}

	@Override
	public void run()
	{
		connectToMelvira();
	}

	private void connectToMelvira()
	{
		this.ca.out(ChatColor.GOLD + "Trying to connect to MelviRa...");
		try
		{
			SSLSocketFactory sf = (SSLSocketFactory) (SSLSocketFactory.getDefault());
			// createSocket does not handshake; the TLS handshake and the host name check run on
			// the first read or write, so certificate failures surface as an IOException in
			// listenForAuth.
			this.socket = sf.createSocket("ws.serverpanel.example", 443);
			SSLParameters params = ((SSLSocket) this.socket).getSSLParameters();
			// The "HTTPS" algorithm makes the handshake check that the server certificate matches
			// the host name.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket) this.socket).setSSLParameters(params);
			this.ca.out(ChatColor.DARK_GREEN + "Connection to MelviRa established");
			setStreams();
			// Blocks this thread for the whole life of the connection.
			listenForAuth();
		} catch (IOException e)
		{
			shutdownClient(e);
		}
	}

	private void listenForAuth()
	{
		try
		{
			String line = this.br.readLine();
			// The first line must be exactly "auth"; any other text, or null at end of stream,
			// shuts down without an exception.
			if ("auth".equals(line))
			{
				sendAuth();
				// Credentials are sent before the read loop starts, so the server's auth reply is
				// handled by read().
				startClient();
			} else
			{
				shutdownClient(null);
			}
		} catch (Exception e)
		{
			shutdownClient(e);
		}
	}

	private void sendAuth()
	{
		JSONObject auth = new JSONObject();
		// On a fresh object accumulate acts like put, giving one value per key.
		auth.accumulate("type", "auth");
		auth.accumulate("uuid", this.ca.getConfig().getString("uuid"));
		auth.accumulate("authtoken", this.ca.getConfig().getString("authtoken"));
		send(auth.toString());
	}

	private void startClient()
	{
		// Only shutdownClient() and kill() interrupt this thread, so the loop runs until one of
		// them is called.
		while (!Thread.currentThread().isInterrupted())
		{
			try
			{
				String line = this.br.readLine();
				if (this.socket.isClosed())
				{
					shutdownClient(null);
				}
				if (line != null)
				{
					read(line);
				} else
				{
					shutdownClient(null);
				}
			} catch (IOException e)
			{
				// After kill() or shutdownClient() closes the socket, the blocked readLine throws;
				// the interrupt flag makes that exception be ignored.
				if (!isInterrupted())
				{
					shutdownClient(e);
				}
			} catch (RuntimeException e)
			{
				// JSON errors, such as a missing key, are RuntimeExceptions, so a bad message is
				// printed and the loop goes on reading.
				e.printStackTrace();
			}
		}
	}

	private void read(String raw)
	{
		if (raw.equals(""))
		{
			return;
		}
		// Every message needs a "type"; "sender" is optional and is echoed in replies so the
		// server can route them.
		JSONObject o = new JSONObject(raw);
		String sender = o.has("sender") ? o.getString("sender") : null;
		if (o.getString("type").equals("ca"))
		{
			if (o.getString("request").equals("worlds"))
			{
				// The reply uses the message type as its key; {"type":"ca","request":"worlds"}
				// yields {"type":"ca","ca":"worlds","data":<worlds>,"sender":...}.
				send(createJsonEventObject(o.getString("type"), o.getString("type"), o.getString("request"),
						this.sh.getWorlds(), sender).toString());
			} else if (o.getString("request").equals("settings"))
			{
				send(createJsonEventObject(o.getString("type"), o.getString("type"), o.getString("request"),
						this.sh.getServerSettings(), sender).toString());
			}
		} else if (o.getString("type").equals("auth"))
		{
			if (o.getString("auth").equals("success"))
			{
				setConnected(true);
			}
		} else if (o.getString("type").equals("request"))
		{
			if (o.getString("request").equals("worlds"))
			{
				send(createJsonEventObject(o.getString("type"), o.getString("type"), o.getString("request"),
						this.sh.getWorlds(), sender).toString());
			} else if (o.getString("request").equals("settings"))
			{
				send(createJsonEventObject(o.getString("type"), o.getString("type"), o.getString("request"),
						this.sh.getServerSettings(), sender).toString());
			} else if (o.getString("request").equals("playerdata"))
			{
				send(createJsonEventObject(o.getString("type"), o.getString("type"), o.getString("request"),
						this.sh.getPlayerData(o.getString("uid")), sender).toString());
			}
		} else if (o.getString("type").equals("action"))
		{
			if (o.getString("action").equals("kick"))
			{
				// Parsed on this thread, so a malformed UUID throws here, before any task is
				// scheduled.
				final UUID uuid = UUID.fromString(o.getString("uuid"));
				
				final String msg = (!o.has("msg")) ? "" : o.getString("msg");
				new BukkitRunnable()
				{
					@Override
					public void run()
					{
						Player player = Bukkit.getPlayer(uuid);
						if (player != null)
						{
							player.kickPlayer(msg);
						}
					}
				}.runTask(this.ca);
			
				// Sent straight away, before the scheduled kick runs, so true means the kick was
				// scheduled.
				send(createJsonEventObject(o.getString("type"), o.getString("type"), o.getString("action"),
						new Object[]
						{
								true, uuid
						}, sender).toString());

			} else if (o.getString("action").equals("ip-ban"))
			{
				// "uuid" carries "<ip>:<player uuid>"
				String[] split = o.getString("uuid").split(":");				
				// A value with no colon leaves split one element long, and split[1] then throws;
				// startClient catches it.
				final String uuid = split[1];
				final String ip = split[0];				
				final String msg = (!o.has("msg")) ? "" : o.getString("msg");
				new BukkitRunnable()
				{
					@Override
					public void run()
					{
						Bukkit.getServer().banIP(ip);
				
						Player player = Bukkit.getServer().getPlayer(UUID.fromString(uuid));
						if (player != null)
						{
							player.kickPlayer(msg);
						}
					}
				}.runTask(this.ca);



				send(createJsonEventObject(o.getString("type"), o.getString("type"), o.getString("action"),
						new Object[]
						{
								true, ip, uuid
						}, sender).toString());
			} else if (o.getString("action").equals("ip-unban"))
			{
				// For ip-unban the "uuid" field holds the IP itself, and the reply data adds the
				// "ip-ban:" prefix.
				this.ca.getServer().unbanIP(o.getString("uuid"));
				send(createJsonEventObject(o.getString("type"), o.getString("type"), o.getString("action"),
						new Object[]
						{
								true, "ip-ban:"+o.getString("uuid")
						}, sender).toString());
			} else if (o.getString("action").equals("whitelist"))
			{
				UUID uuid = UUID.fromString(o.getString("uuid"));
				OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
				player.setWhitelisted(true);
				send(createJsonEventObject(o.getString("type"), o.getString("type"), o.getString("action"),
						new Object[]
						{
								true, uuid
						}, sender).toString());
			} else if (o.getString("action").equals("unwhitelist"))
			{
				UUID uuid = UUID.fromString(o.getString("uuid"));
				// An online Player is also an OfflinePlayer, so the online object is used when
				// there is one and the offline lookup otherwise.
				OfflinePlayer player = Bukkit.getPlayer(uuid);
				if (player == null)
				{
					player = Bukkit.getOfflinePlayer(uuid);
				}
				player.setWhitelisted(false);
				send(createJsonEventObject(o.getString("type"), o.getString("type"), o.getString("action"),
						new Object[]
						{
								true, uuid
						}, sender).toString());
			} else if (o.getString("action").equals("op"))
			{
				UUID uuid = UUID.fromString(o.getString("uuid"));
				OfflinePlayer player = Bukkit.getPlayer(uuid);
				if (player == null)
				{
					player = Bukkit.getOfflinePlayer(uuid);
				}
				player.setOp(true);
				send(createJsonEventObject(o.getString("type"), o.getString("type"), o.getString("action"),
						new Object[]
						{true, uuid,4 }, sender).toString());
			} else if (o.getString("action").equals("deop"))
			{
				UUID uuid = UUID.fromString(o.getString("uuid"));
				OfflinePlayer player = Bukkit.getPlayer(uuid);
				if (player == null)
				{
					player = Bukkit.getOfflinePlayer(uuid);
				}
				player.setOp(false);
				send(createJsonEventObject(o.getString("type"), o.getString("type"), o.getString("action"),
						new Object[]
						{true, uuid }, sender).toString());
			} else if (o.getString("action").equals("ban"))
			{
				final UUID uuid = UUID.fromString(o.getString("uuid"));
				final String msg = (!o.has("msg")) ? "" : o.getString("msg");
				// The online player is looked up on this thread; the ban flag itself is set inside
				// the main-thread task.
				final Player player = Bukkit.getPlayer(uuid);				
				new BukkitRunnable()
				{
					@Override
					public void run()
					{
						Bukkit.getOfflinePlayer(uuid).setBanned(true);
						if (player != null)
						{
							player.kickPlayer(msg);
						}
					}
				}.runTask(this.ca);
				send(createJsonEventObject(o.getString("type"), o.getString("type"), o.getString("action"),
						new Object[]
						{
								true, uuid
						}, sender).toString());

			} else if (o.getString("action").equals("unban"))
			{
				UUID uuid = UUID.fromString(o.getString("uuid"));
				OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
				player.setBanned(false);
				send(createJsonEventObject(o.getString("type"), o.getString("type"), o.getString("action"),
						new Object[]
						{
								true, uuid
						}, sender).toString());
			} else if (o.getString("action").equals("chat"))
			{
				// Chat sends no reply; "global" goes to each online player and to sh.chatMessage,
				// and any other channel goes to the one player named by "uid".
				String channel = o.getString("ch");
				String msg = o.getString("msg");
				String uname = o.getString("uname");
				if (channel.equals("global"))
				{

					for (Player pl : Bukkit.getOnlinePlayers())
					{
						pl.sendMessage("[" + uname + "] " + msg);
					}

					// The entry is tagged "ca" as its source, next to the sender name and the
					// text.
					this.sh.chatMessage(new JSONArray(new Object[]
					{
							uname, "ca", msg
					}));

				} else
				{
					Bukkit.getPlayer(UUID.fromString(o.getString("uid"))).sendMessage("[" + uname + "] " + msg);
				}

			} else if (o.getString("action").equals("console"))
			{
				// Console commands send no reply, and a message without "msg" is dropped.
				if (!o.has("msg"))
				{
					return;
				}
				final String msg = o.getString("msg");
				new BukkitRunnable()
				{
					@Override
					public void run() {
						// The text runs as a command from the console sender, on the main thread.
						Bukkit.dispatchCommand(ca.getServer().getConsoleSender(), msg);
					}
				}.runTask(this.ca);				
			} else if (o.getString("action").equals("save"))
			{
				if (!o.has("property"))
				{
					return;
				}

				final String property = o.getString("property");
				// "data" must be present when "property" is, or getJSONObject throws.
				final JSONObject obj = o.getJSONObject("data");
				if (property.equals("settings"))
				{
					this.sh.setSettings(obj);
				} 
				else if (property.equals("world"))
				{

					this.sh.setWorld(obj);
				}
			}
		} else if (o.getString("type").equals("ping"))
		{
			// When no sender was given, String.valueOf turns null into the text "null", so the
			// reply carries "sender":"null".
			send("{\"type\":\"ping\",\"sender\":" + JSONObject.quote(String.valueOf(sender)) + "}");

		} else if (o.getString("type").equals("init"))
		{
			JSONObject inito = new JSONObject();
			inito.put("type", "init");
			inito.put("si", this.sh.getSystemInfo());
			inito.put("sm", this.sh.getSystemMonitor());
			inito.put("sc", this.sh.getSystemCharts());
			inito.put("ss", this.sh.getServerSettings());
			inito.put("plop", this.sh.getPlayersOP());
			inito.put("plba", this.sh.getPlayersBanned());
			inito.put("plipb", this.sh.getIpBanned());
			inito.put("plwl", this.sh.getPlayersWhitelisted());
			// These three getters also switch on chat, console and player event forwarding, so
			// events flow only after the first init.
			inito.put("pl", getPlayerList());
			inito.put("chb", getChatBacklog());
			inito.put("cob", getConsoleBacklog());
			// org.json's put with a null value drops the key, so a message without a sender gives
			// a reply without one.
			inito.put("sender", sender);
			send(inito.toString());
		}
	}

	private void shutdownClient(Exception exp)
	{
		// The interrupt set below makes any later call return here, so a shutdown runs only once
		// even when send failures trigger it again.
		if (isInterrupted())
		{
			return;
		}
		if ((exp != null) && (String.valueOf(exp.getMessage()).contains("")))
		{
			this.ca.out(ChatColor.RED + "Can't connect to CA Server");
		} else
		{
			this.ca.out(ChatColor.RED + "Lost connection to CA Server");
		}
		interrupt();
		try
		{
			if (this.socket != null)
			{
				this.socket.close();
			}
		} catch (IOException e)
		{

			e.printStackTrace();
		}
		if (exp != null)
		{
			exp.printStackTrace();
		}
		// Retry runs only after the socket is closed and this thread is marked interrupted.
		this.ca.retry();
	}

	public void send(String msg)
	{
		// Guards calls made before the streams exist or after the socket is closed; such messages
		// are dropped without notice.
		if ((this.out == null) || (this.socket.isClosed()))
		{
			return;
		}
		try
		{
			// The CRLF ending frames each message as one line for the receiver.
			this.out.write(msg + "\r\n");
			this.out.flush();
		} catch (Exception e)
		{
			shutdownClient(e);
		}
	}

	/**
	 * Like shutdownClient but without a log line or a retry, so the client stays down.
	 */
	public void kill()
	{
		interrupt();
		try
		{
			if (this.socket != null)
			{
				this.socket.close();
			}
		} catch (IOException e)
		{

			e.printStackTrace();
		}
	}

	public void event(String eventName, Object obj)
	{

		// Only these five names are forwarded; e.g. event("JOIN", x) with player events on sends
		// {"type":"event","en":"JOIN","data":x}.
		switch (eventName)
		{
		case "CHAT":
			if (chatEvent)
			{
				send(createJsonEventObject("event", "en", eventName, obj, null).toString());
			}
			break;
		case "CONSOLE":
			if (consoleEvent)
			{
				send(createJsonEventObject("event", "en", eventName, obj, null).toString());
			}
			break;
		case "JOIN":
			if (playerEvent)
			{
				send(createJsonEventObject("event", "en", eventName, obj, null).toString());
			}
			break;
		case "QUIT":
			if (playerEvent)
			{
				send(createJsonEventObject("event", "en", eventName, obj, null).toString());
			}
			break;
		case "KICK":
			if (playerEvent)
			{
				send(createJsonEventObject("event", "en", eventName, obj, null).toString());
			}
			break;

		default:
			break;
		}

	}

	/**
	 * "name" is the key that nameSpecific is stored under; the sender key is added only when it is
	 * non-null.
	 */
	public JSONObject createJsonEventObject(String type, String name, String nameSpecific, Object data, String sender)
	{
		JSONObject o = new JSONObject();
		o.put("type", type);
		o.put(name, nameSpecific);
		o.put("data", data);
		if (sender != null)
		{
			o.put("sender", sender);
		}
		return o;
	}

	public JSONArray getChatBacklog()
	{
		this.chatEvent = true;
		return sh.getChatBacklog();
	}

	public JSONArray getConsoleBacklog()
	{
		this.consoleEvent = true;
		return sh.getConsoleBacklog();
	}

	public JSONArray getPlayerList()
	{
		this.playerEvent = true;
		return sh.getPlayers();
	}

	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}

	public boolean isConnected()
	{
		return this.connected;
	}
}
