package unlimited.fc.client.transfer3;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.TransferClient;

public abstract class FileOperation<T> {

	public T execute(MultiClient multiClient,
			String target) throws IOException, unlimited.fc.logging.LogException {
		return this.applyToPath(multiClient, target, defaultPath(multiClient));
	}

	protected abstract String defaultPath(MultiClient client);

	public T applyToPath(MultiClient client, String path,
			String testKey) throws unlimited.fc.logging.LogException, IOException {
		Vector files = new Vector();
		files.add(path);
		return this.applyVectorWith(client, files, testKey);
	}

	public T applyToVector(MultiClient client,
			Vector paths) throws IOException, unlimited.fc.logging.LogException {
		
		return this.applyVectorWith(client, paths, defaultPath(client));
	}

	public T applyToListing(MultiClient client,
			FileListData paths) throws IOException, unlimited.fc.logging.LogException {
		return this.applyListingWith(client, paths, defaultPath(client));
	}

	public T applyListingWith(MultiClient multiClient,
			FileListData paths, String testKey) throws IOException, unlimited.fc.logging.LogException {
		return this.applyListingOptions(multiClient, paths, testKey, null, true);
	}

	public T applyVectorWith(MultiClient client, Vector testCase, String testPath)
			throws IOException, unlimited.fc.logging.LogException {

		 return this.applyVectorOptions(client, testCase, testPath, null, true);
	}

	public final T applyVectorOptions(MultiClient client, 
			Vector testCase, String testPath, String method, boolean common)
			throws IOException, unlimited.fc.logging.LogException {

		return this.applyListingOptions(client, 
		filterListing(client, testCase)
		, testPath, method, common);
	}

	// Keeps only the current listing's entries whose path, with or without a
	// leading "/", is in the given list.
	protected FileListData filterListing(MultiClient client, Vector testCase)
			throws IOException, unlimited.fc.logging.LogException {
		FileListData results = null;
		try {
			results = client.getDefaultSession().getFileList();
			FileListData clone = new FileListData();
			for (FileEntry testKey : results.getEntries()) {
				boolean bl = testCase.contains(testKey.getPath()) || testCase.contains("/" + testKey.getPath());
				if (!bl) {
					clone.add(testKey);
				}
			}
			results.removeAll(clone.getEntries());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return results;
	}

	public abstract T applyListingOptions(MultiClient client, FileListData listing, String testPath, String method,
			boolean common) throws IOException, unlimited.fc.logging.LogException;

	public T applyToFilePath(MultiClient client, String file) throws IOException, unlimited.fc.logging.LogException {
		return this.applyToFileNamed(client, new File(file), null);
	}

	public T applyToFile(MultiClient client, File file) throws IOException, unlimited.fc.logging.LogException {
		return this.applyToFileNamed(client, file, null);
	}

	public T applyToFileNamed(MultiClient client, File file, String testPath)
			throws unlimited.fc.logging.LogException, IOException {
		Vector files = new Vector();
		files.add(file);
		return this.applyToEntriesWith(client, files, testPath);
	}

	public T applyToNamedFile(MultiClient client, File file, String testPath, String method)
			throws unlimited.fc.logging.LogException, IOException {
		Vector files = new Vector();
		files.add(file);
		return this.applyToEntriesOptions(client, files, testPath, method);
	}

	public T applyToEntries(MultiClient client,
			Vector files) throws IOException, unlimited.fc.logging.LogException {
		return this.applyToEntriesWith(client, files, null);
	}

	public T applyToEntriesWith(MultiClient client,
			Vector files, String testKey) throws IOException, unlimited.fc.logging.LogException {
		return this.applyToEntriesOptions(client, files, testKey, null);
	}

	public T applyToEntriesOptions(MultiClient client,
			Vector files, String testKey, String method) throws IOException, unlimited.fc.logging.LogException {
		return this.applyToList(client, files, testKey, method, true);
	}

	public abstract T applyToList(MultiClient client, List files, String testKey, String method, boolean common)
			throws unlimited.fc.logging.LogException, IOException;

	public T applyToFileWith(MultiClient client, File file, String testKey)
			throws unlimited.fc.logging.LogException, IOException {
		return this.applyToFileOptions(client, file, testKey, null);
	}

	public abstract T applyToFileOptions(MultiClient session, File file, String testPath, String method)
			throws unlimited.fc.logging.LogException, IOException;

	// Describes local files as a listing of entries.
	protected FileListData buildListing(Vector paths) {
		FileListData results = new FileListData();
		for (File testOp : (Vector<File>) paths) {
			String testPath = testOp.getAbsolutePath();
			long size = testOp.length();
			long timestamp = testOp.lastModified();
			int kind = testOp.isDirectory() ? FileEntry.KIND_DIRECTORY : FileEntry.KIND_FILE;
			FileEntry entry = new FileEntry(testPath, size, timestamp, kind);
			results.add(entry);
		}
		return results;
	}

	public T applyOperation(MultiClient client, TransferClient client2, String testOp, String testCase)
			throws unlimited.fc.logging.LogException, IOException, Exception {
		List<String> testPaths = new ArrayList<String>();
		List<String> testUrls = new ArrayList<String>();
		testPaths.add(testOp);
		testUrls.add(testCase);
		return this.applyOperationLists(client, client2, testPaths, testUrls);
	}

	public abstract T applyOperationLists(MultiClient client, TransferClient sill, List<String> testPath, List<String> testOp)
			throws unlimited.fc.logging.LogException, IOException, Exception;

	public abstract T applyToEntry(MultiClient client, FileEntry entry, String testPath, String method);
}
