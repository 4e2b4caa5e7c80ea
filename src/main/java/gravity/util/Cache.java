package gravity.util;

/**
This class implements a cache for caching data.<br>
If the cache overflows the last element will be discarded.<br>
<B>Note:</B><br> cache, fetch, clear and contains perform synchronization on the Cache object.
*/

public class Cache{
		
    private int      maxSize;
    private int      count; // cached objects count
    private Element  first, last;
		
    //-------------------------------------
    
    public Cache(int maxSize){
        // Zero is rejected; a negative size leaves the cache unbounded, because eviction only
        // applies when maxSize > 0.
        if(maxSize == 0){
            throw new IllegalArgumentException();
        }
        this.maxSize = maxSize;
    }	

    //-------------------------------------
    
    public int getMaxSize(){
        return maxSize;
    }
	
    //-------------------------------------
    
    public int getCacheSize(){
        return count;
    }
	
    //-------------------------------------
    
    public Object fetch(Object key){
        synchronized(this){
            Element e = lookupElement(key);
            if(e != null){
                // A hit moves the element only one place toward the front, so often fetched
                // entries drift away from the tail, which is evicted first.
                shiftLeft(e);
                return e.data; // return cache value 
            }
            return null;
        }
    }
    
    //-------------------------------------
    
    public void  cache(Object data){
        if(data == null){
            throw new IllegalArgumentException();
        }
        synchronized(this){
            // Re-caching data with an existing key replaces it and moves it to the front without
            // changing count.
            Element existingEl = lookupElement(buildKey(data));
            if(existingEl != null){ // already existing element
                elementRemoved(existingEl);
                existingEl.data = data;
                makefirst(existingEl); // make first 
                elementAdded(existingEl);
            }else{ // new element
                if(this.first == null){ // the first to be inserted
                    this.first = new Element(data);
                    this.last = this.first;
                    count++;
                }else if(this.maxSize > 0 && this.getCacheSize() == this.maxSize){ // reuse the last element for the new data
                    elementRemoved(this.last);
                    this.last.data = data;
                    makefirst(last); // move the reused last element to the front
                }else{ // add the element as first
                    Element element = new Element(data);
                    element.next = this.first;
                    this.first.prev = element;
                    this.first = element;
                    count++;
                }
                // Each branch leaves the new or reused element at the front.
                elementAdded(this.first);
            }
        }
    }
       
    //-------------------------------------
    
    public synchronized void clear(){
        while(this.first != null){
            // this must be done on the element before removal from cache
            elementRemoved(this.first);
            this.first.prev = null; // unlink
            Element element = this.first;
            this.first = this.first.next;
            element.next = null; // unlink
            element.data = null;
        }
        count = 0;
    }
    
    //-------------------------------------
    
    public synchronized boolean contains(Object key){
        return lookupElement(key) != null;
    }
        
    /*---------------------------------------------------------------
                                   *** PROTECTED *** 
    ---------------------------------------------------------------*/

    protected Object buildKey(Object data){
        // delegate the key building to subclasses
        return data;
    }
    
    /**
     * Linear scan comparing buildKey(data) with key; a null key never matches.
     */
    protected Element lookupElement(Object key){
        for(Element element = this.first; element != null; element = element.next){
            if(buildKey(element.data).equals(key)){
                return element;
            }
        }
        return null;
    }
    
    protected Element first(){
        return this.first;
    }
    
    protected Element last(){
        return this.last;
    }
    
    /**
     * Receives the element while it still holds the old data.
     */
    protected void elementRemoved(Element element){
        // hook method to be called when removing an object before performing actual removal
    }
    
    protected void  elementAdded(Element element){
        // element hook method to be called after addition of an object
    }

	/**
	 * The element must already be in the list; any element other than first has a non-null prev.
	 */
	protected void  makefirst(Element element){
		if(element != first){
			element.prev.next = element.next;
			if(element.next != null){
				element.next.prev = element.prev;
			}else{
				this.last = element.prev;
			}
			element.next = first;
			first.prev = element;
			element.prev = null;
			this.first = element;
		}
	}
	
	/**
	 * Swaps the element with its predecessor: A B C with C shifted becomes A C B.
	 */
	protected final void  shiftLeft(Element element){
		if(element != first){
			Element prev = element.prev;
			Element next = element.next;
			// remove the element
			prev.next = next;
			if(next != null){
				next.prev = prev;
			}else{
				this.last = prev;
			}
			// place the element in its new location
			element.next = prev;
			element.prev = prev.prev;
			prev.prev = element;
			if(element.prev != null){
				element.prev.next = element;
			}else{
				this.first = element;
			}
		}
	}
	
	/*****************************************************************
	// CACHE ELEMENT
	*****************************************************************/
	
	public class Element{

		public Object   data;
		public Element  next, prev;
			
		Element(Object data){
			this.data = data;
		}
	}
}
