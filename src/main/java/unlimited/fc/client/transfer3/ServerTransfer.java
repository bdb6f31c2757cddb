package unlimited.fc.client.transfer3;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Vector;

import unlimited.fc.client.transfer2.TransferSession;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.TransferClient;
import unlimited.fc.client.transfer2.TransferModel;
import unlimited.fc.logging.LogException;

public class ServerTransfer extends RemoteSession {
    protected ServerTransfer(RemoteSession disconnectSession) {
        super(disconnectSession);
    }

    @Override
    protected void onRefresh() {
        new AltTransfer(this).onRefresh();
    }


    @Override
    protected void onPause() {
        new QueuedTransfer2(this).onPause();
    }


    @Override
    protected TransferModel download(String text) throws IOException, LogException {
        return new TransferFactory().execute(connection, text);
    }


    @Override
    protected TransferModel download(String path1, String path2) throws LogException, IOException {
        return new TransferFactory().applyToPath(connection, path1, path2);
    }

    @Override
    protected TransferModel download(Vector uris) throws IOException, LogException {
        return new TransferFactory().applyToVector(connection, uris);
    }


    @Override
    protected TransferModel upload(FileListData localList) throws IOException, LogException {
        return new TransferFactory().applyToListing(connection, localList);
    }


    @Override
    protected TransferModel loadItemWithOptions(FileListData localList, String remotePath, String subdirectory, boolean checked) throws IOException, LogException {
        return new TransferFactory().applyListingOptions(connection, localList, remotePath, subdirectory, checked);
    }

    @Override
    protected TransferModel loadListWithKey(Vector files, String remotePath) throws IOException, LogException {
        return new TransferFactory().applyVectorWith(connection, files, remotePath);
    }

    @Override
    protected TransferModel loadListWithOptions(Vector files, String remotePath, String subdirectory, boolean checked) throws IOException, LogException {
        return new TransferFactory().applyVectorOptions(connection, files, remotePath, subdirectory, checked);
    }


    @Override
    protected TransferModel upload(FileEntry remoteFile, String remotePath, String subdirectory) throws LogException, IOException {
        return new TransferFactory().applyToEntry(connection, remoteFile, remotePath, subdirectory);
    }

    @Override
    protected TransferModel upload(String remotePath) throws IOException, LogException {
        return new TransferFactory().applyToFilePath(connection, remotePath);
    }

    @Override
    protected TransferModel upload(File localFile) throws IOException, LogException {
        return new TransferFactory().applyToFile(connection, localFile);
    }

    @Override
    protected TransferModel uploadFile(File localFile, String remoteFile) throws LogException, IOException {
        return new TransferFactory().applyToFileNamed(connection, localFile, remoteFile);
    }

    @Override
    protected TransferModel download(File localFile, String remoteFile, String checked) throws LogException, IOException {
        return new TransferFactory().applyToNamedFile(connection, localFile, remoteFile, checked);
    }

    @Override
    protected TransferModel upload(File localFile, String remotePath) throws LogException, IOException {
        return new TransferFactory().applyToFileWith(connection, localFile, remotePath);
    }

    @Override
    protected TransferModel upload(File localFile, String remoteFile, String subdirectory) throws LogException, IOException {
        return new TransferFactory().applyToFileOptions(connection, localFile, remoteFile, subdirectory);
    }

    @Override
    protected TransferModel upload(Vector files) throws IOException, LogException {
        return new TransferFactory().applyToEntries(connection, files);
    }

    @Override
    protected TransferModel download(Vector files, String remotePath) throws IOException, LogException {
        return new TransferFactory().applyToEntriesWith(connection, files, remotePath);
    }

    @Override
    protected TransferModel upload(Vector files, String remotePath, String subdirectory) throws IOException, LogException {
        return new TransferFactory().applyToEntriesOptions(connection, files, remotePath, subdirectory);
    }

    @Override
    protected TransferModel uploadList(List files, String remotePath, String subdirectory, boolean checked) throws IOException, LogException {
        return new TransferFactory().applyToList(connection, files, remotePath, subdirectory, checked);
    }

    @Override
    protected TransferModel transfer(TransferClient fileClient, String requestText, String requestInitial) throws LogException, IOException, Exception {
        return new TransferFactory().applyOperation(connection, fileClient, requestText, requestInitial);
    }

    @Override
    protected TransferModel transfer(TransferClient client, List<String> localFiles, List<String> remoteFiles) throws LogException, IOException, Exception {
        return new TransferFactory().applyOperationLists(connection, client, localFiles, remoteFiles);
    }

    @Override
    protected void applyRequest(TransferTask request, TransferSession client) throws LogException, IOException {
        new QueuedTransfer(this).applyRequest(request, client);
    }


