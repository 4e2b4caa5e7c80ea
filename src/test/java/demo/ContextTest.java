/*
 * Exercises gravity.Context from the outside: its static registry of contexts keyed by slash IDs,
 * the stack of locators that resources, properties files and images are read through, the objects
 * bag behind getProperty, and listeners told of errors and destruction. Files go into a
 * TemporaryFolder through write and are read back through a FileLocator on its root, with read
 * draining and closing each stream. JUnit builds a fresh instance for every test method, so the
 * events list that recorder fills starts empty in each test.
 */
package demo;

import static org.junit.Assert.*;

import gravity.Context;
import gravity.util.ActionListener;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Each test uses its own context IDs, since contexts stay registered for the whole run.
 */
public class ContextTest{

    /**
     * Gives each test an empty folder that is deleted afterwards; the FileLocators below point at
     * its root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds one "id:type" string per event in arrival order, so a test can compare the whole
     * sequence through one toString.
     */
    private final List events = new ArrayList();

    private final ActionListener recorder = new ActionListener(){
        public void actionPerformed(Object source, int type, Object data){
            // Casts the source to Context, so contexts are expected to pass themselves as the
            // event source; an entry reads "demo/images:" followed by the CTX_ERROR value.
            events.add(((Context)source).getID() + ":" + type);
        }
    };

    private File write(String name, String text) throws Exception{
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(InputStream input) throws Exception{
        // A lookup that returned null fails here as an assertion rather than as a
        // NullPointerException further down; the finally closes the stream even if reading throws.
        assertNotNull(input);
        try{
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }finally{
            input.close();
        }
    }

    // --- contexts by package ---

    @Test
    public void createsAndFindsContextsByPackage(){
        Context ctx = Context.createContext("demo.pkg.a");
        // The dotted package name becomes a slash ID: "demo.pkg.a" is registered as "demo/pkg/a".
        assertEquals("demo/pkg/a", ctx.getID());
        assertSame(ctx, Context.getContext("demo/pkg/a"));
        try{
            Context.createContext("demo.pkg.a");
            fail("a second context with the same ID");
        }catch(RuntimeException e){
            // A duplicate ID must throw and leave the first context registered, not replace it.
            assertSame(ctx, Context.getContext("demo/pkg/a"));
        }
        Context caller = Context.createContext();
        // With no argument the ID comes from the caller's package, here "demo", and
        // lookupContext() with no argument finds that same context.
        assertEquals("demo", caller.getID());
        assertSame(caller, Context.lookupContext());

        assertEquals("/", Context.getRootContext().getID());
        // lookupContext walks toward the root: "demo/pkg/a/b/c" has no context of its own, so the
        // nearest registered ancestor "demo/pkg/a" answers, "demo/pkg" falls back to "demo", and
        // an unknown path ends at the root "/".
        assertSame(ctx, Context.lookupContext("demo/pkg/a/b/c"));
        assertSame(caller, Context.lookupContext("demo/pkg"));
        assertSame(Context.getRootContext(), Context.lookupContext("nowhere/at/all"));
    }

    @Test
    public void usesThePackagesOwnContextClass(){
        // Passing a Context subclass makes an instance of that class and registers it under its
        // package, demo/own.
        Context ctx = Context.createContext(demo.own.Context.class);
        assertTrue(ctx instanceof demo.own.Context);
        assertSame(ctx, Context.getContext("demo/own"));
    }

    // --- resources through locators ---

    @Test
    public void triesLocatorsNewestFirst() throws Exception{
        Context ctx = Context.createContext("demo.shared");
        // With no locator pushed the name is still found, giving the class-path text with its
        // trailing newline.
        assertEquals("hello from the class path\n", read(ctx.getResource("greet.txt")));

        write("greet.txt", "hello from a folder");
        ctx.pushLocator(new Context.FileLocator(folder.getRoot()));
        // The newest locator is asked first, so the folder's copy wins over the class-path one.
        assertEquals("hello from a folder", read(ctx.getResource("greet.txt")));

        ctx.pushLocator(new Context.ClassLoaderLocator(ContextTest.class));
        assertEquals("hello from the class path\n", read(ctx.getResource("shared/greet.txt")));
        try{
            // A FileLocator built from the folder's path string counts as equal to the one made
            // from the File, so pushing it is refused as a duplicate.
            ctx.pushLocator(new Context.FileLocator(folder.getRoot().getPath()));
            fail("a duplicate locator");
        }catch(RuntimeException e){
        }
    }

    @Test
    public void keepsAMissAfterALocatorIsPushed() throws Exception{
        Context ctx = Context.createContext("demo.miss");
        assertNull(ctx.getResource("late.txt"));
        File other = folder.newFolder("other");
        Files.write(new File(other, "late.txt").toPath(), "late".getBytes());
        ctx.pushLocator(new Context.FileLocator(other));
        // The miss is remembered: even after a locator that holds late.txt is pushed, the same
        // name still comes back null.
        assertNull(ctx.getResource("late.txt"));
    }

    @Test
    public void postsUnderTheRootURL() throws Exception{
        final List requests = new ArrayList();
        // Port 0 lets the system pick a free port, read back through getAddress to build the
        // locator's root URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/res/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            byte[] body = "served over http".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try{
            Context ctx = Context.createContext("demo.web");
            ctx.pushLocator(new Context.URLLocator("http://127.0.0.1:" + server.getAddress().getPort() + "/res/"));
            assertEquals("served over http", read(ctx.getResource("docs/a.txt")));
            // Exactly one request: the locator asks with POST for "docs/a.txt" appended to the
            // "/res/" root.
            assertEquals("[POST /res/docs/a.txt]", requests.toString());
        }finally{
            server.stop(0);
        }
    }

