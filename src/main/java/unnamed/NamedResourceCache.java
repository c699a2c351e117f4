package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * NamedResourceCache keeps one cached resource per name.
 *
 */
public class NamedResourceCache {

	/** The resource loader to use. */
	private ClientContext loader;

	
	/** The capacity given to each cached resource. */
	private int capacity;

	/** The entries */
	private Map entries;
	
	/** Is the cache frozen */
	private boolean frozen;

	/**
	 * Creates a named resource cache. 
	 * @param loader The resource loader to use.
	 * @param capacity The capacity given to each cached resource
	 */
	public NamedResourceCache(ClientContext loader, int capacity) {
		this.loader = loader;
		this.capacity = capacity;
		this.entries = new HashMap();
		this.frozen = false;
	}

	/**
	 * This method returns a cached resource by name. If the resource is not in
	 * the cache, then create one. 
	 * @param name The name of the resource to return 
	 * @return The named resource or NULL if the cache is frozen
	 */	
	public CachedResource getOrCreate(String name) {
		
		// An entry is created and stored even when the cache is frozen, although null is then
		// returned.
		CachedResource resource =(CachedResource)entries.get(name);
		if(resource == null) {
			resource = new CachedResource(name,capacity,loader);
			entries.put(name, resource);
		}
		
		// While frozen, callers always get null, even for names already cached.
		if(frozen) {
			return null;
		} else {
			return resource;
		}
	}
	
	/**
	 * Refreshes the content of all cached resources.
	 */
	public void refreshAll() {
		
		// Not synchronized, so entries must not change while this runs.
		Iterator iterator = entries.values().iterator();
		
		while(iterator.hasNext()) {
			
			CachedResource resource = (CachedResource)iterator.next();
			
			resource.refresh();
		}
		
	}
	
	/**
	 * Removes all entries from the cache.
	 */
	public void clear()
	{
		entries.clear();
	}
	
	/**
	 * Updates the frozen state of the cache. 
	 * @param frozen Should the cache be frozen?
	 */
	public void setFrozen(boolean frozen) {
		
		this.frozen = frozen;
		
		// Freezing refreshes every entry once; unfreezing does not.
		if(this.frozen) {
			refreshAll();
		}
		
	}
}
