import gravity.Context;

import java.io.InputStream;

/**
 * Makes a context, pushes a FileLocator on the folder given, loads example.bag from it and prints
 * a property and the bag file's text, both found through the context.
 */
public class Example{

    public static void main(String[] args) throws Exception{
        Context ctx = Context.createContext("example");
        ctx.pushLocator(new Context.FileLocator(args[0]));
        ctx.loadObjectsBag("example.bag");
        System.out.println("greeting: " + ctx.getProperty("greeting", "(none)"));
        InputStream input = ctx.getResource("example.bag");
        try{
            System.out.print(new String(input.readAllBytes(), "UTF-8"));
        }finally{
            input.close();
        }
    }
}
