/*
 * Shared cache sizes and the -1 marker that ends paging.
 */
package org.zaldeno.evillage.social;

public class SocialConstants {

    public static long smallCacheSize = 60 * 1024;
    public static long largeCacheSize =  2 * 60 * 1024;

    public static final Long noMaxId = -1l;
}
