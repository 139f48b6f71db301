package bradavik.common.imageDownloader;

import bradavik.common.app.IAppServices;
import bradavik.common.location.Location;
import bradavik.common.thread.ITMDoRun;
import bradavik.common.thread.TMRunnable;
import bradavik.common.util.Images;

import com.sun.lwuit.Image;
import com.welrevia.dev.infra.app.IHttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class downloads the images from the network and sends them to the objects that requested them.
 */
public class ImageDownloader implements ITMDoRun {
	/**
	 * The scaled avatar icon cache size, the maximum number of scaled avatar icons that must not be exceeded.
	 */
	public static final int[] s_imgCacheStoreMaxSize = { 100, 30 };
	
	/** The image cache */
	private Hashtable[] s_imgCacheStore;
	
	/** Initial size of image cache */
	private static final int[] s_imgCacheStoreInitSize = { 200, 50 };

	/** Image cache size */	
	private int[] s_imgCacheStoreSize;

	/** The head of the linked list used to store except the image cache */
	private ImgWrapper[] s_imgCacheStoreHead;

	/** The tail of the linked list used to store except the image cache */
	private ImgWrapper[] s_imgCacheStoreTail;
	
	/**
	 * Image downloader singleton
	 */
	private static ImageDownloader m_instance;
	
	boolean m_receivedByServer = false;

	/**
	 * HTTP connection
	 */
	private IHttpConnection m_connection;

	/**
	 * List of the URLs to download.
	 */
	private Vector m_downloadQueue = new Vector();

	/**
	 * Used as a synchronisation lock.
	 */
	private Object lock = new Object();

	/**
	 * Thread used to download the images.
	 */
	private Thread m_thread;

	/**
	 * Whether the class is downloading the images.
	 */
	private boolean m_isRunning = false;

	/**
	 * The application services.
	 */
	private IAppServices m_appServices;
	
	/** Number of references to each cache store. */
	private int[] cashReferenceIndex;

	/**
	 * Constructor.
	 * 
	 * @param appServices
	 *            The application services.
	 */
	private ImageDownloader(IAppServices appServices) {
		m_appServices = appServices;
	}

	/**
	 * Returns the singleton ImageDownloader instance.
	 * 
	 * @param appServices
	 *            The application services.
	 * @return the singleton instance
	 */
	public static ImageDownloader getInstance(IAppServices appServices) {
		// The services passed on the first call are kept; later arguments are ignored.
		if (m_instance == null) {
			m_instance = new ImageDownloader(appServices);
		}

		return m_instance;
	}

	/**
	 * Returns the singleton ImageDownloader instance.
	 * 
	 * @return the singleton instance
	 */
	public static ImageDownloader getInstance() {
		// Returns null until getInstance(appServices) has run once.
		return m_instance;
	}

	/**
	 * updateCacheReferenceIndex is an index to establish whether there are markers that need the cached images.
	 * @param idxStore index of the cache store (0 or 1)
	 * @param addRef true if it is incremented, false if decremented
	 */
	public void updateCacheReferenceIndex(int idxStore, boolean addRef) {
		// Indexes outside 0..1 are ignored; the counts array is created lazily, so counts start at
		// zero.
		if(idxStore < 2 && idxStore >= 0) {
			if(cashReferenceIndex == null) {
				cashReferenceIndex = new int[2];
			}
			
			if(addRef) {
				cashReferenceIndex[idxStore]++;
			}
			else {
				// The count can drop below zero; cleanCache treats any value of zero or less as
				// unreferenced.
				cashReferenceIndex[idxStore]--;
			}
		}
	}

	/**
	 * This free not used resources of the downloaded images.
	 * The call is ignored if exist others references to the cache, example other markers visible on map.
	 * @param idxStore cache name
	 */
	public void cleanCache(int idxStore) {
		// If there are no markers on the map that reference the cache clean the cache
		if(s_imgCacheStore != null && s_imgCacheStore[idxStore] != null && idxStore < s_imgCacheStore.length) {
			// If no store was ever referenced the counts array is null and nothing is cleared.
			if(cashReferenceIndex != null && cashReferenceIndex[idxStore] <= 0) {
				s_imgCacheStore[idxStore].clear();
				s_imgCacheStore[idxStore] = null;
				s_imgCacheStoreHead[idxStore] = null;
				s_imgCacheStoreTail[idxStore] = null;
				s_imgCacheStoreSize[idxStore] = 0;
				cashReferenceIndex[idxStore] = 0;
			}
		}
	}
	
