package gravity;

import gravity.util.ActionListener;
import gravity.util.ActionSupport;
import gravity.util.Cache;
import gravity.util.Destroyable;
import gravity.util.ObjectsBag;
import gravity.util.Vector;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A named resource scope. Contexts are registered in a static table by ID, with dots turned into
 * slashes, and resolve resources through a stack of locators tried newest first.
 */
public class Context implements Destroyable{
   
    public static final int CTX_ERROR             = 1;
    public static final int CTX_DESTROYED         = 2;

    private final Vector  locators = new Vector(); 
    private MediaTracker  media;
    private Toolkit       tool;
    private ActionSupport support;
    private ObjectsBag    objsBag = new ObjectsBag();
    private String        id;
    private final Cache   notFoundResources = new Cache(20); // each context has its own not-found resource cache to avoid wasting of time
    private boolean       hasPropertiesAccess = true;
    
    Context(){
        this("/");
    }
    
    Context(String ID){
        // Only dots are replaced, so package "a.b" gets the ID "a/b"; lookupContext and destroy
        // split and match IDs on '/'.
        id = ID.replace('.', '/');
        // account for possible SecurityException when accessing to system properties
        try {
            // When a security manager refuses property access, getProperty never reads system
            // properties and falls back to its default.
            SecurityManager manager = System.getSecurityManager();
            if (manager != null) {
                manager.checkPropertiesAccess();
            }
        } catch (SecurityException e) {
            hasPropertiesAccess = false;
        }
        // The unconverted ID is passed; ClassLoaderLocator does its own conversion. Being pushed
        // first, this locator ends up checked last.
        pushLocator(new ClassLoaderLocator(ID));
    }
    
 
    protected Context(Class _class){                             
        // The class must be in a named package; with no dot, lastIndexOf gives -1 and substring
        // throws.
        this(_class.getName().substring(0, _class.getName().lastIndexOf('.')));
    }
    
    // --- PUBLIC METHODS ---
    
    public String getID(){
        return id;
    }
    
    /**
     * Pushes the locator in the <em>visibility</em> queue of locators; the locator pushed as last is checked at first.
     * 
     * @param locator the locator to be added
     * @throws RuntimeException if the locator has been already registered
     * @see Locator
     */
    
    public void pushLocator(Locator locator){
        if(locators.indexOf(locator)>=0){
            throw new RuntimeException("Duplicated locator :" + locator);
        }
        // Inserting at index 0 gives the newest locator priority, since getResource scans from
        // index 0.
        locators.insertElementAt(locator, 0);
    }

     public void addContextListener(ActionListener listener){                   
        // Created on the first listener; until then error and destroy notify no one.
        if(support == null){
            support = new ActionSupport();
        }
        support.addListener(listener);
    }
    
    public void removeContextListener(ActionListener listener){                    
        if(support != null){
            support.removeListener(listener);
        }
    }

    public synchronized void loadObjectsBag(String bagPath) throws Exception{
        if(objsBag == null){
            objsBag = new ObjectsBag();
        }
        // Because getResource caches misses, a bag path missing once keeps failing here until it
        // drops out of that cache.
        InputStream stream = getResource(bagPath);
        if(stream == null){
            throw new FileNotFoundException("" + bagPath);
        }
        objsBag.loadObjects(stream);
    }
    
    public ObjectsBag getObjectsBag(){
        return objsBag;
    }
    
    public String getProperty(String key, String defaultValue){
        // Bag entries win over system properties; a key stored with a null value yields null, not
        // defaultValue.
        if(objsBag != null && objsBag.contains(key)){
            Object data = objsBag.getObject(key);
            return (data != null ? data.toString() : null);
        }else if(hasPropertiesAccess){
            // containsKey is checked so an absent property returns defaultValue.
            return System.getProperties().containsKey(key) ? System.getProperty(key) : defaultValue;
        }else{
            return defaultValue;
        }
    }
    
    public void setProperty(String key, String value){
        if(objsBag == null){
            objsBag = new ObjectsBag();
        }
        objsBag.putObject(key, value);
    }
    
