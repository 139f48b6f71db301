/*
 * ASSERT has an empty body, so a false condition is silently ignored.
 */
package bradavik.common.util;

public class DevUtil {

    public static final void ASSERT(boolean test) {
    }

}
