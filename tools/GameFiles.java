import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's files into the folder given as the only argument, laid out as the comments at
 * their readers in RaycastGameCanvas say. The art is blank: each texture, sprite and image is one
 * flat colour at the size the game draws it. Run by the build before packaging; not part of the
 * MIDlet.
 */
public class GameFiles {
    // Native numbers, as callNative numbers them.
    static final int MODE = 0, WAIT = 1, ENTITIES = 2, TURN = 3, TALK = 4, WALK_BACK = 5,
            FADE_OUT = 6, FADE_IN = 7, SET_FLAG = 8, TEST_FLAG = 9, SCRIPT_CHARS = 10,
            ENEMY_FRAMES = 11, SET_VAR = 12, GET_VAR = 13, LEVEL = 14, SHAKE = 15, ASK = 16,
            FLASH = 17, LIST = 18, CLOSE_LIST = 19, DIALOGUE = 20, ADD_VAR = 21, RANDOM = 22,
            ADD_FIELD = 23, GET_FIELD = 24, SET_FIELD = 25, EXIT = 26, SAVE = 27, LOAD = 28,
            TEXT_SCREEN = 29, GAME_OVER = 30, TO_BE_CONTINUED = 31, SET_TILE = 32, PHASE = 33;
    // Opcodes.
    static final int SUB = 3, AND = 7, XOR = 9, DUP = 22, RET = 25, JMP = 26, JNZ = 27, JZ = 28,
            JLE = 32, ADD_DATA = 38;
    // Entity indices in the script's entity table.
    static final int ENEMY = 0, TALKER = 2;