    /**
     * Reads the whole stream into memory and blocks until the toolkit has decoded it. Returns null
     * when the resource is missing, decoding fails or reading throws; failures also go to error().
     */
    public Image getImage(String imagePath){
        InputStream input = getResource(imagePath);
        if(input == null){
            return null;
        }
        if(media == null){
            // MediaTracker is instantiated on a virtual AWT component
            media = new MediaTracker(new Canvas());
            tool = Toolkit.getDefaultToolkit();
        }
        Image image = null;
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count = 0;
        try{
            while((count = input.read(buffer, 0, buffer.length)) >= 0){
                content.write(buffer, 0, count);
            }
            image = tool.createImage(content.toByteArray());
            // Every image uses tracker ID 0, so waitForID and isErrorID see all images still
            // registered under it.
            media.addImage(image, 0);
            media.waitForID(0);
            if(media.isErrorID(0)){
                error(new Exception("Cannot load image - " + imagePath));
                return null;
            }
            return image;
        }catch(Exception e){
            error(e);
            return null;
        }finally{
            if(image != null){
                // Removing the image keeps a failed earlier load from making isErrorID(0) report
                // an error for later images.
                media.removeImage(image);
            }
            try{
                if(input != null){
                    input.close();
                }
            }catch(IOException e){
            }
        }
    }
    
    /**
     * Gets the InputStream of the resource by searching its matching locator.
     * If the resource is not found returns null.<br>
     * A resource not found once is flagged in an internal cache and is not searched again.
     * @param path the resource path in this context.
     * @return an InputStream or null.
     * @see Locator
     */
    public InputStream getResource(String path){
        // A path missed once stays a miss even if a locator pushed later could serve it, until it
        // is evicted from the 20-entry cache.
        if(notFoundResources.fetch(path) != null){ // a resource previously not found is still considered as not found
            return null;
        }
        for(int i = 0; i < locators.size(); i++){
            Locator source = (Locator)locators.elementAt(i);
            InputStream input = null;
            try{
                input = source.locate(path);
            }catch(FileNotFoundException e){
                input = null; // an ordinary miss: the next locator is tried
            }catch(Exception e){
                error(e);
                input = null;
            }
            if(input != null){
                return input;
            }
        }
        // A null path that no locator serves makes Cache.cache throw IllegalArgumentException.
        notFoundResources.cache(path); // cache the not-found resource for future invocations
        return null;
    }
    
    /**
     * Returns null when the resource is missing or cannot be parsed; the stream is closed either
     * way.
     */
    public Properties getProperties(String propertiesPath){
        InputStream input = getResource(propertiesPath);
        if(input != null){
            Properties prop = new Properties();
            try{
                prop.load(input);
                return prop;    
            }catch(IOException e){
                error(e);
            }finally{
                try{
                    if(input != null){
                        input.close();
                    }
                }catch(IOException e){}
            }
        }
        return null;
    }

    public void destroy(){
        // Only a registered context is torn down; removing its entry first makes a repeated or
        // recursive destroy of the same context do nothing.
        if(contexts.containsKey(this.id)){
            contexts.remove(this.id);
            if(objsBag != null){
                objsBag.destroy();
            }
            // remove all subcontexts
            Vector ctxs = new Vector();
            Enumeration enumeration = contexts.keys();
            while(enumeration.hasMoreElements()){
                String key = (String)enumeration.nextElement();
                // A subcontext's ID continues this one after a '/', so destroying "a/b" leaves "a/bc".
                if(key.startsWith(this.id.concat("/"))){
                    ctxs.addElement(contexts.get(key)); 
                }
            }
            for(int i = 0; i < ctxs.size(); i++){
                Context ctx = (Context)ctxs.elementAt(i);
                ctx.destroy();
            }
            if(support != null){
                // Listeners hear CTX_DESTROYED only after all subcontexts are gone, and are
                // dropped afterwards.
                support.perform(this, CTX_DESTROYED, null);
                support.removeAllListeners();
            }
        }
    }

    // ---------------------
    
    protected void error(Exception e){
        if(support != null){
            support.perform(this, CTX_ERROR, e);
        }
        e.printStackTrace();
    }
    
    // -----------------------------------------------------
    // I N N E R   L O C A T O R S
    // -----------------------------------------------------
    
    public static class ClassLoaderLocator implements Locator{
        
        /**
         * Exactly one of clazz and path is set, depending on the constructor used.
         */
        private Class clazz;
        private String path;
    
        public ClassLoaderLocator(Class clazz){
            if(clazz == null){
                throw new IllegalArgumentException();
            }
            this.clazz = clazz;
        }
        
