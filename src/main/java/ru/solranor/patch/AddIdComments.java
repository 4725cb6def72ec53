/*
 * Annotates smali files in a decoded app directory with resource names read from
 * res/values/public.xml. patch reads public.xml into a list of type/name/id entries, then walks,
 * recursively, each top-level folder whose name starts with "smali". It submits one task per
 * .smali file to an eight-thread pool. Each task rewrites its file in place, appending " #
 * @type/name" after a matching id, and counts the files it changed. The static fields hold the
 * state of a single run and are shared by all tasks, so patch sets them before any task is
 * submitted.
 */
package ru.solranor.patch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddIdComments implements Runnable {
	private File mFile;

	private static final int THREADS = 8;

	/**
	 * subLength is the length of the decoded directory's absolute path and is used to print paths
	 * relative to it; totalSmali counts rewritten files and is incremented only under the class
	 * lock.
	 */
	private static int subLength = 0, totalSmali = 0;
	private static FileFilter dirFilter;
	private static ExecutorService mThreadService;
	private static FilenameFilter smaliFilter;
	private static List<PublicItem> publicList;

	public AddIdComments() {

	}

	public AddIdComments(File file) {
		mFile = file;
	}

	/**
	 * 3723004 ms gives "01:02:03.004". Hours wrap at 24.
	 */
	private static String formatTime(long ms) {
		long millis = ms % 1000;
		long second = (ms / 1000) % 60;
		long minute = (ms / (1000 * 60)) % 60;
		long hour = (ms / (1000 * 60 * 60)) % 24;
		return String.format("%02d:%02d:%02d.%03d", hour, minute, second, millis);
	}

	public static void main(String[] args) {
		if ((args == null) || (args.length < 2)) {
			System.out.println("\tInvalid arguments, exit!");
			System.exit(1);
		} else {
			// args[0] is the decoded directory; args[1] is passed as apkFileFolder, which patch
			// does not read, and the other two parameters are null.
			patch(null, args[1], args[0], null);
			System.exit(0);
		}
	}

	private static List<PublicItem> parsePublic(File xml) {
		List<PublicItem> list = new ArrayList<>();
		if ((xml != null) && xml.exists()) {
			List<String> publicArray = readToArray(xml);
			// Attributes must appear in the order type, name, id, separated by whitespace, or the
			// line is skipped; only the first match on each line is taken.
			Pattern resource = Pattern.compile("type=\"([^\"]+)\"\\s+name=\"([^\"]+)\"\\s+id=\"([^\"]+)\"");
			for (String item : publicArray) {
				Matcher ma = resource.matcher(item);
				if (ma.find()) {
					list.add(new PublicItem(ma.group(1), ma.group(2), ma.group(3)));
				}
			}
		}
		return list;
	}

	public static void patch(String unknownParam, String apkFileFolder, String inputPath, String unknownParam3) {
		File decodedDir = new File(inputPath);
		// Lets run strip the prefix: with "/work/app" (9 chars), "/work/app/smali/A.smali" prints
		// as "/smali/A.smali".
		subLength = decodedDir.getAbsolutePath().length();
		totalSmali = 0;
		File publicXml = new File(inputPath + "/res/values/public.xml");
		if (!publicXml.exists()) {
			System.out.println("\tFile \"public.xml\" not found, exit!");
			System.exit(1);
		} else {
			System.out.println("\tParse \"public.xml\" file...");
			publicList = parsePublic(publicXml);
			if (publicList.isEmpty()) {
				System.out.println("\tPublic items not found, exit!");
				System.exit(1);
			} else {
				System.out.println("\tFound " + publicList.size() + " public items.");
				dirFilter = new DirectoryFilter();
				smaliFilter = new SmaliFilter();
				long start = System.currentTimeMillis();
				mThreadService = Executors.newFixedThreadPool(THREADS);
				startReplacing(decodedDir);
				// shutdown lets queued tasks finish but accepts no new ones, so it must follow
				// startReplacing, which submits every task.
				mThreadService.shutdown();
				// Wait until all submitted smali files are processed; stop waiting if interrupted
				try {
					while (!mThreadService.awaitTermination(1, TimeUnit.SECONDS)) {}
				} catch (InterruptedException e) {}
				System.out.println("\t");
				System.out.println("\tProcessed smali files: " + totalSmali + ".");
				System.out.println("\tTime spent: " + formatTime(System.currentTimeMillis() - start));
			}
		}
	}

	/**
	 * Returns true only if at least one line changed and the file was rewritten; exceptions and
	 * OutOfMemoryError are printed and give false. Lines are rejoined with "\n" and no newline is
	 * added after the last line.
	 */
	private static boolean readAndReplace(File file) {
		FileInputStream fis = null;
		BufferedReader br = null;
		try {
			StringBuilder sb = new StringBuilder();
			fis = new FileInputStream(file);
			br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			String line;
			boolean changeString = false;
			int i = 0;
			while (true) {
				line = br.readLine();
				if (line == null) {
					break;
				}
				if (i > 0) {
					sb.append("\n");
				}
				// The first item in list order whose id occurs anywhere in the line wins, and
				// every occurrence of that id in the line is replaced. For example, with item
				// attr/foo and id 0x7f010001, "const v0, 0x7f010001" becomes "const v0, 0x7f010001
				// # @attr/foo". The match is a plain substring test, so an id inside a longer
				// literal also matches.
				for (PublicItem item: publicList) {
					String id = item.id();
					if (line.indexOf(id) >= 0) {
						line = line.replace(id, id + " # @" + item.type() + "/" + item.name());
						if (!changeString) {
							changeString = true;
						}
						break;
					}
				}
				sb.append(line);
				i++;
			}
			// Files with no matching id are not written.
			if (changeString) {
				writeToFile(file, sb.toString());
			}
			return changeString;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {}
		}
		return false;
	}

	private static List<String> readToArray(File file) {
		List<String> content = new ArrayList<>();
		FileInputStream fis = null;
		BufferedReader br = null;
		try {
			fis = new FileInputStream(file);
			br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			String line;
			while (true) {
				line = br.readLine();
				if (line == null) {
					break;
				}
				content.add(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {}
		}
		return content;
	}

	private static void replacer(File dir) {
		// Files in this directory are queued before its subdirectories are walked, so tasks may
		// already be running while the walk continues.
		File smaliFiles[] = dir.listFiles(smaliFilter);
		File subDirs[] = dir.listFiles(dirFilter);
		if (smaliFiles != null) {
			for (int i = 0; i < smaliFiles.length; i++) {
				mThreadService.submit(new AddIdComments(smaliFiles[i]));
			}
		}
		if (subDirs != null) {
			for (int i = 0; i < subDirs.length; i++) {
				replacer(subDirs[i]);
			}
		}
	}

	private static void startReplacing(File dir) {
		System.out.println("\tSearch smali files...");
		File dirs[] = dir.listFiles(dirFilter);
		if (dirs != null) {
			for (int i = 0; i < dirs.length; i++) {
				File subDir = dirs[i];
				// Only directories directly under the root whose names start with "smali" (for
				// example "smali" or "smali_classes2") are searched; .smali files in the root
				// itself are never visited.
				if (subDir.getName().startsWith("smali")) {
					replacer(subDir);
				}
			}
		}
	}

	/**
	 * Overwrites f with the UTF-8 bytes of text; failures are printed and not reported to the
	 * caller.
	 */
	private static void writeToFile(File f, String text) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			fos.write(text.getBytes("UTF-8"));
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {}
			}
		}
	}

	@Override
	public void run() {
		if (readAndReplace(mFile)) {
			// Several pool threads may finish at once, so the shared counter is incremented under
			// the class lock.
			synchronized (AddIdComments.class) {
				totalSmali++;
			}
			System.out.println("\tProcessed \"" + mFile.getAbsolutePath().substring(subLength) + "\"");
		}
	}

	private static class PublicItem {
		/**
		 * itemId holds the id attribute text exactly as written in public.xml and is matched
		 * literally.
		 */
		private String type, name, itemId;

		public PublicItem(String type, String name, String itemId) {
			this.name = name;
			this.type = type;
			this.itemId = itemId;
		}

		public String id() {
			return itemId;
		}

		public String name() {
			return name;
		}

		public String type() {
			return type;
		}
	}

	static class DirectoryFilter implements FileFilter {
		@Override
		public boolean accept(File path) {
			return path.isDirectory();
		}
	}

	static class SmaliFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(".smali");
		}
	}

}