    /**
     * Cancel rateTimer
     * @param client session
     */
    @Override
    protected void onRequest(TransferSession client) {
        new QueuedTransfer2(this).onRequest(client);
    }

    @Override
    protected String getRemoteText(String text) throws IOException, LogException {
        TransferSession client = connection.getDefaultSession();
        String s = client.getRemoteText(text);
        try {
            client.disconnect();
        } catch (Exception exception) {
        }
        return s;
    }

    @Override
    protected void onResume() {
        new StreamTransfer.StreamTransferBase(this).onResume();
    }

    @Override
    protected void applyPair(TransferModel task, TransferSession session, TransferTask pair) {
        connection.handleTransferResult(task, session, pair);
    }

    @Override
    protected void setTransferSettings(String host, String username, int port, long segment, long part, int poll, int timeout, int limit, int period) throws LogException, IOException, NoSuchAlgorithmException {
        new QueuedTransfer(this).setTransferSettings(host, username, port, segment, part, poll, timeout, limit, period);
    }

    @Override
    protected void onReplace(TransferTask task) {
        new SessionException.WrappedException(connection.getCurrentClient(), task).onReplace(task);
    }

    /**
     * Moves to a {@code ServerTransfer} when the connection's workers start,
     * otherwise to a plain {@code RemoteSession}.
     */
    public static class AltTransfer extends RemoteSession {
        public AltTransfer(ConnectTransfer connect) {
            super(connect);
        }

        @Override
        protected void onRefresh() {
            if (connection.startWorkers()) {
                new ServerTransfer(this);
            } else {
                new RemoteSession(this);
            }
        }

        @Override
        public void accept(TransferVisitor transferVisitor) {
            transferVisitor.visit(this);
        }
    }
    private class TransferFactory extends FileOperation<CompositeTransfer> {


        @Override
        public CompositeTransfer applyToFileOptions(MultiClient client, File filePath, String text, String remoteFile) throws LogException, IOException {
            return client.enqueue(unlimited.fc.client.transfer3.TransferFactory.newFileTransfer(filePath, text, remoteFile, client.isDebug()));
        }

        @Override
        public CompositeTransfer applyToEntry(MultiClient client, FileEntry fileEntry, String text, String remoteFile) {
            return client.enqueue(unlimited.fc.client.transfer3.TransferFactory.newNodeTransfer(fileEntry, text, remoteFile, client.isDebug()));
        }


        @Override
        public CompositeTransfer applyToList(MultiClient client, List selections, String paths, String text, boolean checked) throws IOException, LogException {
            return client.enqueue(unlimited.fc.client.transfer3.TransferFactory.newFileListTransfer(selections, paths, text, checked));
        }

        @Override
        public String defaultPath(MultiClient client) {
            return client.getLocalPath();
        }

        @Override
        public CompositeTransfer applyListingOptions(MultiClient client, FileListData localList, String remotePath, String subdirectory, boolean checked) throws IOException, LogException {
            if (checked) {
                prepareSizes(client, localList);
            }
            return client.enqueue(unlimited.fc.client.transfer3.TransferFactory.newClientTransfer(localList, remotePath, subdirectory, checked));
        }


        private void prepareSizes(MultiClient client, FileListData localList) {
            computeSizes(client, localList);
        }

        @Override
        public CompositeTransfer applyOperationLists(MultiClient client, TransferClient responseText, List<String> urisDescription, List<String> urisNames) {
            return client.enqueue(unlimited.fc.client.transfer3.TransferFactory.newFileNameListTransfer(responseText, urisDescription, urisNames));
        }


        // Replaces each directory entry's size with the total size of the files below it
        private void computeSizes(MultiClient client, FileListData localList) {
            try {
                TransferSession session = client.getDefaultSession();
                for (FileEntry fileEntry : localList.getEntries()) {
                    if (fileEntry.isDirectory()) {
                        try {
                            session.changeDirectory(fileEntry.getNote());
                            FileListData remoteTree = session.getFileList();
                            long offsetsLimit = sumSizes(remoteTree, session);
                            fileEntry.setSize(offsetsLimit);
                        } catch (Exception ex) {
                        }
                    }

                }
                try {
                    session.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                session.cancel();
            } catch (LogException e) {
            }
        }

        private long sumSizes(FileListData remoteTree, TransferSession session) {
            long offsetsLimit = 0;
            for (FileEntry fileEntry : remoteTree.getEntries()) {
                if (fileEntry.isDirectory()) {
                    try {
                        session.changeDirectory(fileEntry.getNote());
                        FileListData childTree = session.getFileList();
                        offsetsLimit += sumSizes(childTree, session);
                    } catch (Exception ex) {
                    }
                } else {
                    offsetsLimit += fileEntry.getSize();
                }
            }
            return offsetsLimit;
        }

        @Override
        public String toString() {
            return "TransferControl" + hashCode();
        }

    }


}