        /**
        * @param path the package or folder where resources are searched.
        */
        public ClassLoaderLocator(String path){          
            if(path == null){
                throw new IllegalArgumentException();
            }
            this.path = path.replace('\\', '/');
            this.path = this.path.replace('.', '/');
            if(this.path.charAt(0) != '/'){
                this.path = '/' + this.path; // abs path by default
            }
            if(this.path.charAt(this.path.length() - 1) != '/'){
                this.path += '/';
            }
        }

        public InputStream locate(String fileName) throws Exception{
            // In the path form the name is appended to the folder, so "img/a.png" under
            // "/gravity/" is looked up as "/gravity/img/a.png".
            return clazz != null ? clazz.getResourceAsStream(fileName) : Context.class.getResourceAsStream(path.concat(fileName));
        }
        
        /**
         * Equal when both share the same class or the same normalized path.
         */
        public boolean equals(Object obj){
            return obj == this || ((obj != null) && obj.getClass().equals(getClass()) &&
                (clazz != null && clazz.equals(((ClassLoaderLocator)obj).clazz) || 
                 path != null && path.equals(((ClassLoaderLocator)obj).path)));
        }
    }
    
    public static class FileLocator implements Locator{

        private File root;
    
        public FileLocator(String path){
            this(new File(path));
        }
        
        public FileLocator(File root){
            if(root == null){
                throw new IllegalArgumentException();
            }
            this.root = root;
        }

        public InputStream locate(String filePath) throws Exception{
            File file = new File(root, filePath);
            // A miss is signalled by an exception rather than null; getResource handles both the
            // same way.
            if(!file.exists() || file.isDirectory()){
                throw new FileNotFoundException(file.toString());
            }
            return new FileInputStream(file);
        }
        
        public File getRoot(){
            return root;
        }
        
        public boolean equals(Object obj){
            return obj == this || ((obj != null) && obj.getClass().equals(getClass()) && 
                root.equals(((FileLocator)obj).getRoot()));
        }
    }

    public static class URLLocator implements Locator{
        
        private URL root;
    
        public URLLocator(String path) throws MalformedURLException{
            this(new URL(path));
        }
        
        public URLLocator(URL root){
            if(root == null){
                throw new IllegalArgumentException();
            }
            this.root = root;
        }
        
        /**
        * Opens a POST connection on the resource URL resolved against the root URL.
        */
        public InputStream locate(String objectURI) throws Exception{
            //  opens an input stream on URL
            URLConnection connection = new URL(root, objectURI).openConnection();
            ((HttpURLConnection)connection).setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(false);
        
            return connection.getInputStream();
        }
        
        public URL getURL(){
            return root;
        }
        
        public boolean equals(Object obj){
            return obj == this || ((obj != null) && obj.getClass().equals(getClass()) && 
                root.equals(((URLLocator)obj).getURL()));
        }
    }

    /**
     * An implementation may return null or throw FileNotFoundException for a missing resource;
     * getResource treats both as a miss, and reports any other exception through error().
     */
    public static interface Locator{
        
        /**
        * Locates a resource.
        * @param objectURI the path of the resource.
        * @see Context#getResource(String)
        */
        public InputStream locate(String objectURI) throws Exception;
    }
    
    // -----------------------------------------------------
    // C O N T E X T S 
    // -----------------------------------------------------
    
    private static Hashtable contexts = new Hashtable();

    static{
        // creates a context when the class is loaded
        createContext();
    }

    public static Context getRootContext(){
        // Null unless a context with ID "/" is registered; lookupContext falls back to this, so it
        // can return null too.
        return Context.getContext("/");
    }
    
    public static Context getContext(String ID){
        return (Context)contexts.get(ID);
    }
    
    public static Context lookupContext(){
        // Resolves to the package of the method calling lookupContext(); a null from
        // contextPackage makes replace throw NullPointerException.
        return lookupContext(contextPackage(new Throwable()).replace('.','/'));
    }
    
    /**
    * Looks up the context identified by ID in the hashtable and returns it; if no Context is found returns the nearest parent Context.
    */
    
