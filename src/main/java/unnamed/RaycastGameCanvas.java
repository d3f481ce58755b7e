/*
 * Runs a small first-person game on a full-screen canvas: a game thread started in the constructor
 * loops at about ten frames a second, and each frame runs a bytecode script, draws the current
 * gameState and updates timers. The script is loaded from the /s resource and runs on a stack
 * machine (runScript, callSub, returnFromSub). Its native calls (callNative) read and write the
 * shared gameVars and entities arrays, load levels and saves, and push overlay states such as
 * dialogue, fades and turns. gameState nests through pushState and popState, and the script only
 * advances in states 100 and 195, so an overlay pauses it until it pops back. Each play frame
 * casts one ray per column through tileMap with fixed-point tables from /d, draws textured wall
 * columns through DirectGraphics, then moves and draws entities as scaled sprites hidden behind
 * nearer walls.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import rose.CMidlet;

/**
 * Serves as the display, the key handler, the command listener for the password box and the body
 * of the game thread. keyPressed and keyReleased arrive as canvas events while run() drives the
 * frames, and both paths read and write the same fields, such as gameState, gameVars and entities.
 */
public final class RaycastGameCanvas extends FullCanvas implements Runnable, CommandListener {
    /**
     * Script bytecode run by runScript. Each opcode is one byte, and 16-bit operands are stored
     * low byte first, as every case reads scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8.
     */
    private byte[] scriptCode;
    /**
     * Word memory of the script: globals, subroutine headers, length-prefixed strings and the
     * tables read by the natives. Words are stored as char, so reads that go through (short) turn
     * 0xFFFF back into -1.
     */
    private char[] scriptData;
    /**
     * Operand stack; sp indexes the current top, so a push pre-increments. Subroutine locals also
     * live here, addressed as stack[frameBase + n], so its 16 slots bound expression depth and
     * locals together.
     */
    private int[] stack = new int[16];
    /**
     * Call frames of four ints each, with the top one at frameTop: return pc, caller frameBase,
     * frame word from the header, and flags. frameTop starts at 0 and callSub adds 4 before
     * writing, so the first frame occupies 4..7.
     */
    private int[] callFrames = new int[64 + 16];
    private int pc;
    private int sp;
    private int pendingResult;
    /**
     * Value of sp when the current subroutine was entered. stack[frameBase] is the slot that was
     * on top at the call and is read by opcodes 34, 40 and 41; the reserved locals follow it.
     */
    private int frameBase;
    private int frameTop;
    /**
     * Set by native 33 and kept in saves. While it is 1 in mode 0 and no dialogue state is active,
     * run() keeps switching the minimap on and off.
     */
    public byte phase;
    public boolean showScores = false;
    /**
     * Shared by enemy behaviour, the random native, hit rolls and minimap noise.
     */
    public Random random = new Random(System.currentTimeMillis());
    /**
     * Screen width, read once at construction. Rendering casts one ray per column of it, while
     * most fills and clips are written for a 128-pixel screen.
     */
    private final int screenWidth = getWidth();
    private final int centerX = screenWidth >> 1;
    /**
     * Added to every column top in drawColumn. With 26, columns are centred on y 54, between the
     * 16-pixel top bar and the bottom panel at y 80.
     */
    private int horizonY;
    /**
     * Angle between adjacent ray columns in degrees times 1024. The view spans 60°, so a 128-pixel
     * screen gives (60 << 10) / 128 = 480, a little under half a degree.
     */
    private final int columnStep;
    /**
     * Fixed-point trigonometry with 10 fractional bits and one entry per whole degree, filled from
     * /d by loadTables. castRay uses stepTable as the y change per unit of x along a ray, and 2^20
     * / stepTable as its reciprocal.
     */
    public static int[] cosTable = new int[360];
    public static int[] sinTable = new int[360];
    public static int[] tanTable = new int[360];
    public static int[] stepTable = new int[360];
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int fontHeight;
    /**
     * Vertical shake added to each drawn column. State 190 alternates it between -2 and 2 and
     * resets it to 0 at the end.
     */
    private int bobOffset;
    /**
     * arccos in whole degrees for cosines 0..1024 in steps of 8, read by arcCos.
     */
    public static byte[] arcTable;
    /**
     * Level grid indexed [row][column], one cell per 32 world units. 0 is open floor and any other
     * value is a wall type; getTile maps world coordinates onto it.
     */
    public byte[][] tileMap;
    /**
     * Outputs of castRay for the current column: the wall type hit, and the 0..31 position of the
     * hit along that wall, which selects the texture column.
     */
    public int wallType;
    public int wallOffset;
    /**
     * Screen column being cast. renderScene sets it before each castRay so that the fisheye
     * correction knows the ray's angle from the centre.
     */
    public int column;
    public int loadProgress;
    public int splashIndex;
    /**
     * Images shown in turn by drawSplash, with the width and height used to centre each one on the
     * 128×128 screen.
     */
    public String[] splashPaths;
    public int[][] splashSizes;
    public Image splashImage;
    /**
     * Per wall type, one more than the palette line that loadLevel uses to decode its texture.
     */
    public byte[] wallPaletteLines;
    /**
     * Image slots filled by loadImage from the /p pack, where the slot number is the image's
     * position in the pack. drawGameFrame loads and drops slots as the HUD mode and state change,
     * keeping only the needed set in memory.
     */
    public Image[] images;
    public int menuIndex;
    public int menuCount;
    public String[] menuItems;
    /**
     * Maps a portrait number from dialogue text to a row of the 16×16 portrait strip in images[8];
     * several numbers share row 0.
     */
    public byte[] portraitRows;
    public boolean running;
    /**
     * Set by a key press in state 100 and cleared on release. While it is set, run() repeats
     * handleKey(lastKey) each frame, starting with the second frame after the press
     * (keyRepeatCount > 0).
     */
    public boolean keyHeld;
    /**
     * True only while loadAssets runs; paint then draws the loading bar.
     */
    public boolean loading;
    public boolean dialogOpen;
    /**
     * Toggled on each repeat while fire is held, so the crosshair alternates; cleared by any other
     * key and by release.
     */
    public boolean shooting;
    public int fireCooldown;
    public boolean sprinting;
    public int frameCounter;
    /**
     * gameState selects what each frame does. renderState copies it into returnState at the start
     * of each frame unless returnState is -1, and keyPressed drops keys while the two differ, so
     * keys are ignored until the frame after a state change. -1 marks the opening text before
     * play, during which that check passes.
     */
    public int gameState;
    public int returnState;
    public int keyRepeatCount;
    public int lastKey;
    public int animCounter;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    public long frameTime;
    /**
     * Colour palette: one line of 256 pixel values in DirectGraphics 4444 ARGB format, seen as 16
     * palette lines of 16 entries. The decoders index it with nibble + 16 * paletteLine.
     */
    public static short[][] decodeTable;
    /**
     * Five texture slots of one 32×32 frame each; loadLevel fills slot s with the level's s-th
     * wall type.
     */
    public short[][][] wallTextures;
    /**
     * Maps a wall type minus one to its slot in wallTextures. loadLevel writes it and renderScene
     * reads it.
     */
    public byte[] wallTextureSlot;
    /**
     * Digits 0..9 as 8×8 pixel arrays, used by drawNumber.
     */
    public short[][] digitSprites;
    /**
     * Wall height drawn for each ray index in the last renderScene. drawEnemies skips a sprite
     * column where the wall recorded there is taller than the sprite.
     */
    public short[] columnHeights;
    /**
     * One row of 16 shorts per entity. From their use: 0 and 1 are world x and y, 2 is the life
     * state (0 gone, 1 active, 2 dying), 3 is the role (2 fights, 1 can be selected, 0 fires its
     * script when near), 4 is the frame slot, 5 the facing in degrees, 6 the type in the high byte
     * and health in the low byte, 7 the distance, 8 in the crosshair, 9 the script address, 10 the
     * hit flash, 11 fully drawn, 12 the behaviour state, 13 just hit, and 14 and 15 the screen
     * position.
     */
    public short[][] entities;
    /**
     * Rows kept by loadEntries, five words each. Word 1 is the address of the label string and
     * word 4 is the subroutine run when the row is chosen.
     */
    public short[][] listEntries;
    /**
     * Score shown beside each kept row when showScores is set; the value 32767 hides it.
     */
    public short[] listScores;
    public int listCursor;
    /**
     * Colours cycled one per frame for the highlight bar of the choice list. The list is
     * symmetric, so the bar pulses.
     */
    public int[] flashColors;
    /**
     * Per frame slot, the range of texture columns that drawEnemies draws. Every slot uses the
     * full range 0..31.
     */
    public byte[][] enemyRanges;
    /**
     * Filled by native 11: maps a sprite id to the enemyFrames slot that holds its first frame.
     */
    public byte[] spriteSlotMap;
    public byte[] enemyPaletteLines;
    /**
     * Enemy frames built by native 11, each slot holding one 32×32 frame.
     */
    public short[][][] enemyFrames;
    /**
     * Shared variable bank, read and written by the script through natives 12 and 13 and by the
     * engine. Slots seen here: 7 view angle in degrees << 10, 8 and 9 player position, 10 turn
     * step, 11 move step, 12 ray column spacing, 13 countdown for timed states, 16 selected
     * entity, 18 yes/no choice, 19 progress, 20..25 upgrade levels, 27 health, 38 ammo, 39 timer,
     * 44 HUD mode, 58 energy.
     */
    private int[] gameVars;
    /**
     * Three colours for the three pixel rows of each status bar, in the order health, ammo,
     * energy.
     */
    private final int[][] hudColors;
    /**
     * Tables indexed by upgrade levels 0..5 held in gameVars: damage by [20], shield percent by
     * [22], energy cap by [21], health cap by [23], ammo cap by [25] and hit chance percent by
     * [24].
     */
    private final short[] damageTable;
    private final short[] shieldTable;
    private final short[] speedTable;
    private final short[] maxHealthTable;
    private final short[] maxAmmoTable;
    private final short[] hitChanceTable;
    /**
     * scaleTable[h] spreads 32 texels over h + 1 rows, and a column drawn h pixels tall uses its
     * first h entries. perspectiveTable[s] maps the 52 rows of the view onto texels 0 to about s,
     * for columns taller than the view. Both are built in initTables.
     */
    public byte[][] scaleTable;
    public byte[][] perspectiveTable;
    /**
     * Frame slots cycled by walking enemies; (frameCounter >> 1) % 3 picks one.
     */
    public int[] animFrames;
    /**
     * Set when an entity whose type field is -1 fires its script by proximity, so that it fires
     * only once. drawEnemies releases the lock when that entity is seen farther than 48 units
     * away.
     */
    public boolean targetLocked;
    public int targetIndex;
    /**
     * Slot in enemyFrames where the flash frames begin. A hit enemy showing frame f is drawn with
     * slot f + hitFlashFrame.
     */
    public byte hitFlashFrame;
    /**
     * ARGB colour of the fade rectangle in drawSplash; only the alpha byte changes.
     */
    public int fadeAlpha;
    public int mapWidth;
    public int mapHeight;
    /**
     * Maps a tile code from level data or script (1-based) to the value stored in tileMap.
     */
    public byte[] tileLookup;
    /**
     * Character count of the last text read by readTextLines.
     */
    public short textLength;
    public char[] textChars;
    /**
     * When set, state 150 lays out the next page of dialogue into textGrid.
     */
    public boolean textDirty;
    /**
     * Dialogue page of three rows of seven characters.
     */
    public char[][] textGrid;
    /**
     * Up to six colour changes per page, each stored as (row, column, RGB); a row of -1 marks an
     * unused entry.
     */
    public int[][] colorMarkers;
    /**
     * Saved gameState values. pushState increments before it stores, so index 0 is never
     * written and 15 states can be nested.
     */
    private int[] stateStack;
    /**
     * Index of the last saved state in stateStack; 0 when nothing is pushed.
     */
    private int stateDepth;
    /**
     * Smallest wall height of the last scene, reset to a large value at its start.
     */
    public int minWallHeight;
    /**
     * The column drawn last by drawColumn, with its x, top and height. Later columns that sample
     * the same data draw these pixels again with drawPixels instead of resampling.
     */
    public short[] rowPixels;
    public int[] rowInfo;
    /**
     * Frames elapsed in a minimap noise transition; native 33 also resets it.
     */
    public int animTimer;
    /**
     * Minimap mode: 0 shown, 1 noise then hidden, 2 hidden, 3 noise then shown. run() moves 0 to 1
     * and 2 to 3, and drawMinimap finishes each transition.
     */
    public int transitionMode;
    public TextBox passwordBox;
    public Command okCommand;
    public Command backCommand;
    /**
     * Digits typed into the password box, 45 of them. checkPassword decodes them in place into
     * nine values in passwordCode.
     */
    public char[] passwordChars;
    public short[] passwordCode;

    static {
        // arccos lookup in degrees, indexed by the cosine (0..1024) divided by 8
        arcTable = new byte[]{90, 90, 89, 89, 88, 88, 87, 87, 86, 86,
                86, 85, 85, 84, 84, 83, 83, 82, 82, 81,
                81, 81, 80, 80, 79, 79, 78, 78, 77, 77,
                76, 76, 76, 75, 75, 74, 74, 73, 73, 72,
                72, 71, 71, 70, 70, 69, 69, 68, 68, 67,
                67, 67, 66, 66, 65, 65, 64, 64, 63, 63,
                62, 62, 61, 61, 60, 59, 59, 58, 58, 57,
                57, 56, 56, 55, 55, 54, 54, 53, 52, 52,
                51, 51, 50, 50, 49, 48, 48, 47, 47, 46,
                45, 45, 44, 43, 43, 42, 41, 41, 40, 39,
                39, 38, 37, 36, 36, 35, 34, 33, 32, 32,
                31, 30, 29, 28, 27, 26, 25, 24, 23, 22,
                20, 19, 18, 16, 14, 12, 10, 7, 0};
        // One palette line of 256 entries, filled by loadTables from /d.
        decodeTable = new short[1][256];
    }

