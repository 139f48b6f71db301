/*
 * Base for map objects; the constructor calls reset before subclass field initializers run.
 */
package bradavik.common.repository;

public abstract class VObject {
    
    public byte m_visualType;

    public int m_rID = 0;
    public int m_flags = 0;

    public VObject() {
        reset();
    }

    public abstract void reset();
}
