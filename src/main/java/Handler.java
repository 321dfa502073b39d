/**
 * Single callback entry point shared by widgets, the midlet and the device layer. handle takes a
 * source object, an event or action code and an int parameter. Values overlap, for example
 * ACT_SHOW and ACT_CREATE_SOUNDS are both 1, so a code's meaning depends on which handler receives
 * it.
 */
public interface Handler {

    public static final int KEY_PRESSED = 0x100000;

    public static final int ACT_SHOW = 1;

    public static final int ACT_HIDE = 2;

    public static final int ACT_CREATE_WORLD = 0;

    public static final int ACT_CREATE_SOUNDS = 1;

    public static final int ACT_CREATE_SOUND = 2;

    public static final int ACT_PLAY_SOUND = 3;

    public static final int ACT_STOP_SOUND = 4;

    public static final int ACT_VIBRATE= 5;

    public static final int ACT_STOP_VIBRATE= 6;

    public static final int ACT_ENABLE_LIGHT = 7;

    public static final int ACT_FLASH_LIGHT = 8;

    public Object handle(Object source, int type, int param);

}
