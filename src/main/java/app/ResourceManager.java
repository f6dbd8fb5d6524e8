/*
 * Keeps one keyed cache of images (keys "img_" plus a short name) and object views (keys "view_"
 * plus an id), filled first from a bundled resource stream and later from downloads. Lookups go
 * through obtain, which routes some numeric ids to other sprite providers, then tries the cache
 * and ImageStore, and finally caches and queues a placeholder Tile for download. A single HttpTask
 * serves one request at a time: startNext takes the priority queue before the ordinary queue, and
 * update has to be called repeatedly to poll the task, store the result and start the next item.
 * Reference counts in two parallel vectors decide when a counted entry may be evicted, and release
 * and removeEntry refuse to drop Tiles of type 1, which is the type readImages gives bundled
 * images.
 */
package app;

import app.galaxy.BoardData;
import app.galaxy.ButtonHandler;
import app.galaxy.GalaxyCanvas;
import app.galaxy.GameSettings;
import app.galaxy.Midlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceManager {
    /**
     * The ids from here to afterMarkersId are handed out in cinitclone by nextId, counting up from
     * 103. Ids skipped there have no field.
     */
    public static int baseId;
    public static int toggleImageId;
    public static int emoticonsId;
    public static int CHECKED_ID;
    public static int UNCHECKED_ID;
    public static int smallIconsId;
    public static int blankImageId;
    public static int largeIconsId;
    public static int rankIconsId;
    public static int blinkImageId;
    public static int blinkAltImageId;
    public static int CHECKED_ALT_ID;
    public static int UNCHECKED_ALT_ID;
    public static int loadingBackgroundId;
    public static int fourteenthSlotId;
    public static int fifteenthSlotId;
    public static int sixteenthSlotId;
    public static int seventeenthSlotId;
    public static int tagImageId;
    public static int nineteenthSlotId;
    public static int defaultUpperId;
    public static int defaultLowerId;
    /**
     * First of eight consecutive marker image ids. drawImage adds a marker number from 0 to 7 to
     * it.
     */
    public static int markerImageBase;
    public static int afterMarkersId;
    /**
     * Maps keys to Tile or Animation entries. It is also the lock for every cache change, and
     * enqueueTile compares a target against it by identity.
     */
    private static Hashtable resources;
    /**
     * Downloads waiting their turn. startNext only reaches this queue when priorityQueue is empty.
     */
    private static Vector loadQueue;
    private static Vector priorityQueue;
    /**
     * True while httpTask has a request in flight. startNext will not start a second one, and
     * processResponse clears it once the task finishes.
     */
    public static boolean loading;
    private static HttpTask httpTask;
    /**
     * The item being downloaded. processResponse checks currentTile, then currentView, then
     * currentText.
     */
    public static Tile currentTile;
    public static Animation currentView;
    public static ImageKey currentText;
    public static String objectUrl;
    /**
     * Finished text requests, failed ones included, waiting for takeLoadedText.
     */
    private static Vector loadedTexts;
    /**
     * Maps a queued ImageKey to {fields, file bytes, file name}. startNext removes the entry when
     * that request starts.
     */
    private static Hashtable forms;
    /**
     * A 1x1 image, created again at the end of each readImages call.
     */
    public static Image placeholderImage;
    public static int modeNone;
    public static int modeInitial;
    /**
     * Set to modeInitial only while loadResources runs. This is the only case in which readImages
     * diverts bundled ids into ImageStore.
     */
    public static int loadMode;
    public static ResourceManager instance;
    public static int idCounter;
    /**
     * Parallel to refCounts: the key at index i has its count stored as a decimal string at the
     * same index in refCounts.
     */
    private static Vector trackedKeys;
    private static Vector refCounts;
    /**
     * When false, addRef does nothing. processResponse clears it around the fallback lookup so
     * that the lookup is not counted.
     */
    public static boolean trackRefs;
    /**
     * Reset to 0 at the start of each obtain call, and addLoadFlags ORs bits into it afterwards.
     */
    public static int loadFlags;
    public static boolean jarImagesStored;
    /**
     * Index of the entry that readImageArray keeps as raw bytes in rawEntries instead of decoding
     * it.
     */
    public static int rawIndex;
    public static Vector rawEntries;

    static {
        Static.regClass(22);
        // Creates the collections and the HttpTask, so it has to run before any other member is
        // used.
        cinitclone();
    }

    /**
     * Created lazily. Here it only provides getClass() for reading resource streams.
     */
    private static ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }

        return instance;
    }

    /**
     * Reads the bundled pack, whose entries carry ids, into the cache and advances the progress
     * bar once per image. loadMode is modeInitial only for the length of this read.
     */
    public static void loadResources() {
        String path = "/res/" + "_res/res1";
        loadMode = modeInitial;
        InputStream stream = getInstance().getClass().getResourceAsStream(path);
        readImages(new DataInputStream(stream), true, resources, true);
        loadMode = 0;
        ChatItem.onResourcesLoaded();
    }

    /**
     * Pre-increments. Right after idCounter is set to 103, the first call returns 104.
     */
    private static int nextId() {
        return ++idCounter;
    }

    /**
     * Cancels the request in flight and starts the shared task again with the url "rms". The
     * loading flag and the current item are not changed here.
     */
    public static void clearCacheInBackground() {
        httpTask.cancel();
        httpTask.setUrl("rms");
        httpTask.startAsync();
    }

    /**
     * Stores the entry and counts a reference to it, so release only evicts it once every counted
     * user has let go.
     */
    private static void setImage(String name, Tile tile) {
        resources.put("img_" + name, tile);
        addRef("img_" + name);
    }

    /**
     * Stores the entry without counting a reference. Its key never enters trackedKeys, so release
     * returns false for it.
     */
    private static void putImageUntracked(String name, Tile tile, boolean unused) {
        resources.put("img_" + name, tile);
    }

    /**
     * Gives back one counted reference. Example: a key added twice has the count "2". The first
     * release makes it "1" and keeps the entry. The second makes it "0", drops the tracking and
     * the entry, and returns true. Keys that are not counted, and type-1 Tiles, return false and
     * stay.
     */
    private static boolean release(String name) {
        String key = "img_" + stripHost(name);
        Tile tile;
        if ((tile = (Tile) resources.get(key)) == null) {
            return false;
        }
        if (tile.getType() == 1) {
            return false;
        }

        boolean tracked;
        int index;
        if ((index = trackedKeys.indexOf(key)) < 0) {
            tracked = false;
        } else {
            int count = BoardData.toInt((String) refCounts.elementAt(index));
            count--;
            refCounts.setElementAt(String.valueOf(count), index);
            tracked = true;
        }

        if (tracked) {
            int remainingIndex = trackedKeys.indexOf(key);
            int remaining = remainingIndex < 0 ? -1 : BoardData.toInt((String) refCounts.elementAt(remainingIndex));
            if (remaining <= 0) {
                removeRef(key);
                return resources.remove(key) != null;
            }
        }

        return false;
    }

    /**
     * Drops an entry whatever its count, except for a type-1 Tile. It returns whether the cache
     * held the key. The key's tracking is removed either way.
     */
    private static boolean removeEntry(String key) {
        Object entry;
        if ((entry = resources.get(key)) instanceof Tile && ((Tile) entry).getType() == 1) {
            return false;
        }

        removeRef(key);
        return resources.remove(key) != null;
    }

    /**
     * First drops every counted cache entry, then deletes every image held by ImageStore.
     */
    public static void clearCache() {
        releaseTracked();
        ImageStore.deleteAllImages();
    }

    public static void releaseTracked() {
        synchronized (resources) {
            for (int i = 0; i < trackedKeys.size(); i++) {
                String key = (String) trackedKeys.elementAt(i);
                // A successful removal took the key out of trackedKeys, so the index steps back to
                // visit the key that moved into this slot.
                if (removeEntry(key)) {
                    i--;
                }
            }
        }
    }

    /**
     * Rewrites the caller's vector in place into cache keys, with no host stripping: {"5","a"}
     * becomes {"img_5","img_a"}. Every counted key that is not in the vector is then removed
     * outright, whatever its count.
     */
    public static void releaseAllExcept(Vector v) {
        for (int i = 0; i < v.size(); i++) {
            v.setElementAt("img_" + v.elementAt(i), i);
        }

        synchronized (resources) {
            for (int i = 0; i < trackedKeys.size(); i++) {
                String key = (String) trackedKeys.elementAt(i);
                if (!v.contains(key) && removeEntry(key)) {
                    i--;
                }
            }
        }
    }

    /**
     * Gives back one reference per name. An entry only leaves the cache when its count reaches
     * zero.
     */
    public static void releaseImages(Vector v) {
        synchronized (resources) {
            for (int i = 0; i < v.size(); i++) {
                String name = (String) v.elementAt(i);
                release(name);
            }
        }
    }

    public static boolean isReady() {
        return httpTask.isFinished();
    }

    /**
     * Synchronised wrapper around release.
     */
    public static boolean releaseImage(String name) {
        boolean released;
        synchronized (resources) {
            released = release(name);
        }
        return released;
    }

    /**
     * A key seen for the first time starts at "1". Later calls raise the stored count by one.
     */
    private static void addRef(String key) {
        if (!trackRefs) {
            return;
        }

        int index;
        if ((index = trackedKeys.indexOf(key)) < 0) {
            trackedKeys.addElement(key);
            refCounts.addElement("1");
            return;
        }

        int count = BoardData.toInt((String) refCounts.elementAt(index));
        count++;
        refCounts.setElementAt(String.valueOf(count), index);
    }

    /**
     * Forgets a key's count completely. It does not touch the cache.
     */
    private static void removeRef(String key) {
        int index;
        if ((index = trackedKeys.indexOf(key)) < 0) {
            return;
        }

        trackedKeys.removeElementAt(index);
        refCounts.removeElementAt(index);
    }

    /**
     * Strips the host first, so a full server_pics url and its short name test the same key.
     */
    public static boolean containsImage(String name) {
        String key = "img_" + stripHost(name);
        boolean contains;
        synchronized (resources) {
            contains = resources.containsKey(key);
        }

        return contains;
    }

    /**
     * Looks in the cache and the store but never downloads, so it returns null for an id held in
     * neither.
     */
    public static Image getImage(int id) {
        Tile tile;
        if ((tile = obtain(String.valueOf(id), true, false, resources)) == null) {
            return null;
        }
        return tile.getImage();
    }

    /**
     * On a miss the download goes to the ordinary queue, because the target passed is resources
     * itself.
     */
    public static Tile loadImageItem(String name) {
        return obtain(name, true, true, resources);
    }

    public static Tile findImageItem(int id, boolean fromStore, boolean load) {
        return obtain(String.valueOf(id), fromStore, load, resources);
    }

    /**
     * The fromStore and load arguments are ignored: it always consults the store and never
     * downloads.
     */
    public static Tile lookupImageItem(String name, boolean fromStore, boolean load) {
        return obtain(name, true, false, resources);
    }

    /**
     * Any target other than resources puts a missing image in the priority queue.
     */
    public static Tile getImageItemFor(String name, Object target) {
        return obtain(name, true, true, target);
    }

    public static Tile getImageItemNoLoad(String name, Object target) {
        return obtain(name, true, false, target);
    }

    /**
     * Central lookup used by every getter. It routes special numeric ids, then tries the cache,
     * then the stores, and optionally queues a download. The returned Tile can be a still-loading
     * placeholder, so callers check its type before drawing it.
     */
    private static Tile obtain(String name, boolean fromStore, boolean load, Object target) {
        loadFlags = 0;
        String originalName = name;
        int numericId;
        // numeric ids below 2000 may be served by other image providers
        if ((numericId = BoardData.parseInt(name, -1)) >= 0 && numericId < 2000) {
            if (numericId >= 1000) {
                return BrainController.getSmileSprite(numericId);
            }

            if (numericId > 500) {
                return Colors.getSprite(numericId - 500);
            }
        }

        synchronized (resources) {
            String shortName;
            // Numeric names are used as they are, and other names lose their host, so "img_42" and
            // "img_ab/c" are the stored forms.
            if (numericId >= 0) {
                shortName = String.valueOf(numericId);
            } else {
                shortName = stripHost(name);
            }

            String key = "img_" + shortName;
            Tile tile;
            if ((tile = (Tile) resources.get(key)) == null) {
                if (fromStore) {
                    String storeName = stripHost(name);
                    Tile stored;
                    // Order: persistent store, then temporary store, then the bundled copy. Each
                    // hit is cached under the stripped name with a counted reference.
                    if ((stored = ImageStore.loadImage(storeName)) != null) {
                        setImage(storeName, stored);
                        return stored;
                    }

                    if ((tile = ImageStore.loadTempImage(storeName)) != null) {
                        setImage(storeName, tile);
                        return tile;
                    }

                    // The key "img_jar_" plus the unstripped name matches what readImages saves
                    // during the initial load, which is "img_jar_" plus the numeric id.
                    if (GameSettings.useStoredJarImages() && (tile = ImageStore.loadImage("img_jar_" + name)) != null) {
                        tile.setName(name);
                        setImage(name, tile);
                        return tile;
                    }
                }

                // The placeholder is cached straight away, so a repeated lookup returns the same
                // Tile instead of queueing a second download.
                if (load) {
                    Tile pending = enqueueTile(name, target, true);
                    setImage(stripHost(name), pending);
                    if (originalName.length() != name.length()) {
                        pending.setFallbackName(originalName);
                    }

                    return pending;
                }

                // Here tile is still null: a miss without load returns null.
                return tile;
            }

            // A cache hit counts a reference unless the Tile came from the bundle.
            if (!tile.isFromJar()) {
                addRef(key);
            }

            return tile;
        }
    }

    /**
     * A cached Animation works as a template. If it is ready, the caller gets its own copy built
     * by copyFrom. If it is still loading, a new download is queued and replaces the cached entry,
     * and the caller gets that new pending view.
     */
    public static Animation getView(int id) {
        Animation view;
        synchronized (resources) {
            if ((view = (Animation) resources.get("view_" + id)) != null) {
                if (view.isReady()) {
                    Animation copy = new Animation(id);
                    copy.copyFrom(view, true);
                    view = copy;
                } else {
                    view = null;
                }
            }

            if (view == null) {
                view = enqueueView(id);
                // Marked as cached and counted under "view_" plus the id, the same key the lookup
                // above reads.
                view.setCached(true);
                String key = "view_" + String.valueOf(id);
                resources.put(key, view);
                addRef(key);
            }
        }

        return view;
    }

    private static Tile enqueueTile(String name, Object target, boolean unused) {
        // New Tiles start as type 3. processResponse later sets 4 on success, 5 on a failed
        // download without a fallback, and 6 when decoding fails.
        Tile tile = new Tile(name, 3);
        tile.setHttpFirst(true);
        if (target != resources) {
            synchronized (priorityQueue) {
                priorityQueue.addElement(tile);
            }
        } else {
            synchronized (loadQueue) {
                loadQueue.addElement(tile);
            }
        }

        // This starts the download only if nothing is loading. Otherwise the tile waits until
        // processResponse pulls it from its queue.
        startNext(null);
        return tile;
    }

    private static Animation enqueueView(int id) {
        Animation view = new Animation(id);
        synchronized (loadQueue) {
            loadQueue.addElement(view);
        }

        startNext(null);
        return view;
    }

    /**
     * Texts are created with kind 1, the only kind takeLoadedText hands back.
     */
    public static ImageKey enqueueText(String url, int unused) {
        ImageKey text = new ImageKey(url, null, 1);
        synchronized (loadQueue) {
            loadQueue.addElement(text);
        }

        startNext(null);
        return text;
    }

    /**
     * Queues a multipart POST of the page's last action to url: "action", the action's arguments
     * ("label", "a".."e" from a button; "group", "item" and the picture as the file "file" from
     * ChunkData.store) and the page's form values. The reply comes back like a text.
     */
    public static ImageKey enqueueForm(String url, ChunkData page) {
        ImageKey text = new ImageKey(url, null, 1);
        byte[] data = page.getDispatchedData();
        String[] args = page.getDispatchedArgs();
        // Example: with no picture bytes and args {"x", null, "y"}, the fields sent are action,
        // label=x and b=y. A null argument is skipped, and arguments beyond the six names are
        // dropped.
        String[] names = data == null ? new String[] {"label", "a", "b", "c", "d", "e"} : new String[] {"group", "item"};
        Vector fields = new Vector();
        fields.addElement(new String[] {"action", page.getDispatchedAction()});
        for (int i = 0; i < args.length && i < names.length; i++) {
            if (args[i] != null) {
                fields.addElement(new String[] {names[i], args[i]});
            }
        }
        // Form values are copied as they are. startNext casts each one to a String pair, so each
        // one has to be a two-element String array.
        Vector values = page.getFormValues();
        for (int i = 0; i < values.size(); i++) {
            fields.addElement(values.elementAt(i));
        }
        // args needs at least one element, because its last one is read as the file name for the
        // picture part.
        forms.put(text, new Object[] {fields, data, args[args.length - 1]});
        synchronized (loadQueue) {
            loadQueue.addElement(text);
        }

        startNext(null);
        return text;
    }

    /**
     * Starts the next download. With a null argument the item comes from the priority queue, or
     * else from the ordinary queue. A non-null argument is restarted directly, which is how
     * processResponse retries a tile under its fallback name.
     */
    private static boolean startNext(Object next) {
        if (loading) {
            return false;
        }

        if (next == null) {
            // the priority queue is served before the ordinary queue
            synchronized (priorityQueue) {
                if (priorityQueue.isEmpty()) {
                    synchronized (loadQueue) {
                        if (loadQueue.isEmpty()) {
                            return false;
                        }

                        next = loadQueue.firstElement();
                        loadQueue.removeElementAt(0);
                    }
                } else {
                    next = priorityQueue.firstElement();
                    priorityQueue.removeElementAt(0);
                }
            }
        }

        if (next != null) {
            if (next instanceof Tile) {
                // Only the matching current field is set. processResponse has cleared the other
                // two before calling here.
                currentTile = (Tile) next;
            } else if (next instanceof Animation) {
                currentView = (Animation) next;
            } else if (next instanceof ImageKey) {
                currentText = (ImageKey) next;
            }
        }

        String url = null;
        int kind = 0;
        boolean fallback = false;
        boolean httpFirst = true;
        // The task kind is 1 for images, 2 for views and 3 for texts. Only image requests allow
        // fallback and honour the tile's http-first setting.
        if (currentTile != null) {
            url = resolveUrl(currentTile.getName());
            kind = 1;
            fallback = true;
            httpFirst = currentTile.isHttpFirst();
        } else if (currentView != null) {
            // The view id is appended straight onto objectUrl, which ends in "id=".
            url = objectUrl + currentView.getId();
            kind = 2;
        } else if (currentText != null) {
            url = currentText.getUrl();
            kind = 3;
            // The form entry is removed here so that it is posted only once. The file part is
            // added before the fields, and endMultipart closes the body.
            Object[] form = (Object[]) forms.remove(currentText);
            if (form != null) {
                Vector fields = (Vector) form[0];
                byte[] data = (byte[]) form[1];
                if (data != null) {
                    httpTask.addFile("file", (String) form[2], data);
                }
                for (int i = 0; i < fields.size(); i++) {
                    String[] field = (String[]) fields.elementAt(i);
                    httpTask.addField(field[0], field[1]);
                }
                httpTask.endMultipart();
            }
        }

        httpTask.setUrl(url);
        httpTask.setKind(kind);
        httpTask.setFallback(fallback);
        httpTask.startThread(httpFirst);
        loading = true;
        return true;
    }

    public static void addLoadFlags(int flags) {
        loadFlags |= flags;
    }

    /**
     * Polls the running task. When the task has finished, it stores the reply in the current item,
     * clears the current state and starts the next item. It returns whether a new request started.
     */
    private static boolean processResponse() {
        if (!loading) {
            return false;
        }

        if (httpTask.isFinished()) {
            int result = 0;
            byte[] data;
            if ((data = httpTask.takeResponse()) != null) {
                if (currentTile != null) {
                    try {
                        // The image is cached in memory and also saved under the stripped name,
                        // the same name obtain later looks for in the persistent or temporary
                        // store.
                        Image image = Image.createImage(data, 0, data.length);
                        currentTile.setImage(image);
                        currentTile.setType(4);
                        if (currentTile.isPersistent()) {
                            ImageStore.saveImage(stripHost(currentTile.getName()), data);
                        } else if (currentTile.isTemporary()) {
                            ImageStore.saveTemp(stripHost(currentTile.getName()), data);
                        }
                    } catch (Exception e) {
                        // Bytes that do not decode release the cache entry and mark the Tile as
                        // type 6, so holders of the Tile can see the failure.
                        releaseImage(currentTile.getName());
                        currentTile.setType(6);
                        Midlet.sout("resmng. error create image. url = " + currentTile.getName());
                    }
                } else if (currentView != null) {
                    currentView.setData(data);
                } else if (currentText != null) {
                    String text = ButtonHandler.bytesToString(data, 0, data.length);
                    currentText.setText(text);
                    loadedTexts.addElement(currentText);
                    Midlet.sout("resmng.end load text data, url = " + currentText.getUrl());
                }
            } else {
                result = 1;
                if (currentTile != null) {
                    String fallbackName;
                    // Example: tile "a" with fallback "b" fails. "a" is released and "b" is looked
                    // up without counting. If "b" is neither cached nor stored, the same Tile is
                    // renamed "b", its fallback is cleared, and it is requested at once. If that
                    // request also fails, it becomes type 5.
                    if ((fallbackName = currentTile.getFallbackName()) != null) {
                        releaseImage(currentTile.getName());
                        trackRefs = false;
                        Tile replacement = lookupImageItem(fallbackName, true, false);
                        trackRefs = true;
                        if (replacement == null) {
                            // retry the download under the fallback name
                            currentTile.setName(fallbackName);
                            currentTile.setFallbackName(null);
                            result = 2;
                        } else {
                            currentTile.copyFrom(replacement);
                        }
                    } else {
                        currentTile.setType(5);
                    }
                } else if (currentText != null) {
                    // A failed text is still queued, without its text set, so the waiting caller
                    // gets it back from takeLoadedText.
                    loadedTexts.addElement(currentText);
                }
            }

            loading = false;
            currentView = null;
            currentText = null;
            // For a retry currentTile is kept and passed to startNext directly, ahead of both
            // queues.
            if (result < 2) {
                currentTile = null;
            } else if (result == 2) {
                return startNext(currentTile);
            }

            return startNext(null);
        }

        return false;
    }

    /**
     * Empties only the ordinary queue and returns how many items were dropped. The placeholders
     * for those items stay in the cache unchanged.
     */
    public static int clearQueue() {
        int size;
        synchronized (loadQueue) {
            size = loadQueue.size();
            loadQueue.removeAllElements();
        }
        return size;
    }

    /**
     * Empties the priority queue, releasing one cached reference per queued Tile. The request in
     * flight is cancelled when its tile name matches a queued one.
     */
    public static void cancelPriority() {
        synchronized (priorityQueue) {
            while (!priorityQueue.isEmpty()) {
                String name = ((Tile) priorityQueue.firstElement()).getName();
                if (currentTile != null && currentTile.getName().equals(name)) {
                    httpTask.cancel();
                }

                releaseImage(name);
                priorityQueue.removeElementAt(0);
            }
        }
    }

    /**
     * Returns the oldest finished text of kind 1 and removes it, or null. The argument is not
     * used.
     */
    public static ImageKey takeLoadedText(int unused) {
        if (loadedTexts.isEmpty()) {
            return null;
        }

        int size = loadedTexts.size();
        for (int i = 0; i < size; i++) {
            ImageKey text = (ImageKey) loadedTexts.elementAt(i);
            if (1 == text.getKind()) {
                loadedTexts.removeElementAt(i);
                return text;
            }
        }

        return null;
    }

    /**
     * Called repeatedly: it flushes ImageStore's pending work, then polls the download and moves
     * the queues on.
     */
    public static boolean update() {
        ImageStore.processPending();
        return processResponse();
    }

    /**
     * Reduces a url to a cache name. "…/server_pics/ab/c.png" becomes "ab/c", and a url containing
     * "gamehost.example/" keeps only what follows it. Other names are returned unchanged. The
     * server_pics test runs first because that address also contains the plain host.
     */
    private static String stripHost(String url) {
        String result = url;
        String picsDir = "server_pics/";
        int index;
        if ((index = url.indexOf(picsDir)) >= 0) {
            if ((result = url.substring(index + picsDir.length())).endsWith(".png")) {
                result = result.substring(0, result.length() - 4);
            }
        } else {
            String host = "gamehost.example/";
            int hostIndex;
            if ((hostIndex = url.indexOf(host)) >= 0) {
                result = url.substring(hostIndex + host.length());
            }
        }

        return result;
    }

    /**
     * Reads a pack without ids, without caching and without progress. Outside loadResources
     * loadMode is 0, so every entry is decoded.
     */
    public static Image[] loadImages(String path, boolean unused) {
        InputStream stream = getInstance().getClass().getResourceAsStream(path);
        DataInputStream dataStream = new DataInputStream(stream);
        return readImages(dataStream, false, null, false);
    }

    /**
     * Uses the other pack layout: a count, then every size, then every body.
     */
    public static Image[] loadImagesFromPath(String path) {
        InputStream stream = getInstance().getClass().getResourceAsStream(path);
        Image[] images = readImageArray(new DataInputStream(stream));
        try {
            stream.close();
        } catch (IOException e) {
        }

        return images;
    }

    public static boolean isJarImagesStored() {
        return jarImagesStored;
    }

    /**
     * Pack layout: an int count, then for each image an optional int id when withIds is set, an
     * int size and size bytes. A read error ends the loop and returns the images decoded so far,
     * with nulls for the rest.
     */
    private static Image[] readImages(DataInputStream stream, boolean withIds, Hashtable cache, boolean reportProgress) {
        boolean canStore = GameSettings.canStoreJarImages();
        boolean useStored = GameSettings.useStoredJarImages();
        // During the initial load, older bundled copies are deleted before they are saved again.
        if (loadMode == modeInitial && canStore) {
            ImageStore.deleteImagesWithPrefix("img_jar_");
        }

        boolean hasSpace = ImageStore.hasSpace();
        if (loadMode == modeInitial) {
            jarImagesStored = canStore && hasSpace;
        }

        Image[] images = null;
        try {
            int count;
            images = new Image[count = stream.readInt()];
            for (int i = 0; i < count; i++) {
                int id;
                if (withIds) {
                    id = stream.readInt();
                } else {
                    id = -1;
                }

                int size = stream.readInt();
                // Images at indexes 7, 17, 27 and so on multiply GalaxyCanvas.checksum by their
                // byte size.
                if (i % 10 == 7) {
                    GalaxyCanvas.checksum *= (long) size;
                }

                // Covers ids 2 to 102 inclusive, the targets of getLowerImage (2 to 52) and
                // getUpperImage (54 to 102).
                boolean jarImage = id >= 2 && id < 53 || id == 53 || id >= 54 && id < 103;
                if (loadMode == modeInitial && jarImage) {
                    // With store space, the bytes are only saved and not decoded, so images[i]
                    // stays null and obtain later reads the image back from the store.
                    if (canStore && hasSpace) {
                        byte[] bytes = new byte[size];
                        stream.readFully(bytes, 0, size);
                        ImageStore.saveImage("img_jar_" + id, bytes);
                    } else if (!useStored) {
                        String name;
                        if (id >= 0) {
                            name = String.valueOf(id);
                        } else {
                            name = "unknown";
                        }

                        byte[] bytes = new byte[size];
                        stream.readFully(bytes, 0, size);
                        images[i] = Image.createImage(bytes, 0, size);
                        putImageUntracked(name, new Tile(name, images[i], 1), false);
                    } else {
                        stream.readFully(new byte[size]);
                    }
                } else {
                    byte[] bytes = new byte[size];
                    stream.readFully(bytes, 0, size);
                    images[i] = Image.createImage(bytes, 0, size);
                    if (cache != null) {
                        String name;
                        if (id >= 0) {
                            name = String.valueOf(id);
                        } else {
                            name = "unknown";
                        }

                        putImageUntracked(name, new Tile(name, images[i], 1), false);
                    }
                }

                if (reportProgress) {
                    GalaxyCanvas.progressBar.advance(1);
                }
            }
        } catch (IOException e) {
        }

        try {
            stream.close();
        } catch (IOException e) {
        }

        // Created after every pack read, whether or not the read succeeded.
        placeholderImage = Image.createImage(1, 1);
        return images;
    }

    public static void setRawIndex(int index) {
        rawIndex = index;
    }

    public static Image[] readImageArray(DataInputStream stream) {
        Image[] images = null;
        // Cleared on each call, so rawEntries only holds the raw entry from the latest pack.
        rawEntries.removeAllElements();

        try {
            int count;
            images = new Image[count = stream.readInt()];
            int[] sizes = new int[count];
            for (int i = 0; i < count; i++) {
                sizes[i] = stream.readInt();
            }

            for (int i = 0; i < count; i++) {
                byte[] bytes = new byte[sizes[i]];
                stream.readFully(bytes, 0, sizes[i]);
                // the entry at rawIndex is kept as raw bytes
                if (i != rawIndex) {
                    images[i] = Image.createImage(bytes, 0, sizes[i]);
                } else {
                    rawEntries.addElement(bytes);
                }

                GalaxyCanvas.progressBar.advance(1);
            }
        } catch (IOException ex) {
        }

        return images;
    }

    /**
     * The default id is read from memory only. Ids 1 to 49 shift up by 53, so 1 becomes 54 and 49
     * becomes 102, and they are fetched from the store or downloaded when missing.
     */
    public static Tile getUpperImage(int id) {
        if (id == defaultUpperId) {
            return findImageItem(id, false, false);
        }

        if (id > 0 && id <= 49) {
            id = id + 54 - 1;
        }

        return findImageItem(id, true, true);
    }

    /**
     * Like getUpperImage, but ids 1 to 51 shift up by 1 to land on 2 to 52.
     */
    public static Tile getLowerImage(int id) {
        if (id == defaultLowerId) {
            return findImageItem(id, false, false);
        }

        if (id > 0 && id <= 51) {
            id = id + 2 - 1;
        }

        return findImageItem(id, true, true);
    }

    /**
     * Does nothing for a null tile. The second argument is ignored.
     */
    public static void applyPlaceholder(Tile tile, int unused) {
        if (tile == null) {
            return;
        }

        tile.setImage(placeholderImage);
    }

    public static void drawImage(Graphics graphics, int x, int y, int anchor, int marker) {
        // Markers outside 0 to 7, and marker images that are not available, draw nothing.
        if (marker >= 0 && marker <= 7) {
            Image image;
            if ((image = getImage(markerImageBase + marker)) == null) {
                return;
            }

            graphics.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Numeric names below 2000 are returned as they are. Other names get ".png" when they contain
     * no dot, and the server_pics base when they do not start with "http". For example, "2500"
     * ends as that base followed by "2500.png", and stripHost turns this back into "2500".
     */
    public static String resolveUrl(String url) {
        int numericId;
        if ((numericId = BoardData.parseInt(url, -1)) != -1 && numericId < 2000) {
            return url;
        }

        if (url.indexOf(".") < 0) {
            url = url + ".png";
        }

        if (!url.startsWith("http")) {
            url = "http://images.gamehost.example/server_pics/" + url;
        }

        return url;
    }

    public static void setObjectUrl(String url) {
        objectUrl = url;
    }

    /**
     * A name with a slash is never numeric. One trailing underscore is dropped first, so "12_"
     * counts as numeric. The name has to be non-empty, because its last character is read.
     */
    public static boolean isNumericName(String name) {
        if (name.indexOf('/') >= 0) {
            return false;
        }

        int length = name.length();
        if (name.charAt(length - 1) == '_') {
            name = name.substring(0, length - 1);
        }

        return BoardData.parseInt(name, -1) != -1;
    }

    /**
     * With idCounter at 103, the ids come out as follows: toggleImageId=104, emoticonsId=105,
     * CHECKED_ID=116, UNCHECKED_ID=117, smallIconsId=130, blankImageId=135, largeIconsId=136,
     * rankIconsId=141, blinkImageId=146 up to loadingBackgroundId=150, tagImageId=156,
     * defaultUpperId=158, defaultLowerId=159 and markerImageBase=160.
     */
    public static void cinitclone() {
        idCounter = 103;
        baseId = 103;
        toggleImageId = nextId();
        emoticonsId = nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        CHECKED_ID = nextId();
        UNCHECKED_ID = nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        smallIconsId = nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        blankImageId = nextId();
        largeIconsId = nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        rankIconsId = nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        blinkImageId = nextId();
        blinkAltImageId = nextId();
        CHECKED_ALT_ID = nextId();
        UNCHECKED_ALT_ID = nextId();
        loadingBackgroundId = nextId();
        fourteenthSlotId = nextId();
        fifteenthSlotId = nextId();
        sixteenthSlotId = nextId();
        seventeenthSlotId = nextId();
        nextId();
        tagImageId = nextId();
        nineteenthSlotId = nextId();
        defaultUpperId = nextId();
        defaultLowerId = nextId();
        markerImageBase = nextId();
        // Reserves the eight marker ids 160 to 167, so afterMarkersId is 168.
        afterMarkersId = idCounter += 8;
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        resources = new Hashtable();
        loadQueue = new Vector();
        priorityQueue = new Vector();
        httpTask = new HttpTask();
        // View downloads append the numeric view id to this base.
        objectUrl = "http://api.gamehost.example/services/obj_scripts/get_obj_view.php?id=";
        loadedTexts = new Vector();
        forms = new Hashtable();
        modeNone = 0;
        modeInitial = 1;
        // Reset once every id has been assigned. Nothing after this point reads the counter.
        idCounter = 0;
        trackedKeys = new Vector();
        refCounts = new Vector();
        trackRefs = true;
        rawEntries = new Vector();
    }
}
