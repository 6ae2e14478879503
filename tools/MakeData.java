/*
 * Generates the game's binary data files and single-colour PNG images. DataOutputStream writes
 * every short and int big-endian, the order DataInputStream reads back in the game. main creates
 * both output folders and calls one writer per file. Each writer builds its bytes through a Body
 * lambda, and per-map sections are wrapped by block with an int length so that readers such as
 * SceneManager.load can skip whole maps. The layouts here must match the readers: tables.bin rows
 * of 12, 5 and 7 shorts, ui.bin elements of nine shorts plus a label, and scene.bin actor records
 * of 20 shorts.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import javax.imageio.ImageIO;

/** Writes src/main/resources/bin/*.bin (big-endian DataOutputStream) and the placeholder img/*.png.
 *  Run from the repository root: java tools/MakeData.java */
public class MakeData {
    /**
     * Both paths end in '/' because file names are added by plain concatenation, and both are
     * relative to the working directory.
     */
    static final String BIN = "src/main/resources/bin/", IMG = "src/main/resources/img/";

    /**
     * A small functional type of our own, because the java.util.function types cannot throw the
     * checked IOException that DataOutputStream methods declare.
     */
    interface Body { void write(DataOutputStream o) throws IOException; }

    public static void main(String[] args) throws IOException {
        // mkdirs also creates the missing parents and does nothing harmful when the folder already
        // exists.
        new File(BIN).mkdirs();
        new File(IMG).mkdirs();
        // Any IOException stops the run, and the files after the failing writer are not written.
        base(); quest(); text(); script(); ui(); tables(); sound(); help(); swtch();
        map(); scene(); animation(); images();
    }

    // ---- helpers ----
    static byte[] bytes(Body b) throws IOException {
        // The body is first rendered into memory so that its full length is known before it is
        // written anywhere.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        b.write(o);
        o.flush();
        return bo.toByteArray();
    }

    static void file(String name, Body b) throws IOException {
        // Files.write replaces any existing file of that name.
        Files.write(Path.of(BIN + name), bytes(b));
    }

    /** Per-map block: int blockLength; block. */
    static void block(DataOutputStream o, Body b) throws IOException {
        // A 10-byte body comes out as 00 00 00 0A followed by those 10 bytes, which
        // SceneManager.load can pass over with skipBytes(readInt()).
        byte[] a = bytes(b);
        o.writeInt(a.length);
        o.write(a);
    }

    static void shorts(DataOutputStream o, int... v) throws IOException {
        // writeShort keeps only the low 16 bits, so NONE (-32768) is stored as 0x8000 and reads
        // back as the same short.
        for (int x : v) o.writeShort(x);
    }

    static void bytesOut(DataOutputStream o, int... v) throws IOException {
        for (int x : v) o.writeByte(x);
    }

    // ---- base.bin ----
    static void base() throws IOException {
        file("base.bin", o -> { shorts(o, 5, 1, 2, 3, 4, 100); shorts(o, 7); });
    }

    // ---- quest.bin ----
    static final int NONE = -32768;

    static void quest(DataOutputStream o, String title, String desc, int kind, String accept, String complete,
            int... rewards) throws IOException {
        // Every text is modified UTF-8 with a two-byte length prefix, so writeUTF throws on
        // strings that encode to more than 65535 bytes.
        o.writeUTF(title); o.writeUTF(desc); o.writeByte(kind); o.writeUTF(accept); o.writeUTF(complete);
        // Exactly eight reward values must be passed. shorts writes whatever it is given, so a
        // shorter list would shift every later field of the file.
        shorts(o, rewards); // rewardType1, value1, type2, value2, itemId, itemCount, equipId, equipCount
    }

    static void quest() throws IOException {
        file("quest.bin", o -> {
            // The quest count comes before the quest records, and the quest-line section follows
            // them.
            o.writeShort(2);
            quest(o, "击败妖兽", "村长请你击败东边的妖兽。|它在屋子的东南角。", 0, "任务已接受！#去击败妖兽吧。",
                    "任务完成！#村长非常感谢你。", 14, 100, 35, 50, NONE, 0, NONE, 0);
            quest(o, "收集药草", "帮村长收集药草。", 1, "任务已接受！", "任务完成！", 14, 50, NONE, 0, NONE, 0, NONE, 0);
            o.writeShort(1);               // nLines
            shorts(o, 2, 3, 0, 1, 0);      // count 2; len 3; questIds {0, 1, 0}
        });
    }