    /* Runs the script bytecode until it ends, an opcode yields, or a frame returns a non-zero value. */
    private int runScript() {
        // Each iteration dispatches one instruction at pc. Cases that end in break are one byte
        // long and share the pc++ at the bottom; cases with operands or jumps set pc themselves
        // and use continue.
        while (true) {
            switch (scriptCode[pc]) {
                // Ends the run for this frame. pc moves past the opcode, so the next run starts
                // after it.
                case 0:
                    pc++;
                    return 0;
                case 1:
                    // Long form of a native call, with the native's number in the next byte.
                    // Either way pc moves past both bytes; a native that returns true makes
                    // runScript return, and the script resumes on the next frame.
                    if (callNative(scriptCode[pc + 1] & 0xff)) {
                        pc += 2;
                        return pendingResult;
                    }
                    pc += 2;
                    continue;
                case 2: {
                    // Binary operators pop the right operand and fold it into the new top: pushing
                    // 7 and 2 and then running opcode 3 leaves 5.
                    int rhs = stack[sp--];
                    stack[sp] += rhs;
                    break;
                }
                case 3: {
                    int rhs = stack[sp--];
                    stack[sp] -= rhs;
                    break;
                }
                case 4: {
                    int rhs = stack[sp--];
                    stack[sp] *= rhs;
                    break;
                }
                case 5: {
                    int rhs = stack[sp--];
                    stack[sp] /= rhs;
                    break;
                }
                case 6: {
                    int rhs = stack[sp--];
                    stack[sp] %= rhs;
                    break;
                }
                case 7: {
                    int rhs = stack[sp--];
                    stack[sp] &= rhs;
                    break;
                }
                case 8: {
                    int rhs = stack[sp--];
                    stack[sp] |= rhs;
                    break;
                }
                case 9: {
                    int rhs = stack[sp--];
                    stack[sp] ^= rhs;
                    break;
                }
                case 10:
                    stack[sp] = ~stack[sp];
                    break;
                case 11:
                    stack[sp] = -stack[sp];
                    break;
                case 12: {
                    int rhs = stack[sp--];
                    stack[sp] <<= rhs;
                    break;
                }
                case 13: {
                    int rhs = stack[sp--];
                    // Logical right shift over 16 bits. The top is masked to 0..65535 first, so -2
                    // shifted by 1 gives 32767, where opcode 14 gives -1.
                    stack[sp] = (stack[sp] & 0xffff) >> rhs;
                    break;
                }
                case 14: {
                    int rhs = stack[sp--];
                    stack[sp] >>= rhs;
                    break;
                }
                case 15:
                    // Pushes a 16-bit immediate, read low byte first and sign-extended by the
                    // cast: bytes 0x34 0x12 push 4660, and bytes 0xFF 0xFF push -1.
                    stack[++sp] = (short) (scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8);
                    pc += 3;
                    continue;
                case 16:
                    // Load local: the index on top is replaced by stack[frameBase + index], read
                    // as signed 16-bit.
                    stack[sp] = (short) stack[frameBase + stack[sp]];
                    break;
                case 17: {
                    // Store local: pops the index, then the value, and stores the value truncated
                    // to 16 bits unsigned.
                    int address = frameBase + stack[sp--];
                    stack[address] = (char) stack[sp--];
                    break;
                }
                case 18:
                    // Load global: replaces an address with the scriptData word stored there,
                    // sign-extended.
                    stack[sp] = (short) scriptData[stack[sp]];
                    break;
                case 19: {
                    // Store global: pops the address, then the value.
                    int address = stack[sp--];
                    scriptData[address] = (char) stack[sp--];
                    break;
                }
                case 20: {
                    // Swaps the top two entries, narrowing both to 16 bits.
                    short below = (short) stack[sp - 1];
                    stack[sp - 1] = (short) stack[sp];
                    stack[sp] = below;
                    break;
                }
                case 21:
                    sp--;
                    break;
                case 22:
                    // Duplicates the top.
                    sp++;
                    stack[sp] = stack[sp - 1];
                    break;
                case 23: {
                    // Call through a header at the immediate address: scriptData[header] is the
                    // entry pc, header + 1 holds the frame word, and header + 2 holds the number
                    // of local slots to reserve. The operand is masked to 0..65535.
                    int header = (scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8) & 0xffff;
                    callSub(scriptData[header], header, pc + 3, 0);
                    continue;
                }
                case 24: {
                    int header = stack[sp--];
                    // Same call, with the header address popped from the stack.
                    callSub(scriptData[header], header, pc + 1, 0);
                    continue;
                }
                case 25: {
                    int result;
                    // Return. A non-zero result means the engine pushed this frame with flags 1,
                    // so runScript stops. Otherwise execution continues at the restored pc.
                    if ((result = returnFromSub()) != 0) {
                        return result;
                    }
                    continue;
                }
                case 26:
                    // Unconditional jump by a signed 16-bit offset from the opcode's own address;
                    // an offset of -10 lands 10 bytes before it.
                    pc += (short) (scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8);
                    continue;
                case 27:
                    // Conditional jumps pop the tested value and jump by the same kind of relative
                    // offset, or else skip their three bytes. 27 jumps on non-zero, 28 on zero, 29
                    // on > 0, 30 on >= 0, 31 on < 0 and 32 on <= 0.
                    if (stack[sp--] != 0) {
                        pc += (short) (scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8);
                        continue;
                    }
                    pc += 3;
                    continue;
                case 28:
                    if (stack[sp--] == 0) {
                        pc += (short) (scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8);
                        continue;
                    }
                    pc += 3;
                    continue;
                case 29:
                    if (stack[sp--] > 0) {
                        pc += (short) (scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8);
                        continue;
                    }
                    pc += 3;
                    continue;
                case 30:
                    if (stack[sp--] >= 0) {
                        pc += (short) (scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8);
                        continue;
                    }
                    pc += 3;
                    continue;
                case 31:
                    if (stack[sp--] < 0) {
                        pc += (short) (scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8);
                        continue;
                    }
                    pc += 3;
                    continue;
                case 32:
                    if (stack[sp--] <= 0) {
                        pc += (short) (scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8);
                        continue;
                    }
                    pc += 3;
                    continue;
                case 33: {
                    // jump table: count byte followed by 16-bit relative offsets
                    int count = scriptCode[pc + 1] & 0xff;
                    int value;
                    if ((value = stack[sp--]) >= 0 && value < count) {
                        // Offset v sits at pc + 2 + 2v, because (1 + value << 1) parses as (1 +
                        // value) << 1. With count 3 and value 1 it is read from pc + 4 and pc + 5
                        // and taken relative to the opcode. A value outside 0..count - 1 falls
                        // through past the count byte and the whole table.
                        int entry = pc + (1 + value << 1);
                        pc += (short) (scriptCode[entry] & 0xff | scriptCode[entry + 1] << 8);
                        continue;
                    }
                    pc += 2 + (count << 1);
                    continue;
                }
                case 34:
                    // Pushes the slot at frameBase, which is the value that was on top when the
                    // subroutine was called.
                    stack[++sp] = (short) stack[frameBase];
                    break;
                case 35:
                    // Push and store of a global at an immediate address. The high operand byte is
                    // sign-extended here, so these forms reach only addresses below 32768.
                    stack[++sp] = (short) scriptData[scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8];
                    pc += 3;
                    continue;
                case 36:
                    scriptData[scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8] = (char) stack[sp--];
                    pc += 3;
                    continue;
                case 37: {
                    byte delta;
                    // Adds a signed byte delta that skips zero: a byte d >= 0 adds d + 1 and a
                    // negative byte adds itself, so 0 adds 1, 4 adds 5 and -3 subtracts 3.
                    if ((delta = scriptCode[pc + 1]) >= 0) {
                        stack[sp] += delta + 1;
                    } else {
                        stack[sp] += delta;
                    }
                    pc += 2;
                    continue;
                }
                case 38: {
                    byte delta;
                    // Same delta rule applied to a global at an immediate address, with the delta
                    // in the fourth byte.
                    if ((delta = scriptCode[pc + 3]) >= 0) {
                        scriptData[scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8] += delta + 1;
                    } else {
                        scriptData[scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8] += delta;
                    }
                    pc += 4;
                    continue;
                }
                case 39: {
                    byte delta;
                    if ((delta = scriptCode[pc + 2]) >= 0) {
                        // Same delta rule applied to a local whose signed index is in the next
                        // byte.
                        stack[frameBase + scriptCode[pc + 1]] += delta + 1;
                    } else {
                        stack[frameBase + scriptCode[pc + 1]] += delta;
                    }
                    pc += 3;
                    continue;
                }
                case 40:
                    // Indexed global load: the base address is stack[frameBase] and the index is
                    // the top, so base 200 with index 3 reads scriptData[203].
                    stack[sp] = (short) scriptData[stack[frameBase] + stack[sp]];
                    break;
                case 41: {
                    int index = stack[sp--];
                    // Indexed store: pops the index, then the value. The index goes through char,
                    // so it is taken as 0..65535.
                    scriptData[stack[frameBase] + (char) index] = (char) stack[sp--];
                    break;
                }
                case 42:
                    // Call to an absolute pc with no header. No locals are reserved and the frame
                    // word is 0, so the matching return drops nothing and pushes no result.
                    callSub((scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8) & 0xffff, 0, pc + 3, 0);
                    continue;
                case 43:
                    callSub(stack[sp--], 0, pc + 1, 0);
                    continue;
                case 44:
                    // Moves sp by a signed byte count, reserving or dropping slots.
                    sp += scriptCode[pc + 1];
                    pc += 2;
                    continue;
                case 45:
                    sp -= scriptCode[pc + 1];
                    pc += 2;
                    continue;
                case 46: {
                    // Keeps the top and drops the n entries beneath it: with a, b, c on the stack
                    // and n = 2, only c remains, in a's slot.
                    int top = stack[sp];
                    sp -= scriptCode[pc + 1];
                    stack[sp] = top;
                    pc += 2;
                    continue;
                }
                default: {
                    // negative opcodes push small constants, the rest are short-form native calls
                    byte op;
                    // Opcodes -128..-97 push the constants -16..15 in a single byte.
                    if ((op = scriptCode[pc]) < -96) {
                        stack[++sp] = (short) (112 + op);
                        break;
                    }
                    if (op < 0) {
                        // Opcodes -96..-1 take one more byte and push ((-1 - op) << 8 | byte) +
                        // 16. Op -1 with byte 0 pushes 16 and op -2 with byte 5 pushes 277, so
                        // this form covers 16..24591 without overlapping the short constants.
                        stack[++sp] = (short) ((-1 - op << 8 | scriptCode[pc + 1] & 0xff) + 16);
                        pc += 2;
                        continue;
                    }
                    // The remaining opcodes 47..127 are one-byte native calls numbered 127 - op:
                    // op 127 calls native 0 and op 94 calls native 33.
                    if (callNative(127 - op)) {
                        pc++;
                        return pendingResult;
                    }
                    break;
                }
            }
            // Shared advance for one-byte instructions.
            pc++;
        }
    }

    private void push(int v) {
        stack[++sp] = v;
    }

    private int pop() {
        return stack[sp--];
    }

    /**
     * Pushes a frame and enters a subroutine. The new frameBase is the current sp, so the caller's
     * top becomes stack[frameBase]. With a header, scriptData[header + 2] local slots are reserved
     * above it and scriptData[header + 1] is kept as the frame word: its low byte counts the slots
     * dropped below frameBase on return, and bit 256 asks for the top to be returned. flags is 1
     * when the engine makes the call, so its return stops runScript.
     */
    private void callSub(int subPc, int header, int returnPc, int flags) {
        frameTop += 4;
        callFrames[frameTop] = returnPc;
        callFrames[frameTop + 1] = frameBase;
        callFrames[frameTop + 3] = flags;
        pc = subPc;
        frameBase = sp;
        if (header != 0) {
            sp += scriptData[header + 2];
            callFrames[frameTop + 2] = scriptData[header + 1];
            return;
        }
        callFrames[frameTop + 2] = 0;
    }

    /**
     * Pops the top frame and returns its flags. sp drops to frameBase minus the frame word's low
     * byte, the caller's frameBase and pc are restored, and the saved top is pushed back if bit
     * 256 was set. Once frameTop has dropped by 4, the popped frame's flags sit at frameTop + 7:
     * with frameTop 8, the flags at index 11 are read after frameTop becomes 4.
     */
    private int returnFromSub() {
        int result = 0;
        boolean returnsValue = false;
        if ((callFrames[frameTop + 2] & 256) != 0) {
            returnsValue = true;
            result = stack[sp];
        }
        sp = frameBase - (callFrames[frameTop + 2] & 255);
        frameBase = callFrames[frameTop + 1];
        pc = callFrames[frameTop];
        frameTop -= 4;
        if (returnsValue) {
            stack[++sp] = result;
        }
        return callFrames[frameTop + 7];
    }

    /**
     * Accesses the word at the given offset from the base address in gameVars[2], which native 10
     * sets. Offsets used: 0 wait flag, 1 number shown by '^' in dialogue, 2 bit-array address, 3
     * and 4 list tables opened by the left soft key.
     */
    private final void setScriptChar(int offset, int value) {
        scriptData[gameVars[2] + offset] = (char)(value);
    }
    
    private final int getScriptChar(int offset) {
        return scriptData[gameVars[2] + offset];
    }
    
