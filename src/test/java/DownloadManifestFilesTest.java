/*
 * Tests DownloadManifestFiles.main by zipping name/content pairs in memory, writing the zip to a
 * temporary file and passing its file URL with a target directory and a start-entry prefix. Each
 * test then reads or checks files under that target. Together they show that extraction skips
 * entries before the start prefix and keeps only manifest entries, matched regardless of case.
 * They also show that nested jars unpack into a directory, that entries resolving outside the
 * target are dropped, and that a wrong argument count writes nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadManifestFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Zip of name/content pairs; a byte[] content is stored as it is, a String as its bytes. */
	private static byte[] zip(Object... namesAndContents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndContents.length; i += 2) {
			zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
			Object content = namesAndContents[i + 1];
			// A byte[] content lets a whole zip become an entry, as the nested jar test needs.
			zip.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes("UTF-8"));
			zip.closeEntry();
		}
		// Closing writes the zip's central directory; without it the returned bytes would not be a
		// readable archive.
		zip.close();
		return bytes.toByteArray();
	}

	private String fileURL(byte[] zip) throws IOException {
		File zipFile = tmp.newFile();
		Files.write(zipFile.toPath(), zip);
		return zipFile.toURI().toString();
	}

	private String run(byte[] zip, String startEntryPrefix) throws IOException {
		// Each prefix gets its own directory via its hash, for example "" gives out0, "\\" gives
		// out92 and "b/" gives out3085, so repeated runs in one test do not mix output. The
		// trailing slash lets asserts append entry paths directly.
		String target = new File(tmp.getRoot(), "out" + startEntryPrefix.hashCode()).getPath() + "/";
		DownloadManifestFiles.main(new String[] {target, fileURL(zip), startEntryPrefix});
		return target;
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	@Test
	public void extractsManifestsFromStartEntryOn() throws IOException {
		byte[] zip = zip("a/META-INF/MANIFEST.MF", "A", "b/META-INF/MANIFEST.MF", "B",
				"b/readme.txt", "text", "c/meta-inf/manifest.mf", "C");
		String target = run(zip, "b/");
		assertFalse(new File(target + "a/META-INF/MANIFEST.MF").exists());
		assertEquals("B", read(target + "b/META-INF/MANIFEST.MF"));
		assertFalse(new File(target + "b/readme.txt").exists());
		assertEquals("C", read(target + "c/meta-inf/manifest.mf"));
		// Both prefixes make extraction begin at the first entry.
		for (String startAtOnce : new String[] {"", "\\"}) {
			assertEquals("A", read(run(zip, startAtOnce) + "a/META-INF/MANIFEST.MF"));
		}
	}

	@Test
	public void drillsIntoNestedJarAndGoesOn() throws IOException {
		byte[] jar = zip("META-INF/MANIFEST.MF", "inner");
		String target = run(zip("plugins/inner.jar", jar, "z/META-INF/MANIFEST.MF", "after"), "");
		// The nested jar's entries land under a directory named after the jar, with "." replaced
		// by "_".
		assertEquals("inner", read(target + "plugins/inner_jar/META-INF/MANIFEST.MF"));
		assertEquals("after", read(target + "z/META-INF/MANIFEST.MF"));
	}

	@Test
	public void skipsEntriesLeavingTargetDir() throws IOException {
		String target = run(zip("../evil/META-INF/MANIFEST.MF", "evil", "x/../../MANIFEST.MF", "evil"), "");
		assertFalse(new File(tmp.getRoot(), "evil").exists());
		assertFalse(new File(tmp.getRoot(), "MANIFEST.MF").exists());
		// With every entry skipped, not even the target directory is created.
		assertFalse(new File(target).exists());
	}

	@Test
	public void otherThanThreeArgumentsWritesNothing() throws IOException {
		String url = fileURL(zip("META-INF/MANIFEST.MF", "M"));
		String target = tmp.getRoot().getPath() + "/out/";
		DownloadManifestFiles.main(new String[] {target, url});
		DownloadManifestFiles.main(new String[] {target, url, "", "extra"});
		assertFalse(new File(target).exists());
	}
}
