/*
 * Hands out byte arrays from fixed-size pools, one pool per configured buffer size. The static
 * initializer builds the pools from configuration, keys them by buffer size and keeps a sorted
 * array of those sizes. checkout picks the smallest size that fits and falls back to a plain new
 * array when no pool fits or the pool yields nothing. checkin returns a buffer to the pool whose
 * size equals its length. Each instance creates, validates and describes arrays of its one
 * capacity for the ResourcePool base.
 */
package com.obnonor.server.resourcepool.bytebuffers;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.resourcepool.ResourceCreationException;
import com.obnonor.server.resourcepool.ResourcePool;
import com.obnonor.server.resourcepool.ResourcePoolConfig;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.XmlUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ByteBufferPool extends ResourcePool {
    /*===========================================================================
     * CONSTANTS
     *===========================================================================*/
    private static final int   NO_STANDARD_SIZE_LARGE_ENOUGH = -1;
    /**
     * Argument {0} is the indentation and {1} is the joined XML of every pool.
     */
    private static final MessageFormat ALL_POOLS_XML = new MessageFormat(
            "{0}<ByteBufferPools>\n{1}\n{0}</ByteBufferPools>");

	private static final String MSG_NULL_RESOURCE = ResourceDictionary.getMessage(
			"nullResource",
			ByteBufferPool.class
	);

    
    /*===========================================================================
     * STATIC VARIABLES
     *===========================================================================*/
    /**
     * All the standard buffer capacities, in ascending order; none if the
     * pools could not be created, so that every buffer is then non-pooled.
     */
    private static int[] STANDARD_CAPACITIES = new int[0];

    /**
     * HashMap of Integer(capacity) : ByteBufferPool entries. There is one entry
     * for each pool at startup.
     *
     * @invariants
     *  - key = ByteBufferPool.getBufferSize()
     *  - map will be unmodifiable
     */
    private static HashMap s_sizeToByteBufferResourcePool = new HashMap();
    private static Log s_log = LogFactory.getLog("ByteBufferPool");
    private static PerformanceMeter s_perfMeter =
        PerformanceMeterFactory.getPerformanceMeter("ByteBufferPool");
    /**
     * Goes up on every checkout and down on every checkin, pooled or not, so it counts buffers
     * currently out only while each checkout is matched by exactly one checkin.
     */
    private static final AtomicInteger s_out = new AtomicInteger(0);

    /*===========================================================================
     * STATIC METHODS
     *===========================================================================*/
    public static synchronized String getReportForAllPoolsAsXml(int indent) {
        StringBuffer buff = new StringBuffer();

        // Pools are joined with newlines, with none after the last; their order follows HashMap
        // iteration, not size.
        for (Iterator i =
            s_sizeToByteBufferResourcePool.values().iterator(); i.hasNext();)
        {
            buff.append(
                ((ResourcePool)i.next()).getPoolStateAsXml (indent + 1));

            if (i.hasNext())
            {
                buff.append("\n");
            }
        }

        return ALL_POOLS_XML.format(
            new String[]
            {
                XmlUtils.getIndentation(indent),
                buff.toString()
            }
        );
    }

    public static synchronized List getAllPools() {
        // Builds a new list, so callers can change it without touching the map, though the pool
        // objects in it are shared.
        List list = new ArrayList(s_sizeToByteBufferResourcePool.size());
        list.addAll(s_sizeToByteBufferResourcePool.values());
        return list;
    }

    public static final int getCheckedOutCount() {
        return s_out.get();
    }

    /**
     * Checkout a byte buffer of the given capacity. The buffer will be at
     * least the capacity as requested; possibly larger, if capacity is a
     * non-standard size.
     *
     * @invariants
     *  capacity > 0
     *
     * @param capacity  the minimum size requested
     * @return the buffer checked out; <em>never NULL</em>
     */
    public static final byte[] checkout(int capacity) {
        // Starting and immediately stopping the meter records that a call happened rather than
        // timing the checkout.
        s_perfMeter.stop(s_perfMeter.start("checkout"));
        
        byte[] bytes = null;

        // With standard sizes {1024, 4096}, a request for 2000 maps to 4096, while a request for
        // 5000 maps to -1 and gets a non-pooled 5000-byte array.
        int actualBufferSizeRequired = getActualBufferSizeRequired(capacity);
        if (actualBufferSizeRequired != NO_STANDARD_SIZE_LARGE_ENOUGH) {
            ByteBufferPool pool =
                (ByteBufferPool)s_sizeToByteBufferResourcePool
                    .get(new Integer(actualBufferSizeRequired));
            try {
            	bytes = (byte[])pool.checkout();
            } catch (ResourceCreationException e) {
            	s_log.exception(pool.getConfig().getName(), e);
            }  
        }

        // Covers both cases: no pool fits, or the pool produced no buffer.
        if (bytes == null) {
            s_perfMeter.stop(s_perfMeter.start("Non-pooled resource checked out"));
            // A non-pooled array is exactly the requested capacity, not rounded up to a standard
            // size.
            bytes = new byte[capacity];
        }

        s_out.incrementAndGet();
        return bytes;
    }

    public static final void checkin(byte[] buffer) {
        s_perfMeter.stop(s_perfMeter.start("checkin"));
        s_out.decrementAndGet();
        // The lookup is by exact length, so a non-pooled array whose length happens to equal a
        // standard size goes into that pool, and any other array is only counted and then left to
        // the garbage collector.
        ByteBufferPool pool = (ByteBufferPool)s_sizeToByteBufferResourcePool
            .get(new Integer(buffer.length));

        if (pool == null) {
            s_perfMeter.stop(s_perfMeter.start("Non-pooled resource checked in"));
        } else {
            pool.checkinBuffer(buffer);
        }
    }

    /**
     * Get the buffer capacity as configured by a pool that would provide
     * buffers large enough to accommodate the given capacity requested.
     * NO_STANDARD_SIZE_LARGE_ENOUGH if there's no such pool.
     *
     * @invariants
     *  requestedCapacity > 0
     * @param requestedCapacity the capacity requested
     * @return the pool size large enough
     */

    private static final int getActualBufferSizeRequired(int requestedCapacity) {
        // The scan runs over ascending sizes and returns the first one that is at least the
        // request, which is the smallest that fits. An empty array, as left when the pools fail to
        // load, always yields NO_STANDARD_SIZE_LARGE_ENOUGH.
        for (int i = 0; i < STANDARD_CAPACITIES.length; i++) {
            if (requestedCapacity <= STANDARD_CAPACITIES[i]) {
                return STANDARD_CAPACITIES[i];
            }
        }

        //returns -1 if coming out of loop.
        return NO_STANDARD_SIZE_LARGE_ENOUGH;
    }
    
    /*===========================================================================
     * STATIC INITIALIZATION
     *===========================================================================*/
    static {
        try {
            List names = Configuration.getStrings(
                "/server/resource-pools/resource-pool[starts-with(@name, 'ByteBufferPool')]/@name");
            // The set collapses duplicate sizes; if two configs share a size, the later put
            // replaces the earlier pool in the map.
            Set sizes = new HashSet(names.size());
            for (Iterator i = names.iterator(); i.hasNext();) {
                ResourcePoolConfig config = new ResourcePoolConfig((String)i.next());
                ByteBufferPool pool = new ByteBufferPool(config);
                Integer size = new Integer(pool.getBufferSize());
                sizes.add(size);
                s_sizeToByteBufferResourcePool.put(size, pool);
            }
            
            STANDARD_CAPACITIES = new int[sizes.size()];
            List sizesList = new ArrayList(sizes.size());
            sizesList.addAll(sizes);
            // Ascending order is what lets getActualBufferSizeRequired stop at the smallest fit.
            Collections.sort(sizesList);
            
            int index = 0;
            for (Iterator i = sizesList.iterator(); i.hasNext();) {
                STANDARD_CAPACITIES[index] = ((Integer)i.next()).intValue();
                index++;
            }
        } catch (Throwable t) {
            // A failure before the new array is assigned leaves STANDARD_CAPACITIES empty, so
            // every checkout falls back to non-pooled arrays, while pools already put in the map
            // still accept checkins of matching length.
            s_log.exception(
                ResourceDictionary.getMessage(
                    "couldNotCreatePools",
                    ByteBufferPool.class
                ),
                t
            );
        }
    }


    /*===========================================================================
     * INSTANCE VARIABLES
     *===========================================================================*/
    private int _bufferCapacity = -1;


    /*===========================================================================
     * INSTANCE METHODS
     *===========================================================================*/
    public ByteBufferPool(ResourcePoolConfig config) throws ResourceCreationException {
        super(config);
        Long size = config.getSize("byte-buffer-size");
        // A missing size throws here; during static initialization the surrounding catch logs it.
        if (size == null) {
            throw new IllegalArgumentException(
                    ResourceDictionary.getMessage("sizeRequired",
						ByteBufferPool.class
					)
            		);
        }

        // The configured long is narrowed to int to serve as the array length.
        _bufferCapacity = (int)size.longValue();
    }

    public int getBufferSize() {
        return _bufferCapacity;
    }

    protected Object createResource() throws ResourceCreationException {
        return new byte[_bufferCapacity];
    }

    protected boolean isValid(Object resource) {
        // Only an array whose length equals this pool's capacity counts as valid.
        return resource instanceof byte[]
            && ((byte[])resource).length == _bufferCapacity;
    }

    /**
     * Return resource info in the format byte[capacity]
     *
     * @see com.obnonor.server.resourcepool.ResourcePool#getResourceInfo(java.lang.Object)
     */

    protected String getResourceInfo(Object resource) {
        // A null resource gets the preloaded message, and an array is described by its length, for
        // example byte[4096].
        if (resource == null)
            return MSG_NULL_RESOURCE;
        
        if (! (resource instanceof byte[])) {
            //should never happen, but...
            return ResourceDictionary.getMessage(
                "wrongType",
                ByteBufferPool.class,
                new String[]
                {
                    resource.getClass().getName()
                }
            );
        }
        
        byte[] bytes = (byte[])resource;
        return new StringBuffer()
        	.append("byte[")
        	.append(bytes.length)
        	.append("]")
        	.toString();
    }


    public String getAdditionalPoolInfoXml() {
        // Adds this pool's capacity to the pool-state XML, for example
        // <byte-buffer-size>4096</byte-buffer-size>.
        return new StringBuffer()
            .append("<byte-buffer-size>")
            .append(_bufferCapacity)
            .append("</byte-buffer-size>")
            .toString();
    }

    private void checkinBuffer(byte[] bytes) {
        // Gives the static checkin a way to hand the array to this pool's ResourcePool base
        // checkin.
        super.checkin(bytes);
    }
}
