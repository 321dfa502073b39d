import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources /wjdata, /wjimages and /loading.png into the folder given as the
 * first argument. Run by the build as `java src/data/GameData.java target/classes`. The blocks
 * follow DataReader.readConfig: a sector byte, four array counts, then one tagged array each.
 */
public class GameData {
    // Screen, tile and field sizes in pixels.
    static final int SCREEN_W = 176, SCREEN_H = 220, TILE = 16, VIEW_W = 160, HUD_W = 16;
    static final int CARRIER_LANES = 6, DEADLY_LANES = 6;
    static final int HOME_ROW_Y = 8; // the field height leaves this remainder of a tile on top
    static final int HOME_Y = HOME_ROW_Y + TILE; // the first carrier lane
    static final int FIELD_H = HOME_ROW_Y + (1 + CARRIER_LANES + 1 + DEADLY_LANES + 1) * TILE;
    static final int CELL_W = 8, CELL_H = 10, GLYPH_COLUMNS = 16;
    static final int BAR_HEIGHT = 150, BAR_X = 4, LIVES_X = 4;
    // '-' fills a new name, so the letters follow it: forward from '-' is 'A'.
    static final String CHARS = "^-ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 :!.,?'/";

    // Image numbers in /wjimages.
    static final int MENU = 0, BACKDROP = 1, TITLE = 2, GLYPHS = 3, HUD = 4, ICONS = 5, FROG = 6,
            FROG_HIT = 7, FROG_DROWNED = 8, HOME_FROG = 9, FLY = 10, RIDER = 11, LOG = 12,
            TURTLES = 13, TURTLES_DIVING = 14, TURTLES_UNDER = 15, CROC = 16, CAR = 17, TRUCK = 18,
            LONG_LOG = 19;

