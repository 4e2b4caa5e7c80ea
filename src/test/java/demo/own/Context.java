package demo.own;

/**
 * The package's own context, used by Context.createContext for "demo.own".
 */
public class Context extends gravity.Context{

    public Context(){
        super(Context.class);
    }
}
