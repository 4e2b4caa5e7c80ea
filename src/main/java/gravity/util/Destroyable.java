package gravity.util;

/**
 * Context implements this by unregistering itself and its subcontexts.
 */
public interface Destroyable{
	
	/**
	destroys the Object with the services it brokers.
	*/
	
    public void destroy();
}