    // ---- text.bin ----
    /** UTF text; short n; short[3n] signs (triples char, type, arg). */
    static void text(DataOutputStream o, String s, int... signs) throws IOException {
        o.writeUTF(s);
        // The count is signs.length / 3, rounded down, while every value is written; seven values
        // would claim 2 signs but write 7 shorts.
        o.writeShort(signs.length / 3);
        shorts(o, signs);
    }

    static void text() throws IOException {
        file("text.bin", o -> {
            shorts(o, 3, 0, 0, 3, 1, 1, 0); // styles {0,0} {3,1} {1,0}
            o.writeShort(1);                 // bubbleAnimationId
            o.writeShort(2);                 // nChoices
            text(o, "村长：有什么事吗？", 0, 2, 1, 3, 3, 0);
            // A choice set is a byte with the option count followed by that many UTF labels.
            o.writeByte(3); o.writeUTF("任务"); o.writeUTF("商店"); o.writeUTF("离开");
            text(o, "要保存进度吗？");
            o.writeByte(2); o.writeUTF("保存"); o.writeUTF("取消");
        });
    }

    // ---- script.bin ----
    /** Command bytes: op, then args by sig ('b' byte, 's' big-endian short). */
    static byte[] c(int op, String sig, int... a) {
        // Example: CAMERA(400, 184, 8) encodes as 03 01 90 00 B8 08, where 400 is 0x0190 and 184
        // is 0x00B8.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(op);
        // Arguments beyond the signature length are ignored, and fewer arguments than signature
        // letters throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < sig.length(); i++) {
            // ByteArrayOutputStream.write keeps only the low 8 bits, so 's' writes the high byte
            // first and then the low one; -1 becomes FF FF.
            if (sig.charAt(i) == 's') b.write(a[i] >> 8);
            b.write(a[i]);
        }
        return b.toByteArray();
    }

    /**
     * One helper per opcode, 0 to 15. The signature fixes each command's size: DIALOG is 1 + 1 + 2
     * + 2 + 1 + 1 = 8 bytes.
     */
    static byte[] END() { return c(0, ""); }
    static byte[] DIALOG(int kind, int actor, int text, int bubble, int layout) {
        return c(1, "bssbb", kind, actor, text, bubble, layout);
    }
    static byte[] CHOICE(int set) { return c(2, "b", set); }
    static byte[] CAMERA(int x, int y, int speed) { return c(3, "ssb", x, y, speed); }
    static byte[] QUESTS(int line) { return c(4, "b", line); }
    static byte[] QUEST(int q, int status) { return c(5, "bb", q, status); }
    static byte[] SCENE(int scene, int owner) { return c(6, "bs", scene, owner); }
    static byte[] SHOP(int state) { return c(7, "b", state); }
    static byte[] ITEM(int type, int id, int count) { return c(8, "bsb", type, id, count); }
    static byte[] GOLD(int amount) { return c(9, "s", amount); }
    static byte[] FLAG(int f, int value) { return c(10, "bs", f, value); }
    static byte[] SAVE() { return c(11, ""); }
    static byte[] EXIT(int map, int x, int y, int dir, int entry) { return c(12, "bssbb", map, x, y, dir, entry); }
    static byte[] MOVE(int actor, int x, int y, int wait) { return c(13, "sssb", actor, x, y, wait); }
    static byte[] WAIT(int actor, int frames, int wait) { return c(14, "ssb", actor, frames, wait); }
    static byte[] RUN(int script) { return c(15, "b", script); }

    /** conds: {type (0 flag, 1 quest status, 2 choice), index, op (0 ==, 1 !=, 2 >=, 3 <), value}. */
    static void script(DataOutputStream o, int[][] conds, byte[]... cmds) throws IOException {
        // Both the condition count and the command count are single bytes.
        o.writeByte(conds.length);
        // Each condition takes 5 bytes: type, index and op as bytes, then the value as a
        // big-endian short split into two bytes, so 99 becomes 00 63.
        for (int[] k : conds) bytesOut(o, k[0], k[1], k[2], k[3] >> 8, k[3]);
        o.writeByte(cmds.length);
        // Each command is prefixed by its length in one byte; the longest command here is 8 bytes.
        for (byte[] b : cmds) { o.writeByte(b.length); o.write(b); }
    }

    /**
     * An empty condition array writes a condition count of 0.
     */
    static final int[][] ALWAYS = {};

    static void script() throws IOException {
        file("script.bin", o -> {
            o.writeShort(2); bytesOut(o, 2, 0); // flagCount, flagTypes
            o.writeShort(2);                    // mapCount
            block(o, b -> {                     // map 0
                b.writeShort(-1);               // entry
                // This count must equal the number of script calls that follow: eight here and two
                // for map 1.
                b.writeShort(8);
                // RUN takes a script index into this map's list, so reordering the script calls
                // below changes what these commands point at.
                script(b, ALWAYS, RUN(1), DIALOG(0, 1, 0, 0, 0), CHOICE(0), RUN(2), RUN(3), DIALOG(0, 1, 2, 0, 1), END());
                // Decoded with the key above: quest status (type 1) of quest 0 equals (op 0) 99,
                // the "met" status listed in ItemInfo.
                script(b, new int[][] {{1, 0, 0, 99}}, DIALOG(0, 1, 3, 0, 1), QUESTS(1), END());
                // Choice condition (type 2): entry 0 equal to 0. The next script tests the same
                // entry against 1.
                script(b, new int[][] {{2, 0, 0, 0}}, FLAG(0, 1), DIALOG(0, 1, 1, 0, 0), QUESTS(1), END());
                script(b, new int[][] {{2, 0, 0, 1}}, SHOP(11), DIALOG(0, 1, 2, 0, 1), END());
                script(b, ALWAYS, CHOICE(1), RUN(5), END());
                script(b, new int[][] {{2, 1, 0, 0}}, SAVE(), DIALOG(1, -1, 5, -1, 0), END());
                // Target (80, 184) on map 1 is where that map's first actor record is placed.
                script(b, ALWAYS, EXIT(1, 80, 184, 3, 1));
                // Writes op 5 with quest 0 and status 99.
                script(b, ALWAYS, QUEST(0, 99), DIALOG(1, -1, 4, -1, 0), END());
                // Text count of six, matching the six text calls below.
                b.writeShort(6);
                // Twelve sign values, so this text carries four triples.
                text(b, "村长：年轻人，你好！东边的妖兽又出来作乱了。", 0, 2, 1, 3, 3, 0, 7, 1, 1, 10, 0, 0);
                text(b, "村长：那就拜托你了。", 0, 2, 1, 3, 3, 0);
                text(b, "村长：慢走。", 0, 2, 1, 3, 3, 0);
                text(b, "村长：辛苦了！来领取奖励吧。", 0, 2, 1, 3, 3, 0);
                text(b, "妖兽被击败了！", 0, 2, 2);
                text(b, "进度已保存。");
            });
            block(o, b -> {                     // map 1
                b.writeShort(0);
                b.writeShort(2);
                // The first command writes the same flag, 1, that this script's condition tests
                // for 0.
                script(b, new int[][] {{0, 1, 0, 0}}, FLAG(1, 1), CAMERA(400, 184, 8), CAMERA(80, 184, 8),
                        SCENE(0, 2), WAIT(0, 10, 1), MOVE(0, 160, 184, 1), DIALOG(1, -1, 0, -1, 0), GOLD(50),
                        ITEM(1, 11, 1), END());
                script(b, ALWAYS, EXIT(0, 512, 96, 2, 0));
                b.writeShort(1);
                text(b, "这里就是炎焰深渊。");
            });
        });
    }

    // ---- ui.bin ----
    static final int[] UI_COUNTS = {9, 26, 40, 43, 20, 16, 22, 0, 0, 4, 0, 45, 10, 0, 1, 1};
    /**
     * One entry array and one label array per group; ui() fills both before e is used.
     */
    static short[][][] ui = new short[16][][];
    static String[][] uiLabel = new String[16][];

    /** Element i of group g: rect, anchor, label; returns it for img()/foc(). */
    static short[] e(int g, int i, int x, int y, int w, int h, int anchor, String label) {
        // e fills the default record that ui() created, so it must run after that setup loop.
        short[] r = ui[g][i];
        // The anchor goes in slot 8; the reader adds slots 9 and 10 itself.
        r[0] = (short) x; r[1] = (short) y; r[2] = (short) w; r[3] = (short) h; r[8] = (short) anchor;
        uiLabel[g][i] = label;
        return r;
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4). The other values used are 17 for TOP |
     * HCENTER, 3 for HCENTER | VCENTER and 6 for VCENTER | LEFT.
     */
    static short[] e(int g, int i, int x, int y, int w, int h) { return e(g, i, x, y, w, h, 20, ""); }
    static short[] img(short[] r, int image, int frame) { r[4] = (short) image; r[5] = (short) frame; return r; }
    /**
     * Focus images are drawn only through drawElementAt; image 0 is the first entry of ui.bin,
     * "button".
     */
    static short[] foc(short[] r) { r[6] = 0; r[7] = 1; return r; } // f0/1: button frame 1
    /**
     * A full-width bar 8 pixels from the top, centred at the top.
     */
    static void title(int g, String label) { e(g, 0, 0, 8, 360, 24, 17, label); }
    static void back(int g, int i) { e(g, i, 315, 330, 45, 30, 3, "返回"); }

    static void ui() throws IOException {
        for (int g = 0; g < 16; g++) {
            ui[g] = new short[UI_COUNTS[g]][];
            uiLabel[g] = new String[UI_COUNTS[g]];
            for (int i = 0; i < UI_COUNTS[g]; i++) {
                // Defaults: no image (-1), frame 0, no focus image (-1), anchor 20. These are the
                // nine shorts the reader takes.
                ui[g][i] = new short[] {0, 0, 0, 0, -1, 0, -1, 0, 20};
                uiLabel[g][i] = "";
            }
        }
        // G0 category menu
        e(0, 1, 88, 205, 184, 80, 17, "菜单");
        String[] cat = {"属性", "装备", "物品", "镶嵌", "技能", "任务"};
        // Button n sits at x = 90 + 28n, so the sixth starts at 230.
        for (int n = 0; n < 6; n++) e(0, 2 + n, 90 + 28 * n, 235, 30, 45, 3, cat[n]);
        e(0, 8, 40, 290, 280, 24, 17, "左右选择 确定进入");
        // G1 stats
        title(1, "人物属性");
        String[] st = {"金钱", "等级", "生命", "魔法", "经验", "攻击", "防御", "暴击"};
        int[] val = {18, 24, 22, 21, 23, 20, 19, 25};
        // Labels take elements 2 to 9, and their empty value boxes take the indices listed in val.
        for (int k = 0; k < 8; k++) { e(1, 2 + k, 40, 60 + 30 * k, 120, 24, 6, st[k]); e(1, val[k], 170, 60 + 30 * k, 120, 24); }
        e(1, 16, 0, 330, 45, 30, 3, "确定"); back(1, 17);
        // G2 equipment
        title(2, "装备"); back(2, 7);
        int[] nm = {1, 2, 3, 4, 6}, vl = {16, 15, 14, 13, 38}, ar = {36, 35, 34, 33, 39};
        String[] eq = {"生命上限", "魔法上限", "攻击", "防御", "暴击"};
        for (int k = 0, y = 40; k < 5; k++, y += 24) {
            e(2, nm[k], 30, y, 115, 24, 6, eq[k]); e(2, vl[k], 160, y, 90, 24); e(2, ar[k], 260, y, 40, 24);
        }
        e(2, 5, 150, 38, 180, 124); e(2, 10, 20, 272, 320, 54); e(2, 18, 26, 276, 308, 46);
        for (int i = 0, y = 174; i < 3; i++, y += 33) { // rows; y = 174+33i
            foc(e(2, 19 + i, 20, 170 + 33 * i, 320, 32));
            // Row i uses elements 22 + 3i to 24 + 3i, which covers 22 to 30 for the three rows.
            e(2, 22 + 3 * i, 24, y, 70, 24); e(2, 23 + 3 * i, 100, y, 24, 24); e(2, 24 + 3 * i, 132, y, 180, 24);
        }
        e(2, 31, 334, 170, 4, 98);
        // G3 bag
        title(3, "物品"); back(3, 1);
        String[] bag = {"道具", "装备", "宝石", "其他"};
        // Tabs start at x 20, 100, 180 and 260, and each has a button image with a focus frame.
        for (int n = 0; n < 4; n++) foc(img(e(3, 5 + n, 20 + 80 * n, 36, 80, 24, 3, bag[n]), 0, 0));
        e(3, 15, 20, 66, 320, 150);
        for (int i = 0, y = 75; i < 4; i++, y += 36) {
            foc(e(3, 25 + i, 24, 70 + 36 * i, 312, 34));
            e(3, 29 + 3 * i, 30, y, 24, 24); e(3, 30 + 3 * i, 62, y, 200, 24); e(3, 31 + 3 * i, 270, y, 56, 24);
        }
        e(3, 42, 336, 70, 3, 142); e(3, 24, 20, 222, 320, 100); e(3, 21, 26, 226, 308, 92);
        // G4 craft
        title(4, "镶嵌"); back(4, 4); e(4, 3, 70, 40, 220, 100); e(4, 14, 168, 50, 24, 24); e(4, 13, 80, 96, 200, 24);
        e(4, 2, 300, 70, 40, 40, 3, ">"); e(4, 12, 20, 70, 40, 40, 3, "<"); e(4, 6, 20, 146, 320, 100);
        e(4, 19, 26, 150, 308, 92); e(4, 5, 20, 252, 320, 34); e(4, 15, 26, 257, 308, 24);
        img(e(4, 1, 140, 292, 80, 24, 3, "镶嵌"), 0, 0);
        // G5 skills
        title(5, "技能"); back(5, 2); e(5, 1, 20, 40, 250, 78);
        for (int i = 0; i < 2; i++) { foc(e(5, 8 + i, 24, 44 + 36 * i, 242, 34)); e(5, 11 + i, 28, 49 + 36 * i, 234, 24); }
        e(5, 14, 40, 128, 96, 24, 6, "技能点"); e(5, 15, 140, 128, 100, 24); e(5, 3, 20, 160, 320, 120);
        e(5, 6, 26, 164, 308, 112);
        // G6 quest log
        title(6, "任务"); back(6, 1); e(6, 5, 20, 40, 320, 150);
        for (int i = 0; i < 4; i++) { foc(e(6, 14 + i, 24, 44 + 36 * i, 312, 34)); e(6, 18 + i, 30, 49 + 36 * i, 300, 24); }
        e(6, 9, 20, 196, 320, 128); e(6, 12, 26, 200, 308, 120);
        // G9 use/sell popup
        img(e(9, 0, 80, 110, 200, 130), 1, 0); e(9, 1, 80, 116, 200, 24, 17, "操作");
        foc(img(e(9, 2, 140, 150, 80, 24, 3, "使用"), 0, 0)); foc(img(e(9, 3, 140, 180, 80, 24, 3, "出售"), 0, 0));
        // G11 shop
        title(11, "商店"); back(11, 1); foc(img(e(11, 10, 90, 36, 80, 24, 3, "装备"), 0, 0));
        foc(img(e(11, 11, 190, 36, 80, 24, 3, "道具"), 0, 0)); e(11, 14, 60, 36, 24, 24, 3, "<");
        e(11, 16, 276, 36, 24, 24, 3, ">"); e(11, 8, 20, 66, 320, 186);
        for (int i = 0, y = 75; i < 5; i++, y += 36) {
            foc(e(11, 23 + i, 24, 70 + 36 * i, 312, 34));
            e(11, 30 + 2 * i, 30, y, 24, 24); e(11, 31 + 2 * i, 62, y, 180, 24); e(11, 40 + i, 250, y, 80, 24);
        }
        e(11, 29, 336, 70, 3, 178); e(11, 21, 20, 258, 240, 66); e(11, 19, 26, 262, 228, 58);
        e(11, 18, 270, 262, 70, 24, 17, "金钱"); e(11, 28, 270, 290, 70, 24);
        // G12 quantity popup
        img(e(12, 0, 80, 140, 200, 130), 1, 0); e(12, 5, 80, 146, 200, 24); e(12, 7, 80, 170, 200, 24);
        e(12, 3, 110, 196, 30, 24, 3, "<"); e(12, 4, 140, 196, 80, 24); e(12, 2, 220, 196, 30, 24, 3, ">");
        e(12, 6, 80, 218, 200, 20); e(12, 8, 95, 240, 40, 25, 3, "确定"); e(12, 9, 220, 240, 40, 25, 3, "取消");
        // G14, G15 face
        img(e(14, 0, 276, 40, 64, 64), 2, 0); img(e(15, 0, 276, 40, 64, 64), 2, 1);

        file("ui.bin", o -> {
            // Three images, each a name and two shorts, read by the SceneManager constructor into
            // AnimationLoader.
            o.writeShort(3);
            o.writeUTF("button"); shorts(o, 80, 24);
            o.writeUTF("panel"); shorts(o, 0, 0);
            o.writeUTF("face"); shorts(o, 64, 64);
            o.writeShort(16);
            for (int g = 0; g < 16; g++) {
                // Element count per group, then all nine shorts of each element followed by its
                // label.
                o.writeShort(ui[g].length);
                for (int i = 0; i < ui[g].length; i++) {
                    for (short s : ui[g][i]) o.writeShort(s);
                    o.writeUTF(uiLabel[g][i]);
                }
            }
        });
    }

    // ---- tables.bin ----
    static void row(DataOutputStream o, String name, String desc, int... data) throws IOException {
        o.writeUTF(name); o.writeUTF(desc); shorts(o, data);
    }

    static void tables() throws IOException {
        file("tables.bin", o -> {
            // Two short arrays: the first is empty (length 0), and the second holds six values.
            o.writeShort(2);
            o.writeShort(0);
            o.writeShort(6); shorts(o, 0, 0, 0, 0, 0, 2);
            // equipment {kind, icon, price, level, inlay level, slots, stone, max hp, max mp, attack, defence, crit}
            o.writeShort(3);
            // Kind 0 with inlay level 1 and 4 slots: getStats shows attack 6 and no bonus, since
            // (1 - 1) * 3 = 0.
            row(o, "铁剑", "攻击+6。", 0, 0, 100, 1, 1, 4, 8, 0, 0, 6, 0, 0);
            row(o, "皮甲", "生命上限+20，防御+3。", 1, 1, 80, 1, 1, 4, 9, 20, 0, 0, 3, 0);
            // Kind 4, so each inlay level above 1 adds 1 to stat slot 6.
            row(o, "护符", "3级可用。魔法+10，暴击+3%。", 4, 2, 120, 3, 1, 4, 10, 0, 10, 0, 0, 3);
            // goods {kind, icon, price, amount, 0}
            String[] goods = {"止血草", "金创药", "大还丹", "九转丹", "米酒", "竹叶青", "女儿红", "杜康", "力量石", "金刚石", "必杀石", "信物"};
            // Each goods entry is {kind, icon, price, amount}; row appends a fifth value, 0.
            int[][] g = {{0, 3, 20, 50}, {0, 3, 50, 120}, {0, 3, 100, 250}, {0, 3, 200, 999},
                {1, 4, 20, 30}, {1, 4, 50, 80}, {1, 4, 100, 160}, {1, 4, 200, 999},
                {2, 5, 50, 0}, {2, 5, 50, 1}, {2, 5, 50, 4}, {3, 6, 0, 0}};
            o.writeShort(goods.length);
            for (int i = 0; i < goods.length; i++) {
                int[] d = g[i];
                // The description is built from the kind, with the amount put into the text for
                // kinds 0 and 1.
                String desc = d[0] == 0 ? "恢复" + d[3] + "点生命。" : d[0] == 1 ? "恢复" + d[3] + "点魔法。"
                        : d[0] == 2 ? "镶嵌用。" : "村长的信物。";
                row(o, goods[i], desc, d[0], d[1], d[2], d[3], 0);
            }
            // skills {kind, icon, next, 0, level, 0, cap}
            o.writeShort(4);
            row(o, "烈火斩", "挥出烈焰斩击前方的敌人。", 0, 7, 1, 0, 0, 0, 3);
            row(o, "烈火斩·极", "烈火斩的最高境界。", 0, 7, -1, 0, 1, 0, 1);
            row(o, "旋风斩", "旋身横扫周围的敌人。", 1, 8, 3, 0, 0, 0, 3);
            row(o, "旋风斩·极", "旋风斩的最高境界。", 1, 8, -1, 0, 1, 0, 1);
        });
    }

    // ---- s.bin: 4 tiny Standard MIDI Files (format 0, one track, one note) ----
    static void sound() throws IOException {
        file("s.bin", o -> {
            // MIDI note numbers 60, 64, 67 and 72 (C, E, G and the next C), one clip each.
            for (int note : new int[] {60, 64, 67, 72}) {
                byte[] midi = bytes(m -> {
                    // Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
                    m.writeBytes("MThd"); m.writeInt(6); shorts(m, 0, 1, 96);
                    // The track length of 12 must equal the event bytes on the next line, which
                    // are twelve.
                    m.writeBytes("MTrk"); m.writeInt(12);
                    // Note-on at delta 0 with velocity 100, note-off after 96 ticks (one quarter
                    // note), then the end-of-track meta event FF 2F 00.
                    bytesOut(m, 0, 0x90, note, 100, 96, 0x80, note, 64, 0, 0xFF, 0x2F, 0);
                });
                // The int length prefix matches ResourceLoader.loadSounds, which reads readInt and
                // then readFully; the clip count of 4 is passed to it separately.
                o.writeInt(midi.length);
                o.write(midi);
            }
        });
    }

    // ---- help_about.bin ----
    static void help() throws IOException {
        file("help_about.bin", o -> {
            o.writeInt(1);
            // Lines are joined with '&', the same character SceneSkill turns '|' into before
            // splitting text.
            o.writeUTF(String.join("&", "操作说明", "方向键：移动", "5/确定键：攻击、对话", "左软键：菜单",
                    "右软键：人物", "0键：随身商店", "*键：使用药品", "#键：喝酒恢复魔法", "与村长对话可接受任务"));
            o.writeInt(1);
            o.writeUTF(String.join("&", "剑侠传说", "动作角色扮演游戏", "版本：1.0.0", "感谢您的支持！"));
        });
    }

    // ---- switch.bin ----
    static void swtch() throws IOException {
        // A single zero byte.
        file("switch.bin", o -> o.writeByte(0));
    }

    // ---- map.bin ----
    static void map() throws IOException {
        file("map.bin", o -> {
            // Map count of 2, then one length-prefixed block per map.
            o.writeShort(2);
            // 40 by 30 and 30 by 23 cells. At TileMap's default 16-pixel cells that is 640 by 480
            // and 480 by 368 pixels, so the 360-pixel camera can scroll on both.
            for (int[] size : new int[][] {{40, 30}, {30, 23}}) {
                int cols = size[0], rows = size[1];
                block(o, b -> {
                    shorts(b, cols, rows);
                    // Sheet count 1, followed by the sheet name.
                    b.writeByte(1); b.writeUTF("tiles0");
                    b.writeShort(2); bytesOut(b, 0, 0, 1, 0); // terrainTable {sheet entry, transform}
                    b.writeShort(2); bytesOut(b, 0, 0, 0, 1); // terrainSheet {sheet, frame}
                    b.writeShort(0);                          // overlayTable
                    b.writeShort(0);                          // overlaySheet
                    // Every map here has cols * rows bytes for each of its three per-cell layers.
                    byte[] ring = new byte[cols * rows], empty = new byte[cols * rows];
                    for (int r = 0; r < rows; r++)
                        for (int c = 0; c < cols; c++) {
                            // Border cells get 1 and inner cells 0; on the 40-column map, cell (0,
                            // 5) is index 200 and holds 1.
                            ring[c + cols * r] = (byte) (r == 0 || c == 0 || r == rows - 1 || c == cols - 1 ? 1 : 0);
                            empty[c + cols * r] = -1;
                        }
                    b.write(ring);  // terrainData
                    b.write(empty); // overlayData
                    // The marker layer reuses the ring, so border cells hold 1, the same value
                    // markerAt returns for cells off the grid.
                    b.write(ring);  // markers
                });
            }
        });
    }

    // ---- scene.bin ----
    /** Actor record of 20 shorts; rect [10..13] = x-8, y-16, x+7, y-1; tail = [14..19]. */
    static int[] rec(int cls, int anim, int flags, int facing, int speed, int param, int sight, int x, int y,
            int... tail) {
        int[] r = new int[20];
        // Slot 7 is always 0. The rectangle is a 16-by-16 box ending just above the foot point:
        // (160, 240) gives 152, 224, 167, 239.
        int[] head = {cls, anim, flags, facing, speed, param, sight, 0, x, y, x - 8, y - 16, x + 7, y - 1};
        System.arraycopy(head, 0, r, 0, head.length);
        // The tail fills slots 14 to 19, so more than six tail values would throw.
        System.arraycopy(tail, 0, r, 14, tail.length);
        return r;
    }

    /** Track of keys {frame, x, y, action, facing, mode}: shorts frame, x, y; bytes action, facing, mode. */
    static void track(DataOutputStream o, int[]... keys) throws IOException {
        byte[] t = bytes(k -> {
            // Each key takes 9 bytes: three shorts followed by three bytes.
            for (int[] key : keys) { shorts(k, key[0], key[1], key[2]); bytesOut(k, key[3], key[4], key[5]); }
        });
        // The short byte-length prefix is what SceneManager.load reads before each member track.
        o.writeShort(t.length);
        o.write(t);
    }

    static void scene() throws IOException {
        int[] trigger = rec(1, -1, 0, 3, 0, 1, 0, 400, 184);
        // Replaces the default box with 384 to 447 by 160 to 207, a 64-by-48 area around (400,
        // 184).
        trigger[10] = 384; trigger[11] = 160; trigger[12] = 447; trigger[13] = 207;
        // Seven actors of 20 shorts each for map 0.
        int[][] map0 = {
            rec(0, 3, 0x0C, 3, 4, -1, 0, 160, 240),
            rec(2, 4, 0x08, 1, 0, 0, 0, 160, 212),
            rec(2, 4, 0x08, 3, 0, 4, 0, 136, 240),
            rec(2, 4, 0x08, 2, 0, 6, 0, 544, 96),
            rec(3, 5, 0x48, 2, 2, -1, 64, 288, 240, 30, 10, 2, 0, 60, 15),
            rec(3, 5, 0x48, 2, 2, -1, 64, 288, 352, 30, 10, 2, 0, 60, 15),
            rec(4, 6, 0x1C, 2, 1, 7, 96, 544, 400, 120, 40, 6, 10, 150, 100)};
        int[][] map1 = {
            rec(0, 3, 0x0C, 3, 4, -1, 0, 80, 184),
            rec(2, 4, 0x08, 1, 0, 1, 0, 80, 160),
            rec(1, -1, 0, 3, 0, -1, 0, 240, 184),
            trigger};
        file("scene.bin", o -> {
            o.writeShort(2);
            block(o, b -> {
                b.writeShort(map0.length);
                for (int[] r : map0) shorts(b, r);
                // Map 0 has no scenes.
                b.writeShort(0);
            });
            block(o, b -> {
                b.writeShort(map1.length);
                for (int[] r : map1) shorts(b, r);
                // Two scenes, each written as frames, member count, member indices, then one track
                // per member.
                b.writeShort(2);
                shorts(b, 40, 2, 2, 0); // scene 0: 40 frames, members {2, 0}
                // Tracks follow the member order. The first belongs to actor 2 and starts at its
                // record position (240, 184), and the second belongs to actor 0 at (80, 184).
                track(b, new int[] {0, 240, 184, 0, 3, 0}, new int[] {40, 400, 184, 0, 3, 0});
                track(b, new int[] {0, 80, 184, 1, 3, 0}, new int[] {16, 128, 184, 0, 3, 1});
                shorts(b, 30, 1, 3);    // scene 1: 30 frames, member {3}
                // Member 3 is the trigger record, and its track starts at that record's point
                // (400, 184).
                track(b, new int[] {0, 400, 184, 0, 3, 0}, new int[] {30, 460, 184, 0, 3, 0});
            });
        });
    }

    // ---- animation.bin ----
    static void animation() throws IOException {
        file("animation.bin", o -> {
            // Each entry is a name, a frame width and height, and a third value.
            Object[][] a = {{"icons", 24, 24, 0}, {"bubble", 48, 48, 0}, {"emotion", 16, 16, 0}, {"hero", 32, 48, 2},
                {"npc", 32, 48, 2}, {"monster", 32, 32, 2}, {"boss", 48, 48, 2}};
            o.writeShort(a.length);
            for (Object[] r : a) { o.writeUTF((String) r[0]); shorts(o, (int) r[1], (int) r[2], (int) r[3]); }
            // Two index lists, each written as a count followed by entries: the first lists all
            // seven animations, the second the first five.
            o.writeShort(2);
            shorts(o, 7, 0, 1, 2, 3, 4, 5, 6);
            shorts(o, 5, 0, 1, 2, 3, 4);
        });
    }

    // ---- img/*.png: opaque, one colour each ----
    static void images() throws IOException {
        String list = "logo_1 160 60 C04040, logo_2 160 60 40A040, logo_3 160 60 4050C0, MainmenuBKG 360 360 203050,"
            + " MainmenuSword 160 120 A0A8B8, MainmenuChar 100 160 B08060, MMchar 1 1 806040, MMchar_sel 1 1 C09060,"
            + " MSand 1 1 D0C080, needSound 64 64 60A0E0, tishi 200 24 705030, 001 76 5 E02020, 002 76 5 2040E0,"
            + " 003 60 2 E0C020, ui 36 50 505868, border 8 8 E0E0E0, num1 70 9 F0F0A0, num2 70 9 A0F0F0,"
            + " tiles0 64 64 3C8C3C, icons 96 72 C0A040, bubble 96 48 E0B090, emotion 80 16 F0E040,"
            + " hero 256 144 4060E0, npc 256 144 40B0A0, monster 256 96 B04040, boss 384 144 802080,"
            + " button 80 48 406080, panel 200 130 304050, face 128 64 D09070"; // name w h colour
        // Entries are separated by ", " and their fields by single spaces. The colour is parsed as
        // hexadecimal, so "3C8C3C" becomes 0x3C8C3C.
        for (String item : list.split(", ")) {
            String[] r = item.trim().split(" ");
            // TYPE_INT_RGB has no alpha channel, so every image is fully opaque. ImageIO.write
            // replaces any existing file of the same name.
            BufferedImage im = new BufferedImage(Integer.parseInt(r[1]), Integer.parseInt(r[2]), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = im.createGraphics();
            g.setColor(new Color(Integer.parseInt(r[3], 16)));
            g.fillRect(0, 0, im.getWidth(), im.getHeight());
            g.dispose();
            ImageIO.write(im, "png", new File(IMG + r[0] + ".png"));
        }
    }
}
