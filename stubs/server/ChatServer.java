/*
 * Stand-in for the chat client's line server (the link of app.HostPool and app.AchievementData).
 * Plain TCP on 127.0.0.1; each message is one UTF-8 line ending in CR LF, shaped
 * "[:sender] COMMAND params [:text]" (the chat protocol of the README).
 * It keeps accounts, rooms and the users actually connected: LOGIN gives a name an id and an
 * address (its key for later logins) and puts the user in the first room, where the user gets the
 * room (title, background, its door and the users present) and the others are told; SAY is relayed
 * to everyone in the room, on its channel (0 when it names none); WALK and STATUS are applied and told to the room; ACT on a door's
 * "room N" action moves the user to that room, the board's "page" action gets a DIALOG linking
 * the sample page (stubs/images/pages/sample.html), its "skin [url]" actions a SKIN line (the pack
 * stubs/images/skins/blue, or the jar's skin), its "ask", "note", "news", "error" and "errors" actions a
 * CONFIRM, DIALOG, ERROR or ERRORS line, other actions are told to the room; ANSWER (a dialog's choice)
 * is taken as an action; LOGIN's tips
 * version gets TIPSOK when it is the server's, else the tips; PING is answered with PONG; QUIT or
 * a closed link leaves.
 *
 *   java stubs/server/ChatServer.java [port]      (default 6000)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatServer {

	/** room ids, titles and backgrounds (gradient: colour, colour, percent; then the strip tile) */
	static final String[] TITLES = { "", "Лобби", "Сад" };
	static final String[] BACKGROUNDS = { "", "3355545 10066380 100 1", "2245700 6737100 100 1" };
	/** the tips (version 1) a client gets at login unless it has them already */
	static final String[] TIPS = { "Влево и вправо выбирают соседа или предмет.", "Меню открывает левая софт-клавиша." };

	final Map<String, String[]> accounts = new HashMap<String, String[]>(); // name -> id, address
	final List<User> users = new ArrayList<User>();
	int nextId = 1;

	class User {
		final Socket socket;
		final OutputStream out;
		int id;
		String name;
		int room;
		int x;
		int status;

		User(Socket socket) throws IOException {
			this.socket = socket;
			out = socket.getOutputStream();
		}

		void send(String line) {
			try {
				synchronized (out) {
					out.write((line + "\r\n").getBytes("UTF-8"));
					out.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		/** the user as the USERS list and WALK give it: name nick id head body hide */
		String item() {
			return name + " " + name + " " + id + " " + (1 + id % 49) + " " + (1 + id % 51) + " 0";
		}
	}

	/** Listens on port (0: any free one) of this machine and returns the port. */
	public static int start(int port) throws IOException {
		final ChatServer server = new ChatServer();
		final ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread() {
			public void run() {
				while (true) {
					try {
						final Socket s = listener.accept();
						new Thread() {
							public void run() {
								server.serve(s);
							}
						}.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return listener.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 6000);
		System.out.println("chat server on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	void serve(Socket socket) {
		User user = null;
		try {
			user = new User(socket);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			for (String line; (line = in.readLine()) != null;) {
				System.out.println((user.name == null ? "?" : user.name) + ": " + line);
				if (!handle(user, line))
					break;
			}
		} catch (IOException e) {
		}
		if (user != null) {
			leave(user);
			user.close();
		}
	}

	/** One line of a client; false ends its connection. */
	synchronized boolean handle(User user, String line) {
		int colon = line.indexOf(" :");
		String text = colon < 0 ? "" : line.substring(colon + 2);
		String[] word = (colon < 0 ? line : line.substring(0, colon)).trim().split(" +");
		String command = word[0];
		if (command.equals("PING")) {
			user.send("PONG :" + text);
		} else if (command.equals("LOGIN")) {
			return login(user, word.length > 1 ? word[1] : "", word.length > 2 ? word[2] : "-", word.length > 3 ? word[3] : "0");
		} else if (user.name == null) {
			user.send("ERROR :not logged in");
		} else if (command.equals("SAY")) {
			tell(user.room, ":" + user.name + " MSG " + (word.length > 1 ? word[1] : "0") + " :" + text);
		} else if (command.equals("WALK")) {
			user.x = Integer.parseInt(word[1]);
			tell(user.room, "WALK " + user.id + " " + user.x);
		} else if (command.equals("STATUS")) {
			user.status = Integer.parseInt(word[1]);
			tell(user.room, "STATUS " + user.id + " " + user.status);
		} else if (command.equals("ACT")) {
			if (text.startsWith("room ")) {
				int room = Integer.parseInt(text.substring(5).trim());
				if (room > 0 && room < TITLES.length) {
					leave(user);
					enter(user, room);
				}
			} else if (text.startsWith("skin")) {
				user.send("SKIN" + text.substring(4));
			} else if (text.equals("ask")) {
				user.send("CONFIRM :Синий вид?|Да|Нет|skin http://images.gamehost.example/skins/blue|skin");
			} else if (text.equals("note")) {
				user.send("DIALOG 0 :Объявление.<br><a action=\"news\">Новости</a> <a action=\"room 2\">В сад</a> <a action=\"-\">Закрыть</a> <a hint=\"Новости доски или переход в сад\" title=\"Объявление\">?</a>");
			} else if (text.equals("news")) {
				user.send("DIALOG 0 Новости доски :В саду сейчас " + users.stream().filter(u -> u.room == 2).count() + " чел.");
			} else if (text.equals("error")) {
				user.send("ERROR " + user.id + " 1046 :");
			} else if (text.equals("errors")) {
				// everyone in the room: the user's own line keeps 1046's text, the others get the server's
				List<String> pairs = new ArrayList<String>(), texts = new ArrayList<String>();
				for (User u : users) {
					if (u.room == user.room) {
						pairs.add(u.id + (u == user ? " 1046" : " 1035"));
						texts.add(u == user ? "" : "Функция недоступна");
					}
				}
				user.send("ERRORS " + String.join(" ", pairs) + " :" + String.join("|", texts));
			} else if (text.equals("page")) {
				user.send("DIALOG :Доска объявлений.<br><a href=\"http://images.gamehost.example/pages/sample.html\">Открыть страницу</a>");
			} else {
				tell(user.room, "NOTICE :" + user.name + " -> " + word[1] + ": " + text);
			}
		} else if (command.equals("ANSWER")) {
			return handle(user, "ACT 0 :" + text);
		} else if (command.equals("QUIT")) {
			return false;
		} else if (!command.equals("PONG")) {
			user.send("ERROR :unknown command " + command);
		}
		return true;
	}

	boolean login(User user, String name, String address, String tips) {
		String[] account = accounts.get(name);
		String reason = null;
		if (name.length() == 0 || name.indexOf(':') >= 0)
			reason = "bad name";
		else if (account != null && !account[1].equals(address))
			reason = "name taken";
		for (User u : users) {
			if (name.equals(u.name))
				reason = "already here";
		}
		if (reason != null) {
			user.send("ERROR :" + reason);
			return false;
		}
		if (account == null) {
			account = new String[] { String.valueOf(nextId++), Long.toString(System.nanoTime() % 1000000000L, 36) };
			accounts.put(name, account);
		}
		user.id = Integer.parseInt(account[0]);
		user.name = name;
		user.x = 30 + user.id * 47 % 200;
		user.send("WELCOME " + user.id + " " + account[1] + " :" + name);
		user.send("HOSTS :api.gamehost.example backup-host.example");
		if (tips.equals("1")) {
			user.send("TIPSOK 3000 7000");
		} else {
			for (String tip : TIPS)
				user.send("TIP :" + tip);
			user.send("TIPS 1 3000 7000");
		}
		enter(user, 1);
		return true;
	}

	/** Shows the room to the user, with everyone present, and the user to the others. */
	void enter(User user, int room) {
		user.room = room;
		user.send("ROOM " + room + " :" + TITLES[room]);
		user.send("BG " + BACKGROUNDS[room]);
		user.send("DECOR lamp 15 60 33 lamp 85 60 33"); // images of the image server (stubs/images)
		// the door: object 100+room of kind 100+room with no parts, its state table and its action
		int door = 100 + room, other = room == 1 ? 2 : 1;
		user.send("OBJ " + door + " " + door + " 220 0 " + room + " 0 :Дверь");
		user.send("OBJSTATE " + door + " 0 1 0 1 0");
		user.send("OBJMENU " + door + " 0 " + TITLES[other] + " :room " + other);
		// the board: object 300 whose action "page" gets a dialog with a link to the sample page;
		// it looks like view 1 (stubs/images, the image server's)
		user.send("OBJ 300 300 120 30 " + room + " 1 0 1 0 0 :Доска");
		user.send("OBJSTATE 300 0 1 0 7 0 1 2 3 4 5 6");
		user.send("OBJPARTS 300 1 0");
		user.send("OBJMENU 300 0 Страница :page");
		// and the client's look: a skin pack of the image server, or back to the jar's skin
		user.send("OBJMENU 300 0 Синий вид :skin http://images.gamehost.example/skins/blue");
		user.send("OBJMENU 300 0 Обычный вид :skin");
		// dialogs: a confirm, a dialog with action links, an error and an error list
		user.send("OBJMENU 300 0 Вопрос :ask");
		user.send("OBJMENU 300 0 Объявление :note");
		user.send("OBJMENU 300 0 Ошибка :error");
		user.send("OBJMENU 300 0 Ошибки :errors");
		StringBuilder list = new StringBuilder();
		for (User u : users) {
			if (u.room == room) {
				list.append(' ').append(u.item());
				u.send("ENTER " + user.name + " " + user.name + " " + user.id + " 0 " + (1 + user.id % 49) + " "
						+ (1 + user.id % 51) + " 0 -1 -1 -1");
				u.send("WALK " + user.id + " " + user.x);
			}
		}
		users.add(user);
		user.send("USERS " + list.append(' ').append(user.item()).toString().trim());
		for (User u : users) {
			if (u.room == room) {
				user.send("WALK " + u.id + " " + u.x);
				if (u.status != 0)
					user.send("STATUS " + u.id + " " + u.status);
			}
		}
	}

	synchronized void leave(User user) {
		if (users.remove(user))
			tell(user.room, "LEAVE " + user.id);
	}

	void tell(int room, String line) {
		for (User u : new ArrayList<User>(users)) {
			if (u.room == room)
				u.send(line);
		}
	}
}