	/**
	 * Start the downloding thread.
	 */
	public void startDownload() {
		synchronized (lock) {
			// m_isRunning is set here and cleared by doRun; once the loop drains the queue the
			// thread ends, so later additions need this call again.
			if (!m_isRunning) {
				m_isRunning = true;
				m_thread = new Thread(new TMRunnable(0, this, null),
						"Image Downloader");
				m_thread.start();
			}
		}

	}
	
	/**
	 * stop downloading of images and free cached resources.
	 * @param listener IUrlImageBasedReciver
	 * @param idxStore index of the cache store
	 */
	public void stopDownloadAndCleanCach(IUrlImageBasedReciver listener, int idxStore) {
		// stop the download of images.
		stopDownload(listener);
		// free the previously downloaded and cached images if no one use them.
		updateCacheReferenceIndex(idxStore, false);
		// The decrement comes first so this caller's own reference no longer keeps the store
		// alive.
		cleanCache(idxStore);
	}

	/**
	 * Stop downloading the images.
	 * 
	 * @param listener
	 *            The listener.
	 */
	public void stopDownload(IUrlImageBasedReciver listener) {
		synchronized (lock) {
			int size = m_downloadQueue.size();

			if (size > 0) {
				Enumeration e = m_downloadQueue.elements();
				ImgWrapper current;
				// Matches are collected first and removed afterwards, because removing from the
				// Vector while enumerating it would skip elements; unused slots stay null.
				Object[] removeArr = new Object[size];

				int idx = 0;
				while (e != null && e.hasMoreElements()) {
					current = (ImgWrapper) e.nextElement();

					// Identity comparison, not equals.
					if (current.m_listener == listener) {
						removeArr[idx] = current;
						idx++;
					}
				}

				for (int i = 0; i < removeArr.length; i++) {
					if (removeArr[i] != null) {
						// removeElement matches through ImgWrapper.equals, so it removes the first
						// queued wrapper with the same URL.
						m_downloadQueue.removeElement(removeArr[i]);
					}
				}
			}
		}
	} // stopDownload

	/**
	 * Add a specific image in the download queue.
	 * 
	 * @param imgWrapper
	 *            The image wrapper.
	 */
	public void addToDownloadQueue(ImgWrapper imgWrapper) {
		synchronized (lock) {
			// contains uses ImgWrapper.equals, so a second wrapper for a URL already queued is
			// dropped together with its label and listener.
			if (!m_downloadQueue.contains(imgWrapper)) {
				m_downloadQueue.addElement(imgWrapper);
			}
		}
	}

	/**
	 * Add the list of specified location vector to the download queue.
	 * 
	 * @param locVec
	 *            The location vector.
	 * @param idxStore index of the cache store (0 or 1)
	 * @param listenner
	 *            The listener.
	 */
	public void addLocationsAndStartDownload(Vector locVec, int idxStore,
			IUrlImageBasedReciver listenner) {
		// The reference is counted before the checks below, so each call needs a matching
		// decrement even when nothing gets queued.
		updateCacheReferenceIndex(idxStore, true);
		// Only the first location's icon URL is checked; if it has none, nothing is queued.
		if (locVec != null && locVec.size() > 0
				&& ((Location) locVec.elementAt(0)).getIconImageUrl() != null) {
			String iconURL = null;
			Location loc;
			boolean hasNewAvatars = false;
			for (int i = 0; i < locVec.size(); i++) {
				loc = (Location) locVec.elementAt(i);

				iconURL = loc.getIconImageUrl();

				// getImage also moves a cache hit to the LRU head and may requeue a wrapper whose
				// image was evicted.
				if (iconURL != null && getImage(idxStore, iconURL) == null) {
					addToDownloadQueue(new ImgWrapper(iconURL, null, listenner,
							idxStore, true));
					hasNewAvatars = true;
				}
			}
			if (hasNewAvatars)
				startDownload();
		}
	}

