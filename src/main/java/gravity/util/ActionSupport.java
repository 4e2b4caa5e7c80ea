/*
 * Keeps a lazily created list of listeners and calls each one's actionPerformed in list order when
 * perform runs, while add, remove and removeAll change that list.
 */
package gravity.util;

import java.util.EventListener;

public class ActionSupport{

    private Vector v;

    //------------------

    public void addListener(EventListener l){                          
        if(v == null){
            v = new Vector();
        }
        v.addElement(l);
    }

    //------------------
    
    public void removeListener(EventListener l){
        if(v != null){
            v.removeElement(l);
        }
    }

    //------------------
    
    public void perform(Object source, Object data){
        // The two-argument form reports event type -1.
        perform(source, -1, data);
    }
    
    //------------------
    
    public void perform(Object source, int type, Object data){
        // Before the first addListener there is no list, so perform notifies nobody.
        if(v == null){
            return;
        }
        for(int i = 0; i < v.size(); i++){
            ((ActionListener)v.elementAt(i)).actionPerformed(source, type, data);
        }
    } 

    //------------------
    
    public int indexListener(ActionListener l){                        
        // Returns -1 when no listener was ever added.
        return v == null ? -1 : v.indexOf(l);
    }

    //------------------------
    
    public void removeAllListeners(){
        if(v != null){
            v.removeAllElements();
        }
    }   
}
