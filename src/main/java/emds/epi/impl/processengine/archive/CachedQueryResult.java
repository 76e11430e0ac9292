/*
 * Keeps an int query result with the time it was created, so callers can reuse the result until
 * isValid turns false.
 */
package emds.epi.impl.processengine.archive;

import java.util.List;

public class CachedQueryResult {

    private long validFrom;
    
    private int result;
    
    public CachedQueryResult(int result) {
        this.validFrom = System.currentTimeMillis();
        this.result = result;
    }
    
    /**
     * Builds a cache key by putting each parameter, quoted, in place of the next "?", in order.
     * Example: "a=? and b=?" with 1 and "x" gives "a='1' and b='x'".
     */
    public static String buildCacheHandlerFromQuery(String query, List<Object> parameters){
        for(Object param : parameters){
            int pos = query.indexOf("?");
            query = query.substring(0, pos) + "'" + param.toString() + "'" + query.substring(pos+1);
        }
        return query;
    }
    
    // a cached result expires after five minutes
    public boolean isValid(){
        // Five minutes is 5 × 60000 = 300000 milliseconds.
        return System.currentTimeMillis()-validFrom < 5l*60000;
    }

    public int getResult() {
        return result;
    }
    
    
}