	/**
	 * Main loop which downloads all the images added in the download queue.
	 * 
	 * @param id
	 *            TM own param
	 */
	@Override
	public void doRun(int id, Object refData) {
		ImgWrapper imgWrapper = null;
		Image img;
		Hashtable notifyDownloadFinishedList;
		boolean running;

		m_isRunning = true;
		notifyDownloadFinishedList = new Hashtable(5);
		// handle the first image in the queue
		do {
			// Make a copy of first element so that we could remove it from
			// queue while we are not in synch lock.
			synchronized (lock) {
				// Peek only: the wrapper stays queued during the download so addToDownloadQueue
				// keeps ignoring duplicates of it.
				if (m_downloadQueue.size() > 0) {
					imgWrapper = (ImgWrapper) m_downloadQueue.elementAt(0);
				}
			}

			// Wrappers with a negative store index are always fetched; indexed ones only while
			// they hold no image.
			if (imgWrapper != null && (imgWrapper.m_indStore < 0 || imgWrapper.m_img == null)) {
				// Download and set the image inside the image wrapper.
				
				img = null;
				// Try from the cache if is possible
				if (imgWrapper.m_indStore >= 0)
					img = getImageFromCash(imgWrapper.m_indStore,
							imgWrapper.m_url);

				// If cashed image was not found try from the network
				if (img == null) {
					// The network read runs outside the lock so adds and stops from other threads
					// are not held up.
					img = downloadImageAndInstall(imgWrapper.m_url);
				}

				// A failed download leaves the wrapper without an image; it is still removed from
				// the queue below and not retried.
				if (img != null && img.getImage() != null) {

					// Set the downloaded image inside the image wrapper.
					imgWrapper.m_img = img;

					// Make sure the image is scaled only once.
					if (imgWrapper.m_doScale)
						Images.scale(imgWrapper.m_img);

					// If wrapper is indexed put its image in the imageCache
					if (imgWrapper.m_indStore >= 0)
						putImage(imgWrapper.m_indStore, imgWrapper);

					// If label is set update the screen.
					if (imgWrapper.m_imgLabel != null)
						imgWrapper.m_imgLabel.setIcon(imgWrapper.m_img);
					if (imgWrapper.m_listener != null) {
						
						//call the listener immediately so that
						//the image shall be set on the corresponding view
						//right away as the image is downloaded
						if (imgWrapper.m_listener.shouldUpdateListenerOnFinished()) {
							if (imgWrapper.m_listener.onDownloaderFinished()) {								
							}
						}
						//do not call the listener here
						//call it when all images have been downloaded
						//so that it would perform redraw of all icons,
						//in case some of them were previously not quite initialized
						//the goal is to redraw only once, such that rendering performance is maintained
						else {
							// The Hashtable is used as a set keyed by listener, so each deferred
							// listener is notified once per drained queue.
							notifyDownloadFinishedList.put(imgWrapper.m_listener, imgWrapper.m_listener);
						}
					}
				}
			}

			synchronized (lock) {
				// Remove the first image so that we do not try to download
				// it again.
				if (imgWrapper != null)
					m_downloadQueue.removeElement(imgWrapper);

				// Decided under the same lock as additions, so anything queued before this point
				// keeps the loop running.
				running = m_isRunning = m_downloadQueue.size() > 0;
			}
			
			//finished downloading all icons
			//perform notification for the listeners which wanted update 
			if (!running) {
				// Deferred listeners are called only once the queue is empty.
				Enumeration listenners = notifyDownloadFinishedList.keys();
				while (listenners.hasMoreElements()) {	
					((IUrlImageBasedReciver) listenners.nextElement()).onDownloaderFinished();
				}
				//clear the table
				//so that in case more 
				//images are downloaded it would be start clear
				notifyDownloadFinishedList.clear();
			}
			
		} while (running);

		// Signal the Thread Manager that we are done.
		m_thread = null;
	}