    // --- locators declared in context.properties ---

    @Test
    public void addsTheLocatorsOfContextProperties() throws Exception{
        Context ctx = Context.createContext("demo.app");
        // No locator is pushed here; greet.txt is found through the locators that demo.app
        // declares in its context.properties.
        assertEquals("hello from the class path\n", read(ctx.getResource("greet.txt")));
    }

    @Test
    public void registersNothingWhenContextPropertiesFail(){
        try{
            Context.createContext("demo.broken");
            fail("a locator class that can't be made");
        }catch(RuntimeException e){
            // A locator class that can't be made must fail createContext and leave nothing
            // registered under demo/broken.
            assertNull(Context.getContext("demo/broken"));
        }
    }

    // --- objects bag and properties ---

    @Test
    public void answersPropertiesFromBagThenSystemThenDefault() throws Exception{
        // The files value uses the binary name with $ for the nested class, since ObjectsBag
        // resolves it with Class.forName and calls its String constructor with the folder path.
        write("app.bag", "title=Gravity\nfiles=new gravity.Context$FileLocator(" + folder.getRoot() + ")\n");
        Context ctx = Context.createContext("demo.bag");
        ctx.pushLocator(new Context.FileLocator(folder.getRoot()));
        ctx.loadObjectsBag("app.bag");
        assertEquals("Gravity", ctx.getProperty("title", "none"));
        // The bag holds a real FileLocator, equal to a new one made on the same folder.
        assertEquals(new Context.FileLocator(folder.getRoot()), ctx.getObjectsBag().getObject("files"));

        System.setProperty("demo.bag.key", "system");
        // Lookup order is bag, then system property, then default: the system value shows until
        // setProperty puts the key in the bag.
        assertEquals("system", ctx.getProperty("demo.bag.key", "default"));
        ctx.setProperty("demo.bag.key", "bag");
        assertEquals("bag", ctx.getProperty("demo.bag.key", "default"));
        assertEquals("default", ctx.getProperty("demo.bag.absent", "default"));
        ctx.getObjectsBag().putObject("empty", null);
        // A key present in the bag with a null value answers null, not the default, so presence of
        // the key decides, not a non-null value.
        assertNull(ctx.getProperty("empty", "default"));
    }

