/*
 * A sound entry pairing an integer key with a name and a type byte, all set in the constructor and
 * only read afterwards.
 */
package bradavik.common.sounds;

public class SoundItem {
    private int m_soundKey;
    private String m_name;
    private byte type;

    public SoundItem(int soundKey, String name, byte type) {
        this.m_soundKey = soundKey;
        this.m_name = name;
        this.type = type;
    }

    public int getKey () {
        return m_soundKey;
    }

    public String getName() {
        return m_name;
    }

    public byte getType() {
        return type;
    }
}
