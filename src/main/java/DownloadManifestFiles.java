/*
 * Downloads a zip archive from a URL given on the command line and streams through its entries,
 * writing each entry whose name ends in manifest.mf (any case) below a target directory.
 * Extraction begins at the first entry whose name starts with a given prefix. Jar entries are read
 * recursively from the same stream, so manifests inside nested jars are extracted too, and every
 * write goes through one shared static buffer.
 */
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class downloads a zip file from a given URL and extracts all MANIFEST.MF files.
 */
public class DownloadManifestFiles {
	
	public static byte[] buffer = new byte[2*1024*1024];
	public static final void copyInputStream(InputStream in, OutputStream out)
		  throws IOException {
		int len;
		// On a ZipInputStream, read returns -1 at the end of the current entry, so this copies one
		// entry only.
		while ((len=in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}
		// Only the output is closed; closing the input would end the zip stream still needed for
		// later entries.
		out.close();
	}
	
	private static boolean staysInTargetDir(String entryName) {
		// Splits on both slash kinds, so "a/../b" or "a\..\b" yields a ".." part and is rejected.
		for (String part : entryName.split("[/\\\\]")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}
	
	public static final void main(String[] args){
		if (args.length!=3) {
			System.err.println("Usage: DownloadManifestFiles targetDir zipfileURL startEntryPrefix");
			System.err.println("Sample: DownloadManifestFiles d:\\user\\test\\europa\\manifests\\ajdt\\ \"http://downloads.example/tools/ajdt/33/update/ajdt_1.5M4_for_eclipse_3.3M4.zip\" \"\"");
			return;
		} // if
		try{
			String prefixDir = args[0];
			String startEntry = args[2];
			boolean start = false;
			// A lone backslash starts extraction at the first entry; an empty prefix does the
			// same, because every name starts with "".
			if (startEntry.equals("\\")) {
				start = true;
			}
			URL downloadURL = new URL(args[1]);
			URLConnection con = downloadURL.openConnection();
			InputStream inputStream = con.getInputStream();
			findAndExtractManifestFiles(prefixDir, startEntry, start, inputStream);
			inputStream.close();
		}
		catch(Exception ioe){
			ioe.printStackTrace();
		}
		
	}

	private static void findAndExtractManifestFiles(String prefixDir,
			String startEntry, boolean start, InputStream inputStream)
			throws IOException, FileNotFoundException {
		ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		while(zipInputStream.available()>-1){
			ZipEntry entry = zipInputStream.getNextEntry();
			if (entry==null) {
				System.out.println("End of zip file !");
				break;
			}
			String fileName = entry.getName();
			if (!start && fileName.startsWith(startEntry)) {
				start = true;
				System.out.println("Start extracting: "+fileName);
			}
			if (start) {
				if (!staysInTargetDir(fileName)) {
					System.out.println("Skipping: "+fileName);
				} else if (fileName.toLowerCase().endsWith("manifest.mf")) {
					// prefixDir is joined by plain concatenation, so it needs a trailing
					// separator, as in the usage sample.
					File file = new File(prefixDir + fileName);
					if (entry.isDirectory()) {
						file.mkdir();
					} else {
						File parent = file.getParentFile();
						if (parent!=null) {
							if (!parent.exists()) {
								parent.mkdirs();
							}
						}
						System.out.println("Extracting: "+file.getAbsolutePath());
						copyInputStream(zipInputStream,
			                  new BufferedOutputStream(new FileOutputStream(file)));
					}
				} else if(fileName.toLowerCase().endsWith(".jar")) {
					// Every dot in the name is replaced, so "lib/a.b.jar" is extracted below
					// prefixDir + "lib/a_b_jar/".
					System.out.println("Drill into: "+fileName);
					// nested jar is read from the same stream; a null start entry keeps that stream open
					findAndExtractManifestFiles(prefixDir + fileName.replace('.', '_') + '/', null, true, zipInputStream);
				}
			}
			zipInputStream.closeEntry();
		}
		// ZipInputStream.close also closes the stream it wraps, which is why only the top-level
		// call closes it.
		if (startEntry!=null) {
			zipInputStream.close();
		}
	}
}
