/*
 * Builds two read-only tables once in a static initializer, each mapping a MIME type string to one
 * file extension, one table for images and one for videos.
 */
package mylib;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MyMimeTypeUtils {
	
	/**
	 * Raw Map types, so get returns Object and needs a cast to String; an unknown type returns
	 * null, and a type with several extensions maps to one, e.g. image/jpeg gives jpg.
	 */
	public final static Map IMAGE_MAP;
	public final static Map VIDEO_MAP;
	static {
		HashMap<String, String> map;
		
		map = new HashMap();
		map.put("image/bmp", "bmp");    // .bmp
		map.put("image/gif", "gif");    // .gif
		map.put("image/vnd.microsoft.icon", "ico");    // .ico
		map.put("image/jpeg", "jpg");    // .jpg, .jpeg
		map.put("image/png", "png");    // .png
		map.put("image/svg+xml", "svg");    // .svg
		map.put("image/tiff", "tif");    // .tif
		map.put("image/webp", "webp");    // .webp
		// The unmodifiable wrapper makes put or remove throw UnsupportedOperationException.
		IMAGE_MAP = Collections.unmodifiableMap(map);
		
		map = new HashMap();
		map.put("video/x-msvideo", "avi");    // .avi
		map.put("video/mpeg", "mpeg");    // .mpeg
		map.put("video/ogg", "ogv");    // .ogv
		map.put("video/mp2t", "ts");    // .ts
		map.put("video/webm", "webm");    // .webm
		map.put("video/3gpp", "3gp");    // .3gp, .3gpp
		map.put("video/3gpp2", "3g2");    // .3g2
		// Filed under VIDEO_MAP despite its application/ prefix, so lookups for it must use this
		// table.
		map.put("application/x-shockwave-flash", "swf");    // .swf
		map.put("video/mp4", "mp4");    // .mp4
		map.put("video/quicktime", "mov");    // .mov
		VIDEO_MAP = Collections.unmodifiableMap(map);
	}
}
