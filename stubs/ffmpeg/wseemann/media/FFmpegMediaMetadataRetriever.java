// Stand-in for wseemann.media.FFmpegMediaMetadataRetriever (its native code loads only on Android): duration of MP4/MOV files through isoparser.
package wseemann.media;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the metadata of a media file. Only ISO base media files (MP4, M4V, MOV) are understood;
 * for other files, as for keys other than "duration", extractMetadata returns null.
 */
public class FFmpegMediaMetadataRetriever {

	private static final String METADATA_KEY_DURATION = "duration";
	// Box types an ISO base media file can begin with.
	private static final List<String> FIRST_BOXES = Arrays.asList("ftyp", "moov", "mdat", "free", "skip", "wide", "pnot");

	private File mFile;

	public FFmpegMediaMetadataRetriever() {
	}

	public void setDataSource(String path) throws IllegalArgumentException {
		File file = (path == null) ? null : new File(path);
		if (file == null || !file.isFile())
			throw new IllegalArgumentException("no such file: " + path);
		mFile = file;
	}

	/**
	 * The value of key as text: "duration" is in milliseconds.
	 */
	public String extractMetadata(String key) {
		if (!METADATA_KEY_DURATION.equals(key) || mFile == null || !isIsoMedia(mFile))
			return null;
		try (IsoFile iso = new IsoFile(mFile)) {
			if (iso.getMovieBox() == null)
				return null;
			MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
			if (header == null || header.getTimescale() <= 0)
				return null;
			return String.valueOf(header.getDuration() * 1000 / header.getTimescale());
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * Lets go of the file; the retriever reads nothing more.
	 */
	public void release() {
		mFile = null;
	}

	private static boolean isIsoMedia(File file) {
		byte[] head = new byte[8];
		try (InputStream in = new FileInputStream(file)) {
			return in.read(head) == 8 && FIRST_BOXES.contains(new String(head, 4, 4, "ISO-8859-1"));
		} catch (IOException e) {
			return false;
		}
	}
}
