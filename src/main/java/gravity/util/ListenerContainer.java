/*
 * Holds a lazily created list of listeners and walks it, handing each entry to one supplied
 * callback instead of notifying the listeners themselves.
 */
package gravity.util;

import java.util.EventListener;

public class ListenerContainer{

    private Vector  v;
    
    //-------------------------------------
    
    public void addListener(EventListener service){
        if(v == null){
            v = new Vector();
        }
        v.addElement(service);
    }
    
    //-------------------------------------
    
    public void removeListener(EventListener service){
        if(v != null){
            v.removeElement(service);
        }
    }
    
    //-------------------------------------
    
    public void removeAll(){
        if(v != null){
            v.removeAllElements();
            // Dropping the list means the next addListener starts a new one, and iterate does
            // nothing until then.
            v = null;
        }
    }
    
    //-------------------------------------
    
    public void iterate(ActionListener callback, Object data){
        // Type -1 is passed when the caller gives none.
        iterate(callback, -1, data);
    }
    
    //-------------------------------------
    
    public void iterate(ActionListener callback, int type, Object data){
        // With no list the callback is never called.
        if(v == null){
            return;
        }
        // the callback receives each registered listener as its data argument
        for(int i = 0; i < v.size(); i++){
            callback.actionPerformed(data, type, v.elementAt(i));
        }
    } 
}
