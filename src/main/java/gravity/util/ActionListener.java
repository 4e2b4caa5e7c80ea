/*
 * Callback that receives a source, an integer event type and a data object.
 */
package gravity.util;

import java.util.EventListener;

public interface ActionListener extends EventListener{

    public void actionPerformed(Object source, int type, Object data);
}
