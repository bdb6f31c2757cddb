package unlimited.core.remote.file.api;

import java.io.IOException;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.FileSelectionFilter;
import unlimited.fc.logging.LogException;

/* A client of a remote file system: the members TransferSession overrides. */
public abstract interface RemoteFileClient
{
  public abstract void logout()
    throws LogException, IOException;

  public abstract String getServerPath()
    throws LogException, IOException;

  public abstract void changeDirectory(String dirname)
    throws LogException, IOException;

  public abstract void createDirectory()
    throws LogException, IOException;

  public abstract FileListData getFileList()
    throws LogException, IOException;

  public abstract void sync()
    throws LogException, IOException;

  public abstract boolean isConnected();

  public abstract void setNetworkSettings(FileSelectionFilter settings);

  public abstract FileListData listFiles(String dirname)
    throws LogException, IOException;
}