	/**
	 * Add an image wrapper object in the cash with the url of the object as the
	 * key.
	 * 
	 * @param idxStore
	 *            - The store to put in (0 or 1)
	 * @param imgWrapper
	 *            - The Object containing the image
	 */
	private synchronized void putImage(int idxStore, ImgWrapper imgWrapper) {
		// doRun calls this only for indexes of zero or more, so this check limits the store to 0
		// or 1.
		if (idxStore < 2) {
			if (s_imgCacheStore == null) {
				s_imgCacheStore = new Hashtable[2];
			}

			// Initialise the cache the first time you put an element in.
			if (s_imgCacheStore[idxStore] == null) {
				s_imgCacheStore[idxStore] = new Hashtable(
						s_imgCacheStoreInitSize[idxStore]);
			}
			if (s_imgCacheStoreSize == null) {
				s_imgCacheStoreSize = new int[2];
			}

			// Make sure the cache size doesn't exceed the max size.
			if ((s_imgCacheStoreSize[idxStore] + 1) > s_imgCacheStoreMaxSize[idxStore]) {
				// Remove the tail from the cache (LRU).
				removeFromTail(idxStore);
				// Example: store 1 at its maximum of 30; the 31st put evicts the tail, count goes
				// 30, 29, then 30 again.
				s_imgCacheStoreSize[idxStore]--;
			}

			// Add the new img at the head of the cache.
			moveToHead(imgWrapper, idxStore);

			s_imgCacheStoreSize[idxStore]++;
			s_imgCacheStore[idxStore].put(imgWrapper.m_url, imgWrapper);
		}
	}

	/**
	 * Remove the tail from the cache (LRU).
	 * 
	 * @param idxStore
	 *            The store to remove the tail from
	 */
	private void removeFromTail(int idxStore) {
		// Make sure we don't try to remove the tail if it isn't set.
		if (s_imgCacheStoreTail != null && s_imgCacheStoreTail[idxStore] != null) {
			// Null out the image inside the imgWrapper.
			s_imgCacheStoreTail[idxStore].m_img = null;

			// The evicted wrapper stays in the Hashtable with a null image, so getImage later
			// finds it and requeues it; a tail with no predecessor keeps its place.
			if (s_imgCacheStoreTail[idxStore].m_prev != null) {
				ImgWrapper tmp = s_imgCacheStoreTail[idxStore];
				// Set the new tail of the cache.
				s_imgCacheStoreTail[idxStore] = s_imgCacheStoreTail[idxStore].m_prev;
				s_imgCacheStoreTail[idxStore].m_next = null;
				// Remove the set reference to the old tail in order to make it
				// eligible for garbage collection.
				tmp.m_prev = null;
				tmp.m_next = null;
			}
		}
	}

	/**
	 * Get the image from the cache if it was already downloaded and move it
	 * to the head of the LRU list.
	 * 
	 * @param idxStore
	 *            index of the cache store
	 * @param name
	 *            The image key.
	 * @return The image if available else return null.
	 */
	public synchronized Image getImage(int idxStore, String name) {
		if (s_imgCacheStore != null && idxStore < s_imgCacheStore.length
				&& s_imgCacheStore[idxStore] != null) {
			ImgWrapper imgWrapper = (ImgWrapper) s_imgCacheStore[idxStore].get(name);

			if (imgWrapper != null) {
				// Moved to the head even when its image has been evicted.
				moveToHead(imgWrapper, idxStore);

				// There's no known image data so try again.
				if (imgWrapper.m_img == null && imgWrapper.m_listener != null) {
					addToDownloadQueue(imgWrapper);
					startDownload();
				}

				return imgWrapper.m_img;
			}
		}

		return null;
	}

	/**
	 * Get the image from the cache if it was already downloaded.
	 * 
	 * @param idxStore
	 *            index of the cache store
	 * @param name
	 *            The image key.
	 * @return The image if available else return null.
	 */
	private Image getImageFromCash(int idxStore, String name) {
		Image img = null;
		if (s_imgCacheStore != null && idxStore < s_imgCacheStore.length
				&& s_imgCacheStore[idxStore] != null) {
			ImgWrapper imgWrapper = (ImgWrapper) s_imgCacheStore[idxStore].get(name);

			if (imgWrapper != null && imgWrapper.m_img != null) {
				img = imgWrapper.m_img;
			}
		}

		return img;
	}