    public static Context lookupContext(String ID){
        synchronized(contexts){
            if(ID != null){
                if(contexts.containsKey(ID)){
                    return (Context)contexts.get(ID);
                }
                // Strips the last segment and retries, so "a/b/c" tries "a/b", then "a", then the
                // root context.
                for(int i = ID.length() - 2; i >= 0; i--){
                    if(ID.charAt(i) == '/'){
                        return lookupContext(ID.substring(0, i));
                    }
                }
            }
            return getRootContext();
        }
    }
    
    /**
    * Creates the context for the package of the class.
    */
    
    public static Context createContext(Class cls){                
        String path = cls.getName();
        return createContext(path.substring(0, path.lastIndexOf('.')));
    }

    // Creates the context for the package of the class invoking this method
    public static Context createContext(){
        // The Throwable is made here, so contextPackage yields the package of the code that called
        // createContext().
        String path = contextPackage(new Throwable());
        if(path == null){
            throw new RuntimeException("Context cannot be created. Package name was not resolved.");
        }
        return createContext(path);
    }
    
    /** 
    * Creates and registers the context with ID.
    */
    
    public static Context createContext(String ID){
        synchronized(contexts){
            Context newCtx = null;
            try{
                // Attempts to load the ctx class having ID name in order to instantiate this subcontext
                newCtx = (Context)Class.forName(ID.concat(".Context")).newInstance();
            }catch(ClassNotFoundException e){
                // Creates add-hoc Context instance
                newCtx = new Context(ID); 
            }catch(Exception e){
                // Covers a found class without an accessible no-argument constructor, or one that
                // is not a Context and fails the cast.
                throw new RuntimeException("Cannot instantiate '" + ID + "' context (" + e.getMessage() + ").");
            }
            try{
                // Attempts to load the ctx properties having ID name, from the class path root, in order to load all resource locators
                InputStream input = newCtx.getClass().getResourceAsStream("/".concat(newCtx.getID()).concat("/context.properties"));
                if(input != null){
                    ObjectsBag properties = new ObjectsBag();
                    properties.loadObjects(input);

                    Enumeration enumeration = properties.getObjectKeys();
                    while(enumeration.hasMoreElements()){
                        Object data = properties.getObject(enumeration.nextElement());
                        // Only Locator values become locators; other entries are ignored. A
                        // duplicate aborts creation before the context is registered.
                        if(data instanceof Locator){
                            newCtx.pushLocator((Locator)data);                    
                        }
                    }
                    properties.destroy();
                }
                testAndRegContext(newCtx);
                return newCtx;
            }catch(Exception e){
                // Only the message survives, including for a duplicate ID from testAndRegContext.
                throw new RuntimeException(e.getMessage());
            }
        }
    }
    
    /**
     * Reads the second "at " line of the printed trace, the caller of the method that made the
     * Throwable, and keeps the text before the dot preceding the class name: "at
     * a.b.C.m(C.java:1)" gives "a.b". Returns null when that frame has no dot before '(' or '$'.
     */
    private static String contextPackage(Throwable tr){
        ByteArrayOutputStream buf = new ByteArrayOutputStream(); 
        tr.printStackTrace(new PrintStream(buf));  
        String trace = buf.toString();
        int firstFrame = trace.indexOf("at ");
        if(firstFrame > 0){
            int callerFrame = trace.indexOf("at ", firstFrame + 4);
            int callerParen = trace.indexOf('(', callerFrame);
            int lastDotIndex     = -1;
            int prevDotIndex     = -1;
            for(int i = callerFrame + 4; i < callerParen; i++){
                if(trace.charAt(i) == '$'){
                    break;
                }
                if(trace.charAt(i) == '.'){
                    prevDotIndex = ((lastDotIndex < 0) ? i : lastDotIndex);
                    lastDotIndex = i;
                }
            }
            if(prevDotIndex > 0){
                return trace.substring(callerFrame + 3, prevDotIndex);
            }
        }
        return null;
    }
    
    /**
     * Registers a new context. The key used to mapping the context into the hashtable is its ID.
     * @throws RuntimeException if a context with the same ID was already registered.
     * @see #getID
     */
    
    private static void testAndRegContext(Context ctx){
        if(ctx == null){
            throw new IllegalArgumentException();
        }
        // IDs are unique; a second context with the same ID is rejected rather than replacing the
        // first.
        if(contexts.containsKey(ctx.getID())){
            throw new RuntimeException("Context '" + ctx.getID() + "' already exists.");
        }         
        if(ctx != null){
            contexts.put(ctx.getID(), ctx);
        }
    }
}
