/*
 * Device-service handler for Nokia phones. It builds the game canvas, creates, plays and stops
 * Nokia Sound objects, and drives vibration and the backlight through DeviceControl.
 * ACT_CREATE_SOUNDS must size the array before any ACT_CREATE_SOUND. Each created sound takes the
 * next slot in order, so play and stop indices count only the sounds actually created.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class NokiaUIAbstraction implements Handler {
   
    /**
     * Type arguments for the Sound constructor, indexed by the create request's param; an entry of
     * -1 creates no sound and uses no slot.
     */
    private static byte[] soundCodes = new byte[]{1, -1, 5};

    private Sound[] sounds;

    private int soundCount;

    public Object handle(Object source, int action, int param) {
        switch(action) {
            case Handler.ACT_CREATE_WORLD:
                return new GameCanvas((GameMidlet)source);
       
            case Handler.ACT_CREATE_SOUNDS:
                sounds = new Sound[param];
                break;
       
            case Handler.ACT_CREATE_SOUND:
                byte soundCode = soundCodes[param];
                if (soundCode==-1) break;
                sounds[soundCount] = new Sound((byte[])source, soundCode);
                sounds[soundCount].setGain(128);
                soundCount++;
                break;
       
            case Handler.ACT_PLAY_SOUND:
                // param packs the slot in its high 16 bits and the loop count in its low 16:
                // 0x00010003 plays slot 1 with a loop count of 3.
                sounds[param>>16].play(param&0xFFFF);
                break;
       
            case Handler.ACT_STOP_SOUND:
                sounds[param].stop();
                break;
       
            case Handler.ACT_VIBRATE:
                try {
                // High 16 bits are the frequency and low 16 the duration in milliseconds; an
                // IllegalStateException from the device is swallowed, so the request is simply
                // dropped.
                DeviceControl.startVibra(param>>16,param&0xFFFF);
                } catch(IllegalStateException e) {}
                break;
       
            case Handler.ACT_STOP_VIBRATE:
                DeviceControl.stopVibra();
                break;
       
            case Handler.ACT_ENABLE_LIGHT:
                // Any nonzero param turns light 0 fully on (100), and zero turns it off.
                DeviceControl.setLights(0,param==0?0:100);
                break;
           
            case Handler.ACT_FLASH_LIGHT:
                // param is passed straight through as the flash duration.
                DeviceControl.flashLights(param);
                break;
        }
        return null;
    }

}