    static final ByteArrayOutputStream code = new ByteArrayOutputStream();
    static final Map<String, Integer> labels = new HashMap<>();
    static final List<Object[]> jumps = new ArrayList<>();
    static final List<Object> data = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        write(new File(out, "d"), tables());
        write(new File(out, "m"), level());
        write(new File(out, "w"), texels(20));
        write(new File(out, "sp"), texels(20));
        write(new File(out, "p"), images());
        write(new File(out, "co"), png(119, 84, 0xffffff));
        write(new File(out, "mt"), png(77, 27, 0x3060c0));
        texts(out);
        write(new File(out, "s"), script());
    }

    static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream s = new FileOutputStream(file)) {
            s.write(bytes);
        }
    }

    static void le16(ByteArrayOutputStream s, int v) {
        s.write(v & 0xff);
        s.write(v >> 8 & 0xff);
    }

    /** Palette, then cos, sin, tan and step tables scaled by 1024, then ten 8×8 digits. */
    static byte[] tables() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // 256 distinct opaque colours, each channel at least 5 of 15 so they show on black.
        for (int i = 0; i < 256; i++)
            le16(bytes, 0xf000 | (5 + i % 11) << 8 | (5 + i / 11 % 11) << 4 | 15 - i / 121 * 5);
        DataOutputStream s = new DataOutputStream(bytes);
        for (int a = 0; a < 360; a++)
            s.writeInt((int) Math.round(Math.cos(Math.toRadians(a)) * 1024));
        for (int a = 0; a < 360; a++)
            s.writeInt((int) Math.round(Math.sin(Math.toRadians(a)) * 1024));
        // 1024 / sin: castRay only reads it within 45° of the y axis, where sin is not 0.
        for (int a = 0; a < 360; a++)
            s.writeInt(a % 180 == 0 ? 1 << 20 : (int) Math.round(1024 / Math.sin(Math.toRadians(a))));
        // tan·1024; castRay divides by it, so 0° and 180° get ±1 and 90° and 270° a large value.
        for (int a = 0; a < 360; a++)
            s.writeInt(a % 180 == 90 ? 1 << 20 : a == 0 ? 1 : a == 180 ? -1
                    : (int) Math.round(Math.tan(Math.toRadians(a)) * 1024));
        for (int i = 0; i < 10 * 32; i++)
            s.write(0x11);
        return bytes.toByteArray();
    }

    /**
     * The 66-byte offset header and level 1: a closed 24×8 map. Wall codes 3, 6, 9, 13 and 16 are
     * wall types 1, 3, 6, 8 and 9.
     */
    static byte[] level() {
        String[] rows = {
            "AAAAAAAAAAAAAAAAAAAAAAAA",
            "A......C.......C.......A",
            "A.B..C..C...B.....B....A",
            "A...................D..A",
            "A......................A",
            "A.E....E....E.....E....A",
            "A......................A",
            "AAAAAAAAAAAAAAAAAAAAAAAA"};
        String walls = "ABCDE";
        int[] codes = {3, 6, 9, 13, 16};
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(new byte[66], 0, 66);
        s.write(rows[0].length());
        s.write(rows.length);
        s.write(codes.length);
        for (int c : codes)
            s.write(c);
        for (String row : rows)
            for (char cell : row.toCharArray())
                s.write(cell == '.' ? 0 : codes[walls.indexOf(cell)]);
        return s.toByteArray();
    }

    /** count 32×32 textures of 4-bit texels, 512 bytes each; texture n uses texel n % 15 + 1. */
    static byte[] texels(int count) {
        byte[] bytes = new byte[count * 512];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) ((i / 512 % 15 + 1) * 0x11);
        return bytes;
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        ImageIO.write(image, "png", s);
        return s.toByteArray();
    }

    /**
     * Images 0..8, each a 16-bit length and a PNG: 0 the muzzle flash, 1 the cursor, 2 the title,
     * 3 the weapon, 4 and 5 the top bars, 6 and 7 the bottom bars, 8 fifteen 16×16 portraits.
     */
    static byte[] images() throws IOException {
        int[][] sizes = {{14, 12, 0xffe060}, {6, 6, 0xffffff}, {128, 88, 0x203060},
            {36, 31, 0x808080}, {128, 16, 0x402040}, {128, 16, 0x204040}, {128, 48, 0x402040},
            {128, 48, 0x204040}, {16, 240, 0xc0a080}};
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        for (int[] size : sizes) {
            byte[] image = png(size[0], size[1], size[2]);
            le16(s, image.length);
            s.write(image, 0, image.length);
        }
        return s.toByteArray();
    }

    /**
     * Texts 0..3 (intro, help, about, credits) in "/st" as big-endian chars, and their end offsets
     * in bytes in "/sti". The text screen shows 8 characters a row, so each line fills whole rows.
     */
    static void texts(File out) throws IOException {
        String[][] texts = {
            {"Intro", "", "The base", "is quiet", "Too", "quiet.", "", "Find the", "contact."},
            {"Help", "", "2 Up", "walk", "8 Down", "back", "4 6", "sidestep", "Left", "Right",
                "turn", "5 Select", "fire or", "talk", "7 9 run", "Left", "soft key", "menu"},
            {"About", "", "A ray-", "cast", "shooter", "and", "adven-", "ture"},
            {"Credits", "", "The", "team"}};
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream chars = new ByteArrayOutputStream();
        for (String[] lines : texts) {
            for (String line : lines) {
                String row = (line + "        ").substring(0, 8);
                for (char c : row.toCharArray()) {
                    chars.write(c >> 8);
                    chars.write(c & 0xff);
                }
            }
            le16(index, chars.size());
        }
        write(new File(out, "sti"), index.toByteArray());
        write(new File(out, "st"), chars.toByteArray());
    }

    static void op(int... bytes) {
        for (int b : bytes)
            code.write(b);
    }

    /** The shortest push for v: one byte for -16..15, two for 16..24591, else a 16-bit immediate. */
    static void push(int v) {
        if (v >= -16 && v <= 15)
            op(v - 112);
        else if (v >= 16 && v <= 24591)
            op(-1 - (v - 16 >> 8), v - 16 & 0xff);
        else
            op(15, v & 0xff, v >> 8 & 0xff);
    }

    static void call(int nativeNumber) {
        op(127 - nativeNumber);
    }

    static void set(int var, int value) {
        push(value);
        push(var);
        call(SET_VAR);
    }

    static void label(String name) {
        labels.put(name, code.size());
    }

    /** A jump opcode whose offset, counted from the opcode, is filled in once the label is known. */
    static void jump(int opcode, String label) {
        jumps.add(new Object[]{code.size(), label});
        op(opcode, 0, 0);
    }

    /** Appends data words; a String stands for the code address of that label. */
    static int words(Object... words) {
        int address = data.size();
        for (Object w : words)
            data.add(w);
        return address;
    }

    static int string(String s, int lengthBias) {
        int address = words(s.length() + lengthBias);
        for (char c : s.toCharArray())
            words((int) c);
        return address;
    }

    /** A list table: a count, then per row the lowest level, its label, two unused words and its routine. */
    static int list(Object... rows) {
        int[] names = new int[rows.length / 3];
        for (int i = 0; i < names.length; i++)
            names[i] = string((String) rows[3 * i + 1], 0);
        int address = words(names.length);
        for (int i = 0; i < names.length; i++)
            words(rows[3 * i], names[i], 0, 0, rows[3 * i + 2]);
        return address;
    }

    /** "/s": the level's script, its code bytes and its data words. */
    static byte[] script() {
        int chars = words(0, 0, 0, 0, 0);
        data.set(chars + 2, words(0));
        int record = words(6 << 1 | 1, 0, 0xffff);
        int saved = words(2, chars, 6, record, 3);
        int menu = list(0, "Save", "save", 0, "Load", "load", 0, "Exit", "exit", 0, "Give up", "giveUp",
                0, "The end", "end", 1, "Bonus", "end");
        data.set(chars + 3, menu);
        data.set(chars + 4, menu);
        int scored = list(0, "Save", "save", 0, "Load", "load", 0, "The end", "end");
        // Per entity: x, y, active, kind, frame, heading, type << 8 | health (-1 locks a target),
        // distance, crosshair, routine.
        int entities = words(4,
                400, 144, 1, 2, 0, 180, 3 << 8 | 10, 0, 0, "death",
                560, 144, 1, 0, 4, 0, 0, 0, 0, "trigger",
                656, 144, 0, 1, 3, 0, 0, 0, 0, "talk",
                48, 48, 1, 0, 5, 0, -1, 0, 0, "pad");
        int frames = words(6, 0, 1, 2, 3, 4, 5);
        int opening = string("%bWelcome*1agent*0.$%a*2^\\%*0 ready", 1);
        int talk = string("%cSeen ^ times.$Save?", 1);

        push(chars);
        call(SCRIPT_CHARS);
        set(12, 1);
        set(7, 90);
        set(8, 48);
        set(9, 144);
        set(10, 15);
        set(11, 12);
        set(49, 0x40);
        set(50, 0x70c0);
        set(51, 0x02);
        set(52, 0x0204);
        set(53, 0x60);
        set(54, 0x6040);
        set(55, 0x02);
        set(56, 0x0202);
        set(27, 50);
        set(38, 60);
        set(58, 4);
        set(47, 0);
        push(1);
        call(LEVEL);
        push(entities);
        call(ENTITIES);
        // Continuing: load the save, and keep the flag to skip the opening below.
        push(48);
        call(GET_VAR);
        op(DUP);
        jump(JZ, "new");
        push(saved);
        call(LOAD);
        label("new");
        push(frames);
        call(ENEMY_FRAMES);
        call(FADE_IN);
        jump(JNZ, "loop");
        push(opening);
        call(DIALOGUE);
        push(0);
        call(MODE);
        label("loop");
        push(10);
        call(WAIT);
        jump(JMP, "loop");

        label("death");
        push(4);
        call(FLASH);
        push(1);
        push(0);
        call(SET_FLAG);
        push(10);
        push(26);
        call(ADD_VAR);
        op(RET);

        label("trigger");
        push(1);
        call(PHASE);
        call(SHAKE);
        push(30);
        push(12);
        call(TURN);
        push(4);
        push(3);
        call(WALK_BACK);
        // The wall at (20, 3) becomes code 6.
        push(6);
        push(3);
        push(20);
        call(SET_TILE);
        call(RANDOM);
        push(7);
        op(AND);
        push(6);
        push(ENEMY);
        call(ADD_FIELD);
        push(2);
        push(TALKER);
        call(GET_FIELD);
        push(1);
        op(XOR);
        push(2);
        push(TALKER);
        call(SET_FIELD);
        push(0);
        call(TEST_FLAG);
        push(26);
        call(ADD_VAR);
        push(2);
        call(TEXT_SCREEN);
        push(1);
        call(MODE);
        op(RET);

        label("talk");
        op(ADD_DATA, chars + 1 & 0xff, chars + 1 >> 8, 0);
        push(talk);
        call(TALK);
        call(ASK);
        label("ask");
        push(1);
        call(WAIT);
        push(18);
        call(GET_VAR);
        jump(JLE, "ask");
        push(18);
        call(GET_VAR);
        push(1);
        op(SUB);
        jump(JNZ, "talked");
        push(record);
        push(scored);
        call(LIST);
        label("talked");
        op(RET);

        // The locked pad switches between fighting and exploring.
        label("pad");
        push(44);
        call(GET_VAR);
        push(1);
        op(XOR);
        call(MODE);
        op(RET);

        label("save");
        push(saved);
        call(SAVE);
        call(CLOSE_LIST);
        op(RET);
        label("load");
        push(saved);
        call(LOAD);
        call(CLOSE_LIST);
        op(RET);
        label("exit");
        call(CLOSE_LIST);
        call(FADE_OUT);
        call(EXIT);
        label("giveUp");
        call(CLOSE_LIST);
        call(GAME_OVER);
        label("end");
        call(CLOSE_LIST);
        call(TO_BE_CONTINUED);

        byte[] bytes = code.toByteArray();
        for (Object[] j : jumps) {
            int at = (Integer) j[0];
            int offset = labels.get(j[1]) - at;
            bytes[at + 1] = (byte) offset;
            bytes[at + 2] = (byte) (offset >> 8);
        }
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        le16(s, bytes.length);
        s.write(bytes, 0, bytes.length);
        le16(s, data.size());
        for (Object w : data)
            le16(s, w instanceof String ? labels.get(w) : (Integer) w);
        return s.toByteArray();
    }
}
