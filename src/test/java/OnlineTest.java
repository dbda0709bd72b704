/*
 * Exercises sending and synchronising scores over HTTP. Class setup runs stubs/ScoreService.java
 * as a child JVM on a free port and waits until it accepts connections; teardown destroys it. send
 * encodes a command as the game does, to seed or query the service. sendOwnScore walks the screens
 * from a win through name and password entry to the answer. The service keeps every score added
 * during the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Sends and synchronises scores with the score service stand-in of stubs/, started for these tests. */
public class OnlineTest {
	private static Process service;
	private static String serviceUrl;

	@BeforeClass
	public static void startService() throws Exception {
		int port;
		// Port 0 makes the OS pick a free port, and the socket is closed at once so the service
		// can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The running JDK's own launcher runs the source file directly, and inheritIO brings the
		// service's output to this console.
		service = new ProcessBuilder(java, "stubs/ScoreService.java", String.valueOf(port)).inheritIO().start();
		serviceUrl = "http://localhost:" + port + "/scoreservice.php?a=";
		// An effectively final copy, so the lambda can use the port.
		int listening = port;
		// A refused connection means the service is not listening yet, so polling goes on until
		// waitFor's limit.
		Phone.waitFor("the score service", () -> {
			try (Socket probe = new Socket("localhost", listening)) {
				return true;
			} catch (Exception notYet) {
				return false;
			}
		});
	}

	@AfterClass
	public static void stopService() {
		service.destroy();
	}

	/** A request the way the game encodes it. */
	private static String send(String command) throws Exception {
		// ScoreService.decode skips "0x", reads two hex digits per char and xors each with the
		// previous plain char, the first with the length. So "0x6303" decodes to "ab" (0x63^2,
		// then 0x03^'a').
		URL url = new URL(serviceUrl + HighScoreTable.toHex(HighScoreTable.xorChain(command.toCharArray())));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try (InputStream in = connection.getInputStream(); Scanner text = new Scanner(in)) {
			// "\A" as delimiter makes next() return the whole body.
			return text.useDelimiter("\\A").next();
		}
	}

