/*
 * Makes files on external storage browsable as a UPnP ContentDirectory. scanMedia starts one
 * background walk of the storage tree. The walk sorts every file into an audio, video or image
 * list by the prefix of its MIME type, then publishes all lists at once in the shared static media
 * field. browse first joins that scan thread. It then answers object "0" with one container per
 * kind that has files, or answers a kind's ID with one item per file, each carrying an HTTP URL
 * built from HOST, PORT and the file's absolute path.
 */
package com.drarano.smartplay;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.teleal.cling.support.contentdirectory.AbstractContentDirectoryService;
import org.teleal.cling.support.contentdirectory.ContentDirectoryErrorCode;
import org.teleal.cling.support.contentdirectory.ContentDirectoryException;
import org.teleal.cling.support.contentdirectory.DIDLParser;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.BrowseResult;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.ProtocolInfo;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.SortCriterion;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

/**
 * The phone's own ContentDirectory. The media on external storage is scanned once in the
 * background; the root holds one container per kind that has files, and each file is served by
 * HttpServer at its absolute path.
 */
public class DMSLocalContentDirectory extends AbstractContentDirectoryService {

	/**
	 * KINDS, TITLES and CLASSES are parallel: index k names one kind in all three, and the kind
	 * string is at once the container ID and the MIME type prefix that is matched.
	 */
	static final String[] KINDS = { "audio", "video", "image" };
	static final String[] TITLES = { "Music", "Videos", "Pictures" };
	static final String[] CLASSES = { "object.item.audioItem", "object.item.videoItem", "object.item.imageItem" };

	private static Thread scanThread;
	// One list of files per kind, set when a scan ends.
	private static List<List<File>> media;

	static void scanMedia() {
		scanThread = new Thread() {
			public void run() {
				List<List<File>> found = new ArrayList<List<File>>();
				for (int k = 0; k < KINDS.length; k++)
					found.add(new ArrayList<File>());
				scan(Environment.getExternalStorageDirectory(), found);
				// The lists are published only after the whole walk, and browse reads them only
				// after joining this thread, so it never sees half-filled lists.
				media = found;
			}
		};
		scanThread.start();
	}

	private static void scan(File dir, List<List<File>> found) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		// Sorting fixes the file order within each folder, and so also the index that becomes each
		// item's ID.
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				scan(f, found);
				continue;
			}
			// A name with no known type gives null and matches no kind; "song.mp3" with type
			// "audio/mpeg" matches "audio/" and lands in list 0.
			String mime = MainActivity.getMimeType(f.getName());
			for (int k = 0; k < KINDS.length; k++)
				if (mime != null && mime.startsWith(KINDS[k] + "/"))
					found.get(k).add(f);
		}
	}

	static void waitScanComplete() {
		try {
			// Blocks until the scan ends; an interrupt ends the wait early and the interrupt flag
			// is not restored.
			scanThread.join();
		} catch (InterruptedException e) {
		}
	}

	@Override
	public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
			long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
		waitScanComplete();
		DIDLContent didl = new DIDLContent();
		for (int k = 0; k < KINDS.length; k++) {
			List<File> files = media.get(k);
			// A kind with no files gets no root container; storage holding only an mp3 and a jpg
			// lists Music and Pictures, but not Videos.
			if (objectID.equals("0") && !files.isEmpty())
				didl.addContainer(new Container(KINDS[k], "0", TITLES[k], "", new DIDLObject.Class("object.container"),
						files.size()));
			else if (objectID.equals(KINDS[k]))
				for (int i = 0; i < files.size(); i++) {
					File f = files.get(i);
					// The item ID is the kind plus the list index, so the first audio file is
					// "audio/0", and its parent ID is the kind's container ID.
					Item item = new Item(KINDS[k] + "/" + i, KINDS[k], f.getName(), "", new DIDLObject.Class(CLASSES[k]));
					item.addResource(new Res(new ProtocolInfo("http-get:*:" + MainActivity.getMimeType(f.getName()) + ":*"),
							f.length(), "http://" + CoreUpnpService.HOST + ":" + CoreUpnpService.PORT + f.getAbsolutePath()));
					didl.addItem(item);
				}
		}
		try {
			String xml = new DIDLParser().generate(didl);
			// The same count is given as both the returned and the total number of matches.
			return new BrowseResult(xml, didl.getCount(), didl.getCount());
		} catch (Exception e) {
			// Any failure while generating the DIDL XML reaches the caller as CANNOT_PROCESS, with
			// the exception's text.
			throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
		}
	}
}
