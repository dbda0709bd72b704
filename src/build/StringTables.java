import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: turns each src/main/strings/xx.txt (UTF-8 lines "key=value", "\n" for a line break,
 * "#" for a comment) into /xx/s.b in the format TextRenderer.lookupString reads: an int count,
 * then each key and value written with writeUTF.
 */
public class StringTables {
    public static void main(String[] args) throws IOException {
        File[] tables = new File(args[0]).listFiles((dir, name) -> name.endsWith(".txt"));
        for (File table : tables) {
            List<String[]> pairs = new ArrayList<>();
            for (String line : Files.readAllLines(table.toPath(), StandardCharsets.UTF_8)) {
                int split = line.indexOf('=');
                if (line.startsWith("#") || split < 0) {
                    continue;
                }
                pairs.add(new String[] {line.substring(0, split), line.substring(split + 1).replace("\\n", "\n")});
            }
            File out = new File(args[1], table.getName().replace(".txt", "") + "/s.b");
            out.getParentFile().mkdirs();
            try (DataOutputStream data = new DataOutputStream(new FileOutputStream(out))) {
                data.writeInt(pairs.size());
                for (String[] pair : pairs) {
                    data.writeUTF(pair[0]);
                    data.writeUTF(pair[1]);
                }
            }
        }
    }
}
