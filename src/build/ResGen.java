/*
 * Turns the readable text sources into the game's binary resources. main first fills three static
 * arrays through writeImages and writeMenusKeysFonts, and writeImages also writes one g file per
 * image group. main then dumps the arrays as "i", while texts and tables each return a finished
 * file. The arrays are shared state that starts zeroed, so every region holds only what source
 * lines set plus the fillers these methods put in. A malformed number throws and stops the build,
 * and files written before that point stay in the output folder.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: writes the game's resources "i", "l", "p", "g0".."g8" and "b0" from the readable
 * sources in src/main/resdata. Run as: java ResGen.java SOURCE-DIR OUTPUT-DIR.
 */
public class ResGen {

    /**
     * These are offsets into resourceShorts. Frame slots for ids 0..1326 run from 1396 to 2722,
     * page records fill 2752..2882, the page index holds 25 entries from 2883, and action records
     * of four shorts start at 2908. SLOTS is both the limit on image slots and the base of the
     * group table at 1386.
     */
    static final int FRAME_IDS = 1327;
    static final int SLOTS = 1386;
    static final int PAGES = 2752;
    static final int PAGE_INDEX = 2883;
    static final int ACTIONS = 2908;

    /**
     * All three arrays are written to "i" whole, so that file is always 3902 + 2*4384 + 4*85 =
     * 13010 bytes, whatever the sources hold.
     */
    static short[] resourceShorts = new short[4384];
    static byte[] resourceBytes = new byte[3902];
    static int[] resourceInts = new int[85];

