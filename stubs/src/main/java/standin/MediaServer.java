/*
 * Stand-in for a NAS's media server: a ContentDirectory over one folder, subfolders as containers
 * and files as items, each item's res on the stand-in's own small HTTP file server.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;

import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

import com.sun.net.httpserver.HttpServer;

public class MediaServer extends AbstractContentDirectoryService {

    private final File folder;
    private final HttpServer files;

    MediaServer(File folder, InetAddress address) throws IOException {
        this.folder = folder.getCanonicalFile();
        files = HttpServer.create(new InetSocketAddress(address, 0), 0);
        files.createContext("/", exchange -> {
            File file = new File(this.folder, exchange.getRequestURI().getPath());
            if (!file.isFile() || !file.getCanonicalPath().startsWith(this.folder.getPath())) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", mime(file));
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        files.start();
    }

    @Override
    public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
            long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
        // browseFlag, filter, firstResult, maxResults and orderby are all ignored, so every call
        // lists all the children of objectID in one reply, sorted by path. A standard
        // ContentDirectory answers BrowseMetadata with the object itself and returns only the
        // requested count starting from the starting index.
        File dir = objectID.equals("0") ? folder : new File(folder, objectID);
        File[] children = dir.listFiles();
        if (children == null)
            throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
        Arrays.sort(children);
        DIDLContent didl = new DIDLContent();
        try {
            for (File f : children) {
                String id = folder.toPath().relativize(f.toPath()).toString();
                if (f.isDirectory()) {
                    // childCount is always 0, whereas the standard gives the number of children.
                    didl.addContainer(new Container(id, objectID, f.getName(), "",
                            new DIDLObject.Class("object.container.storageFolder"), 0));
                } else {
                    String mime = mime(f);
                    String kind = mime.substring(0, mime.indexOf('/'));
                    Item item = new Item(id, objectID, f.getName(), "", new DIDLObject.Class(
                            kind.matches("audio|video|image") ? "object.item." + kind + "Item" : "object.item"));
                    URI url = new URI("http", null, files.getAddress().getAddress().getHostAddress(),
                            files.getAddress().getPort(), "/" + id, null, null);
                    item.addResource(new Res(new ProtocolInfo("http-get:*:" + mime + ":*"), f.length(),
                            url.toASCIIString()));
                    didl.addItem(item);
                }
            }
            return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), didl.getCount());
        } catch (Exception e) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
        }
    }

    private static String mime(File f) {
        String mime = URLConnection.guessContentTypeFromName(f.getName());
        return mime != null ? mime : "application/octet-stream";
    }
}
