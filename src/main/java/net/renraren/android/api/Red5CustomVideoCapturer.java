/*
 * Exposes CustomVideoCapturer under the public api package without adding or changing any
 * behavior.
 */
package net.renraren.android.api;

import net.renraren.android.core.CustomVideoCapturer;

public class Red5CustomVideoCapturer extends CustomVideoCapturer {}