    public static void main(String[] args) throws IOException {
        Path src = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        // The folder must exist before writeImages, because that method writes the g files into
        // it.
        Files.createDirectories(out);
        writeImages(src.resolve("frames.txt"), out);
        writeMenusKeysFonts(src.resolve("i.txt"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // DataOutputStream is big-endian, so each short is written high byte first and each int
        // takes four bytes.
        data.write(resourceBytes);
        for (short value : resourceShorts) {
            data.writeShort(value);
        }
        for (int value : resourceInts) {
            data.writeInt(value);
        }
        Files.write(out.resolve("i"), bytes.toByteArray());
        Files.write(out.resolve("l"), texts(src.resolve("strings.txt")));
        Files.write(out.resolve("b0"), tables(src.resolve("b0.txt")));
        // One palette: entry 0 transparent, entry 1 white.
        Files.write(out.resolve("p"), new byte[] {1, 2, (byte) 0xFF, (byte) 0xFF});
    }

    /** Lines of a source file without comments and blank lines, split into words. */
    static List<String[]> lines(Path file) throws IOException {
        // A '#' starts a comment anywhere on a line. A line left blank after removing it is
        // dropped, so every returned array is non-empty and words[0] always exists.
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            if (!line.trim().isEmpty()) {
                result.add(line.trim().split("\\s+"));
            }
        }
        return result;
    }

    static void writeImages(Path file, Path out) throws IOException {
        // -1 marks an id as not yet listed; both the duplicate check and the fill at the end rely
        // on it.
        for (int id = 0; id < FRAME_IDS; id++) {
            resourceShorts[1396 + id] = -1;
        }
        int slot = 0;
        // Each line is an ignored word, a group number, then items of the form "first-last:WxH" or
        // a single id, which defaults to 1x1. For "x 0 0-2:8x8 5", frames 0..2 take slots 0..2.
        // Frame 5 is the group's last frame, so it takes slot 3 and reserves slot 4, and group 0
        // ends at 5.
        for (String[] words : lines(file)) {
            int group = Integer.parseInt(words[1]);
            // The group's start slot goes into 1386+group and its end slot into 1387+group. The
            // next group's start therefore lands in the same entry as this group's end.
            resourceShorts[1386 + group] = (short) slot;
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            for (int w = 2; w < words.length; w++) {
                String[] item = words[w].split(":");
                String[] range = item[0].split("-");
                String[] size = (item.length > 1 ? item[1] : "1x1").split("x");
                int first = Integer.parseInt(range[0]);
                int last = Integer.parseInt(range[range.length - 1]);
                for (int id = first; id <= last; id++) {
                    // Only the final id of the final item counts as last. It gets two variant
                    // bytes and reserves two slots.
                    boolean lastFrame = w == words.length - 1 && id == last;
                    if (resourceShorts[1396 + id] != -1) {
                        throw new IllegalStateException("frame " + id + " listed twice");
                    }
                    resourceShorts[1396 + id] = (short) slot;
                    writeBlankFrame(frames, Integer.parseInt(size[0]), Integer.parseInt(size[1]), lastFrame);
                    slot += lastFrame ? 2 : 1;
                }
            }
            resourceShorts[1387 + group] = (short) slot;
            Files.write(out.resolve("g" + group), frames.toByteArray());
        }
        // This is checked once, after all groups, so the g files are already written when it
        // throws.
        if (slot > SLOTS) {
            throw new IllegalStateException(slot + " image slots, at most " + SLOTS);
        }
        // Ids that no line named take frame 0's slot, or stay -1 if frame 0 was not listed either.
        for (int id = 0; id < FRAME_IDS; id++) {
            if (resourceShorts[1396 + id] == -1) {
                resourceShorts[1396 + id] = resourceShorts[1396];
            }
        }
    }

    /** A frame: width, height, palette 0, all pixels transparent, then its variant codes. */
    static void writeBlankFrame(ByteArrayOutputStream frames, int width, int height, boolean mirrored)
            throws IOException {
        // A frame takes 5 + width*height bytes plus its variant bytes, so an 8x8 frame takes 70
        // bytes, or 71 when it is last.
        DataOutputStream data = new DataOutputStream(frames);
        data.writeShort(width);
        data.writeShort(height);
        data.writeByte(0);
        // The zero bytes all point at palette entry 0, which main's palette makes transparent.
        data.write(new byte[width * height]);
        if (mirrored) {
            data.writeByte(1);
            data.writeByte(4);
        } else {
            data.writeByte(0);
        }
    }

    static void writeMenusKeysFonts(Path file) throws IOException {
        // Shorts 0..48 hold 999 wherever no key line sets them.
        for (int i = 0; i < 49; i++) {
            resourceShorts[i] = 999;
        }
        int pageOffset = 0;
        int defaultPage = -1;
        boolean[] pageSet = new boolean[25];
        for (String[] words : lines(file)) {
            int[] numbers = new int[words.length];
            // numbers[0] stays 0, and a '*' in any later position reads as -1.
            for (int i = 1; i < words.length; i++) {
                numbers[i] = words[i].equals("*") ? -1 : Integer.parseInt(words[i]);
            }
            switch (words[0]) {
                case "key":
                    // "key S V..." stores the values in consecutive shorts from S, so "key 10 5 6"
                    // sets short 10 to 5 and short 11 to 6.
                    for (int i = 2; i < words.length; i++) {
                        resourceShorts[numbers[1] + i - 2] = (short) numbers[i];
                    }
                    break;
                case "font":
                    // "font N A B" counts N from 3. For "font 4 9 6" the key is 1: short 68 gets
                    // 128, byte 3871 gets 9, and bytes 160..255, for characters 32..127, get 6.
                    // The first 32 bytes of each 128-byte block are left as they are.
                    int key = numbers[1] - 3;
                    resourceShorts[67 + key] = (short) (key * 128);
                    resourceBytes[3870 + key] = (byte) numbers[2];
                    for (int ch = 32; ch < 128; ch++) {
                        resourceBytes[key * 128 + ch] = (byte) numbers[3];
                    }
                    break;
                case "action":
                    for (int i = 0; i < 4; i++) {
                        // Action N fills the four shorts from ACTIONS + 4N, so action 2 writes
                        // 2916..2919.
                        resourceShorts[ACTIONS + 4 * numbers[1] + i] = (short) numbers[i + 2];
                    }
                    break;
                case "page":
                    // "page P K V REST..." appends K, V, then the count of REST when K is 0, then
                    // REST. "page 2 0 7 11 12" appends 0, 7, 2, 11, 12 and stores its start offset
                    // in index entry 2. If P is '*', the record becomes the default instead.
                    int start = pageOffset;
                    resourceShorts[PAGES + pageOffset++] = (short) numbers[2];
                    resourceShorts[PAGES + pageOffset++] = (short) numbers[3];
                    if (numbers[2] == 0) {
                        resourceShorts[PAGES + pageOffset++] = (short) (words.length - 4);
                    }
                    for (int i = 4; i < words.length; i++) {
                        resourceShorts[PAGES + pageOffset++] = (short) numbers[i];
                    }
                    if (numbers[1] == -1) {
                        defaultPage = start;
                    } else {
                        resourceShorts[PAGE_INDEX + numbers[1]] = (short) start;
                        pageSet[numbers[1]] = true;
                    }
                    // This runs after the record is already appended, and it counts only the words
                    // after the fourth.
                    if (numbers[2] == 0 && words.length - 4 > 9) {
                        throw new IllegalStateException("page " + words[1] + " lists more than 9 entries");
                    }
                    break;
                default:
                    throw new IllegalStateException("unknown line " + words[0]);
            }
        }
        // There are 131 shorts between PAGES and PAGE_INDEX. This is checked once, after all
        // lines.
        if (pageOffset > PAGE_INDEX - PAGES) {
            throw new IllegalStateException("page records overflow");
        }
        // Pages without their own line point at the '*' record, or hold -1 if there was none.
        for (int page = 0; page < 25; page++) {
            if (!pageSet[page]) {
                resourceShorts[PAGE_INDEX + page] = (short) defaultPage;
            }
        }
    }

    static byte[] texts(Path file) throws IOException {
        // The array has 253 entries, so a number outside 0..252 throws.
        String[] texts = new String[253];
        // Unlike lines(), only empty lines and lines starting with '#' are skipped, so a '#'
        // inside a text is kept. Each line needs its number, one space, then the text, in which a
        // literal backslash-n becomes a newline.
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            texts[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1).replace("\\n", "\n");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // writeUTF writes a two-byte length and then modified UTF-8. A missing number still gets
        // an entry, "(7)" for number 7, so the entries stay aligned with their indexes.
        for (int i = 0; i < texts.length; i++) {
            data.writeUTF(texts[i] != null ? texts[i] : "(" + i + ")");
        }
        return bytes.toByteArray();
    }

    static byte[] tables(Path file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        int expected = 0;
        String table = null;
        // A line whose first character is a letter starts a table: its name and the number of ints
        // it must hold. Reading it closes the previous table's count. Only the ints are written,
        // with no names or counts, so the file is all tables' ints back to back.
        for (String[] words : lines(file)) {
            if (Character.isLetter(words[0].charAt(0))) {
                check(table, expected);
                table = words[0];
                expected = Integer.parseInt(words[1]);
                continue;
            }
            for (String word : words) {
                // The word "3*1,2" writes 1,2,1,2,1,2 and lowers expected by 6. Without a '*',
                // star is -1, so the whole word is the list.
                int star = word.indexOf('*');
                int times = star < 0 ? 1 : Integer.parseInt(word.substring(0, star));
                String[] values = word.substring(star + 1).split(",");
                for (int t = 0; t < times; t++) {
                    for (String value : values) {
                        data.writeInt(Integer.parseInt(value));
                        expected--;
                    }
                }
            }
        }
        // The last table has no following header to close its count, so it is checked here.
        check(table, expected);
        return bytes.toByteArray();
    }

    static void check(String table, int missing) {
        // Ints that come before any header are not counted. missing goes negative when a table got
        // too many, so 2 extra ints report "off by 2" and 2 too few report "off by -2".
        if (table != null && missing != 0) {
            throw new IllegalStateException("table " + table + " is off by " + -missing + " ints");
        }
    }
}
