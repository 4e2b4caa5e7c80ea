package gravity.util;

import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * Maps keys to objects, kept in the order they were put; a key may hold null.
 */
public class ObjectsBag implements Destroyable{

    private final LinkedHashMap objects = new LinkedHashMap();

    //-------------------------------------

    /**
     * Reads properties text and puts each entry in file order. A value written
     * <code>new &lt;class name&gt;(&lt;text&gt;)</code> is put as a new instance of that class made
     * with its String constructor; any other value is put as its String.
     */
    public void loadObjects(InputStream input) throws Exception{
        final Vector keys = new Vector();
        Properties text = new Properties(){
            public synchronized Object put(Object key, Object value){
                if(!containsKey(key)){
                    keys.addElement(key);
                }
                return super.put(key, value);
            }
        };
        try{
            text.load(input);
        }finally{
            input.close();
        }
        for(int i = 0; i < keys.size(); i++){
            String key = (String)keys.elementAt(i);
            putObject(key, createObject(text.getProperty(key)));
        }
    }

    //-------------------------------------

    public void putObject(Object key, Object value){
        objects.put(key, value);
    }

    //-------------------------------------

    public Object getObject(Object key){
        return objects.get(key);
    }

    //-------------------------------------

    public boolean contains(Object key){
        return objects.containsKey(key);
    }

    //-------------------------------------

    public Enumeration getObjectKeys(){
        return Collections.enumeration(objects.keySet());
    }

    //-------------------------------------

    public void destroy(){
        objects.clear();
    }

    //-------------------------------------

    private static Object createObject(String value) throws Exception{
        int open = value.indexOf('(');
        if(value.startsWith("new ") && open > 0 && value.endsWith(")")){
            Class cls = Class.forName(value.substring(4, open).trim());
            return cls.getConstructor(new Class[]{String.class}).newInstance(new Object[]{value.substring(open + 1, value.length() - 1)});
        }
        return value;
    }
}