    @Test
    public void failsToLoadAMissingOrBrokenBag() throws Exception{
        write("broken.bag", "thing=new no.such.Thing(1)\n");
        Context ctx = Context.createContext("demo.badbag");
        ctx.pushLocator(new Context.FileLocator(folder.getRoot()));
        try{
            // A name no locator finds surfaces as FileNotFoundException, not as a null result.
            ctx.loadObjectsBag("missing.bag");
            fail("a missing bag");
        }catch(FileNotFoundException e){
        }
        try{
            // The ClassNotFoundException thrown by Class.forName in ObjectsBag passes out of
            // loadObjectsBag unwrapped.
            ctx.loadObjectsBag("broken.bag");
            fail("a class that can't be made");
        }catch(ClassNotFoundException e){
        }
    }

    // --- properties files ---

    @Test
    public void loadsPropertiesFiles() throws Exception{
        write("a.properties", "k=v\n");
        Context ctx = Context.createContext("demo.props");
        ctx.pushLocator(new Context.FileLocator(folder.getRoot()));
        assertEquals("v", ctx.getProperties("a.properties").getProperty("k"));
        // Unlike loadObjectsBag, getProperties answers null for a missing file.
        assertNull(ctx.getProperties("none.properties"));
    }

    // --- images ---

    @Test
    public void decodesImagesAndReportsBadOnes() throws Exception{
        ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "png", new File(folder.getRoot(), "dot.png"));
        write("bad.png", "not an image");
        Context ctx = Context.createContext("demo.images");
        ctx.pushLocator(new Context.FileLocator(folder.getRoot()));
        ctx.addContextListener(recorder);
        Image image = ctx.getImage("dot.png");
        assertEquals(2, image.getWidth(null));
        assertEquals(3, image.getHeight(null));
        assertTrue(events.isEmpty());
        assertNull(ctx.getImage("bad.png"));
        // A good decode posts no event; the unreadable file yields null and exactly one CTX_ERROR
        // from this context.
        assertEquals("[demo/images:" + Context.CTX_ERROR + "]", events.toString());
    }

    // --- listeners and destroy ---

    @Test
    public void reportsLocatorErrorsToListeners(){
        Context ctx = Context.createContext("demo.errors");
        // A lambda serves as the locator, so the locator type has a single abstract method taking
        // the path; this one throws on every call.
        ctx.pushLocator(path -> {
            throw new IllegalStateException("locator down");
        });
        final List removed = new ArrayList();
        ActionListener other = (source, type, data) -> removed.add(data);
        ctx.addContextListener(recorder);
        ctx.addContextListener(other);
        ctx.removeContextListener(other);
        // The locator's exception doesn't reach the caller: getResource answers null, recorder
        // gets one CTX_ERROR, and the removed listener gets nothing.
        assertNull(ctx.getResource("any.txt"));
        assertEquals("[demo/errors:" + Context.CTX_ERROR + "]", events.toString());
        assertTrue(removed.isEmpty());
    }

    @Test
    public void destroysSubcontextsAndEmptiesTheBag(){
        Context parent = Context.createContext("demo.tree");
        Context child = Context.createContext("demo.tree.leaf");
        // "demo/forest" shares the "demo/" prefix but is not under "demo/tree", so it must survive
        // the parent's destroy.
        Context unrelated = Context.createContext("demo.forest");
        parent.setProperty("k", "v");
        parent.addContextListener(recorder);
        child.addContextListener(recorder);
        parent.destroy();
        assertNull(Context.getContext("demo/tree"));
        assertNull(Context.getContext("demo/tree/leaf"));
        assertSame(unrelated, Context.getContext("demo/forest"));
        assertFalse(parent.getObjectsBag().contains("k"));
        // The child is destroyed and reported before its parent.
        assertEquals("[demo/tree/leaf:" + Context.CTX_DESTROYED + ", demo/tree:" + Context.CTX_DESTROYED + "]", events.toString());
    }
}