    /* Native calls made by the script; returning true suspends the script for this frame. */
    private final boolean callNative(int number) {
        switch (number) {
        case 0:
            // Selects the HUD mode. In mode 1 the select key runs the chosen entity's script and
            // the image panels and level counters are shown; in mode 0 select fires and the
            // minimap and bars are shown.
            gameVars[44] = pop();
            break;

        case 1: {
            // Waits count frames. Reached through the one-byte form, pc-- cancels runScript's
            // pc++, so the same instruction runs again on the next frame with count - 1 pushed.
            // Count 3 suspends three times, pushing 2, 1 and 0, and then continues without
            // suspending. On the first pass gameVars[0] records whether word 0 was set (10) or
            // clear (20) and word 0 is set to 1; at the end word 0 is restored from that record.
            int count = pop();
            if (gameVars[0] == 0) {
                gameVars[0] = (getScriptChar(0) != 0) ? 10 : 20;
                setScriptChar(0, 1);
            }
            if (count <= 0) {
                setScriptChar(0, (gameVars[0] == 10) ? 1 : 0);
                gameVars[0] = 0;
                break;
            }
            push((short)(count - 1));
            pc--;
            return true;
        }

        case 2:
            // Builds the entity table unless gameVars[48] is set. The menu's continue option sets
            // it, so in that case this call keeps the current entities. The table is a count
            // followed by 10 words per entity, so entity i field j comes from offset + 1 + 10i +
            // j, and fields 10..15 start at 0.
            if (gameVars[48] == 0) {
                int offset = pop();
                gameVars[15] = (short)scriptData[offset];
                entities = new short[gameVars[15]][16];
                for (int i = 0; i < gameVars[15]; i++) {
                    for (int j = 0; j < entities[i].length; j++) {
                        if (j >= entities[i].length - 6)
                            entities[i][j] = 0;
                        else
                            entities[i][j] =
                                (short)scriptData[offset + 1 + i * (entities[i].length - 6) + j];
                    }
                }
            }
            break;

        case 3:
            // Turn over time: pops the frame count, then the degrees per frame, and hands over to
            // state 160, which turns by that step each frame and then pops back.
            gameVars[13] = pop();
            gameVars[10] = pop();
            pushState(160);
            return true;

        case 4:
        case 20:
            // Opens dialogue with the text at the popped address. gameVars[6] holds its length
            // word and gameVars[4] the read position, which starts at 1, just past that word.
            // Native 20 starts with portrait 0 shown and native 4 with none; the text can change
            // it. The current state is saved and 150 takes over.
            textDirty = true;
            gameVars[3] = pop();
            gameVars[4] = 0;
            gameVars[6] = (short)scriptData[gameVars[3]];
            gameVars[4]++;
            animCounter = 0;
            gameVars[34] = -1;
            if (number == 20)
                gameVars[5] = 0;
            else
                gameVars[5] = -1;
            pushState(150);
            return true;

        case 5:
            // Walk over time: pops the frame count, then the step size; state 170 carries it out.
            gameVars[13] = pop();
            gameVars[11] = pop();
            pushState(170);
            return true;

        case 6:
            // Native 6 covers the screen in mosaic steps (state 202) and clears word 1; native 7
            // uncovers it (state 201).
            gameVars[1] = 4;
            setScriptChar(1, 0);
            pushState(202);
            return true;

        case 7:
            gameVars[1] = 5;
            pushState(201);
            return true;

        case 8: {
            // Sets or clears a flag bit in the bit array whose address is word 2. Bit n lives in
            // word n >> 4 at bit n & 15, so bit 37 is bit 5 of the third word.
            int bit = pop();
            int value = pop();
            int word = getScriptChar(2) + (bit >> 4);
            int shift = bit & 15;
            if (value != 0) {
                scriptData[word] |= 1 << shift;
                break;
            }
            scriptData[word] &= ~(1 << shift);
            break;
        }

        case 9: {
            // Pushes 1 or 0 for the bit at the same layout.
            int bit = pop();
            push(isBitSet(getScriptChar(2), bit) ? 1 : 0);
            break;
        }

        case 10:
            gameVars[2] = pop();
            break;

        case 11:
            try {
                int listOffset = pop();
                short count = (short)scriptData[listOffset];
                enemyFrames = null;
                System.gc();
                // Slots 0..count-1 hold the first frame of each listed sprite. Slot count holds an
                // extra frame for sprites 3 and 13 (recorded in hitFlashFrame for the hit flash),
                // count+1 holds one for sprite 4, and count+2 one for sprite 5. The old array is
                // dropped and collected first so both are never held at the same time.
                enemyFrames = new short[count + 3][1][1024];
                for (int i = 0; i < count; i++) {
                    char spriteId = scriptData[listOffset + 1 + i];
                    // A fresh stream is opened per decode because decodeFrame skips from the
                    // current position. Each sprite takes 512 bytes (32×32 pixels at 4 bits each),
                    // hence the offset spriteId·512.
                    InputStream spriteStream = getClass().getResourceAsStream("/sp");
                    decodeFrame(spriteStream, spriteId * 512, enemyFrames[i], enemyPaletteLines[spriteId] - 1, 32, 32, true);
                    spriteStream.close();
                    InputStream extraStream = getClass().getResourceAsStream("/sp");
                    if (spriteId != 3 && spriteId != 13) {
                        if (spriteId == 4) {
                            decodeFrame(extraStream, spriteId * 512, enemyFrames[count + 1], 8, 32, 32, true);
                        } else if (spriteId == 5) {
                            decodeFrame(extraStream, spriteId * 512, enemyFrames[count + 2], 8, 32, 32, true);
                        }
                    } else {
                        decodeFrame(extraStream, spriteId * 512, enemyFrames[count], 8, 32, 32, true);
                        hitFlashFrame = (byte)count;
                    }
                    extraStream.close();
                    spriteSlotMap[spriteId] = (byte)i;
                }
                break;
            } catch (Exception e) {
                break;
            }

        case 12: {
            short index = (short)pop();
            short value = (short)pop();
            // Writes a variable: pops the index, then the value. Slot 7, the view angle, takes
            // whole degrees and stores them shifted left by 10, so 90 becomes 92160.
            if (index == 7) {
                gameVars[index] = value << 10;
                break;
            }
            // even slots 50..56 combine with the previous slot into a 32-bit value
            if (index >= 50 && index <= 56 && index % 2 == 0) {
                // With slot 49 holding 0x00FF, writing 0x8000 to slot 50 stores 0x00FF8000.
                // drawHorizon reads slots 50..56 as band colours and steps.
                gameVars[index] = gameVars[index - 1] << 16 | value & 0xffff;
                break;
            }
            gameVars[index] = value;
            break;
        }

        case 13:
            // Pushes gameVars at the popped index.
            push(gameVars[pop()]);
            break;

        case 14:
            // Values of 200 and above only reset animCounter; lower values load that level.
            gameVars[14] = pop();
            if (gameVars[14] >= 200)
                animCounter = 0;
            else
                loadLevel(gameVars[14]);
            break;

        case 15:
            gameVars[13] = 16;
            pushState(190);
            return true;

        case 16:
            // Opens the yes/no box with the first choice marked (-1). keyPressed moves the mark
            // between -1 and -2 and negates it on confirm, leaving 1 or 2 for the script to read.
            dialogOpen = true;
            animCounter = 0;
            gameVars[18] = -1;
            break;

        case 17:
            // Screen flash for the popped number of frames, in state 185.
            animCounter = pop();
            pushState(185);
            return true;

        case 18:
            // Java evaluates arguments left to right, so the first pop is the table address and
            // the second is the flags address.
            loadEntries(pop(), pop());
            break;

        case 19:
            popState();
            break;

        case 21: {
            int index = pop();
            int delta = pop();
            // Adds a signed delta to a variable, with caps: health (27) up to
            // maxHealthTable[gameVars[23]], slot 47 up to 100, ammo (38) up to
            // maxAmmoTable[gameVars[25]], and any slot floored at 0. Health 140 with cap 150 plus
            // 30 ends at 150.
            gameVars[index] += (short)delta;
            if (index == 27 && gameVars[index] > maxHealthTable[gameVars[23]])
                gameVars[index] = maxHealthTable[gameVars[23]];
            if (index == 47 && gameVars[index] > 100)
                gameVars[index] = 100;
            if (index == 38 && gameVars[index] > maxAmmoTable[gameVars[25]])
                gameVars[index] = maxAmmoTable[gameVars[25]];
            if (gameVars[index] < 0)
                gameVars[index] = 0;
            break;
        }

        case 22:
            // nextInt() % 256 lies in -255..255, so its absolute value is 0..255.
            push(Math.abs(this.random.nextInt() % 256));
            break;

        case 23: {
            // Entity natives pop the entity index, then the field: 23 adds a popped value, 24
            // pushes the field, and 25 stores a popped value.
            int entity = pop();
            int field = pop();
            entities[entity][field] += (short)pop();
            break;
        }

        case 24: {
            int entity = pop();
            int field = pop();
            push(entities[entity][field]);
            break;
        }

        case 25: {
            int entity = pop();
            int field = pop();
            entities[entity][field] = (short)pop();
            break;
        }

        case 26:
            // Shuts the app down; returning true also stops the script.
            exitGame();
            return true;

        case 27:
            saveGame(pop());
            break;

        case 28:
            loadGame(pop());
            break;

        case 29:
            showTextScreen(pop());
            return true;

        case 30:
            pushState(300);
            return true;

        case 31:
            pushState(350);
            return true;

        case 32: {
            int x = pop();
            int y = pop();
            int code = pop();
            // The code is a 1-based index into tileLookup. Only the upper map bounds are tested,
            // so x and y must not be negative.
            if (x < mapWidth && y < mapHeight)
                tileMap[y][x] = tileLookup[code - 1];
            break;
        }

        case 33:
            // Sets the phase and restarts the minimap noise timer.
            phase = (byte)pop();
            animTimer = 0;
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * Loads text number index from /sti and /st and scrolls it in state 90. That state pops back
     * when done, or, for the opening text, moves on to state 100.
     */
    public final void showTextScreen(int index) {
        animCounter = 0;
        textChars = readTextLines(index, "/sti", "/st");
        pushState(90);
    }

    /**
     * Record layout, read back by loadGame in the same order: int targetIndex, boolean
     * targetLocked, byte phase, all 68 gameVars as ints, then the listed scriptData ranges as
     * shorts, then either a byte 1 followed by every entity field as a short, or a byte 0. The
     * list at rangeList is a count followed by (start, length) pairs.
     */
    private final void saveGame(int rangeList) {
        boolean isNewRecord = false;
        RecordStore record = null;
        try {
            try {
                // Opening without create tells a missing store apart. A new store gets the data
                // through addRecord as its first record, id 1; in an existing store, record 1 is
                // replaced.
                record = RecordStore.openRecordStore("s", false);
            }
            catch (RecordStoreNotFoundException e) {
                record = RecordStore.openRecordStore("s", true);
                isNewRecord = true;
            }

            ByteArrayOutputStream recordStream = new ByteArrayOutputStream();
            DataOutputStream recordData = new DataOutputStream(recordStream);
            recordData.writeInt(targetIndex);
            recordData.writeBoolean(targetLocked);
            recordData.writeByte(phase);
            for (int i = 0; i < gameVars.length; i++)
                recordData.writeInt(gameVars[i]);

            // Each listed range is written word by word as shorts, in list order.
            char rangeCount = scriptData[rangeList];
            rangeList++;
            for (int i = 0; i < rangeCount; i++) {
                char rangeStart = scriptData[rangeList];
                char rangeLength = scriptData[rangeList + 1];
                for (int j = 0; j < rangeLength; j++)
                    recordData.writeShort(scriptData[rangeStart + j]);
                rangeList += 2;
            }

            // A marker byte tells loadGame whether entity data follows.
            if (entities != null) {
                recordData.write(1);
                for (int i = 0; i < entities.length; i++)
                    for (int j = 0; j < entities[i].length; j++)
                        recordData.writeShort(entities[i][j]);
            }
            else {
                recordData.write(0);
            }

            if (isNewRecord)
                record.addRecord(recordStream.toByteArray(), 0, recordStream.size());
            else
                record.setRecord(1, recordStream.toByteArray(), 0, recordStream.size());

            recordData.close();
            recordStream.close();
            record.closeRecordStore();
        }
        catch (Exception e) {
            if (record != null) {
                try {
                    record.closeRecordStore();
                } catch (Exception e2) {}
            }
        }
    }

    /**
     * Reads the record written by saveGame. The same rangeList must be passed so the ranges line
     * up. Returns false if the store or record is missing or the data ends early;
     * fields read before the failure keep their new values.
     */
    private final boolean loadGame(int rangeList) {
        RecordStore record = null;
        try {
            record = RecordStore.openRecordStore("s", false);
            // Record 1 holds the only save.
            byte[] buffer = record.getRecord(1);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
            DataInputStream recordInput = new DataInputStream(inputStream);

            targetIndex = recordInput.readInt();
            targetLocked = recordInput.readBoolean();
            phase = recordInput.readByte();
            for (int i = 0; i < gameVars.length; i++)
                gameVars[i] = recordInput.readInt();
    
            char rangeCount = scriptData[rangeList];
            rangeList++;
            for (int i = 0; i < rangeCount; i++) {
                int rangeStart = scriptData[rangeList];
                char rangeLength = scriptData[rangeList + 1];
                for (int j = 0; j < rangeLength; j++)
                    scriptData[rangeStart + j] = (char)recordInput.readShort();
                rangeList += 2;
            }
    
            // Entities are rebuilt with gameVars[15] rows of 16 fields, gameVars[15] having just
            // been read back. This matches the saved table when native 2 set gameVars[15] from the
            // table size.
            if (recordInput.read() == 1) {
                entities = new short[gameVars[15]][16];
                for (int i = 0; i < entities.length; i++)
                    for (int j = 0; j < entities[i].length; j++)
                        entities[i][j] = recordInput.readShort();
            }
    
            recordInput.close();
            inputStream.close();
            record.closeRecordStore();
            return true;
        } catch (Exception e) {
            if (record != null) {
                try {
                    record.closeRecordStore();
                } catch (Exception e2) {}
            }
            return false;
        }
    }

    /**
     * Stops the game loop, then lets the MIDlet shut down; exceptions are ignored.
     */
    public final void exitGame() {
        try {
            running = false;
            CMidlet.instance.destroyApp(false);
            ((MIDlet) CMidlet.instance).notifyDestroyed();
        }
        catch (Exception e) {}
    }

    /**
     * Builds the choice list from a table at tableOffset: a count, then 5 words per row. A row is
     * kept only if its first word is at most gameVars[19]. When flagsOffset is non-zero, the row
     * also needs bit 0 of scriptData[flagsOffset + row], and that word shifted right once becomes
     * its score. Kept rows are packed to the front, and gameVars[29] ends as their number.
     */
    public final void loadEntries(int tableOffset, int flagsOffset) {
        // kept counts the rows accepted so far. rowRejected is cleared when column 0 accepts a
        // row, so that columns 1..4 are then copied into row kept - 1.
        int kept = 0;
        boolean rowRejected = true;
        if (flagsOffset == 0) {
            this.showScores = false;
            gameVars[29] = (short)scriptData[tableOffset];
            this.listEntries = new short[this.gameVars[29]][5];
            for (int row = 0; row < this.gameVars[29]; row++) {
                for (int column = 0; column < this.listEntries[row].length; column++) {
                    // Column 0 decides, and an accepted row is written at slot kept, packing kept
                    // rows to the front. With gameVars[19] = 3 and rows starting 1, 5 and 2, rows
                    // 0 and 2 are kept in slots 0 and 1, and gameVars[29] ends at 2.
                    if (column == 0 && (short)scriptData[(tableOffset + 1) +
                                                     (row * this.listEntries[row].length) + column] <= this.gameVars[19]) {
                        this.listEntries[kept][column] = (short)scriptData[(tableOffset + 1) +
                                                                    (row * this.listEntries[row].length) + column];
                        rowRejected = false;
                        kept++;
                    }
                    else if (column == 0 || rowRejected) {
                        // Setting column to the row length ends the inner loop, skipping the rest
                        // of a rejected row.
                        column = this.listEntries[row].length;
                    }
                    else {
                        this.listEntries[kept - 1][column] = (short)scriptData[(tableOffset +
                                                                  1) + (row * this.listEntries[row].length) + column];
                    }
                }
                rowRejected = true;
            }
        }
        else {
            // Same filter, except that the flags word must also pass and supplies the score: flags
            // word 9 (bit 0 set) keeps the row with score 4.
            this.showScores = true;
            this.gameVars[29] = (short)scriptData[tableOffset];
            this.listEntries = new short[this.gameVars[29]][5];
            this.listScores = new short[this.gameVars[29]];
            for (int row = 0; row < this.gameVars[29]; row++) {
                for (int column = 0; column < this.listEntries[row].length; column++) {
                    if (column == 0 && (short)scriptData[(tableOffset + 1) +
                             (row * this.listEntries[row].length) + column] <= this.gameVars[19] &&
                        (scriptData[flagsOffset + row] & 1) == 1) {
                        this.listEntries[kept][column] = (short)scriptData[(tableOffset + 1) +
                                (row * this.listEntries[row].length) + column];
                        this.listScores[kept] =
                            (short)((scriptData[flagsOffset + row] >> 1) & 65535);
                        rowRejected = false;
                        kept++;
                    }
                    else if (column == 0 || rowRejected) {
                        column = this.listEntries[row].length;
                    }
                    else {
                        this.listEntries[kept - 1][column] = (short)scriptData[(tableOffset +
                                 1) + (row * this.listEntries[row].length) + column];
                    }
                }
                rowRejected = true;
            }
        }
        // gameVars[29] held the table size while building and now holds the number kept, which
        // limits the list drawing and the cursor.
        this.gameVars[29] = kept;
        this.listCursor = 0;
        // Switches to the choice list, saving the current state.
        pushState(195);
    }

    /**
     * Tests a bit of the array at base, 16 bits per word, with the same layout as native 8.
     */
    private boolean isBitSet(int base, int bit) {
        int byteIndex = base + (bit >> 4);
        int bitMask = 1 << (bit & 15);
        if ((scriptData[byteIndex] & bitMask) != 0)
            return true;
        else
            return false;
    }

    /**
     * Draws a black square centred in each 8×8 cell, level × 2 pixels wide. Level 4 covers the
     * screen, level 2 leaves a 4×4 square at offset 2, and level 0 draws nothing. State 202 steps
     * the level up and state 201 steps it down.
     */
    private void drawMosaic(int level) {
        graphics.setClip(0, 0, 128, 128);
        int blockSize = 8;
        int mosaicSize = (blockSize * level) / 4;
        int offset = (blockSize - mosaicSize) >> 1;
        for (int sy = 0; sy < 128; sy += blockSize) {
            for (int sx = 0; sx < 128; sx += blockSize) {
                graphics.setColor(0);
                graphics.fillRect(sx + offset, sy + offset, mosaicSize, mosaicSize);
            }
        }
    }
    
    public RaycastGameCanvas() {
        this.horizonY = 26;
        this.columnStep = (60 << 10) / screenWidth;
        this.fontHeight = font.getHeight();
        this.bobOffset = 0;
        this.splashPaths = new String[]{"/co", "/mt"};
        this.splashSizes = new int[][]{{119, 84}, {77, 27}};
        this.wallPaletteLines = new byte[]{10, 10, 5, 5, 5, 6, 6, 8, 13, 7, 7, 7, 7, 13, 5, 1, 16, 10, 12, 14};
        this.images = new Image[9];
        this.menuCount = 1;
        // Seven main-menu labels; drawMenu sets menuCount from their number, and their order
        // matches the cases of state 14 in keyPressed.
        this.menuItems = new String[]{"\u65b0的游戏", "\u7ee7续游戏", "\u8f93入密码", "\u6e38戏帮助", "\u6e38戏关于", "\u5236作团队", "\u9000出游戏"};
        this.portraitRows = new byte[]{0, 1, 2, 3, 4, 5, 0, 6, 7, 0, 8, 0, 9, 10, 11, 12, 13, 14};
        this.animCounter = 0;
        this.wallTextures = new short[5][1][1024];
        this.wallTextureSlot = new byte[40];
        this.digitSprites = new short[10][64];
        this.columnHeights = new short[128];
        // Highlight colours for the choice list, symmetric so that the bar pulses as frameCounter
        // cycles through them.
        this.flashColors = new int[]{3014875, 2300644, 1520621, 806390, 26367, 806390, 1520621, 2300644, 3014875};
        this.enemyRanges = new byte[][]{{0, 31}, {0, 31}, {0, 31}, {0, 31}, {0, 31}, {0, 31}, {0, 31}, {0, 31}, {0, 31}, {0, 31}, {0, 31}, {0, 31}, {0, 31}, {0, 31}, {0, 31}, {0, 31}, {0, 31}, {0, 31}, {0, 31}, {0, 31}, {0, 31}};
        this.spriteSlotMap = new byte[20];
        // Per enemy sprite id, one more than the palette line its frames use. Ids 11..19, which
        // spriteSlotMap also holds, repeat ids 1..9, so 13 takes the line of 3, whose flash it shares.
        this.enemyPaletteLines = new byte[]{2, 2, 2, 4, 4, 4, 15, 12, 16, 16, 16,
                2, 2, 4, 4, 4, 15, 12, 16, 16};
        this.gameVars = new int[68];
        this.hudColors = new int[][]{{16730955, 16753571, 16730955}, {4949759, 63736, 4949759}, {40960, 63488, 40960}};
        this.damageTable = new short[]{5, 7, 10, 14, 20, 25};
        this.shieldTable = new short[]{5, 10, 20, 30, 40, 60};
        this.speedTable = new short[]{4, 8, 12, 16, 20, 28};
        this.maxHealthTable = new short[]{50, 100, 150, 200, 250, 300};
        this.maxAmmoTable = new short[]{60, 100, 150, 200, 250, 300};
        this.hitChanceTable = new short[]{70, 75, 80, 85, 90, 95};
        // Row r has r + 1 entries; drawing code indexes this table by the height itself.
        this.scaleTable = new byte[(this.screenWidth + 1)][];
        this.perspectiveTable = new byte[32][52];
        this.animFrames = new int[]{0, 1, 2};
        this.targetLocked = false;
        // Tile code c (1-based) becomes tileLookup[c - 1]; several codes share a value.
        this.tileLookup = new byte[]{18, 18, 1, 2, 7, 3, 4, 5, 6, 6, 7, 3, 8, 8, 8, 9, 10, 11, 12, 13, 14, 15, 15, 17, 17, 18, 16, 17, 17, 18, 19, 20};
        this.textLength = 0;
        this.textDirty = true;
        this.textGrid = new char[3][7];
        this.colorMarkers = new int[6][3];
        this.stateStack = new int[16];
        this.rowInfo = new int[3];
        this.animTimer = 0;
        this.transitionMode = 0;
        // Sized for the 45 digits of a password: nine groups of five.
        this.passwordChars = new char[45];
        this.passwordCode = new short[9];
        // Shows this canvas and starts the game thread before the tables are loaded. While
        // gameState is still 0 the thread's frames draw nothing; once it is 10, that state waits
        // for paint to supply graphics and then loads images and the script.
        Display.getDisplay(CMidlet.instance).setCurrent(this);
        setRunning();
        new Thread(this).start();
        this.gameState = 10;
        initTables();
        this.frameCounter = 0;
        // Reads the palette, the trig tables and the digit sprites from /d, which rendering needs
        // before play.
        loadTables();
    }
    
    public final void initTables() {
        // Row i - 1 spreads 32 texels over i entries: for i = 16 it holds 1, 3, 5, …, 31, sampling
        // every second texel.
        for(int i = 1; i <= this.scaleTable.length; i++) {
            this.scaleTable[(i - 1)] = new byte[i];
            traceLine(0, 0, 32, i, this.scaleTable[(i - 1)]);
        }
        // Row s - 1 maps 52 rows onto texels 0 to about s - 1, for columns taller than the view.
        for(int i2 = 1; i2 <= this.perspectiveTable.length; i2++) {
            traceLine(0, 0, i2, 52, this.perspectiveTable[(i2 - 1)]);
        }
    }

    /**
     * Takes max(|dx|, |dy|) + 1 steps along the line and writes the current x at index y, so
     * xAtY must be longer than the largest y reached. Where several steps share a y, the last
     * x written wins.
     */
    public final void traceLine(int x1, int y1, int x2, int y2, byte[] xAtY) {
        int yError = 0;
        int xError = 0;
        int dx = x2 - x1;
        int dy = y2 - y1;
        int xDirection = dx > 0 ? 1 : dx == 0 ? 0 : -1;
        int yDirection = dy > 0 ? 1 : dy == 0 ? 0 : -1;
        dx = dx < 0 ? -dx : dx;
        dy = dy < 0 ? -dy : dy;
        int maxSteps = dx > dy ? dx : dy;
        for (int steps = 0; steps <= maxSteps; steps++) {
            xAtY[y1] = (byte) x1;
            // Each axis accumulates its length and advances once the total passes maxSteps, so the
            // longer axis moves on nearly every step and the shorter one in proportion.
            xError += dx;
            yError += dy;
            if (xError > maxSteps) {
                 xError -= maxSteps;
                 x1 += xDirection;
            }
            if (yError > maxSteps) {
                 yError -= maxSteps;
                 y1 += yDirection;
            }
        }
    }

    /**
     * Converts a fixed-point angle (degrees << 10) to a whole-degree table index, wrapping at most
     * once: -1024 gives 359, 370 × 1024 gives 10, and 1535 truncates to 1.
     */
    public final int toAngleIndex(int angle) {
        if (angle < 0)
            angle += 360 << 10;
        else if (angle > 360 << 10)
            angle -= 360 << 10;
        return angle >> 10;
    }

    public final boolean isZero(int value) {
        if (value == 0)
            return true;
        else
            return false;
    }
    
    /* Computes the distance to the nearest wall along a ray. */
    public final int castRay(int offset) {
        // Brings the ray angle into one turn; an angle of exactly 0 is cast as 1°.
        if (offset < 0)
            offset += (360 << 10);
        else if (offset >= (360 << 10))
            offset -= (360 << 10);
        if (offset == 0)
            offset = 1024;

        int angle = toAngleIndex(offset);
        // scale is the y change per unit of x along the ray and gap, 2^20 / scale, is the x change
        // per unit of y, both with 10 fractional bits; scale 1024 gives gap 1024.
        int scale = stepTable[angle];
        int gap = (1048576 / stepTable[angle]);
        int theta = 0;
        // theta is the ray's angle from the view centre: 30° minus the column's angle on the first
        // half, negative on the second. On a 128-pixel screen column 32 gives 15°, and column 64,
        // at exactly 30 × 1024, matches neither branch and leaves theta at 0.
        if ((column * columnStep) >= 0 &&
                (column * columnStep) < (30 * 1024)) {
            theta = (30 * 1024) - (column * columnStep);
        } else if ((column * columnStep) > (30 * 1024) &&
                (column * columnStep) < (60 * 1024)) {
            theta = -(column - centerX) * columnStep;
        }

        // intersections with horizontal grid lines
        int step = 0;
        int walkY = 0;
        int stepY = 0;
        int walkX = 0;
        // Horizontal grid lines. For 0..180° the ray heads toward smaller y (y grows downward
        // here), so the first line tested is one unit above the player's cell, and each step moves
        // 32 in y and 32 × gap / 1024 in x. The other half starts at the top of the next cell
        // down.
        if (offset > 0 && offset <= (180 << 10)) {
            step = 32 * gap >> 10;
            walkY = (gameVars[9] >> 5 << 5) - 1;
            stepY = -32;
            walkX = gameVars[8] + ((gameVars[9] - walkY) * gap >> 10);
        }
        else if (offset > (180 << 10) && offset <= (360 << 10)) {
            step = -(32 * gap) >> 10;
            walkY = (gameVars[9] >> 5 << 5) + 32;
            stepY = 32;
            walkX = gameVars[8] - ((walkY - gameVars[9]) * gap >> 10);
        }
        int horizontalType;
        // Walks until getTile reports a non-zero cell. Positions outside the map read as 255, so
        // the walk stops at the map edge.
        for (; isZero(horizontalType = getTile(walkX, walkY, 0)); walkX += step, walkY += stepY) {}
        int signedDistance;
        int horizontalDistance;
        // 46080, 138240, 230400 and 322560 are 45°, 135°, 225° and 315° times 1024. Rays nearer
        // the vertical measure distance by multiplying the y difference by tanTable; the others
        // divide the x difference by cosTable.
        if (offset > 46080 && offset < 138240 || offset > 230400 && offset < 322560) {
            signedDistance = (gameVars[9] - walkY) * tanTable[angle] >> 10;
            horizontalDistance = (signedDistance < 0) ? -signedDistance : signedDistance;
        }
        else {
            signedDistance = (gameVars[8] - walkX << 10) / cosTable[angle];
            horizontalDistance = (signedDistance < 0) ? -signedDistance : signedDistance;
        }
        int horizontalX = walkX;

        // intersections with vertical grid lines
        int stepT;
        int stepX;
        int vertX;
        int vertY;
        // Vertical grid lines. For 90..270° x decreases, so the first line tested is one unit left
        // of the player's cell; otherwise it is the left edge of the next cell. y moves by 32 ×
        // scale / 1024 per cell.
        if (offset > (90 << 10) && offset <= (270 << 10)) {
            stepT = 32 * scale >> 10;
            stepX = -32;
            vertX = (gameVars[8] >> 5 << 5) - 1;
            vertY = gameVars[9] + ((gameVars[8] - vertX) * scale >> 10);
        }
        else {
            stepT = -(32 * scale >> 10);
            stepX = 32;
            vertX = (gameVars[8] >> 5 << 5) + 32;
            vertY = gameVars[9] + ((gameVars[8] - vertX) * scale >> 10);
        }
        int verticalType;
        for (; isZero(verticalType = getTile(vertX, vertY, 0)); vertX += stepX, vertY += stepT) {}
        int verticalDistance;
        if (offset > 46080 && offset < 138240 || offset > 230400 && offset < 322560) {
            signedDistance = (gameVars[9] - vertY) * tanTable[angle] >> 10;
            verticalDistance = (signedDistance < 0) ? -signedDistance : signedDistance;
        }
        else {
            signedDistance = (gameVars[8] - vertX << 10) / cosTable[angle];
            verticalDistance = (signedDistance < 0) ? -signedDistance : signedDistance;
        }

        int rayDistance;
        // The nearer hit wins, with ties going to the horizontal one. wallOffset is the hit's
        // position inside its 32-unit cell along the wall: from x for a horizontal line and from y
        // for a vertical one.
        if ((horizontalDistance <= verticalDistance ? horizontalDistance : verticalDistance) == horizontalDistance) {
           this.wallType = horizontalType;
           rayDistance = horizontalDistance;
           this.wallOffset = horizontalX % 32;
        } else {
           this.wallType = verticalType;
           rayDistance = verticalDistance;
           this.wallOffset = vertY % 32;
        }
        // Multiplying by cos(theta) removes the fisheye bulge at the screen edges: with
        // cosTable[15] at 989, a raw distance of 200 becomes 193. On the right half theta is
        // negative, and toAngleIndex wraps it, so -15° becomes 345°.
        int distance = rayDistance * cosTable[toAngleIndex(theta)] >> 10;
        distance = (distance < 0) ? -distance : distance;
        return distance;
    }

    /* Returns the tile at pixel (x, y); cells outside the map read as 255. The third argument is unused. */
    public final int getTile(int x, int y, int layer) {
        // Pixel (70, 40) reads tileMap[1][2].
        int tx = x >> 5;
        int ty = y >> 5;
        if (tx >= 0 && tx <=  mapWidth - 1 && ty >= 0 && ty <=  mapHeight - 1)
            return tileMap[ty][tx];
        else
            return 255;
    }
    
    /* Fixed-point square root by Newton iteration. */
    public final long sqrt(long n) {
        long res;
        long quotient;
        long diff;
        if (n == 0) {
            return 0;
        }
        // Newton iteration on n << 10, so the result is sqrt(n × 1024) = 32 × sqrt(n): n = 10000
        // gives 3200, and drawEnemies relies on this factor of 32. The loop stops once the
        // quotient and the new estimate differ by at most 1.
        res = (n >= 0x400) ? 0x400 : 1;
        do {
            quotient = (n << 10) / res;
            res = res + quotient >> 1;
            diff = quotient - res;
            diff = (diff <= 0) ? -diff : diff;
        } while(diff > 1);
        return res;
    }
    
    /**
     * Takes a cosine times 1024 and returns whole degrees 0..180 from the table in steps of 8: 512
     * gives arcTable[64] = 60, and -512 gives 180 - 60 = 120. Values beyond ±1024 give 0.
     */
    public static final int arcCos(int u) {
        int degrees;
        if (u < -1024 || u > 1024)
            degrees = 0;
        else if (u >= 0 && u <= 1024)
             degrees = arcTable[u >>  3];
        else if (u < 0 && u >= -1024)
             degrees = 180 - arcTable[-u >>  3];
        else
            degrees = 0;
        return degrees;
    }
    
    /**
     * Runs one behaviour step for each active fighting entity (field 2 is 1, field 3 is 2) whose
     * type, the high byte of field 6, is 2 or 3. Field 12 holds its state: 0 waits, 1 turns, 3
     * advances or shoots, 4 sidesteps. Fields 7 (distance), 11 (fully drawn) and 13 (just hit)
     * come from the previous drawEnemies and shots.
     */
    public final void updateEnemies() {
        if (entities == null) {
            return;
        }
        for (int i = 0; i < entities.length; i++) {
            if (entities[i][2] == 1 && entities[i][3] == 2) {
                // Facing indexes the trig tables, so it is first wrapped into 0..359, by at most
                // one turn.
                if(entities[i][5] < 0)
                    entities[i][5] += 360;
                else if(entities[i][5] >= 360)
                    entities[i][5] -= 360;
                switch((entities[i][6] >> 8) & 65535) {
                    case 2:
                    case 3:
                        switch (entities[i][12]) {
                            case 0:
                                entities[i][4] = ((short)animFrames[1]);
                                // Waiting: starts reacting when fully drawn, nearer than 500 and a
                                // roll hits (nextInt() % 5 == 1, about one time in ten), or at
                                // once when just hit.
                                if (entities[i][11] == 1 && entities[i][7] < 500 && random.nextInt() % 5 == 1
                                        || entities[i][13] == 1)
                                    entities[i][12] = 1;
                                continue;
                            case 1:
                                entities[i][12] = 3;
                                // Faces opposite to the player's view direction and moves on to
                                // state 3.
                                entities[i][5] = (short)(toAngleIndex(gameVars[7]) + 180);
                                continue;
                            case 3:
                                if (entities[i][11] == 1) {
                                    // Fully drawn and farther than 300: on every other frame it
                                    // steps 10 units along its facing, cycling frames 0..2, if the
                                    // point 20 units ahead is open. If that point is blocked, it
                                    // switches to state 4 and turns 90° to one side of the
                                    // player's view.
                                    if (entities[i][7] > 300) {
                                        if (frameCounter % 2 == 0) {
                                            entities[i][4] = ((short)animFrames[(frameCounter >> 1) % 3]);
                                            int tx = entities[i][0] + ((10 * cosTable[entities[i][5]]) >> 10);
                                            int ty = entities[i][1] - ((10 * sinTable[entities[i][5]]) >> 10);
                                            if (isZero(getTile(entities[i][0] + ((20 * cosTable[entities[i][5]]) >> 10),
                                                    entities[i][1] - ((20 * sinTable[entities[i][5]]) >> 10),
                                                    entities[i][5]))) {
                                                entities[i][0] = ((short)tx);
                                                entities[i][1] = ((short)ty);
                                                continue;
                                            }
                                            entities[i][12] = 4;
                                            if ((frameCounter >> 1) % 2 == 0) {
                                                entities[i][5] = (short)(toAngleIndex(gameVars[7]) + 90);
                                                continue;
                                            }
                                            entities[i][5] = (short)(toAngleIndex(gameVars[7]) - 90);
                                        }
                                        continue;
                                    }
                                    // Fully drawn and within 300: on every other frame a yellow
                                    // tracer runs from the sprite to a random point, and on about
                                    // one in three of those frames (nextInt() % 3 == 0) the screen
                                    // flashes red and the player takes 20 damage.
                                    if (frameCounter % 2 == 0) {
                                        graphics.setColor(16776960);
                                        if (random.nextInt() > 0) {
                                            graphics.drawLine(entities[i][14] + 8, entities[i][15] + 8, Math.abs(random.nextInt()) % 128, 80);
                                        } else {
                                            graphics.drawLine(entities[i][14] + 8, entities[i][15] + 8, Math.abs(random.nextInt()) % 128, 28);
                                        }
                                        if (random.nextInt() % 3 == 0) {
                                            graphics.setColor(16711680);
                                            graphics.fillRect(0, 0, 128, 128);
                                            damagePlayer(20);
                                        }
                                    }
                                    // Keeps shooting unless a roll of about one in ten hits or it
                                    // was just hit; then it sidesteps.
                                    if (random.nextInt() % 10 != 0 && entities[i][13] != 1) {
                                        continue;
                                    }
                                    entities[i][12] = 4;
                                    if (frameCounter % 2 == 0) {
                                        entities[i][5] = (short)(toAngleIndex(gameVars[7]) + 90);
                                        continue;
                                    }
                                    entities[i][5] = (short)(toAngleIndex(gameVars[7]) - 90);
                                    continue;
                                }
                                // Not fully drawn: keeps walking along its facing, and a blocked
                                // step only stops the move.
                                if (frameCounter % 2 == 0) {
                                    entities[i][4] = ((short)animFrames[(frameCounter >> 1) % 3]);
                                    int tx = entities[i][0] + ((10 * cosTable[entities[i][5]]) >> 10);
                                    int ty = entities[i][1] - ((10 * sinTable[entities[i][5]]) >> 10);
                                    if (isZero(getTile(entities[i][0] + ((20 * cosTable[entities[i][5]]) >> 10),
                                            entities[i][1] - ((20 * sinTable[entities[i][5]]) >> 10),
                                            entities[i][5]))) {
                                        entities[i][0] = ((short)tx);
                                        entities[i][1] = ((short)ty);
                                    }
                                }
                                continue;
                            case 4:
                                // Sidestepping: walks as in state 3 and returns to state 1 when
                                // blocked or on a roll of about one in eight, so that it turns
                                // again.
                                if (frameCounter % 2 == 0) {
                                    entities[i][4] = ((short)animFrames[(frameCounter >> 1) % 3]);
                                    int tx = entities[i][0] + ((10 * cosTable[entities[i][5]]) >> 10);
                                    int ty = entities[i][1] - ((10 * sinTable[entities[i][5]]) >> 10);
                                    if (isZero(getTile(entities[i][0] + ((20 * cosTable[entities[i][5]]) >> 10),
                                            entities[i][1] - ((20 * sinTable[entities[i][5]]) >> 10),
                                            entities[i][5]))) {
                                        entities[i][0] = ((short)tx);
                                        entities[i][1] = ((short)ty);
                                    } else {
                                        entities[i][12] = 1;
                                    }
                                }
                                if (random.nextInt() % 8 == 0) {
                                    entities[i][12] = 1;
                                }
                                continue;
                            default:
                                continue;
                        }
                    default:
                        break;
                }
            }
        }
    }
     
    /**
     * Damage is reduced by the shield percent: 20 with a 30% shield costs 14 health. If that would
     * bring health to 0 or below, health is left as it is and the state jumps straight to game
     * over (300) without saving the current one.
     */
    public final void damagePlayer(int amount) {
        int hp = amount * (100 - shieldTable[gameVars[22]]) / 100;
        if(gameVars[27] - hp > 0)
           gameVars[27] = gameVars[27] - hp;
        else
           gameState = 300;
    }

    /**
     * Projects each live entity as a scaled sprite and updates its distance, crosshair and
     * visibility fields. When an entity finishes dying or triggers by proximity, its script is
     * entered and the method returns, so the entities after it are not drawn this frame.
     */
    public final void drawEnemies() {
        if (entities == null)
            return;

        for (int i = 0; i < entities.length; i++) {
            if (entities[i][2] == 0)
                continue;
            if (entities[i][2] == 2) {
                // Dying entities of type 3 show frames 3, 4 and 5 on successive calls, then are
                // removed and their script runs.
                switch((entities[i][6] >> 8) & 65535) {
                    case 3:
                        if (entities[i][4] < 3) {
                            entities[i][4] = 3;
                            break;
                        }
                        if (entities[i][4] >= 3 && entities[i][4] < 5) {
                            entities[i][4]++;
                            break;
                        }
                        entities[i][2] = 0;
                        callSub(entities[i][9], 0, pc, 1);
                        return;
                    default:
                        break;
                }
            }
            int dx = entities[i][0] - gameVars[8];
            int dy = entities[i][1] - gameVars[9];
            int r;
            // r is 32 times the distance because of sqrt's scaling. A zero result becomes 1 so the
            // divisions below stay defined, and field 7 gets r >> 5, the distance itself.
            if ((r = (int)sqrt(dx * dx + dy * dy)) == 0) {
                r = 1;
            }
            entities[i][7] = ((short)(r >> 5));
            int angleOffset;
            // Bearing in degrees: arcCos of dx × 1024 / distance, negated when the entity's y is
            // larger than the player's, y growing downward here.
            if(entities[i][1] > gameVars[9])
              angleOffset = -arcCos((dx << 15) / r);
            else
              angleOffset = arcCos((dx << 15) / r);
            // Bearing relative to the view, so the ±40° test below works across the 0/360 seam:
            // view 350° and bearing 10° give 340, which becomes -20.
            int angleOfView = toAngleIndex(gameVars[7]) - angleOffset;
            entities[i][8] = 0;
            entities[i][13] = 0;
            entities[i][11] = 0;
            if (angleOfView > 320)
                angleOfView -= 360;
            if (angleOfView <= 40 && angleOfView >= -40) {
                // 104448 / r equals 3264 / distance, the same scale as the walls, so at distance
                // 100 the sprite is 32 pixels. Its left edge sits 2 pixels per degree from the
                // centre.
                int spriteHeight = 104448 / r;
                int sx = screenWidth / 2 + angleOfView * 2 - spriteHeight / 2;
                entities[i][14] = ((short)sx);
                entities[i][15] = ((short)((128 - spriteHeight) >> 1));
                // Only entities farther than 48 units are drawn, which caps the height at 104448 /
                // 1568 = 66 pixels; nearer ones can trigger instead. Moving away also releases the
                // proximity lock on the locked entity.
                if (r >> 5 > 48) {
                    if (i == targetIndex && targetLocked)
                        targetLocked = false;
                    int drawnColumns = 0;
                    for (int rx = 0; rx < spriteHeight; rx++) {
                        // Screen column sx + rx is tested against columnHeights[screenWidth - sx -
                        // rx], because renderScene draws ray x at screen column screenWidth - x -
                        // 1. The sprite column is drawn only if the sprite is at least as tall as
                        // that wall.
                        if (screenWidth - sx - rx < screenWidth &&
                            screenWidth - sx - rx >= 0 &&
                            spriteHeight >= columnHeights[screenWidth - sx - rx]) {
                            if (scaleTable[spriteHeight][rx] >= enemyRanges[entities[i][4]][0] &&
                                scaleTable[spriteHeight][rx] <= enemyRanges[entities[i][4]][1]) {
                                drawnColumns++;
                                int texelOffset = scaleTable[spriteHeight][rx] << 5;
                                // When two screen columns sample the same texel column, the
                                // previous column's pixels are drawn again from rowPixels instead
                                // of being resampled.
                                if (rx != 0 &&
                                    scaleTable[spriteHeight][rx] == scaleTable[spriteHeight][rx - 1]) {
                                    directGraphics.drawPixels(rowPixels, true, 0, 1, sx + rx, rowInfo[1] + bobOffset, 1, rowInfo[2], 0, 4444);
                                }
                                else if (entities[i][10] == 1) {
                                    if (entities[i][4] >= 0 && entities[i][4] <= 2) {
                                        drawColumn(directGraphics, this.enemyFrames[entities[i][4] + this.hitFlashFrame][0], 32, spriteHeight, sx + rx, texelOffset, (byte) 0);
                                    }
                                }
                                else {
                                    drawColumn(directGraphics, this.enemyFrames[entities[i][4]][0], 32, spriteHeight, sx + rx, texelOffset, (byte) 0);
                                }
                            }
                            // Within ±8° of the centre counts as being in the crosshair for firing
                            // and selecting.
                            if (angleOfView <= 8 && angleOfView >= -8)
                                entities[i][8] = 1;
                        }
                    }
                    // Fully drawn means that no column was off screen or hidden. Enemy behaviour
                    // checks this before approaching or shooting.
                    if (drawnColumns == spriteHeight)
                        entities[i][11] = 1;
                }
                else if (entities[i][3] == 0 && entities[i][2] == 1 &&
                        (!targetLocked || targetIndex != i)) {
                    // Near trigger for role 0: with type field -1 the entity stays active and
                    // becomes the locked target; otherwise it is removed. Either way its script is
                    // entered.
                    if (entities[i][6] != -1) {
                        entities[i][2] = 0;
                    } else {
                        targetLocked = true;
                        targetIndex = i;
                    }
                    callSub(entities[i][9], 0, pc, 1);
                    return;
                }
            }
            // The hit flash lasts a single drawn frame.
            entities[i][10] = 0;
        }
    }

  /**
   * Shows each splash image in turn, driven by frameCounter: load and reset, fade in until frame
   * 16, hold until frame 28, fade out until frame 46, then the next image. After the last one,
   * gameState moves from 12 to 13.
   */
  public final void drawSplash() {
      if (frameCounter < 100 && this.splashImage == null) {
          try {
              this.splashImage = Image.createImage(this.splashPaths[this.splashIndex]);
          } catch (Exception e) {
          }
          this.frameCounter = 0;
          // The fade starts as fully opaque black (alpha 0xFF).
          this.fadeAlpha = -16777216;
      } else if (this.frameCounter < 16) {
          this.graphics.setColor(16777215);
          this.graphics.fillRect(0, 0, 128, 128);
          this.graphics.drawImage(this.splashImage, (128 - this.splashSizes[this.splashIndex][0]) >> 1, (128 - this.splashSizes[this.splashIndex][1]) >> 1, 0);
          this.directGraphics.setARGBColor(this.fadeAlpha);
          // Alpha drops by 0x11 on each fade-in frame, uncovering the image.
          this.fadeAlpha -= 285212672;
          this.graphics.fillRect(0, 0, getWidth(), getHeight());
      } else if (this.frameCounter < 28) {
          this.graphics.setColor(16777215);
          this.graphics.fillRect(0, 0, 128, 128);
          this.graphics.drawImage(this.splashImage, (128 - this.splashSizes[this.splashIndex][0]) >> 1, (128 - this.splashSizes[this.splashIndex][1]) >> 1, 0);
      } else if (this.frameCounter < 46) {
          // The fade-out raises the alpha again and draws over the previous frame without
          // redrawing the image.
          this.directGraphics.setARGBColor(this.fadeAlpha);
          this.fadeAlpha += 285212672;
          this.graphics.fillRect(0, 0, getWidth(), getHeight());
      } else if (this.splashIndex < splashPaths.length - 1) {
          this.splashIndex++;
          this.splashImage = null;
          System.gc();
          this.frameCounter = 0;
      } else {
          this.gameState++;
          this.frameCounter = 0;
          this.fadeAlpha = -16777216;
      }
    }

    /**
     * Key codes follow FullCanvas: -1 up, -2 down, -3 left, -4 right, -5 select, -6 left soft key,
     * -7 right soft key. Keys are ignored while gameVars[41] is 1 and in the frame after a state
     * change, and an open yes/no box takes every key before the state dispatch.
     */
    public final void keyPressed(int keyCode) {
      if (gameVars[41] == 1)
        return;
      if(returnState != gameState && returnState != -1)
        return;
      if (dialogOpen) {
          // Up marks the first choice (-1) and down the second (-2). A soft or select key negates
          // the mark into 1 or 2 and closes the box.
          if (keyCode == -1 && gameVars[18] == -2) {
              gameVars[18] = -1;
              return;
          }
          else if (keyCode == -2 && gameVars[18] == -1) {
              gameVars[18] = -2;
              return;
          }
          else if (keyCode == -6 || keyCode == -5) {
              gameVars[18] = -gameVars[18];
              dialogOpen = false;
              return;
          }
          else {
              return;
          }
      }

      switch (gameState) {
      case 90:
          switch (keyCode) {
          case -7:
          case -6:
          case -5:
              // After the opening text (returnState -1), a soft or select key starts play in state
              // 100; any other text screen returns to the state that opened it.
              if(returnState == -1) {
                gameState = 100;
                returnState=90;
                break;
              }
              this.clearScreen(this.graphics);
              popState();
              break;
          }
          break;

      case 100:
          switch (keyCode) {
          case -6:
              // The left soft key opens the choice list whose table address is word 3 in mode 1
              // and word 4 in mode 0.
              if (gameVars[44] == 1) {
                  loadEntries(getScriptChar(3), 0);
              }
              else if (gameVars[44] == 0) {
                  loadEntries(getScriptChar(4), 0);
              }
              break;
          }
          // Movement and fire repeat while the key is held, because run() calls handleKey again
          // from the next frame on.
          keyHeld = true;
          keyRepeatCount = 0;
          lastKey = keyCode;
          handleKey(keyCode);
          return;

      case 13:
          // The first press jumps frameCounter to 70; a later one goes to the menu.
          if (frameCounter < 70) {
              frameCounter = 70;
              return;
          }
          else {
              gameState = 14;
              frameCounter = 0;
              return;
          }

      case 14:
          if (keyCode == -6 || keyCode == -5) {
              switch (menuIndex) {
              case 0:
                   // If returnState is 100, this only switches to text state 90 with returnState
                   // 0. Otherwise the opening text is shown with returnState -1, the menu image
                   // and labels are released, and the mode-1 panels are loaded.
                   if(returnState == 100)
                   {
                       this.gameState = 90;
                       this.returnState = 0;
                       break;
                   }
                   showTextScreen(0);
                   gameVars[16] = -1;
                   returnState = -1;
                   images[2] = null;
                   menuItems = null;
                   images[4] = loadImage(4);
                   images[6] = loadImage(6);
                   break;
                   
              case 1:
                  RecordStore record = null;
                  try {
                      record = RecordStore.openRecordStore("s", false);
                      record.closeRecordStore();
                      // Continue only proceeds if the save store exists: gameVars[48] tells native
                      // 2 to keep the entities, and play goes straight to state 100. Without a
                      // store it falls through to the new-game path below.
                      gameVars[48] = 1;
                      gameVars[16] = -1;
                      gameState = 100;
                      frameCounter = 0;
                      images[2] = null;
                      break;
                  } catch(Exception e) {
                      if (record != null) {
                          try {
                              record.closeRecordStore();
                          } catch (Exception e2) {}
                      }
                  }
                   showTextScreen(0);
                   gameVars[16] = -1;
                   returnState = -1;
                   images[2] = null;
                   menuItems = null;
                   images[4] = loadImage(4);
                   images[6] = loadImage(6);
                  break;
                   
              case 2:
                  // Password entry moves to a system TextBox. State 1000 has no frame handler, so
                  // the canvas idles until commandAction sets state 14 or 500.
                  passwordBox = new TextBox("输入接关密码", "", 45, TextField.NUMERIC);
                  okCommand = new Command("确定", Command.SCREEN, 1);
                  backCommand = new Command("返回", Command.SCREEN, 2);

                  passwordBox.addCommand(okCommand);
                  passwordBox.addCommand(backCommand);
                  passwordBox.setCommandListener(this);
                  Display.getDisplay(CMidlet.instance).setCurrent(passwordBox);
                  gameState = 1000;
                  break;

              case 3:
                  showTextScreen(1);
                  break;
              case 4:
                 showTextScreen(2);
                 break;
              case 5:
                 showTextScreen(3);
                 break;
              case 6:
                 exitGame();
                 break;
              }
          }
          // Left and right change the menu item in every case, after any selection is handled.
          navigateMenu(keyCode);
          break;
          
      case 195:
          switch (keyCode) {
          case -7:
                break;

          case -6:
          case -5:
          case KEY_NUM5:
              // Choosing an entry enters its subroutine (word 4) with flags 1, so the script runs
              // it and stops when it returns.
              callSub(listEntries[listCursor][4], 0, pc, 1);
              break;

          case -2:
          case KEY_NUM8:
              // Down and up move the cursor, clamped to the rows that were kept.
              if (listCursor < gameVars[29] - 1) {
                  listCursor++;
              }
              else {
                  listCursor = gameVars[29] - 1;
              }
              break;
              
          case -1:
          case KEY_NUM2:
              if (listCursor > 0) {
                  listCursor--;
              }
              else {
                  listCursor = 0;
              }
              break;
          }
          return;

        case 155:
        case 150:
          switch (keyCode) {
          case KEY_NUM5:
          case -6:
          case -5:
          case -7:
              // Confirm keys close the dialogue once the read position has reached the end of the
              // text, resetting the portrait and the end marker; before that, they request the
              // next page.
              if (gameVars[4] >= gameVars[6])
              {
                  gameVars[34] = -1;
                  gameVars[5] = -1;
                  popState();
                  return;
              }
              this.textDirty = true;
              return;
          default:
              break;
          }
          return;

      // Any key on the game-over screen exits.
      case 300:
        exitGame();
        break;

      case 350:
          switch (keyCode) {
          case -6:
          /* falls through */
          case -5:
              exitGame();
              break;
          }
          break;

      // Any key after a rejected password returns to the menu.
      case 500:
          gameState = 14;
          break;
      }
    }

  /**
   * Stops key repeat and the fire toggle.
   */
  public final void keyReleased(int keyCode) {
      this.shooting = false;
      this.keyHeld = false;
      this.keyRepeatCount = 0;
      this.lastKey = 0;
    }

  /**
   * Left and right cycle through menuCount items and wrap at both ends, so left from 0 goes to the
   * last item.
   */
  public final void navigateMenu(int keyCode) {
     switch (keyCode) {
     case -3:
     case KEY_NUM4:
         if (menuIndex > 0) {
             menuIndex--;
         }
         else {
             menuIndex = menuCount - 1;
         }
         return;

     case -4:
     case KEY_NUM6:
         if (menuIndex < menuCount - 1) {
             menuIndex++;
         }
         else {
             menuIndex = 0;
         }
         return;
     }
    }

  /**
   * Applies one key to play, from a press or from run()'s repeat. Moves test the destination with
   * getTile and are dropped when it lands in a wall.
   */
  public final void handleKey(int keyCode) {
      int x1;
      int y1;
      if (keyCode != KEY_NUM5) {
          this.shooting = false;
      }
      switch (keyCode) {
      case -5:
      case KEY_NUM5:
          // In mode 1, select runs the script of the entity chosen with the up key, if there is
          // one.
          if (gameVars[44] == 1) {
              if (gameVars[16] != -1) {
                  callSub(entities[gameVars[16]][9], 0, pc, 1);
                  return;
              }
              break;
          }
          if (gameVars[44] == 0) {
              // Firing needs more than 5 ammo, so at least 6, and spends 5; gameVars[42] counts
              // shots and gameVars[45] counts hits.
              if (gameVars[38] - 5 > 0) {
                  gameVars[38] -= 5;
                  gameVars[42]++;

                  for (int i2 = 0; i2 < entities.length; i2++) {
                      // Each active fighter that is in the crosshair and within distance 400 is
                      // hit when a roll of 0..99 falls below hitChanceTable[gameVars[24]].
                      if (entities[i2][2] == 1 &&
                          entities[i2][3] == 2 && entities[i2][8] == 1 &&
                          entities[i2][7] <= 400 && Math.abs(random.nextInt() % 100) < hitChanceTable[gameVars[24]]) {
                          // Health is the low byte of field 6. With 30 health and damage 10, the
                          // field is lowered by 10, which keeps the type byte, and the entity
                          // flashes and reacts.
                          int health = entities[i2][6] & 255;
                          int remaining = health - damageTable[gameVars[20]];
                          entities[i2][10] = 1;
                          entities[i2][13] = 1;
                          gameVars[45]++;

                          // A kill ends the shot: type 1 is removed and its script runs, while
                          // other types start dying. A hit that does not kill lets the loop go on
                          // to further targets.
                          if (remaining <= 0) {
                              if (((entities[i2][6] >> 8) & 65535) == 1) {
                                  entities[i2][2] = 0;
                                  callSub(entities[i2][9], 0, pc, 1);
                                  return;
                              }
                              entities[i2][2] = 2;
                              return;
                          }
                          entities[i2][6] -= damageTable[gameVars[20]];
                      }
                  }
                  // Holding fire toggles shooting on each repeat, flashing the crosshair and
                  // muzzle images; a shot that leaves it set starts a two-frame cooldown.
                  if (keyRepeatCount > 0)
                      this.shooting = !this.shooting;
                  else
                      this.shooting = true;
                  if (shooting) {
                      this.fireCooldown = 2;
                      return;
                  }
                  break;
              }
              return;
          }
          break;

      case -4:
          // Right turns by lowering the angle by gameVars[10] degrees and left raises it; both
          // wrap into one turn.
          gameVars[7] -= gameVars[10] << 10;
          if (gameVars[7] < 0) {
              gameVars[7] += 360 << 10;
              return;
          }
          break;

      case -3:
          gameVars[7] += gameVars[10] << 10;
          if (gameVars[7] >= 360 << 10) {
              gameVars[7] -= 360 << 10;
              return;
          }
          break;

      case -2:
      case KEY_NUM8:
          // With y growing downward, forward is +cos in x and -sin in y, so down steps backward by
          // reversing both.
          x1 = gameVars[8] - ((gameVars[11] * cosTable[toAngleIndex(gameVars[7])]) >> 10);
          y1 = gameVars[9] + ((gameVars[11] * sinTable[toAngleIndex(gameVars[7])]) >> 10);
          if (isZero(getTile(x1, y1, gameVars[7]))) {
              gameVars[8] = x1;
              gameVars[9] = y1;
              return;
          }
          break;

      case -1:
      case KEY_NUM2:
          if (entities != null) {
              for (int i2 = 0; i2 < entities.length; i2++) {
                  // Up first looks for a selectable entity (role 1) in the crosshair within 88 and
                  // selects it instead of moving. Otherwise the selection is cleared and the
                  // player steps forward if a point 24 units past the step is open.
                  if (entities[i2][2] == 1 && entities[i2][3] == 1 && entities[i2][8] == 1 &&
                      entities[i2][7] <= 88) {
                      gameVars[16] = i2;
                      return;
                  }
              }
          }
          gameVars[16] = -1;
          x1 = gameVars[8] + ((gameVars[11] * cosTable[toAngleIndex(gameVars[7])]) >> 10);
          y1 = gameVars[9] - ((gameVars[11] * sinTable[toAngleIndex(gameVars[7])]) >> 10);
          // check a point further ahead so the player keeps a distance from walls
          if (isZero(getTile(gameVars[8] + (((gameVars[11] + 24) * cosTable[toAngleIndex(gameVars[7])]) >> 10),
                  gameVars[9] - (((gameVars[11] + 24) * sinTable[toAngleIndex(gameVars[7])]) >> 10),
                  gameVars[7]))) {
              gameVars[8] = x1;
              gameVars[9] = y1;
              return;
          }
          break;

      case KEY_NUM4:
          // Keys 4 and 6 strafe at right angles to the view, with sin and cos swapped.
          x1 = gameVars[8] - ((gameVars[11] * sinTable[toAngleIndex(gameVars[7])]) >> 10);
          y1 = gameVars[9] - ((gameVars[11] * cosTable[toAngleIndex(gameVars[7])]) >> 10);
          if (isZero(getTile(x1, y1, gameVars[7]))) {
              gameVars[8] = x1;
              gameVars[9] = y1;
              return;
          }
          break;

      case KEY_NUM6:
          x1 = gameVars[8] + ((gameVars[11] * sinTable[toAngleIndex(gameVars[7])]) >> 10);
          y1 = gameVars[9] + ((gameVars[11] * cosTable[toAngleIndex(gameVars[7])]) >> 10);
          if (isZero(getTile(x1, y1, gameVars[7]))) {
              gameVars[8] = x1;
              gameVars[9] = y1;
              return;
          }
          break;

      case KEY_NUM7:
          if (gameVars[44] == 0) {
              // Keys 7 and 9 toggle sprinting in mode 0; run() drains energy while it is set.
              sprinting = !sprinting;
          }
          break;
      case KEY_NUM9:
          if (gameVars[44] == 0) {
              sprinting = !sprinting;
          }
          break;

      default:
          break;
      }
  }

  /**
   * Reads a little-endian 16-bit value: bytes 0x34 0x12 give 0x1234.
   */
  private final short readShort(InputStream s) throws IOException {
    return (short)(s.read() & 0xFF |
                   ((s.read() << 8) & 65280));
  }

  /**
   * Loads the script from /s: a 16-bit byte count and that many code bytes, then a 16-bit word
   * count and that many little-endian words. Counts are unsigned, a count of 0 leaves that array
   * unset, and errors are ignored.
   */
  public final void loadDataFile() {
    try {
      InputStream s = getClass().getResourceAsStream("/s");
      int count = readShort(s) & 65535;
      if (count > 0) {
        scriptCode = new byte[count];
        for (int i = 0; i < count; i++)
          scriptCode[i] = (byte)s.read();
      }
      count = readShort(s) & 65535;
      if (count > 0) {
        scriptData = new char[count];
        for (int i = 0; i < count; i++)
          scriptData[i] = (char)readShort(s);
      }
      s.close();
    }
    catch (Exception e) {}
  }
        
  /**
   * While loading, stores the percentage and paints at once through serviceRepaints, so the bar
   * moves during the blocking load.
   */
  public final void setLoadProgress(int s) {
      if(this.loading) {
         this.loadProgress = s;
         repaint();
         serviceRepaints();
      }
  }

  /**
   * Draws dots 2 pixels apart along the frame up to loadProgress, each ten units shifting the
   * colour by 4112 (0x1010): at 50 the colour is 16728128 + 20560.
   */
  public final void drawLoadingBar() {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, 128, 128);
      this.graphics.setColor(16777215);
      this.graphics.drawRoundRect(14, 62, 104, 4, 5, 5);
      for(int i = 0; i <= loadProgress; i += 2) {
          this.graphics.setColor(16728128 + 4112 * (i / 10));
          this.graphics.fillRect(16 + i, 64, 2, 2);
      }
      this.graphics.setColor(16777215);
      this.graphics.drawString("读取中..", (128 - fontHeight * 4) >> 1, 70, 0);
  }
  
  /**
   * The script runs only in states 100 and 195, so any state pushed by a native pauses it until
   * that state pops back.
   */
  public final void runCurrentScript() {
      switch (gameState) {
      case 100:
      case 195:
          runScript();
          break;
      }
  }
  
  /**
   * Loads image slots 2, 1 and 8 and then the script, while the bar goes from 0 to 100.
   */
  public final void loadAssets() {
      try {
          loading = true;
          setLoadProgress(0);
          images[2] = loadImage(2);
          images[1] = loadImage(1);
          images[8] = loadImage(8);
          loadDataFile();
          setLoadProgress(100);
          loading = false;
      }
      catch (Exception e) {}
  }

  public final void loadLevel(int newLevel) {
      try {
          short levelOffset = 0;
          InputStream s = "a".getClass().getResourceAsStream("/m");
          DataInputStream i = new DataInputStream(s);

          // the file starts with a table of 16-bit level offsets
          if (newLevel > 1) {
              // /m starts with 33 16-bit offsets (66 bytes). Level 1 uses offset 0, and level n >
              // 1 reads table entry n - 2.
              s.skip((newLevel - 2) * 2);
              levelOffset = (short)((s.read() & 255) +
                                      (s.read() << 8 & 65280));
          }
          // Skips to byte 66 + levelOffset, less the bytes already read: for level 3 the table
          // read ended at 4, so it skips levelOffset + 62. s and i share one position, because the
          // DataInputStream reads straight from s.
          i.skip(levelOffset + (66 - ((newLevel - 2) * 2 + 2)));

          // Level layout: width, height, the number of wall types and their tile codes, then one
          // cell code per cell, row by row, with 0 for open floor.
          mapWidth = i.read();
          mapHeight = i.read();
          tileMap = new byte[mapHeight][mapWidth];

          int wallSlotCount = i.read();
          int[] wallTypes = new int[wallSlotCount];

          for (int slot = 0; slot < wallSlotCount; slot++) {
              // The wall type is the looked-up tile value minus one, matching renderScene's
              // wallTextureSlot[wallType - 1].
              wallTypes[slot] = (byte)(tileLookup[i.read() - 1] - 1);
              // wallTextureSlot maps a wall type to its texture slot. wallTextures has five slots,
              // so a level can use at most five wall types.
              this.wallTextureSlot[wallTypes[slot]] = (byte)slot;
          }
          for (int ty = 0; ty < mapHeight; ty++) {
              for (int tx = 0; tx < mapWidth; tx++) {
                  int cellData = i.read();

                  if (cellData > 0) {
                      tileMap[ty][tx] = tileLookup[cellData - 1];
                  }
                  else
                      tileMap[ty][tx] = 0;
              }
          }
          this.setLoadProgress(70);
          for (int slot = 0; slot < wallSlotCount; slot++) {
                  InputStream sx = "a".getClass().getResourceAsStream("/w");
                  // Each wall texture is 512 bytes of /w at wallType × 512, decoded with
                  // skipTransparent false so every texel gets a colour.
                  this.decodeFrame(sx, (wallTypes[slot] << 9), wallTextures[slot], this.wallPaletteLines[wallTypes[slot]] - 1, 32, 32, false);
                  sx.close();
          }
          s.close();
          this.setLoadProgress(100);
      }
      catch (Exception e) {}
  }

  /**
   * Reads entry imageSlot of /p, a sequence of 16-bit little-endian lengths each followed by image
   * data, by skipping the earlier entries. Returns null if anything fails.
   */
  public final Image loadImage(int imageSlot) {
     Image img = null;
     short offset = 0;
     byte[] imageData = null;
     try {
         InputStream s = "a".getClass().getResourceAsStream("/p");
         // each image is stored as a 16-bit length followed by its data
         for (; offset != imageSlot; offset++)
         {
            s.skip((short)((s.read() & 255) + (s.read() << 8 & 65280)));
         }
         short imageSize = (short)((s.read() & 255) + (s.read() << 8 & 65280));
         imageData = new byte[imageSize];
         new DataInputStream(s).readFully(imageData);
         img = Image.createImage(imageData, 0, imageData.length);
         s.close();
     } catch(Exception e) {
     }
     return img;
  }

  /**
   * Draws the current item on a translucent bar (0xA00000FF, alpha 0xA0) between two images
   * rotated 270° and 90° that show on two of every four frames.
   */
  public final void drawMenu(String[] menu) {
      menuCount = menu.length;
      this.directGraphics.setARGBColor(-1610612481);
      this.graphics.fillRect(0, 108, 128, 20);
      this.graphics.setColor(16777215);
      this.graphics.drawString(menu[menuIndex], 40, 112, 0);
      if(this.frameCounter % 4 < 2) {
          directGraphics.drawImage(images[1], 18, 112, 0, 270);
          directGraphics.drawImage(images[1], 100, 112, 0, 90);
      }
 }

  /**
   * Draws one frame for gameState and runs the timed logic of the overlay states, which pop back
   * when their counters run out.
   */
  public final void renderState() {
    if(returnState != -1)
        returnState = gameState;
    switch (gameState) {
    case 10:
      // Waits for the first paint to supply graphics, then loads the assets and starts the splash.
      if (graphics == null)
        return;
      graphics.setFont(font);
      loadAssets();
      gameState = 12;
      frameCounter = 0;
      return;

    case 12:
      drawSplash();
      return;

    case 13:
      frameCounter = 0;
      gameState += 1;
      return;

    case 14:
      clearScreen(graphics);
      // The menu image blinks for the first 10 frames, and the menu appears after that.
      if (frameCounter < 10) {
          if (frameCounter % 2 == 0) {
              graphics.drawImage(images[2], 0, 20, 0);
              return;
          }
          break;
      }
      graphics.drawImage(images[2], 0, 20, 0);
      drawMenu(menuItems);
      return;
      
    case 90:
      clearScreen(this.graphics);
      this.graphics.setColor(16777215);
      // Text is laid out 8 characters per line, 13 pixels apart, and rises 2 pixels a frame from
      // the bottom. Lines outside the screen are skipped, and a short last line is drawn one
      // character at a time.
      for (int line = 0; line < (this.textChars.length >> 3) + 1; line++) {
          int lineY = line * 13 + 128 - (this.animCounter * 2);
          if (line * 8 + 7 >= this.textChars.length) {
              for (int column = 0; column < 8; column++) {
                  if ((line * 8) + column >= this.textChars.length || lineY >= 128 || lineY <= -13) {
                      continue;
                  }
                  this.graphics.drawChar(this.textChars[(line * 8) + column], (column * 13) + 10, lineY, 0);
              }
          }
          else if (lineY < 128 && lineY > -13) {
              this.graphics.drawChars(this.textChars, line * 8, 8, 10, lineY, 0);
          }
      }
      this.animCounter++;
      
      // Health is refilled to its cap on every frame of a text screen.
      this.gameVars[27] = this.maxHealthTable[this.gameVars[23]];
      // The screen ends once animCounter passes the number of characters: for 80 characters, on
      // frame 81.
      if (this.animCounter > this.textChars.length) {
          if(this.returnState == -1)
          {
             this.gameState = 100;
             this.returnState=90;
             this.textChars = null;
             System.gc();
             this.clearScreen(this.graphics);
             return;
          }
          popState();
          this.textChars = null;
          System.gc();
          this.clearScreen(this.graphics);
         return;
      }
      break;

    case 100:
      if (gameState == 100) {
          if (returnState == 90)
              return;
          renderScene();
          // A non-zero gameVars[40] replaces the HUD with an overlay.
          if (gameVars[40] != 0) {
              drawOverlay();
              return;
          }
          drawGameFrame();
          return;
      }
      break;

    case 150:
      if (gameVars[40] != 0) {
          drawOverlay();
      }
      else {
          renderScene();
          drawGameFrame();
          if (gameVars[44] == 0)
          {
              this.graphics.setColor(0);
              this.graphics.fillRect(0, 80, 128, 48);
          }
      }
      if (textDirty) {
          // lay out the next page of dialogue text, handling inline control characters
          int e = 0;
          for (int i = 0; i < colorMarkers.length; i++) {
              colorMarkers[i][0] = -1;
          }
          for (int k = 0; k < textGrid.length; k++) {
              for (int m = 0; m < textGrid[k].length; m++)
                  textGrid[k][m] = ' ';
          }
          // Each cell takes one character from the text at gameVars[3] + gameVars[4]. Setting x =
          // 8 and y = 4 ends both loops; '$' does this, and so does reaching the text length in
          // gameVars[6].
          for (int y = 0; y < 3; y++) {
              for (int x = 0; x < 7; x++) {
                  char b = scriptData[(gameVars[3] + gameVars[4])];
                  gameVars[4]++;
                  switch (b) {
                  case '$':
                      x = 8;
                      y = 4;
                      gameVars[34] = -1;
                      break;

                  case '%':
                      // '%' followed by a letter selects portrait letter - 'a', with 'z' meaning
                      // none. Control characters take no cell, hence x--.
                      gameVars[5] = scriptData[(gameVars[3] + gameVars[4])] - 97;
                      if (gameVars[5] == 25)
                          gameVars[5] = -1;
                      gameVars[4]++;
                      x--;
                      break;

                  case '*':
                      // '*' followed by a digit starts a colour at this cell: 0 white, 1 red, 2
                      // green, anything else white.
                      colorMarkers[e][0] = y;
                      colorMarkers[e][1] = x;
                      colorMarkers[e][2] = scriptData[(gameVars[3] + gameVars[4])] - 48;
                      switch (colorMarkers[e][2]) {
                      case 0:
                          colorMarkers[e][2] = 16777215;
                          break;

                      case 1:
                          colorMarkers[e][2] = 16711680;
                          break;

                      case 2:
                          colorMarkers[e][2] = 65280;
                          break;

                      default:
                          colorMarkers[e][2] = 16777215;
                          break;
                      }
                      e++;
                      gameVars[4]++;
                      x--;
                      break;

                  case '\\':
                      // '\' places the next character as it is, even a control character.
                      textGrid[y][x] = scriptData[(gameVars[3] + gameVars[4])];
                      gameVars[4]++;
                      break;
                      
                  case '^': {
                      // '^' writes the number in word 1 and wraps to the next row after column 6.
                      char[] s = intToChars(getScriptChar(1));
                      for (int r = 0; r < s.length; r++) {
                          if (x < 7) {
                              textGrid[y][x] = s[r];
                              x++;
                              continue;
                          }
                          x = 0;
                          y++;
                          textGrid[y][0] = s[r];
                          x++;
                      }
                      x--;
                      break;
                  }

                  default:
                      textGrid[y][x] = b;
                      break;
                  }
                  if (gameVars[4] >= gameVars[6]) {
                      x = 8;
                      y = 4;
                  }
              }
          }
          textDirty = false;
      }
      graphics.setColor(16777215);
      // Cells are drawn in order and the colour carries from cell to cell, so a marker recolours
      // the rest of the page until the next one.
      for (int y = 0; y < 3; y++) {
          for (int x = 0; x < textGrid[y].length; x++) {
              for (int i = 0; i < colorMarkers.length; i++) {
                  if (y == colorMarkers[i][0] && x == colorMarkers[i][1])
                      graphics.setColor(colorMarkers[i][2]);
              }
              graphics.drawChar(textGrid[y][x], 22 + x * 12, 85 + y * 13, 0);
          }
      }
      if (frameCounter % 2 == 0)
          graphics.drawImage(images[1], 110, 118, 0);
      else
          graphics.drawImage(images[1], 110, 120, 0);
      if (gameVars[5] != -1 && images[8] != null) {
          graphics.setClip(4, 85, 16, 16);
          // images[8] is a vertical strip of 16×16 portraits. portraitRows picks the row, and the
          // clip shows just that one.
          graphics.drawImage(images[8], 4, 85 - portraitRows[gameVars[5]] * 16, 0);
          graphics.setClip(0, 0, 128, 128);
          return;
      }
      break;

    case 160:
         renderScene();
         drawGameFrame();
         // Turns by gameVars[10] degrees per frame, the same way as the right key, while
         // gameVars[13] counts down; then it resets the step to 15 and pops.
         if(gameVars[13] > 0) {
           gameVars[13] -= 1;
           gameVars[7] -= (gameVars[10] << 10);
           if (gameVars[7] >= 360 << 10) {
              gameVars[7] = gameVars[7] - (360 << 10);
              return;
           } else if (gameVars[7] < 0) {
              gameVars[7] = gameVars[7] + (360  << 10);
              return;
           }
           break;
         }
         gameVars[10] = 15;
         popState();
         return;
         
    case 170:
         renderScene();
         drawGameFrame();
         // Steps the player as the down key does, gameVars[11] per frame, dropping steps into
         // walls; then it resets the step to 12 and pops.
         if(gameVars[13] > 0) {
           gameVars[13] -= 1;
           int stepX = gameVars[8] -
                       ((gameVars[11] * cosTable[toAngleIndex(gameVars[7])]) >> 10);
           int stepY = gameVars[9] +
                       ((gameVars[11] * sinTable[toAngleIndex(gameVars[7])]) >> 10);
           if (isZero(getTile(stepX, stepY, gameVars[7]))) {
                gameVars[8] = stepX;
                gameVars[9] = stepY;
                return;
           }
           break;
         }
         gameVars[11] = 12;
         popState();
         return;

    case 185:
       // Alternates white and black frames while animCounter counts down.
       if (animCounter % 2 == 0) {
           graphics.setColor(16777215);
           graphics.fillRect(0, 0, 128, 128);
       }
       else
           clearScreen(graphics);

       if (animCounter > 0) {
           animCounter--;
           return;
       }
       popState();
       return;

    case 190:
         // Casts only every ninth column for this state, repeating it in between, and shakes the
         // view by ±2 for gameVars[13] frames.
         gameVars[12] = 9;
         renderScene();
         gameVars[12] = 1;
         drawGameFrame();

         if(gameVars[13] > 0) {
            gameVars[13] -= 1;
            if(gameVars[13] % 2 == 0)
                bobOffset = -2;
            else
                bobOffset = 2;
            return;
         }
         popState();
         bobOffset = 0;
         return;
         
    case 195:
      drawGameFrame();
      if(gameVars[44] == 0)
      {
              this.graphics.setColor(0);
              this.graphics.fillRect(0, 80, 128, 48);
      }
      // Three rows are visible. From the fourth entry on, the list scrolls so that the cursor
      // stays on the third row at y 110.
      if(listCursor > 2) {
         this.graphics.setColor(flashColors[frameCounter % flashColors.length]);
         this.graphics.fillRect(26, 110, 89, 13);
      } else {
         this.graphics.setColor(flashColors[frameCounter % flashColors.length]);
         this.graphics.fillRect(26, 86 + listCursor * 13 - 2, 89, 13);
      }
      this.graphics.setColor(16777215);
      if(gameVars[29] > 3 && listCursor >= 3) {
      for (int i = 0; i < 3; i++) {
          if(listCursor - 2 + i >= gameVars[29])
             continue;
          graphics.drawChars(readString(listEntries[(listCursor - 2 + i)][1]), 0, readString(listEntries[(listCursor - 2 + i)][1]).length, 28, 86 + (i *
                         13), 0);
          // Entries with score 32767 show no number.
          if(this.showScores && this.listScores[listCursor - 2 + i] != 32767)
             graphics.drawString(this.listScores[listCursor - 2 + i] + "", 104, 86 + (i *
                         13), 0);
      }
      } else {
      for (int i = 0; i < 3; i++) {
         if(i >= gameVars[29])
            continue;
         graphics.drawChars(readString(listEntries[i][1]), 0,
                         readString(listEntries[i][1]).length, 28, 86 + (i * 13), 0);
         if(this.showScores && this.listScores[i] != 32767)
             graphics.drawString(this.listScores[i] + "", 104, 86 + (i *
                         13), 0);
             
       }
      }
      if(dialogOpen)
      {
        // The yes/no box slides in from the right over three frames, after which animCounter
        // becomes -1 to mark it fully open.
        if(animCounter < 3 && animCounter >= 0)
        {
            graphics.setColor(0);
            graphics.fillRect(128 - (animCounter * 9) - 1, 88, 25, 38);
            graphics.setColor(16777215);
            graphics.drawRect(128 - (animCounter * 9), 87, 27, 40);
            animCounter++;
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(101, 88, 25, 38);
        graphics.setColor(16777215);
        graphics.drawRect(101, 87, 27, 40);
        graphics.drawString("是", 110, 92, 0);
        graphics.drawString("否", 110, 113, 0);
        animCounter = -1;
        if(gameVars[18] == -2)
        {
           if(frameCounter % 2 == 0)
              directGraphics.drawImage(images[1], 104, 113, 0, 90);
           else
              directGraphics.drawImage(images[1], 106, 113, 0, 90);
        } else
        if(gameVars[18] == -1)
        {
           if(frameCounter % 2 == 0)
              directGraphics.drawImage(images[1], 104, 92, 0, 90);
           else
              directGraphics.drawImage(images[1], 106, 92, 0, 90);
         }
       }
      break;

    case 201:
      renderScene();
      drawGameFrame();
      // Fade-in: the mosaic level follows gameVars[1] down to 0.
      if(gameVars[1] > 0)
         gameVars[1]--;
      else
         popState();
      drawMosaic(gameVars[1]);
      return;

    case 202:
      // Fade-out: 4 - gameVars[1] grows to 4, covering the screen.
      if(gameVars[1] > 0)
         gameVars[1]--;
      else
         popState();
      drawMosaic(4 - gameVars[1]);
      return;

    case 300:
      clearScreen(this.graphics);
      this.graphics.setColor(16711680);
      this.graphics.drawString("游戏结束!", 38, 64, 0);
      return;

    case 350:
      clearScreen(this.graphics);
      this.graphics.setColor(16711680);
      this.graphics.drawString("命运之轮还在旋转", 0, 0, 0);
      this.graphics.drawString("记忆中的人是你吗？", 0, 14, 0);
      this.graphics.drawString("待续...", 0, 28, 0);
      break;
        
    case 500:
      clearScreen(this.graphics);
      // An accepted password writes its nine values into gameVars 20..26, 43 and 46 and starts the
      // opening text.
      if(checkPassword(this.passwordCode) == -1)
      {
        this.graphics.setColor(16777215);
        this.graphics.drawString("密码输入错误！", 0, 0, 0);
        return;
      }

      int[] entries = {
      20, 21, 22, 23, 24, 25, 26, 43, 46};
      for(int c=0;c<9;c++)
      {
         gameVars[entries[c]] = this.passwordCode[c];
      }

      showTextScreen(0);
      gameVars[16] = -1;
      returnState = -1;
      images[2] = null;
      menuItems = null;
      return;

    default:
      break;
    }
  }

    public final void drawOverlay() {
        switch (gameVars[40]) {
        case 6:
            clearScreen(this.graphics);
            break;
        }
    }

    /**
     * Digits are collected least significant first and copied back reversed, so 305 yields '3',
     * '0', '5'. Zero gives "0" and a negative number gives an empty array.
     */
    public final char[] intToChars(int i) {
        int n = i;
        int count = 0;
        char[] digits = new char[10];
        char[] nd;
        int t = 0;
        if (n == 0) {
            nd = new char[1];
            nd[0] = '0';
            return nd;
        }
        while (n > 0) {
            digits[count] = (char)(n % 10 + 48);
            n = n / 10;
            count++;
        }
        count--;
        nd = new char[count + 1];
        for (t = 0; count >= 0; count--) {
            nd[t] = digits[count];
            t++;
        }
        return nd;
    }

    /**
     * Copies a length-prefixed string out of scriptData: the word at stringData is the count and
     * the characters follow it.
     */
    public final char[] readString(int stringData) {
        char stringLength = scriptData[stringData];
        char[] buf = new char[stringLength];
        for (int k = 0; k < stringLength; k++) {
            buf[k] = scriptData[k + stringData + 1];
        }
        return buf;
    }

    /**
     * tableName holds 16-bit little-endian end offsets, entry k being where text k + 1 starts;
     * text 0 starts at 0. The length is (end - start) / 2 characters, each read big-endian from
     * dataName, so offsets 40 and 60 give 10 characters. Returns null on failure.
     */
    public final char[] readTextLines(int index, String tableName,
        String dataName) {
        try {
            short dataOffset = 0;
            InputStream tableStream =
                getClass().getResourceAsStream(tableName);

            if (index > 0) {
                tableStream.skip((index - 1) * 2);
                dataOffset = (short)((tableStream.read() & 255) |
                                     ((tableStream.read() & 255) << 8));
            }
            short pos = (short)((tableStream.read() & 255) |
                               ((tableStream.read() & 255) << 8));
            textLength = (short)((pos - dataOffset) / 2);
            tableStream.close();
            char[] lineBuffer = new char[textLength];
            InputStream dataStream =
                getClass().getResourceAsStream(dataName);

            dataStream.skip(dataOffset);
            for (int i = 0; i < textLength; i++) {
                int c1 = dataStream.read() & 255;
                int c2 = dataStream.read() & 255;

                lineBuffer[i] = (char)(c1 << 8 | c2);
            }

            dataStream.close();
            return lineBuffer;
        }
        catch (Exception e) {}
        return null;
    }

  /**
   * Returns to the state saved by the matching pushState.
   */
  private final void popState() {
    gameState = stateStack[stateDepth];
    stateDepth--;
  }

    private final void pushState(int state) {
        stateDepth++;
        stateStack[stateDepth] = gameState;
        gameState = state;
    }

    /**
     * /d holds 256 little-endian palette words, then four tables of 360 big-endian ints read
     * through the DataInputStream, then the digit sprites from 9 down to 0, each 32 bytes read in
     * sequence.
     */
    public final void loadTables() {
        try {
            InputStream s = getClass().getResourceAsStream("/d");
            DataInputStream i = new DataInputStream(s);

            loadDecodeTable(0, s);
            for (int t = 0; t < cosTable.length; t++)
                cosTable[t] = i.readInt();
            for (int t = 0; t < sinTable.length; t++)
                sinTable[t] = i.readInt();
            for (int t = 0; t < tanTable.length; t++)
                tanTable[t] = i.readInt();
            for (int t = 0; t < stepTable.length; t++)
                stepTable[t] = i.readInt();
            for (int t = 9; t >= 0; t--) {
                decodeSprite(s, 0, digitSprites[t], 1, 8, 8);
            }

            s.close();

        }
        catch (Exception e) {}

    }

    /* Decodes 4-bit palette indices, flipping rows vertically; index 0 is transparent. */
    public final void decodeSprite(InputStream inputStream, int offset, short[] output,
                            int paletteLine, int width, int height) {
        short p = 0;
        try {
            byte[] indices = new byte[(width * height)];
            inputStream.skip(offset);

            for (int i = 0; i < indices.length; i++) {
                // Two pixels per byte, low nibble first: byte 0x3A gives indices 10, then 3.
                if (i % 2 == 0) {
                    p = (byte)inputStream.read();
                    indices[i] = (byte)(p & 15);
                }
                else
                    indices[i] = (byte)((p & 240) >> 4);
            }
            for (int z = height, t = 0; z > 0; z--, t++) {
                for (int m = width; m > 0; m--) {
                    int i2 = indices[((z - 1) * width) + m - 1] & 255;

                    if (i2 == 0) {
                        output[((t) * width) + m - 1] = 0;
                      }
                    else
                        output[((t) * width) + m - 1] =
                            (short)(decodeTable[0][
                               (indices[((z - 1) * width) + m - 1] +
                                (paletteLine * 16)) & 255]);
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Same decoding into output[0], sized by its length (1024 pixels from 512 bytes). With
     * skipTransparent false, index 0 also takes its palette colour, as walls need.
     */
    public final void decodeFrame(InputStream inputStream, int offset, short[][] output,
                            int paletteLine, int width, int height, boolean skipTransparent) {
        short p = 0;
        try {
            byte[] indices = new byte[output[0].length];
            inputStream.skip(offset);

            for (int i = 0; i < indices.length; i++) {
                if (i % 2 == 0) {
                    p = (byte)inputStream.read();
                    indices[i] = (byte)(p & 15);
                }
                else
                    indices[i] = (byte)((p & 240) >> 4);
            }
            for (int z = height, t = 0; z > 0; z--, t++) {
                for (int m = width; m > 0; m--) {
                    int i2 = indices[((z - 1) * width) + m - 1] & 255;

                    if (i2 == 0 && skipTransparent) {
                        output[0][((t) * width) + m - 1] = 0;
                      }
                    else
                        output[0][((t) * width) + m - 1] =
                            (short)(decodeTable[0][
                               (indices[((z - 1) * width) + m - 1] +
                                (paletteLine * 16)) & 255]);
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Reads one palette line of 256 little-endian 16-bit colours.
     */
    public static final void loadDecodeTable(int paletteLine, InputStream inputStream) {
        try {
            for (int i = 0; i < decodeTable[paletteLine].length; i++) {
                decodeTable[paletteLine][i] = ((short)((inputStream.read() & 255) |
                                               ((inputStream.read() & 255) << 8)));
            }
        }
        catch (Exception e) {}
    }

    /**
     * Sixteen 2-pixel bands: the ceiling from y 20 down to 50, coloured gameVars[50] - i ×
     * gameVars[52], and the floor from y 86 up to 56, coloured gameVars[54] - i × gameVars[56], so
     * both shift by a fixed step toward the horizon.
     */
    public final void drawHorizon() {
        int t = 0;
        for (int i = 0; i < 16; i++) {
            this.graphics.setColor(gameVars[50] - (gameVars[52] * i));
            this.graphics.fillRect(0, 28 + t - 8, 128, 2);
            this.graphics.setColor(gameVars[54] - (gameVars[56] * i));
            this.graphics.fillRect(0, 78 - t + 8, 128, 2);
            t += 2;
        }
    }

    /* Draws one scaled texture column; columns taller than 52 pixels are clipped to the view. */
    public final void drawColumn(DirectGraphics gx, short[] patch, int patchWidth, int patchHeight, int x,
                          int sy, byte screenType) {
        int height;

        if (patchHeight > 52) {
            // Taller than the 52-pixel view: segment = 1664 / height (1664 = 32 × 52) sets how
            // many texels the 52 rows span, and the start moves in by half the hidden part. Height
            // 104 gives segment 16 and start sy + 8, the middle half of the column.
            int segment = 1664 / patchHeight;
            int patchCount = sy + ((patchHeight - 52) << 4) / patchHeight;
            height = 52;
            this.rowPixels = new short[52];
            for (int k = 0; k < 52; k++) {
                this.rowPixels[k] = patch[
                                         this.perspectiveTable[segment][k] + patchCount];
            }
        }
        else {
             // Otherwise every row samples through scaleTable. sy picks a 32-entry row of the
             // decoded frame, so each frame row serves as one screen column.
             height = patchHeight;
             this.rowPixels = new short[height];
             for (int k = 0; k < height; k++) {
             this.rowPixels[k] = patch[
                                     this.scaleTable[patchHeight][k] + sy];
             }
        }
        this.rowInfo[0] = x;
        // Columns are centred on y 28 + horizonY: with horizonY 26, a 40-pixel column spans
        // 34..73.
        this.rowInfo[1] = 28 + (horizonY - (height >> 1));
        this.rowInfo[2] = height;
        // The format 4444 is DirectGraphics' 16-bit ARGB type, so transparent texels leave the
        // scene behind them visible.
        gx.drawPixels(this.rowPixels, true, 0, 1, x, 28 + (horizonY - (height >> 1)) + bobOffset, 1, height, 0, 4444);
    }

  public final void tickFireCooldown() {
     if(this.fireCooldown >= 0) this.fireCooldown--;
  }

  public final void drawLevelHud() {
	// Derived from gameVars[19]: bars = value % 5 + 1, major = value / 150 + 1 and minor = (value
	// mod 150) / 5 + 1, so 163 gives 4 bars, major 2 and minor 3. The last bar shows on one frame
	// in five.
	int bars = gameVars[19] % 5 + 1;
	int major = gameVars[19] / 150 + 1;
    int minor = ((gameVars[19] - (major - 1) * 150)  / 5) + 1;
    drawNumber(major, 7, 19, false);
    drawNumber(minor, 19, 19, false);
    graphics.setColor(16269376);
	for (int i = 0; i < bars; i++) {
		if(i == bars - 1) {
		    if(frameCounter % 5 > 3)
		        graphics.fillRect(42 + (7 * i), 21, 5, 2);
		} else 
            graphics.fillRect(42 + (7 * i), 21, 5, 2);
    }
  }

  /**
   * With additional set, draws up to five digits of i, 4 pixels apart, most significant first.
   * Otherwise it draws exactly two digits 5 pixels apart, so i must be 0..99 and 7 shows as 07.
   */
  public final void drawNumber(int i, int x, int y, boolean additional) {
    int amount = 0;
    int[] amountTable = new int[0];
    if(additional) {
       amountTable = new int[5];
       if(i != 0) {
        while (i > 0) {
          amountTable[amount] = i % 10;
          i /= 10;
          amount++;
        }
       } else {
         amountTable[0] = 0;
         amount++;
       }
    }

        if(additional) {
           for(int k = amount - 1, k1 = 0;k >= 0;k--,k1++)
           {
               directGraphics.drawPixels(digitSprites[amountTable[k]], true, 0, 8, x + (k1 * 4), y, 8, 8, 0, 4444);
           }
        }
        else {
            directGraphics.drawPixels(digitSprites[i / 10], true, 0, 8, x, y, 8, 8, 0, 4444);
  	        directGraphics.drawPixels(digitSprites[i % 10], true, 0, 8, x + 5, y, 8, 8, 0, 4444);
  	    }
  }

  /**
   * Each bar is 21 pixels at full value, so health 75 out of a cap of 150 draws 10 pixels. The
   * bars start 48 pixels apart, at x 5, 53 and 101.
   */
  public final void drawStatusBars() {
    int[] value = new int[3];
    value[0] = (21 * gameVars[27]) /
               this.maxHealthTable[this.gameVars[23]];
    value[1] = (21 * gameVars[38]) /
               this.maxAmmoTable[this.gameVars[25]];
    value[2] = (21 * gameVars[58]) / this.speedTable[
                                                    this.gameVars[21]];
    for (int t = 0; t < 3; t++) {
          for(int g = 0;g < 3;g++)
          {
          this.graphics.setColor(this.hudColors[t][g]);
          this.graphics.drawLine(5 + t * 48, 18 + g, 5 +
                                 value[t] + t * 48, 18 + g);
          }
    }
  }

  /**
   * Shows a 16×6-cell window of the map, 4 pixels per cell at (32, 93), placed around the player
   * and kept inside the map. Walls and cells beyond the map are green, and the player cell and a
   * 5-pixel heading line blink.
   */
  public final void drawMinimap() {
     int cellX = (gameVars[8] / 32);
     int cellY = (gameVars[9] / 32);
     if(this.transitionMode == 0)
     {
       int x;
       int y;
       // The window's first column is cellX - 8, clamped to 0 at the left and to mapWidth - 16
       // near the right edge: with mapWidth 40 and cellX 35 it starts at 24.
       if (cellX - 8 < 0) {
           x = 0;
       }
       else if (cellX + 8 >= mapWidth - 1) {
           x = mapWidth - 16;
           if(x < 0)
             x = 0;
       }
       else {
           x = cellX - 8;
           if(x < 0)
             x = 0;
       }
       if (cellY - 3 < 0) {
           y = 0;
       }
       else if (cellY + 3 >= mapHeight - 1) {
           y = mapHeight - 6;
           if(y < 0)
             y = 0;
       }
       else {
           y = cellY - 3;
           if(y < 0)
             y = 0;
       }

       for (int yp = 0; yp < 6; yp++) {
           for (int xp = 0; xp < 16; xp++) {
                if (y + yp >= mapHeight || x + xp >= mapWidth || tileMap[y + yp][x + xp] != 0) {
                       this.graphics.setColor(40960);
                       this.graphics.fillRect(32 + xp * 4, 93 + yp * 4, 4, 4);
                }
           }
       }
         if(frameCounter % 10  > 5)
         {
         this.graphics.setColor(4949759);
         this.graphics.fillRect(32 + ((cellX - x) * 4), 93 + ((cellY - y) * 4), 4, 4);
         this.graphics.drawLine(32 + ((cellX - x) * 4) + 2, 93 + ((cellY -
                                y) * 4) + 2, 32 +
                                ((cellX - x) * 4) + 2 + ((cosTable[toAngleIndex(gameVars[7])] * 5) >> 10), 93 + ((cellY - y) * 4) + 2 - ((sinTable[toAngleIndex(gameVars[7])] * 5) >> 10));
          }
       return;
     }
     else if(this.transitionMode == 1 || this.transitionMode == 3)
     {
       // static noise while the map switches on or off
       if(this.animTimer < 10)
       {
       for(int i = 0;i < 32;i++)
       {
          for(int i1 = 0;i1 < 8;i1++)
          {
              if (random.nextInt() % 2 == 0) {
                  graphics.setColor(0);
              } else {
                  graphics.setColor(16777215);
              }
              graphics.drawLine(32 + (i1 << 3), 93 + i, 32 + ((i1 + 1) << 3), 93 + i);
          }
       }
       this.animTimer++;
       return;
       } else {
         // After 10 noise frames, mode 1 becomes hidden (2) and mode 3 becomes shown (0). Mode 2
         // draws nothing.
         if(this.transitionMode == 1)
         {
           this.transitionMode = 2;
           this.animTimer = 0;
           return;
         }
         this.transitionMode = 0;
         this.animTimer = 0;
         return;
       }
     }
  }

  /**
   * Draws the HUD over the scene for the current mode, plus the yes/no box if it is open. The
   * first time mode 1 runs, it releases the mode-0 images and password objects and loads its two
   * panels; mode 0 swaps images between dialogue (states 150 and 155) and play.
   */
  public final void drawGameFrame() {
      if(gameVars[44] == 1)
      {
          if(images[4] == null) {
              images[7] = null;
              images[5] = null;
              images[3] = null;
              images[0] = null;
              images[2] = null;
              passwordBox = null;
              okCommand = null;
              backCommand = null;
              passwordChars = null;
              passwordCode = null;
              if(images[8] == null)
                  images[8] = this.loadImage(8);
              images[4] = this.loadImage(4);
              images[6] = this.loadImage(6);
          }
          this.graphics.setColor(0);
          this.graphics.fillRect(0, 80, 128, 48);

          this.graphics.fillRect(0, 0, 128, 16);
          this.graphics.drawImage(images[4], 0, 0, 0);
          this.graphics.drawImage(images[6], 0, 80, 0);

          drawLevelHud();
          drawNumber(gameVars[26], 19, 4, true);
          drawNumber(gameVars[27], 62, 4, true);
          drawNumber(gameVars[47], 105, 4, true);
    } else if(gameVars[44] == 0)
    {
           if(((gameState == 150 || gameState == 155) && images[7] != null)) {
              images[7] = null;
              images[3] = null;
              images[0] = null;
              images[8] = this.loadImage(8);
           } else if((gameState != 150 && gameState != 155) && images[7] == null) {
                images[4] = null;
                images[6] = null;
                images[8] = null;
                images[7] = this.loadImage(7);
                images[5] = this.loadImage(5);
                images[3] = this.loadImage(3);
                images[0] = this.loadImage(0);
           }
         this.graphics.setColor(0);
         this.graphics.fillRect(0, 80, 128, 48);
         this.graphics.fillRect(0, 0, 128, 16);
        if(images[5] != null)
          this.graphics.drawImage(images[5], 0, 0, 0);
        if(images[7] != null)
          this.graphics.drawImage(images[7], 0, 80, 0);
         drawMinimap();
         drawStatusBars();
       // gameVars[39] counts eighths of a second and is shown as minutes and seconds, so 1000
       // shows 02:05. It advances here only while the choice list is open.
       int seconds = (gameVars[39]>>3);
       if(gameVars[39] > 0) {
          if(this.gameState == 195)
             gameVars[39]+=1;
          drawNumber(seconds / 60, 5, 98, false);
          drawNumber(seconds % 60, 17, 98, false);
       }
       else
       {
          drawNumber(0, 5, 98, false);
          drawNumber(0, 17, 98, false);
       }
        
        // With gameVars[37] at 0 the crosshair is drawn: yellow and wider with the muzzle images
        // while shooting, green otherwise.
        if(this.gameVars[37] == 0) {
          if(shooting)
          {
            this.graphics.setColor(16776960);

            this.graphics.drawLine(centerX, 44, centerX, 47);
            this.graphics.drawLine(centerX, 56, centerX, 53);

            this.graphics.drawLine(centerX - 6, 50, centerX - 3, 50);
            this.graphics.drawLine(centerX + 6, 50, centerX + 3, 50);
            if(images[3] != null) {
               this.graphics.drawImage(images[3], 94, 51, 0);
               this.graphics.drawImage(images[0], 78, 37, 0);
            }
          }
          else
          {
            this.graphics.setColor(65280);
            this.graphics.drawLine(centerX, 46, centerX, 49);
            this.graphics.drawLine(centerX, 54, centerX, 51);

            this.graphics.drawLine(centerX - 4, 50, centerX - 1, 50);
            if(images[3] != null) {
            this.graphics.drawLine(centerX + 4, 50, centerX + 1, 50);
            this.graphics.drawImage(images[3], 92, 49, 0);
            }
          }
         }
      }
      // The same sliding yes/no box as in state 195.
      if(dialogOpen) {
        if(animCounter < 3 && animCounter >= 0) {
              this.graphics.setColor(0);
                this.graphics.fillRect(128 - (animCounter * 9) - 1, 88, 25, 38);
                this.graphics.setColor(16777215);
                this.graphics.drawRect(128 - (animCounter * 9), 87, 27, 40);
                animCounter += 1;
                return;
             }
        this.graphics.setColor(0);
        this.graphics.fillRect(101, 88, 25, 38);
        this.graphics.setColor(16777215);
        this.graphics.drawRect(101, 87, 27, 40);
        this.graphics.drawString("是", 110, 92, 0);
        this.graphics.drawString("否", 110, 113, 0);
        animCounter = -1;
        if (gameVars[18] == -2) {
            if (frameCounter % 2 == 0)
                directGraphics.drawImage(images[1], 104, 113, 0, 90);
            else
                directGraphics.drawImage(images[1], 106, 113, 0, 90);
        }
        else if (gameVars[18] == -1) {
            if (frameCounter % 2 == 0)
                directGraphics.drawImage(images[1], 104, 92, 0, 90);
            else
                directGraphics.drawImage(images[1], 106, 92, 0, 90);
        }
      }
  }
  
  /**
   * Casts rays across 60°, starting 30° before the view angle, and draws ray x at screen column
   * screenWidth - x - 1, so angles grow toward the left. Wall height is 3264 / distance, so
   * distance 64 gives 51 pixels. It then runs enemy behaviour (except while the choice list is
   * open), draws the sprites and ticks the fire cooldown.
   */
  public final void renderScene() {
      int i = 0;
      int x = 0;
      int startAngle = gameVars[7] - (30 << 10);
      int lastHeight = 0;
      drawHorizon();
      minWallHeight = 99999999;
      for (x = 0; x < screenWidth; x++) {
          column = x;
          // with a detail level above 1, skipped columns repeat the previous one
          if (x % gameVars[12] == 0) {
              i = castRay(startAngle + (x * columnStep));
              // A zero distance draws a 1-pixel column instead of dividing by zero.
              if(i == 0)
                  lastHeight = 1;
              else
                 lastHeight = 3264 / i;
              if(minWallHeight > lastHeight)
                 minWallHeight = lastHeight;
              // The 0..31 hit position picks the 32-texel row used for this column; taking the
              // absolute value turns a negative remainder positive.
              int offset = wallOffset << 5;
              offset = (offset < 0) ? -offset : offset;
              // A hit at the map edge (255) uses wall type 1's texture.
              if(wallType == 255)
                 wallType = 1;
              drawColumn(directGraphics, this.wallTextures[wallTextureSlot[wallType - 1]][0], 32, lastHeight, (screenWidth - x - 1), offset, (byte) 0);
          } else {
              directGraphics.drawPixels(this.rowPixels, true, 0, 1, (screenWidth - x - 1), rowInfo[1] + bobOffset, 1, rowInfo[2], 0, 4444);
          }
          this.columnHeights[x] = (short)lastHeight;
      }
      if(gameState != 195)
         updateEnemies();
      drawEnemies();
      tickFireCooldown();
  }

    public final void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
    }
    
    /**
     * Keeps the first Graphics and its DirectGraphics for the game thread, which draws each frame
     * through them in renderState; paint itself draws only the loading bar.
     */
    public final void paint(Graphics g) {
        if (graphics == null) {
            graphics = g;
            directGraphics = DirectUtils.getDirectGraphics(g);
        }
        if (loading) {
            drawLoadingBar();
            return;
        }
    }

    
  /**
   * Game loop: key repeat, one script run, one frame of renderState and a synchronous repaint,
   * then the timers, with each frame paced to at least 100 ms.
   */
  public final void run() {
      try {
          long gameSessionTimer = 120000L;
          long ammoTimer = 4000;
          long playerEnergyTimer = 1000;
          long minimapSwitchTimer = 0;
          frameCounter = 0;
          while (running) {
              long startTick = System.currentTimeMillis();
              if (keyHeld && gameState == 100) {
                  if (keyRepeatCount > 0)
                      handleKey(lastKey);
                  keyRepeatCount++;
              }
              runCurrentScript();
              renderState();
              repaint();
              serviceRepaints();
              frameCounter++;
              frameTime = System.currentTimeMillis() - startTick;
              // Timers count a frame as at least 100 ms, and a frame over 250 ms sets the column
              // spacing to 3 to lighten ray casting.
              if (frameTime < 100) {
                frameTime = 100;
              }
              else if (frameTime > 250) {
                gameVars[12] = 3;
              }
              // Mode-0 timers in state 100. Every 120 s, gameVars[19] advances. Ammo gains 10
              // every 4000 - 500·level ms (1500 ms at level 5) if it fits. Every second, slot 58
              // rises by 1 up to the speed table limit; while sprinting is set it drains by 1
              // with move step 15 instead, returning to step 12 when empty.
              if (gameState == 100 && gameVars[44] == 0) {
                    gameSessionTimer -= frameTime;
                    ammoTimer -= frameTime;
                    playerEnergyTimer -= frameTime;
                    if(ammoTimer < 0) {
                       if((gameVars[38] + 10) <= maxAmmoTable[gameVars[25]])
                          gameVars[38] += 10;
                       ammoTimer = (4000 - ((gameVars[25]) * 500));
                    }
                    if(gameSessionTimer < 0)
                    {
                      gameVars[19]++;
                      gameSessionTimer = 120000L;
                    }
                    if (playerEnergyTimer < 0) {
                        if (!sprinting) {
                            if ((gameVars[58] + 1) <= speedTable[gameVars[21]]) {
                                gameVars[58]++;
                                gameVars[11] = 12;
                            }
                        }
                        else {
                            gameVars[58]--;
                            gameVars[11] = 15;
                            if (gameVars[58] <= 0) {
                                sprinting = false;
                                gameVars[11] = 12;
                            }
                        }
                        playerEnergyTimer = 1000;
                    }
                }
              if(gameVars[44] == 0 && phase == 1 && gameState != 150 && gameState != 155)
              {
                  if(minimapSwitchTimer <= 0)
                  {
                      if(transitionMode == 0)
                          transitionMode = 1;
                      else if(transitionMode == 2)
                          transitionMode = 3;
                      // Picks the next switch 0..511 frames away, counted down once per frame.
                      minimapSwitchTimer = (Math.abs(random.nextInt()) % 512);
                  }
                  minimapSwitchTimer--;
              }
              // Waits with yields until 100 ms have passed since the frame began.
              while (System.currentTimeMillis() - startTick < 100) {
                  Thread.yield();
              }
          }
      }
      catch (Exception e) {
          e.printStackTrace();
      }
  }

  public final void setRunning() {
      running = true;
  }
  
  /**CommandListener interface*/
  public final void commandAction(Command c, Displayable d){
     try {
     	// Back returns to the menu; OK copies the typed digits into passwordChars and sets state
     	// 500, where renderState checks them.
     	if (c == backCommand) {
            Display.getDisplay(CMidlet.instance).setCurrent(this);
            gameState = 14;
	        return;
        } else if(c  == okCommand) {
                passwordBox.getChars(passwordChars);
                Display.getDisplay(CMidlet.instance).setCurrent(this);
                gameState = 500;
            return;
        }
     }
     catch (Exception e){
        return;
     }
  }
  
  /* Decodes nine 3-bit-per-digit groups of the entered password; returns -1 if invalid. */
  public final int checkPassword(short[] intArray) {
    // Anything but a 45-character buffer is rejected.
    if(this.passwordChars == null || passwordChars.length != 45) {
      return -1;
    }
    byte[] dCode = { (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
    for(int s = 0;s < 9;s++) {
        intArray[s] = 0;
        for (int k = 0; k < 5; k++) {
            // Each character becomes its digit value after XOR with the matching dCode byte, and
            // is OR-ed in 3 bits above the previous one, five per group. The digits are
            // overwritten in place.
            passwordChars[s * 5 + k] = (char) (dCode[k % 5] ^ (passwordChars[s * 5 + k] - '0'));
            intArray[s] |= (short) passwordChars[s * 5 + k] << (k * 3);
        }
        // Each group is offset by 1118. Groups 0..5 must then lie in 0..5 and groups 6..8 must be
        // at least 0, or the password is rejected; renderState passes passwordCode as intArray.
        intArray[s] -= (1119 - 1);
        if(intArray[s] < 0 || (s < 6 && intArray[s] > 5)) {
           return -1;
        }
     }
     return 0;
  }
}
