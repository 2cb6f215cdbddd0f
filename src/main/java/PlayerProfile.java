import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The saved player: bankroll, sound and table options, kept in one record through
 * MainCanvas.saveRecord and loadRecord. Also holds the seat layout options and the tournament
 * screen shown between hands in game mode 1.
 */
public final class PlayerProfile {
    /**
     * The record store name. Profiles saved under another name are not read.
     */
    private static final String RECORD = "WPT2";
    private static PlayerProfile instance;

    /** Seat layout variants the table starts with; seat 5 keeps the saved lastOption instead. */
    public static final boolean[] optionDefaults = { true, true, true, false, false, false };
    /** Per seat, whether the left-seat variant of the offset tables is used. */
    public static final boolean[] leftSeats = new boolean[6];
    /** The tournament screen: painted instead of the table while its state is 5. */
    public static TableScreen overlay = new TableScreen(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

    public MainCanvas canvas;
    public long chips;
    public long pendingChips;
    public boolean soundEnabled;
    public boolean advancedMode;
    /** Scroll speed 0..2; MenuScreen.moveScroll divides by 3 - animationSpeed. */
    public int animationSpeed = 1;
    public boolean flag;
    public boolean lastOption;
    /** The cash table's big blind; TableScreen.indexFor turns it into blindIndex. */
    public int bigBlind = 100;
    public byte blindIndex;

    /**
     * Made on first use and kept for the run.
     */
    public static PlayerProfile getInstance() {
        if (instance == null) {
            instance = new PlayerProfile();
        }
        return instance;
    }

    public static boolean isLeftSeat(int slot) {
        return leftSeats[slot];
    }

    public static void saveProfile() {
        getInstance().save();
    }

    /** A new tournament starts with its screen hidden; the game seats the players. */
    public static void startSession() {
        overlay.setScreen((byte) 0);
    }

    public final void setOption(int option, boolean value) {
        // option indexes leftSeats, so it must be 0..5.
        leftSeats[option] = value;
        if (option == 5) {
            lastOption = value;
        }
    }

    /** The seat names are language strings, so they are set once the language is chosen. */
    public final void refresh() {
        for (int i = 0; i < 6; i++) {
            // The player's own seat takes string 46; the other seats keep their fixed names.
            TableScreen.playerNames[i] = i == TableScreen.activeSlot ? MainCanvas.getString(46) : TableScreen.SEAT_NAMES[i];
        }
    }

    /** A missing or unreadable record leaves the defaults. */
    public final void load() {
        try {
            byte[] data = MainCanvas.loadRecord(RECORD);
            if (data == null) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The read order must match save's write order field for field. A shorter record
            // throws EOFException, and the fields read before it keep their new values.
            chips = in.readLong();
            pendingChips = in.readLong();
            soundEnabled = in.readBoolean();
            advancedMode = in.readBoolean();
            animationSpeed = in.readInt();
            flag = in.readBoolean();
            lastOption = in.readBoolean();
            bigBlind = in.readInt();
        } catch (Exception e) {
            System.out.println(new StringBuffer("profile not read: ").append(e).toString());
        }
    }

    /**
     * This write order is the record's layout; load reads it back in the same order.
     */
    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(chips);
            out.writeLong(pendingChips);
            out.writeBoolean(soundEnabled);
            out.writeBoolean(advancedMode);
            out.writeInt(animationSpeed);
            out.writeBoolean(flag);
            out.writeBoolean(lastOption);
            out.writeInt(bigBlind);
            MainCanvas.saveRecord(RECORD, bytes.toByteArray());
        } catch (Exception e) {
            System.out.println(new StringBuffer("profile not saved: ").append(e).toString());
        }
    }
}
