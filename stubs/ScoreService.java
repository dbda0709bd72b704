/*
 * Stand-in for the online score service, which cannot be had here. A small HTTP server (JDK only)
 * that keeps players and scores in memory and answers the requests HighScoreTable, LoginThread and
 * SyncThread send: GET scoreservice.php?a=0x<hex>, the hex being the command with each char xored
 * with the previous plain char (the first with the command's length).
 *
 *   valid,NAME,PASSWORD                 ss:OK when the name is new (it is registered) or the password matches
 *   add,NAME,PASSWORD,GAMEKEY,SCORE     stores the score, ss:OK<id>
 *   synchronize,,,GAMEKEY               ss:OK and the game's best scores as id,name,score joined by |
 *   getpos,ID,ID,...                    ss:OK and each id's rank in its game, joined by ,
 *
 * Start: java stubs/ScoreService.java [port]   (port 8642 unless given)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ScoreService {
    private static final int BEST_SCORES = 20;

    private final Map<String, String> passwords = new HashMap<>();
    private final List<Score> scores = new ArrayList<>();

    private static final class Score {
        final int id;
        final String name;
        final String game;
        final int points;

        Score(int id, String name, String game, int points) {
            this.id = id;
            this.name = name;
            this.game = game;
            this.points = points;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        ScoreService service = new ScoreService();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/scoreservice.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String answer;
            try {
                answer = service.answer(decode(query.substring(query.indexOf("a=") + 2)));
            } catch (RuntimeException bad) {
                answer = "ss:ER bad request";
            }
            byte[] body = answer.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("score service on http://localhost:" + port + "/scoreservice.php");
    }

    /** "0x" and two hex digits a char, then the xor chain undone. */
    static String decode(String hex) {
        char[] text = new char[(hex.length() - 2) / 2];
        for (int i = 0; i < text.length; i++) {
            text[i] = (char) Integer.parseInt(hex.substring(2 + 2 * i, 4 + 2 * i), 16);
        }
        char previous = (char) text.length;
        for (int i = 0; i < text.length; i++) {
            text[i] = (char) ((text[i] ^ previous) & 0xff);
            previous = text[i];
        }
        return new String(text);
    }

    synchronized String answer(String command) {
        String[] fields = command.split(",", -1);
        switch (fields[0]) {
            case "valid":
                return checkPlayer(fields[1], fields[2]) ? "ss:OK" : "ss:ER wrong password";
            case "add":
                if (!checkPlayer(fields[1], fields[2])) {
                    return "ss:ER wrong password";
                }
                Score score = new Score(scores.size() + 1, fields[1], fields[3], Integer.parseInt(fields[4]));
                scores.add(score);
                return "ss:OK" + score.id;
            case "synchronize":
                return "ss:OK" + scores.stream().filter(s -> s.game.equals(fields[3]))
                        .sorted((a, b) -> b.points - a.points).limit(BEST_SCORES)
                        .map(s -> s.id + "," + s.name + "," + s.points).collect(Collectors.joining("|"));
            case "getpos":
                List<String> ranks = new ArrayList<>();
                for (int i = 1; i < fields.length; i++) {
                    ranks.add(String.valueOf(rank(Integer.parseInt(fields[i]))));
                }
                return "ss:OK" + String.join(",", ranks);
            default:
                return "ss:ER unknown command";
        }
    }

    /** A new name is registered with its password; a known one must bring it. */
    private boolean checkPlayer(String name, String password) {
        String known = passwords.putIfAbsent(name, password);
        return known == null || known.equals(password);
    }

    /** 1 + the scores of the same game above it; 0 for an unknown id. */
    private int rank(int id) {
        for (Score score : scores) {
            if (score.id == id) {
                return 1 + (int) scores.stream().filter(s -> s.game.equals(score.game) && s.points > score.points).count();
            }
        }
        return 0;
    }
}
