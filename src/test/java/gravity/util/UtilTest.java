/*
 * Unit tests for gravity.util: Cache's move-on-hit and tail reuse, its clear while another thread
 * calls cache, Vector's change hooks, and the way ActionSupport and ListenerContainer dispatch to
 * their listeners.
 */
package gravity.util;

import static org.junit.Assert.*;

import java.util.EventListener;

import org.junit.Test;

public class UtilTest{

    @Test
    public void cacheMovesAHitOnePlaceAndReusesTheTail(){
        // Capacity 3; the trailing comments give the order from head to tail after each call.
        Cache cache = new Cache(3);
        cache.cache("a");
        cache.cache("b");
        cache.cache("c");                     // c b a
        assertEquals("a", cache.fetch("a")); // c a b
        cache.cache("d");                     // d c a: the tail b is reused
        assertFalse(cache.contains("b"));
        cache.cache("e");                     // e d c: a, one place from the tail, goes
        assertFalse(cache.contains("a"));
        assertTrue(cache.contains("c"));
        assertEquals(3, cache.getCacheSize());
        // An entry lost to tail reuse is gone for fetch too, which answers null.
        assertNull(cache.fetch("b"));
    }

    @Test
    public void clearKeepsOutACacheCallFromAnotherThread() throws Exception{
        final Thread[] other = new Thread[1];
        Cache cache = new Cache(3){
            // The hook runs while clear is unlinking, so starting a thread here tests whether
            // clear keeps other callers out until it has finished.
            protected void elementRemoved(Element element){
                if(other[0] == null){ // while clear is unlinking "a", another thread caches "b"
                    other[0] = new Thread(() -> cache("b"));
                    other[0].start();
                    try{
                        // The bounded join keeps the test from hanging while the other thread
                        // waits for clear to return.
                        other[0].join(200);
                    }catch(InterruptedException e){
                    }
                }
            }
        };
        cache.cache("a");
        cache.clear();
        other[0].join();
        // b arrives only after clear is done, so it is the one entry left.
        assertEquals(1, cache.getCacheSize());
        assertTrue(cache.contains("b"));
    }

    @Test
    public void vectorCallsItsHooksOncePerChange(){
        final StringBuffer log = new StringBuffer();
        Vector v = new Vector(){
            protected void elementInserted(Object o, int index){
                log.append(" +").append(o).append(index);
            }
            protected void elementSet(Object o, Object previous, int index){
                log.append(" ").append(previous).append('=').append(o).append(index);
            }
            protected void elementRemoved(Object o, int index){
                log.append(" -").append(o).append(index);
            }
        };
        v.insertElementAt("a", 0);
        v.insertElementAt("b", 0);
        v.addElement("c");
        v.setElementAt("d", 1);
        v.removeElement("b");
        // Trace: a at 0, then b at 0 gives b a, addElement reports index 2, the set at 1 replaces
        // a with d, and removeElement finds b at 0; each change calls exactly one hook.
        assertEquals(" +a0 +b0 +c2 a=d1 -b0", log.toString());
        assertArrayEquals(new Object[]{"d", "c"}, v.toArray());
    }

    @Test
    public void actionSupportNotifiesEachListener(){
        final StringBuffer log = new StringBuffer();
        ActionListener first = (source, type, data) -> log.append("1:" + source + type + data + " ");
        ActionListener second = (source, type, data) -> log.append("2:" + source + type + data + " ");
        ActionSupport support = new ActionSupport();
        support.addListener(first);
        support.addListener(second);
        support.perform("src", 5, "x");
        support.removeListener(first);
        support.perform("src", "y");
        // The two-argument perform passes type -1; the removed first listener sees only the first
        // call.
        assertEquals("1:src5x 2:src5x 2:src-1y ", log.toString());
        // indexListener answers -1 for a listener it doesn't hold.
        assertEquals(-1, support.indexListener(first));
    }

    @Test
    public void listenerContainerHandsEachListenerToTheCallback(){
        final StringBuffer log = new StringBuffer();
        EventListener a = new EventListener(){ public String toString(){ return "a"; } };
        EventListener b = new EventListener(){ public String toString(){ return "b"; } };
        ListenerContainer container = new ListenerContainer();
        container.addListener(a);
        container.addListener(b);
        // The callback gets the event as source and each listener as data, in the order added:
        // "evt:7:a", then "evt:7:b".
        container.iterate((source, type, data) -> log.append(source + ":" + type + ":" + data + " "), 7, "evt");
        container.removeListener(a);
        container.iterate((source, type, data) -> log.append(data + " "), "evt");
        container.removeAll();
        // After removeAll the callback isn't called, so nothing more is logged.
        container.iterate((source, type, data) -> log.append("none"), "evt");
        assertEquals("evt:7:a evt:7:b b ", log.toString());
    }
}