	/**
	 * Set the image wrapper object as the head of the cache.
	 * 
	 * @param imgWrapper
	 *            The image wrapper to move to the head.
	 */
	private void moveToHead(ImgWrapper imgWrapper, int idxStore) {
		if (s_imgCacheStoreHead == null) {
			s_imgCacheStoreHead = new ImgWrapper[2];
		}
		if (s_imgCacheStoreTail == null) {
			s_imgCacheStoreTail = new ImgWrapper[2];
		}

		// Already the head: the list is left unchanged.
		if (imgWrapper != s_imgCacheStoreHead[idxStore]) {
			if (s_imgCacheStoreHead[idxStore] == null) {
				// It's the first image in the cache - setting head and tail to
				// the img.
				s_imgCacheStoreHead[idxStore] = imgWrapper;
				s_imgCacheStoreTail[idxStore] = imgWrapper;
			} else {
				// Removing the new head from it's current position (so that it
				// would be only one member in the list.

				if (imgWrapper == s_imgCacheStoreTail[idxStore]) {
					s_imgCacheStoreTail[idxStore] = imgWrapper.m_prev;
				}
				if (imgWrapper.m_prev != null) {
					// Unlink from the current position before relinking at the head.
					imgWrapper.m_prev.m_next = imgWrapper.m_next;
				}
				if (imgWrapper.m_next != null) {
					imgWrapper.m_next.m_prev = imgWrapper.m_prev;
				}

				// Set the old head as the next reference of the new head and
				// set the new head to be the head of the list.
				imgWrapper.m_next = s_imgCacheStoreHead[idxStore];
				imgWrapper.m_prev = null;
				// The old head is non-null in this branch.
				imgWrapper.m_next.m_prev = imgWrapper;

				s_imgCacheStoreHead[idxStore] = imgWrapper;
			}
		}
	}

	/**
	 * Downloads the image from the network and imports it into an image object.
	 * 
	 * @param url
	 *            The url to download the image from.
	 * @return The image or null if there was an error with the download.
	 */
	private Image downloadImageAndInstall(String url) {
		Image img = null;
		ByteArrayOutputStream byteArrOutputStream = null;
		boolean byteArrayStreamOpened = false;
		DataInputStream dataInputStream = null;

		if (url != null && url.length() != 0) {
			try {
				// The connection is kept in a field and replaced on every download.
				m_connection = m_appServices.getHttpConnection(url, 1, true);

				final int responsecode = m_connection.getResponseCode();

				// Any other status returns null without reading the body.
				if (responsecode == 200) {
					dataInputStream = new DataInputStream(m_connection.openInputStream());
					byteArrOutputStream = new ByteArrayOutputStream();
					byteArrayStreamOpened = true;
					// read bytes and write them to byte array output stream
					DataOutputStream dataOutput = new DataOutputStream(byteArrOutputStream);
					int bufferSize = 4096;
					byte[] workArray = new byte[bufferSize];
					// number of bytes read
					int readSize = 0;
					while (true) {
						// read bytes into workArray
						readSize = dataInputStream.read(workArray, 0, bufferSize);
						// read returns -1 at end of stream; zero also ends the loop here.
						if (readSize <= 0) {
							break;
						}
						// write bytes to the array
						dataOutput.write(workArray, 0, readSize);
					}
					
					// get the whole byte array
					byte[] bytes = byteArrOutputStream.toByteArray();
					byteArrOutputStream.reset();
					
					// at last get the image
					if (bytes != null) {
						img = Image.createImage(bytes, 0, bytes.length);
					}
				} // if resp == 200

			} // try
			catch (IOException e) {
				e.printStackTrace();
			} catch (SecurityException s) {
				s.printStackTrace();
			} catch (Throwable t) {
				// Any failure, including one while decoding the image, results in null.
				t.printStackTrace();
			} finally {

				if (dataInputStream != null) {
					try {
						dataInputStream.close();
					} catch (IOException e) {
					}
				}
				// The byte stream is created only for a 200 response, so the flag records whether
				// there is one to close.
				if (byteArrayStreamOpened) {
					try {
						byteArrOutputStream.close();
					} catch (IOException e) {
					}
				}
			}
		} // if url != null
		return img;
	} // download and install
	
	
} // class Image Downloader
