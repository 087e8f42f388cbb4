/*
 * Finds readable storage roots for scanning. Each locator fills a queue of canonical, readable,
 * distinct directories in its constructor. The sources are fixed candidate paths, the app's
 * external files dirs traced up to their volume root, or the system storage_list resource. refresh
 * then drops entries that reach the same storage, by writing and probing .scanmark marker files.
 */
package com.fenremex.security.core;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import org.xmlpull.v1.XmlPullParserException;

public class StorageLocator
{

	/**
	 * Climbs from the file through its parents while each parent reports the same total space, and
	 * returns the topmost directory on that volume. For example, an app files dir on a card stops
	 * at the card's mount directory when the parent above it reports a different size. Returns
	 * null for null input.
	 */
	public static String getStorageRoot(File anyFile)
	{
		if (anyFile != null)
		{
			long baseSize = anyFile.getTotalSpace();
			File f = anyFile;
			File parent;
			while ((parent = f.getParentFile()) != null && parent.getTotalSpace() == baseSize)
			{
				f = parent;
			}

			return f.getAbsolutePath();
		}

		return null;
	}

	public static void addIfReadable(Queue<File> queue, File path)
	{
		try
		{
			// The canonical form resolves symbolic links, so aliases compare equal in the
			// duplicate check. On IOException the original path is kept; a null path stays null
			// and is skipped below.
			path = path.getCanonicalFile();

		}
		catch (IOException e)
		{
		}
		catch (NullPointerException e)
		{
		}

		// Check if accessible
		if (path != null && path.exists() && path.canRead() && !queue.contains(path))
		{
			queue.offer(path);
		}
	}

	public abstract static class BaseLocator
	{
		protected Queue<File> locations;
		protected Context context;

		public BaseLocator(Context context)
		{
			locations = new LinkedList<File>();
			this.context = context;
		}

		public Queue<File> getLocations()
		{
			return locations;
		}

		/**
		 * Deletes the marker in every location and blacklist entry, then walks the same list in
		 * order, creating markers. When a marker already exists, an earlier entry reached the same
		 * directory, so the current entry is removed from locations. For example, with two paths
		 * pointing at one card, the first creates the marker and the second finds it and is
		 * dropped. Markers stay on storage afterwards.
		 */
		public void refresh(Queue<File> blacklist)
		{
			// Marker files reveal paths that lead to the same storage
			Queue<File> bl = new LinkedList<File>(locations);
			bl.addAll(blacklist);

			for (File f : bl)
			{
				new File(f.getAbsolutePath() + File.separator + ".scanmark").delete();
			}

			for (File f : bl)
			{
				File dummy = new File(f.getAbsolutePath() + File.separator + ".scanmark");
				if (dummy.exists())
				{
					locations.remove(f);
				}
				else
				{
					try
					{
						// A failed marker creation is ignored, so a later alias of this directory
						// will not be detected.
						dummy.createNewFile();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
	}

	public static class FixedPathLocator extends BaseLocator
	{
		public FixedPathLocator(Context context)
		{
			super(context);

			// Candidates that do not exist or cannot be read are filtered out by addIfReadable.
			String[] paths = new String[] { "/storage/sdcard1/", "/mnt/sdcard2/", "/mnt/extSdCard/" };

			// Standard storage at first
			StorageLocator.addIfReadable(locations, Environment.getExternalStorageDirectory());

			File path;
			for (String p : paths)
			{
				path = new File(p);
				StorageLocator.addIfReadable(locations, path);
			}
		}
	}

	public static class ExternalDirsLocator extends BaseLocator
	{
		private File[] externalDirs;

		public ExternalDirsLocator(Context context)
		{
			super(context);

			// ContextCompat returns one app-specific directory per storage volume; an entry can be
			// null when a volume is unavailable, hence the null check below.
			externalDirs = ContextCompat.getExternalFilesDirs(context, null);

			for (File dir : externalDirs)
			{
				if (dir != null)
				{
					String path = StorageLocator.getStorageRoot(dir);
					// Roots that resolve to / are skipped.
					if (path != null && !path.equals("/"))
					{
						StorageLocator.addIfReadable(locations, new File(path));
					}
				}
			}

			// Primary external storage is the fallback when no volume root was usable.
			if (locations.isEmpty())
			{
				StorageLocator.addIfReadable(locations, Environment.getExternalStorageDirectory());
			}
		}

		/**
		 * Rebuilds the list from externalDirs instead of probing markers. A dir under a blacklist
		 * entry's path adds that entry in place of its computed root, so a blacklist entry
		 * /storage/ABCD covers /storage/ABCD/Android/data/pkg/files.
		 */
		@Override
		public void refresh(Queue<File> blacklist)
		{
			locations.clear();

			boolean found;
			for (File dir : externalDirs)
			{

				if (dir != null)
				{
					found = false;
					for (File file : blacklist)
					{
						if (dir.getAbsolutePath().startsWith(file.getAbsolutePath()))
						{
							StorageLocator.addIfReadable(locations, file);
							found = true;
							break;
						}
					}

					if (!found)
					{
						String path = StorageLocator.getStorageRoot(dir);
						if (path != null && !path.equals("/"))
						{
							StorageLocator.addIfReadable(locations, new File(path));
						}
					}
				}
			}

			if (locations.isEmpty())
			{
				StorageLocator.addIfReadable(locations, Environment.getExternalStorageDirectory());
			}
		}
	}

	public static class StorageListLocator extends BaseLocator
	{

		public StorageListLocator(Context context) throws IOException, XmlPullParserException
		{
			super(context);
			
			// Standard storage at first
			StorageLocator.addIfReadable(locations, Environment.getExternalStorageDirectory());

			// Get storage mount points from file
			int resource = Resources.getSystem().getIdentifier("storage_list", "xml", "android");

			// The storage_list XML is looked up among the framework resources; the mountPoint
			// attribute of each storage tag is added if readable.
			XmlResourceParser strXml = context.getResources().getXml(resource);
			int eventType = strXml.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT)
			{
				// getName is null for events that are not tags, so the null check guards the name
				// comparison.
				String name = strXml.getName();
				if (name != null && eventType == XmlResourceParser.START_TAG && name.equalsIgnoreCase("storage"))
				{
					String path = null;
					for (int i = 0; i < strXml.getAttributeCount(); i++)
					{
						name = strXml.getAttributeName(i);
						if (name != null)
						{
							if (name.equalsIgnoreCase("mountPoint"))
							{
								path = strXml.getAttributeValue(i);
								break;
							}
						}
					}

					if (path != null)
					{
						File dir = new File(path);
						StorageLocator.addIfReadable(locations, dir);
					}
				}

				eventType = strXml.next();
			}
			strXml.close();
		}
	}
}
