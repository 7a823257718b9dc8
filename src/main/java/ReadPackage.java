/*
 * Loads images by name: first as a separate /name.png resource, and otherwise from the bundled
 * res.pak archive. The archive is read once, on the first fallback, into parallel arrays of names
 * and decoded images that are then searched by name.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class ReadPackage {
	private static String[] pakNames;
	private static Image[]  pakImages;
	private static int      pakCount;

	static Image getImage(String filename) {
		try {
			// An IOException falls back to the archive; any other failure returns null.
			try { //try to get image from resources
				return Image.createImage("/" +filename +".png");
			} catch (IOException ioe) { //no external file available, read from package
				return getPakImage(filename);
			}
		} catch (Exception e) { return null; }
	}

	/**
	 * The archive starts with an int count. Each entry then has 20 name bytes, trimmed of padding,
	 * an int offset and an int size. Image data follows back to back in catalog order, so with 3
	 * entries the first image starts at byte 4 + 3*28 = 88. Any exception is ignored.
	 */
	private static void loadPak() {
		try {
			InputStream is = GameMidlet.instance.getClass().getResourceAsStream("res.pak");
			DataInputStream dis = new DataInputStream(is);

			//read header/catalog
			pakCount = dis.readInt();
			byte[] buf = new byte[20]; //20char = 20bytes = 160bit
			pakNames = new String[pakCount];
			int[] offsets = new int[pakCount];
			int[] sizes = new int[pakCount];
			pakImages = new Image[pakCount];
			for (int i=0; i < pakCount; i++) {//read file-names
				dis.readFully(buf);
				//convert to string, trimming padding chars
				pakNames[i] = new String(buf).trim();
				//file-offset:
				offsets[i] = dis.readInt();
				//read file-size/length:
				sizes[i] = dis.readInt();
			}
			GameMidlet.splashScreen.progress();
			//Create images:
			for (int i=0; i < pakCount; i++) {
				buf = new byte[sizes[i]];
				dis.readFully(buf);
				pakImages[i] = Image.createImage(buf, 0, buf.length);
			}
			dis.close();
			dis = null;
			buf = null;
			is = null;
		} catch (Exception e) {
		}
	}

	private static Image getPakImage(String filename) {
		try {
			if (pakNames == null) {
				loadPak();
			}
			// Archive names are stored with the .png suffix, so it is added when missing before
			// the linear search.
			if (!filename.endsWith(".png")) {
				filename += ".png";
			}
			for (int i=0; i < pakCount; i++) {
				if (filename.equals(pakNames[i])) {
					if (pakImages[i] == null) {
						MenuScreen.debug+= "filename found, but image is null: " +filename +"\n";
					}
					return pakImages[i];
				}
			}
			MenuScreen.debug+= "No such file found in PAK: " +filename +"\n";
		} catch (Exception e) {	MenuScreen.debug+= "Exception in ReadbyteArray: " + e.toString() +"\n"; }
		return null;
	}
}
