// Stand-in for Iris's ImageHolder (not served by any registry here): only what Whitecap's hooks name, written from them.
package net.irisshaders.iris.gl.image;

/** The images (load/store textures) a program binds; Whitecap's hook only names its type. */
public class ImageHolder {}