	/** Wins quest cell 0 with `score`, names the row on the keypad and asks to send it with a password. */
	private static HighScoreTable sendOwnScore(int score, int[] nameKeys, int[] passwordKeys) {
		synchronized (Game.screen) {
			Game.screen.startQuest(0);
			GameScreen.gameState.player.displayScore = score;
			Game.screen.endLevel(true);
		}
		Phone.press(Phone.FIRE, Phone.FIRE);
		HighScoreTable table = Game.screen.highScores;
		Phone.press(nameKeys);
		// SOFT_LEFT confirms the name and SOFT_RIGHT asks to send, which first needs a password.
		Phone.press(Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
		assertEquals(HighScoreTable.PASSWORD_NEEDED, table.mode);
		Phone.press(Phone.FIRE);
		assertEquals(HighScoreTable.EDIT_PASSWORD, table.mode);
		Phone.press(passwordKeys);
		Phone.press(Phone.SOFT_LEFT);
		// Only these three modes are in between, so success (SHOW) and failures (REFUSED,
		// SERVICE_ERROR) all end the wait.
		Phone.waitFor("the service's answer", () -> table.mode != HighScoreTable.EDIT_PASSWORD && table.mode != HighScoreTable.CHECKING
				&& table.mode != HighScoreTable.SENDING);
		return table;
	}

	@Test
	public void aSentScoreGetsItsIdAndThenItsRank() throws Exception {
		Phone.start(serviceUrl);
		// Key 6 names the row "M", and 7 then 9 make the password "PW" without a pause, since a
		// new key starts a new letter.
		HighScoreTable table = sendOwnScore(50, new int[] {Canvas.KEY_NUM6}, new int[] {Canvas.KEY_NUM7, Canvas.KEY_NUM9});
		assertEquals(HighScoreTable.SHOW, table.mode);
		// 50 goes to row 8 with rank -1, and the id comes from the "ss:OK<id>" answer to add.
		assertEquals(8, table.selectedRow);
		assertEquals(-1, table.rankNumbers[1][8]);
		int id = table.serverIds[1][8];
		assertTrue(id > 0);
		assertTrue(send("getpos," + id).startsWith("ss:OK"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the synchronised table", () -> table.mode == HighScoreTable.SHOW);
		assertEquals(id, table.serverIds[1][8]);
		// substring(5) drops "ss:OK", so after synchronising the row's rank equals the service's.
		assertEquals(Integer.parseInt(send("getpos," + id).substring(5)), table.rankNumbers[1][8]);
	}

	@Test
	public void synchronisingBringsAnotherPlayersScores() throws Exception {
		// add registers OTHER and stores 5000 under bubbles2, above the 50, 60 and 70 the other
		// tests send.
		assertTrue(send("add,OTHER,secret,bubbles2,5000").startsWith("ss:OK"));
		Phone.start(serviceUrl);
		Phone.chooseMenuRow("High scores");
		HighScoreTable table = Game.screen.highScores;
		// RIGHT moves to table 1, and SOFT_RIGHT synchronises it.
		Phone.press(Phone.RIGHT, Phone.SOFT_RIGHT);
		Phone.waitFor("the synchronised table", () -> table.mode == HighScoreTable.SHOW);
		assertEquals("OTHER", table.names[1][0]);
		assertEquals(1, table.rankNumbers[1][0]);
	}

	@Test
	public void aRefusedRankRequestStillEndsTheSynchronisation() throws Exception {
		// answers valid, add, synchronize and getpos in the order the game sends them
		String[] answers = {"ss:OK", "ss:OK5", "ss:OK77,RIVAL,5000", "ss:ER busy"};
		// An array, so the handler lambda can advance it. Each request takes the next answer in
		// turn.
		int[] request = {0};
		HttpServer refusing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		refusing.createContext("/", exchange -> {
			byte[] answer = answers[request[0]++].getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		refusing.start();
		try {
			Phone.start("http://localhost:" + refusing.getAddress().getPort() + "/scoreservice.php?a=");
			HighScoreTable table = sendOwnScore(50, new int[] {Canvas.KEY_NUM6}, new int[] {Canvas.KEY_NUM7});
			// "ss:OK5" gives the sent row id 5.
			assertEquals(5, table.serverIds[1][8]);
			Phone.press(Phone.SOFT_RIGHT);
			Phone.waitFor("the synchronised table", () -> table.mode == HighScoreTable.SHOW);
			assertEquals("RIVAL", table.names[1][0]);
			// The fourth request was the refused getpos, and the table still came back to SHOW
			// with RIVAL on top.
			assertEquals(4, request[0]);
		} finally {
			refusing.stop(0);
		}
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		// A new name is registered with its password, so JO now needs XY.
		assertEquals("ss:OK", send("valid,JO,XY"));
		Phone.start(serviceUrl);
		// 5 then 6 three times spell "JO", and key 7 gives the password "P", which does not match
		// XY.
		HighScoreTable table = sendOwnScore(60, new int[] {Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6},
				new int[] {Canvas.KEY_NUM7});
		assertEquals(HighScoreTable.REFUSED, table.mode);
		assertEquals(-1, table.serverIds[1][table.selectedRow]);
	}

	@Test
	public void aStoppedServiceShowsItsMessage() throws Exception {
		// Nothing answers on port 1, so sending ends in SERVICE_ERROR and FIRE dismisses it.
		Phone.start("http://localhost:1/scoreservice.php?a=");
		HighScoreTable table = sendOwnScore(70, new int[] {Canvas.KEY_NUM6}, new int[] {Canvas.KEY_NUM7});
		assertEquals(HighScoreTable.SERVICE_ERROR, table.mode);
		Phone.press(Phone.FIRE);
		assertEquals(HighScoreTable.SHOW, table.mode);
	}
}