    // Colours that tell the kinds apart; white glyphs must stay readable on the lane items.
    static final int MENU_BG = 0x102060, HUD_BG = 0x303030, BAR = 0xF0D000, LIFE = 0x40E040,
            HOME_BANK = 0x206020, HOME_BAY = 0x103010, WATER = 0x2040A0, SAFE = 0x604080,
            ROAD = 0x404040, FROG_C = 0x00FF00, FLY_C = 0x000000, RIDER_C = 0xFF80FF, LOG_C = 0x8B5A2B,
            TURTLE_C = 0xC03030, CROC_C = 0x108040, CAR_C = 0xFFFF00, TRUCK_C = 0x008080;

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        write(new File(out, "wjdata"), wjdata());
        write(new File(out, "wjimages"), wjimages());
        write(new File(out, "loading.png"), png(rect(SCREEN_W, SCREEN_H, 0x000040)));
    }

    // ---- /wjdata ----

    static byte[] wjdata() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Sector -1: the base block that tags 4-7 refer to; this data keeps every array inline.
        new Block(-1).write(out);
        soundBlock().write(out);
        Block game = new Block(1);
        gameBlock(game);
        Block patterns = patternBlock(game); // adds the patterns' arrays to the game block
        game.write(out);
        patterns.write(out);
        for (Block level : levelBlocks())
            level.write(out);
        boundsBlock().write(out);
        return bytes.toByteArray();
    }

    /** Sector 0: one byte row per sound, then a row of each sound's type (0 tone, 2 wav). */
    static Block soundBlock() {
        Block b = new Block(0);
        b.bytes.put(0, bytes(2, 74, 58, 64, 4, 0, 13, 0)); // slot 0: short tone
        b.bytes.put(1, bytes(82, 73, 70, 70, 36, 0, 0, 0)); // slot 1: wav
        b.bytes.put(2, bytes(2, 74, 58, 64, 8, 0, 21, 0)); // slot 2: long tone
        b.bytes.put(3, bytes(0, 2, 0));
        return b;
    }

    /** Sector 1: the game's tables, strings and frame lists. */
    static void gameBlock(Block b) {
        b.strings.put(0, new String[] {
            /* 0 */ "^GET READY", "^TIME BONUS", "^SPLAT!", "^WELL DONE!", "^ALL LEVELS CLEARED",
            /* 5 */ "^NEW HIGH SCORE", "^ENTER YOUR NAME", "", "^GAME OVER", "^HALF WAY",
            /* 10 */ "", "^CONTROLS SWAPPED", "^CONTROLS NORMAL", "VIBRATION ON", "VIBRATION OFF",
            /* 15 */ "SOUND ON", "SOUND OFF", "SCORING: EASY", "SCORING: NORMAL", "HIGH SCORES",
            /* 20 */ "INSTRUCTIONS", "", "PLAY", "", "LEFT: ",
            /* 25 */ "RIGHT: ", "UP: ", "DOWN: ", "PAUSE: ", "^INSTRUCTIONS",
            /* 30 */ "GUIDE EACH FROG TO A", "FREE BAY AT THE TOP.", "CROSS THE ROAD, THEN",
            /* 33 */ "RIDE THE LOGS, THE", "TURTLES AND CROCS.",
            /* 35 */ "^NEW HIGH SCORE!", "^SCORE", "^PAUSED", "MAIN MENU", "EXIT",
            /* 40 */ "^HIGH SCORES", "KEYS:", "RULES:", "A CAR OR TRUCK KILLS.", "THE RIVER DROWNS:",
            /* 45 */ "STAY ON SOMETHING.", "TURTLES DIVE NOW AND", "THEN. A CROC'S HEAD",
            /* 48 */ "BITES. A FULL BAY OR", "A MISSED ONE COSTS A", "LIFE, AND SO DOES THE",
            /* 51 */ "TIME RUNNING OUT.", "A FLY IN A BAY PAYS", "200. A RIDER ON A LOG",
            /* 54 */ "GIVES A LIFE OR SWAPS", "YOUR CONTROLS. FILL", "ALL FIVE BAYS FOR THE",
            /* 57 */ "NEXT LEVEL.", "", "", "", "", "", "", "", "", "", "", "", "",
            /* 70 */ "^LEVEL " });

        // Byte tables: sound id (0-7) to created sound slot, glyph table, default save, menu wave.
        b.bytes.put(0, bytes(0, 1, 1, 2, 2, 0, 2, 2));
        byte[] glyphs = new byte[CHARS.length()];
        for (int i = 0; i < glyphs.length; i++)
            glyphs[i] = (byte) (CHARS.charAt(i) == '^' ? -1 : i - 1); // '^' centres a text
        b.bytes.put(18, glyphs);
        b.bytes.put(19, defaultSave(glyphs));
        byte[] wave = new byte[16];
        for (int i = 0; i < wave.length; i++)
            wave[i] = (byte) Math.round(3 * Math.sin(i * 2 * Math.PI / wave.length));
        b.bytes.put(20, wave);

        // String id lists: end screen, name entry, instructions before and after the key lines.
        b.shorts.put(0, shorts(3, -1, 4));
        b.shorts.put(1, shorts(5, -1, 6));
        b.shorts.put(2, shorts(29, -1, 30, 31, 32, 33, 34, -1, 41));
        b.shorts.put(3, shorts(-1, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57));
        // Frame lists (image numbers): the frog, the fly, the rider, a frog in its bay.
        b.shorts.put(4, shorts(FROG, FROG_HIT, FROG_DROWNED));
        b.shorts.put(16, shorts(FLY));
        b.shorts.put(17, shorts(RIDER));
        b.shorts.put(21, shorts(HOME_FROG));
        short[] codes = new short[CHARS.length()];
        for (int i = 0; i < codes.length; i++)
            codes[i] = (short) CHARS.charAt(i);
        b.shorts.put(53, codes);
        // Score tables {bay tolerance (1/256 px), extra life every, row, level bonus, bay, per second}
        b.shorts.put(54, shorts(3072, 500, 10, 1000, 50, 10)); // scoring: easy
        b.shorts.put(55, shorts(2048, 1000, 10, 1000, 50, 10)); // scoring: normal

        // Lane item types: {frame list, pattern or -1, oldState}. oldState bits: 2 carries and
        // needs the frog's centre, 8 dives, 64 takes the rider, 256 bites at its front edge.
        short[] types = {
            /* 0 log */ b.add(shorts(b.add(shorts(LOG)), -1, 2 | 64)),
            /* 1 long log */ b.add(shorts(b.add(shorts(LONG_LOG)), -1, 2 | 64)),
            /* 2 diving turtles */ b.add(shorts(b.add(shorts(TURTLES, TURTLES_DIVING, TURTLES_UNDER)), 0, 2 | 8)),
            /* 3 turtles */ b.add(shorts(b.add(shorts(TURTLES)), -1, 2)),
            /* 4 croc */ b.add(shorts(b.add(shorts(CROC)), 4, 2 | 256)),
            /* 5 car */ b.add(shorts(b.add(shorts(CAR)), -1, 0)),
            /* 6 truck */ b.add(shorts(b.add(shorts(TRUCK)), -1, 0)) };
        b.shorts.put(71, types);

        b.shorts.put(72, shorts(
            /* 0 progress bar colour: 0 green */ 0,
            /* 1 frames a second */ 20,
            /* 2 carrier lanes */ CARRIER_LANES,
            /* 3 deadly lanes */ DEADLY_LANES,
            /* 4 tile size */ TILE,
            /* 5 time bar height */ BAR_HEIGHT,
            /* 6 time bar x in the HUD */ BAR_X,
            /* 7 lives x in the HUD */ LIVES_X,
            /* 8 field scrolls */ 1,
            /* 9 view width */ VIEW_W,
            /* 10 view height */ SCREEN_H,
            /* 11 levels */ LEVELS.length,
            /* 12 first carrier lane y */ HOME_Y,
            /* 13 field height */ FIELD_H,
            /* 14 menu wave y */ 120,
            /* 15 menu y, end screen frogs y */ 176,
            /* 16 menu width */ 160,
            /* 17 glyph cell width */ CELL_W,
            /* 18 glyph cell height */ CELL_H,
            /* 19 gap between glyph rows */ 0,
            /* 20 name entry y */ 150,
            /* 21 progress bar y */ 196,
            /* 22 progress bar width */ 120,
            /* 23 croc head length */ TILE,
            /* 24 text row spacing */ 2));
    }

    /** Default save record: flags (vibration 1, sound 2, easy scoring 4), five scores and names. */
    static byte[] defaultSave(byte[] glyphs) {
        byte[] save = new byte[36];
        save[0] = 1 | 2;
        String[] names = {"AAA", "BBB", "CCC", "DDD", "EEE"};
        for (int i = 0; i < 5; i++) {
            int score = 500 - 100 * i, at = 1 + 7 * i;
            save[at] = (byte) (score >> 24);
            save[at + 1] = (byte) (score >> 16);
            save[at + 2] = (byte) (score >> 8);
            save[at + 3] = (byte) score;
            for (int j = 0; j < 3; j++)
                save[at + 4 + j] = glyphs[CHARS.indexOf(names[i].charAt(j))];
        }
        return save;
    }

    /**
     * Sector 2: the animation patterns, each {frame steps, step times, x deltas, y deltas} as
     * array numbers of the game block. Deltas hold one entry more than the steps.
     */
    static Block patternBlock(Block game) {
        int q = TILE * 256 / 4; // a quarter tile, so four steps hop one tile
        Block b = new Block(2);
        int[][] p = {
            /* 0 turtles up */ pattern(game, bytes(0), shorts(1000), null, null),
            /* 1 turtles going down */ pattern(game, bytes(1, 0), shorts(250, 250), null, null),
            /* 2 turtles coming up */ pattern(game, bytes(1), shorts(1000), null, null),
            /* 3 turtles under */ pattern(game, bytes(2), shorts(1000), null, null),
            /* 4 croc */ pattern(game, bytes(0), shorts(1000), null, null),
            /* 5 rider */ pattern(game, bytes(0), shorts(500), null, null),
            /* 6 fly */ pattern(game, bytes(0), shorts(500), null, null),
            /* 7 fly eaten */ pattern(game, bytes(0), shorts(1000), null, null),
            /* 8 hop up */ pattern(game, bytes(0, 0, 0, 0), shorts(50, 50, 50, 50), null, shorts(0, -q, -q, -q, -q)),
            /* 9 hop left */ pattern(game, bytes(0, 0, 0, 0), shorts(50, 50, 50, 50), shorts(0, -q, -q, -q, -q), null),
            /* 10 hop right */ pattern(game, bytes(0, 0, 0, 0), shorts(50, 50, 50, 50), shorts(0, q, q, q, q), null),
            /* 11 hop down */ pattern(game, bytes(0, 0, 0, 0), shorts(50, 50, 50, 50), null, shorts(0, q, q, q, q)),
            /* 12 run over */ pattern(game, bytes(1), shorts(1000), null, null),
            /* 13 drowned */ pattern(game, bytes(2), shorts(1000), null, null),
            /* 14 spare */ pattern(game, bytes(0), shorts(1000), null, null),
            /* 15 frog in its bay */ pattern(game, bytes(0), shorts(1000), null, null),
            /* 16 end screen jump */ pattern(game, bytes(0, 0, 0, 0), shorts(150, 150, 150, 150), null, shorts(0, -q, -q, q, q)) };
        for (int i = 0; i < p.length; i++)
            b.shorts.put(i, shorts(p[i]));
        return b;
    }

    static int[] pattern(Block game, byte[] steps, short[] times, short[] xs, short[] ys) {
        return new int[] {game.add(steps), game.add(times), xs == null ? -1 : game.add(xs), ys == null ? -1 : game.add(ys)};
    }

    /**
     * Each level: {seconds, flags (1 fly, 2 rider)}, then per lane its speed (1/256 px a frame,
     * + to the right) and its items as (type, column) pairs; carrier lanes from the top, then the
     * deadly lanes from the top.
     */
    static final int[][][] LEVELS = {
        { {60, 1 | 2},
            // carrier lanes: speed, then type and column pairs
            {192, 4, 0, 0, 5}, {-256, 2, 0, 3, 4, 3, 7}, {256, 1, 1, 1, 6}, {-192, 0, 0, 0, 4, 0, 8},
            {320, 3, 1, 2, 5, 3, 8}, {256, 0, 0, 1, 5},
            // deadly lanes
            {-256, 6, 0, 6, 5}, {384, 5, 1, 5, 4, 5, 7}, {-320, 5, 0, 5, 5}, {256, 6, 2, 6, 7},
            {-256, 5, 0, 5, 3, 5, 6}, {320, 5, 2, 5, 7} },
        { {45, 2},
            {256, 4, 0, 4, 5}, {-320, 2, 0, 2, 4, 3, 7}, {320, 1, 1, 0, 6}, {-256, 0, 0, 0, 5},
            {384, 3, 1, 2, 5, 3, 8}, {320, 0, 0, 1, 5},
            {-320, 6, 0, 6, 5}, {448, 5, 1, 5, 4, 5, 7}, {-384, 5, 0, 5, 5}, {320, 6, 2, 6, 7},
            {-320, 5, 0, 5, 3, 5, 6}, {384, 5, 2, 5, 7} } };

    /** Sector 3: byte rows {seconds, flags}, the carrier lanes, the deadly lanes; then the speeds. */
    static List<Block> levelBlocks() {
        List<Block> blocks = new ArrayList<>();
        for (int[][] level : LEVELS) {
            Block b = new Block(3);
            b.bytes.put(0, bytes(level[0]));
            short[] carrierSpeeds = new short[CARRIER_LANES], deadlySpeeds = new short[DEADLY_LANES];
            for (int lane = 1; lane < level.length; lane++) {
                int[] row = level[lane];
                byte[] items = new byte[row.length - 1];
                for (int i = 1; i < row.length; i++)
                    items[i - 1] = (byte) row[i];
                b.bytes.put(lane, items);
                if (lane <= CARRIER_LANES)
                    carrierSpeeds[lane - 1] = (short) row[0];
                else
                    deadlySpeeds[lane - 1 - CARRIER_LANES] = (short) row[0];
            }
            b.shorts.put(0, carrierSpeeds);
            b.shorts.put(1, deadlySpeeds);
            blocks.add(b);
        }
        return blocks;
    }

    /** Sector 4: rectangles {x, y, width, height} in the icon sheet (image 5). */
    static Block boundsBlock() {
        Block b = new Block(4);
        b.shorts.put(0, shorts(0, 0, 8, 8)); // life
        b.shorts.put(1, shorts(8, 0, 8, 8)); // lost life: HUD background
        b.shorts.put(2, shorts(16, 0, 8, 1)); // time bar slice: HUD background
        b.shorts.put(3, shorts(24, 0, CELL_W, CELL_H + 4)); // name entry cursor
        return b;
    }

    // ---- /wjimages: a count, then each PNG behind its length ----

    static byte[] wjimages() throws IOException {
        List<BufferedImage> images = new ArrayList<>();
        BufferedImage menu = rect(SCREEN_W, SCREEN_H, MENU_BG);
        fill(menu, 0x4060C0, 0, 0, SCREEN_W, 2);
        fill(menu, 0x4060C0, 0, SCREEN_H - 2, SCREEN_W, 2);
        fill(menu, 0x4060C0, 0, 0, 2, SCREEN_H);
        fill(menu, 0x4060C0, SCREEN_W - 2, 0, 2, SCREEN_H);
        images.add(menu);
        images.add(backdrop());
        images.add(rect(144, 32, 0x40C040)); // title
        images.add(glyphSheet());
        BufferedImage hud = rect(HUD_W, SCREEN_H, HUD_BG);
        fill(hud, BAR, BAR_X, SCREEN_H - BAR_HEIGHT, 8, BAR_HEIGHT);
        images.add(hud);
        BufferedImage icons = rect(24 + CELL_W, CELL_H + 4, HUD_BG);
        fill(icons, LIFE, 0, 0, 8, 8);
        fill(icons, 0xFF8000, 24, 0, CELL_W, CELL_H + 4);
        images.add(icons);
        images.add(rect(TILE, TILE, FROG_C));
        images.add(rect(TILE, TILE, 0xFF0000)); // frog run over
        images.add(rect(TILE, TILE, 0x00C0C0)); // frog drowned
        images.add(rect(TILE, TILE, 0x80FF80)); // frog in its bay
        images.add(rect(TILE, TILE, FLY_C));
        images.add(rect(TILE, TILE, RIDER_C));
        images.add(rect(3 * TILE, TILE, LOG_C));
        images.add(rect(2 * TILE, TILE, TURTLE_C));
        images.add(rect(2 * TILE, TILE, 0x803030)); // turtles diving
        images.add(rect(2 * TILE, TILE, 0x304890)); // turtles under water
        images.add(rect(3 * TILE, TILE, CROC_C));
        images.add(rect(TILE, TILE, CAR_C));
        images.add(rect(2 * TILE, TILE, TRUCK_C));
        images.add(rect(4 * TILE, TILE, LOG_C));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(images.size());
        for (BufferedImage image : images) {
            byte[] png = png(image);
            out.writeShort(png.length);
            out.write(png);
        }
        return bytes.toByteArray();
    }

    /** The field: the bays on top, the river, the safe row, the road and the start row. */
    static BufferedImage backdrop() {
        BufferedImage image = rect(VIEW_W, FIELD_H, HOME_BANK);
        for (int bay = 0; bay < 5; bay++)
            fill(image, HOME_BAY, TILE + bay * 2 * TILE, HOME_ROW_Y, TILE, TILE);
        fill(image, WATER, 0, HOME_Y, VIEW_W, CARRIER_LANES * TILE);
        int safeY = HOME_Y + CARRIER_LANES * TILE;
        fill(image, SAFE, 0, safeY, VIEW_W, TILE);
        fill(image, ROAD, 0, safeY + TILE, VIEW_W, DEADLY_LANES * TILE);
        fill(image, SAFE, 0, FIELD_H - TILE, VIEW_W, TILE);
        return image;
    }

    /** Each character of CHARS but '^' in its cell, drawn with the JDK's default font. */
    static BufferedImage glyphSheet() {
        int count = CHARS.length() - 1;
        BufferedImage image = new BufferedImage(GLYPH_COLUMNS * CELL_W,
                (count + GLYPH_COLUMNS - 1) / GLYPH_COLUMNS * CELL_H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setFont(g.getFont().deriveFont(10f));
        g.setColor(Color.WHITE);
        for (int i = 0; i < count; i++) {
            String c = CHARS.substring(i + 1, i + 2);
            int x = i % GLYPH_COLUMNS * CELL_W, y = i / GLYPH_COLUMNS * CELL_H;
            g.setClip(x, y, CELL_W, CELL_H);
            g.drawString(c, x + (CELL_W - g.getFontMetrics().stringWidth(c)) / 2, y + CELL_H - 1);
        }
        g.dispose();
        return image;
    }

    // ---- helpers ----

    static BufferedImage rect(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        fill(image, rgb, 0, 0, w, h);
        return image;
    }

    static void fill(BufferedImage image, int rgb, int x, int y, int w, int h) {
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = (byte) values[i];
        return result;
    }

    static short[] shorts(int... values) {
        short[] result = new short[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = (short) values[i];
        return result;
    }

    /** One block; arrays stand at the numbers given, and numbers left free hold empty arrays. */
    static class Block {
        final int sector;
        final TreeMap<Integer, String[]> strings = new TreeMap<>();
        final TreeMap<Integer, byte[]> bytes = new TreeMap<>();
        final TreeMap<Integer, short[]> shorts = new TreeMap<>();

        Block(int sector) {
            this.sector = sector;
        }

        /** Puts an array at the first number past the fixed ones and returns that number. */
        short add(byte[] array) {
            int at = Math.max(bytes.isEmpty() ? 0 : bytes.lastKey() + 1, 21);
            bytes.put(at, array);
            return (short) at;
        }

        short add(short[] array) {
            int at = Math.max(shorts.isEmpty() ? 0 : shorts.lastKey() + 1, 73);
            shorts.put(at, array);
            return (short) at;
        }

        void write(DataOutputStream out) throws IOException {
            int stringCount = size(strings), byteCount = size(bytes), shortCount = size(shorts);
            out.writeByte(sector);
            out.writeShort(stringCount);
            out.writeShort(byteCount);
            out.writeShort(shortCount);
            out.writeShort(0);
            for (int i = 0; i < stringCount; i++) {
                String[] array = strings.getOrDefault(i, new String[0]);
                out.writeByte(0);
                out.writeShort(array.length);
                for (String s : array) {
                    byte[] text = s.getBytes("ISO-8859-1");
                    out.writeShort(text.length);
                    out.write(text);
                }
            }
            for (int i = 0; i < byteCount; i++) {
                byte[] array = bytes.getOrDefault(i, new byte[0]);
                out.writeByte(1);
                out.writeShort(array.length);
                out.write(array);
            }
            for (int i = 0; i < shortCount; i++) {
                short[] array = shorts.getOrDefault(i, new short[0]);
                out.writeByte(2);
                out.writeShort(array.length);
                for (short s : array)
                    out.writeShort(s);
            }
        }

        static int size(TreeMap<Integer, ?> map) {
            return map.isEmpty() ? 0 : map.lastKey() + 1;
        }
    }
}
