// Stand-in for Distant Horizons' DhApiRenderParam (not served by any registry here): only what Whitecap's hook names, written from it.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

/** What a Distant Horizons render pass is drawn with; Whitecap's hook only names its type. */
public class DhApiRenderParam {}
