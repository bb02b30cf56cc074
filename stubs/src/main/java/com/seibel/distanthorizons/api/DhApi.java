// Stand-in for Distant Horizons' DhApi (not served by any registry here): the class alone, as Whitecap only checks that it is there.
package com.seibel.distanthorizons.api;

/** Distant Horizons' API entry; Whitecap finds DH by this class being on the class path. */
public final class DhApi {
    private DhApi() {}
}
