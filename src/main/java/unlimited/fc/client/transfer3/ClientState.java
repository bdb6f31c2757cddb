package unlimited.fc.client.transfer3;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Observer;
import java.util.Vector;
import java.util.logging.Handler;

import unlimited.core.util.monitor.FileEvent;
import unlimited.core.util.state.ConnectionContext;
import unlimited.fc.client.transfer2.TransferClient;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.FileOp;
import unlimited.fc.client.transfer2.FileSelectionFilter;
import unlimited.fc.client.transfer2.Stoppable;
import unlimited.fc.client.transfer2.TransferModel;
import unlimited.fc.client.transfer2.TransferSession;
import unlimited.fc.client.transfer2.Transmission;
import unlimited.fc.client.session.TimedSession;
import unlimited.fc.logging.FileLogger;
import unlimited.fc.logging.LogException;

public class ClientState
{
	protected MultiClient connection;

	private ClientState parent = null;
	private int chainLimit = 100;
	protected Throwable cause = null;


	public static class UnsupportedStateException extends IllegalStateException
	{
		private static final long serialVersionUID = 1L;

		protected transient ClientState state = null;


	    public UnsupportedStateException(ClientState owner)
	    {
	        super(owner.getClass().getSimpleName());
	        state = owner;
	    }

	    @Override
	    public void printStackTrace()
	    {
	    	dumpToErr();
	        super.printStackTrace();
	    }

	    private void dumpToStream(PrintStream stream)
	    {
	        if ((state != null) && (state instanceof SessionException) && (state.cause != null))
	        	state.cause.printStackTrace(stream);
	    }

	    private void dumpToWriter(PrintWriter writer)
	    {
	    	if ((state != null) && (state instanceof SessionException) && (state.cause != null))
	    		state.cause.printStackTrace(writer);
	    }

	    private void dumpToErr()
	    {
	    	dumpToStream(System.err);
	    }

	    @Override
	    public void printStackTrace(PrintStream stream)
	    {
	        dumpToStream(stream);
	        super.printStackTrace(stream);
	    }

	    @Override
	    public void printStackTrace(PrintWriter writer)
	    {
	    	dumpToWriter(writer);
	        super.printStackTrace(writer);
	    }

	    public ClientState getOwner()
	    {
	        return state;
	    }
	}



	public void accept(TransferVisitor visitor) {
		visitor.visit(this);
	}


	private ClientState(MultiClient client)
	{
		connection = client;
	}


	protected ClientState(ClientState previous)
	{
		this(previous, null);
	}


	protected ClientState(ClientState previous, Throwable error)
	{
		ClientState updated = null;
		connection = previous.connection;

		synchronized(connection)
		{
			cause = error;

			if (!(connection.getCurrentClient() instanceof ClientCleanup))
			{
		        parent = previous;
		        trimChain(chainLimit);
				updated = this;
			}
			else
				updated = previous;

			connection.setCurrentClient(updated);
		}
	}


	private void trimChain(int depth)
	{
		ClientState node = parent;

		for (int i = 0; ((i < depth) && (node != null)); i++)
			node = node.parent;

		if (node != null)
			node.parent = null;
	}


	protected void unsupported()
	{
		throw new ClientState.UnsupportedStateException(this);
	}


	protected void notImplemented() throws RuntimeException
	{
		throw new RuntimeException("Method Not Implemented");
	}


	protected void onStart()
	{
		unsupported();
	}


	protected void onStop()
	{
		unsupported();
	}


	protected ClientState getChild()
	{
		ClientState child = null;

		if (parent != null)
			child = parent;
		else
		{
			child = createState(connection);
			parent = child;
		}

		return child;
	}


	protected void doFirst() throws LogException, IOException
	{
		unsupported();
	}


	protected void setFlagA(boolean flag) throws LogException, IOException
	{
		unsupported();
	}


	protected boolean isAvailable()
	{
		unsupported();
		return false;
	}


	protected void setFlagC(boolean flag)
	{
		unsupported();
	}


	protected void setLevelA(int level)
	{
		unsupported();
	}


	protected void setRawText(String text)
	{
		unsupported();
	}


	protected Observer getObserver()
	{
		unsupported();
		return null;
	}


	protected void setObserver(Observer observer)
	{
		unsupported();
	}


	protected FileOp getSession()
	{
		unsupported();
		return null;
	}


	protected void setSession(FileOp fileOp)
	{
		unsupported();
	}


	protected String getTitle()
	{
		unsupported();
		return null;
	}


	protected void setTitle(String title)
	{
		unsupported();
	}


	protected int getCountA()
	{
		unsupported();
		return 0;
	}


	protected void setCountA(int count)
	{
		unsupported();
	}


	protected int getCountB()
	{
		unsupported();
		return 0;
	}


	protected void setCountB(int count)
	{
		unsupported();
	}


	protected int getCountC()
	{
		unsupported();
		return 0;
	}


	protected void setCountC(int count)
	{
		unsupported();
	}


	protected int getCountD()
	{
		unsupported();
		return 0;
	}


	protected void setCountD(int count)
	{
		unsupported();
	}


	protected int getSizeA()
	{
		unsupported();
		return 0;
	}


	protected void setSizeA(int size)
	{
		unsupported();
	}


	protected int getSizeB()
	{
		unsupported();
		return 0;
	}


	protected void setSizeB(int size)
	{
		unsupported();
	}


	protected int getOffset()
	{
		unsupported();
		return 0;
	}


	protected void setOffset(int offset)
	{
		unsupported();
	}


	protected int getIndex()
	{
		unsupported();
		return 0;
	}


	protected void setIndex(int index)
	{
		unsupported();
	}


	protected int getLimit()
	{
		unsupported();
		return 0;
	}


	protected void setLimit(int limit)
	{
		unsupported();
	}


	protected boolean isReady()
	{
		unsupported();
		return false;
	}


	protected int getPriority()
	{
		unsupported();
		return 0;
	}


	protected void setEnabled(boolean enabled)
	{
		unsupported();
	}


	protected int getRetries()
	{
		unsupported();
		return 0;
	}


	protected void setRetries(int retries)
	{
		unsupported();
	}


	protected boolean isActive()
	{
		unsupported();
		return false;
	}


	protected void onReset()
	{
		unsupported();
	}


	protected void doSecond() throws LogException, IOException
	{
		unsupported();
	}


	protected void doThird() throws LogException, IOException
	{
		unsupported();
	}


	protected void applyFlags(boolean a, boolean b) throws LogException, IOException
	{
		unsupported();
	}


	protected void updateFlags(boolean a, boolean b) throws LogException, IOException
	{
		unsupported();
	}


	protected void doFourth() throws LogException, IOException
	{
		unsupported();
	}


	protected void setHidden(boolean hidden) throws LogException, IOException
	{
		unsupported();
	}


	protected void putPair(String key, String value) throws LogException, IOException
	{
		unsupported();
	}


	protected void doFifth() throws LogException, IOException
	{
		unsupported();
	}


	protected void onClose()
	{
		unsupported();
	}


	protected boolean hasEntry(String key) throws LogException, IOException
	{
		unsupported();
		return false;
	}


	protected long getLongEntry(String key) throws LogException, IOException
	{
		unsupported();
		return 0;
	}


	protected TransferModel loadText(String text) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadPair(String key, String value) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadVector(Vector vector) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadItem(FileListData item) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadItemWithOptions(FileListData item, String key, String value, boolean flag) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadListWithKey(Vector list, String key) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadListWithOptions(Vector list, String key, String value, boolean flag) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadNode(FileEntry node, String key, String value) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadName(String name) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadFile(File file) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadFileWithKey(File file, String key) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadFileWithPair(File file, String prefix, String suffix) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadFileAs(File file, String mode) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadFileAsPair(File file, String prefix, String suffix) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadVectorOnly(Vector vector) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadVectorWithKey(Vector vector, String key) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadVectorWithPair(Vector vector, String prefix, String suffix) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadListOfItems(List items, String key, String value, boolean flag) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected void setHandler(Handler handler)
	{
		unsupported();
	}


	protected String readString(String key) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected String readAll() throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected void writeString(String text) throws LogException, IOException
	{
		unsupported();
	}


	protected void flushAll() throws LogException, IOException
	{
		unsupported();
	}


	protected void closeAll() throws LogException, IOException
	{
		unsupported();
	}


	protected void writeTextA(String text) throws LogException, IOException
	{
		unsupported();
	}


	protected void writeList(List list) throws LogException, IOException
	{
		unsupported();
	}


	protected void writeItem(FileListData item) throws IOException, LogException
	{
		unsupported();
	}


	protected void writeNodes(FileEntry[] nodes) throws IOException, LogException
	{
		unsupported();
	}


	protected void onFinish()
	{
		unsupported();
	}


	protected void writeTextB(String text) throws LogException, IOException
	{
		unsupported();
	}


	protected void writeTextC(String text) throws LogException, IOException
	{
		unsupported();
	}


	protected void writePair(String first, String second) throws LogException, IOException
	{
		unsupported();
	}


	protected FileListData readItem() throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected FileListData readItemByName(String name) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected String getTextA()
	{
		unsupported();
		return null;
	}


	protected void setTextA(String text)
	{
		unsupported();		
	}


	protected int getValueA()
	{
		unsupported();
		return 0;
	}


	protected void setValueA(int value)
	{		
		unsupported();		
	}


	protected int getValueB()
	{	
		unsupported();
		return 0;
	}


	protected void setValueB(int value)
	{
		unsupported();	
	}


	protected void setValueC(int value)
	{
		unsupported();		
	}


	protected int getValueD()
	{
		unsupported();
		return 0;
	}


	protected void setValueD(int  value)
	{
		unsupported();
	}


	protected int getValueE()
	{
		unsupported();
		return 0;
	}


	protected void setValueE(int value)
	{
		unsupported();
	}


	protected void setTextB(String text)
	{
		unsupported();
	}


	protected boolean isVisible()
	{
		unsupported();
		return false;
	}


	protected void setVisible(boolean flag)
	{
		unsupported();
	}


	protected boolean isEditable()
	{
		unsupported();
		return false;
	}


	protected void setEditable(boolean flag)
	{
		unsupported();
	}


	protected boolean isSelected()
	{
		unsupported();
		return false;
	}


	protected void setSelected(boolean flag)
	{
		unsupported();
	}


	protected boolean isEnabledA()
	{
		unsupported();
		return false;
	}


	protected void setEnabledA(boolean flag)
	{
		unsupported();
	}


	protected boolean isEnabledB()
	{
		unsupported();
		return false;
	}

	
	protected void setEnabledB(boolean flag)
	{
		unsupported();
	}


	protected String getTextC()
	{
		unsupported();
		return null;
	}


	protected void setTextC(String text)
	{
		unsupported();
	}


	protected String getTextD()
	{
		unsupported();
		return null;
	}


	protected void setTextD(String text)
	{
		unsupported();
	}


	protected boolean isReadyA()
	{
		unsupported();
		return false;
	}


	protected void setReadyA(boolean flag)
	{
		unsupported();
	}


	protected String getTextE()
	{
		unsupported();
		return null;
	}


	protected void setTextE(String text)
	{
		unsupported();
	}


	public void setTextF(String text)
	{
		unsupported();
	}


	protected FileLogger getBlock()
	{
		unsupported();
		return null;
	}


	protected void setBlock(FileLogger block)
	{
		unsupported();
	}


	protected int getValueF()
	{
		unsupported();
		return 0;
	}


	protected void setValueF(int value)
	{
		unsupported();
	}


	protected int getValueG()
	{
		unsupported();
		return 0;
	}


	protected void setValueG(int value)
	{
		unsupported();
	}


	protected boolean isReadyB()
	{
		unsupported();
		return false;
	}


	protected void setReadyB(boolean flag)
	{
		unsupported();
	}


	protected boolean isReadyC()
	{
		unsupported();
		return false;
	}


	protected void setReadyC(boolean flag)
	{
		unsupported();
	}


	protected int getCountE()
	{
		unsupported();
		return 0;
	}


	protected int getCountF()
	{
		unsupported();
		return 0;
	}


	protected boolean isReadyD()
	{
		unsupported();
		return false;
	}


	protected int getCountG()
	{
		unsupported();
		return 0;
	}


	protected int getCountH()
	{
		unsupported();
		return 0;
	}


	protected int getCountI()
	{
		unsupported();
		return 0;
	}


	protected String getTextG()
	{
		unsupported();
		return null;
	}


	protected String getTextH()
	{
		unsupported();
		return null;
	}


	protected boolean isReadyE()
	{
		unsupported();
		return false;
	}


	protected boolean isReadyF()
	{
		unsupported();
		return false;
	}


	protected int getCountJ()
	{
		unsupported();
		return 0;
	}


	protected int[] getValues()
	{
		unsupported();
		return null;
	}


	protected int getCountK()
	{
		unsupported();
		return 0;
	}


	protected String getTextI()
	{
		unsupported();
		return null;
	}


	protected void setCountE(int count)
	{
		unsupported();
	}


	protected void setCountF(int count) throws Exception
	{
		unsupported();
	}


	protected void setFlagD(boolean flag)
	{
		unsupported();
	}


	protected void setCountG(int value)
	{
		unsupported();
	}


	protected void setCountH(int count)
	{
		unsupported();
	}


	protected void setCountI(int count)
	{
		unsupported();
	}


	protected void setTextJ(String text)
	{
		unsupported();
	}


	protected void applyTexts(String a, String b, String c)
	{
		unsupported();
	}


	protected void setTextK(String text)
	{
		unsupported();
	}


	protected void setFlagE(boolean flag)
	{
		unsupported();
	}


	protected void setFlagF(boolean flag)
	{
		unsupported();
	}


	protected void setCountJ(int count)
	{
		unsupported();
	}


	protected void setValues(int[] values)
	{
		unsupported();
	}


	protected void setCountK(int count)
	{
		unsupported();
	}


	protected void setTextL(String text)
	{
		unsupported();
	}


	protected void setCountL(int count)
	{
		unsupported();
	}


	protected void setCountM(int count)
	{
		unsupported();
	}


	protected void applyFlagAndCount(boolean flag, int count)
	{
		unsupported();
	}


	protected int getTotal() throws FileNotFoundException, IOException
	{
		unsupported();
		return 0;
	}


	protected int readFileSlice(File partial, int offset, int length) throws FileNotFoundException, IOException
	{
		unsupported();
		return 0;
	}


	protected int getSize() throws LogException, IOException
	{
		unsupported();
		return 0;
	}


	protected int getLength() throws LogException, IOException
	{
		unsupported();
		return 0;
	}


	protected void onReady()
	{
		unsupported();
	}


	protected boolean loadFileChecked(File file, String mode, int count, Stoppable stoppable) throws LogException, IOException, Exception
	{
		unsupported();
		return false;
	}


	protected String readTextKey(String key) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected void refresh() throws LogException, IOException
	{
		unsupported();
	}


	protected String readTextValue(String value) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected boolean isOpen()
	{
		return false;
	}


	protected String getKey() throws LogException
	{
		unsupported();
		return null;
	}


	protected boolean isValid() throws IOException, LogException
	{
		unsupported();
		return false;
	}


	protected boolean isComplete() throws IOException, LogException
	{
		unsupported();
		return false;
	}


	protected int getCountN()
	{
		unsupported();
		return 0;
	}


	protected void setCountN(int count)
	{
		unsupported();
	}


	protected long getTimestamp()
	{
		unsupported();
		return 0;
	}


	protected boolean isDirty()
	{
		unsupported();
		return false;
	}


	protected void setDirty(boolean flag)
	{
		unsupported();
	}


	protected void setCountO(int count)
	{
		unsupported();
	}


	protected void flushState() throws LogException, IOException
	{
		unsupported();
	}


	protected boolean isLocked()
	{
		unsupported();
		return false;
	}


	protected void setLocked(boolean flag)
	{
		unsupported();
	}


	protected int getAmount()
	{
		unsupported();
		return 0;
	}


	protected void setCountP(int count)
	{
		unsupported();
	}


	protected int getCountQ()
	{
		unsupported();
		return 0;
	}


	protected void setCountQ(int count)
	{
		unsupported();
	}


	protected void syncState() throws LogException, IOException
	{
		unsupported();
	}


	protected int getCountR()
	{
		unsupported();
		return 0;
	}


	protected void setCountR(int count)
	{
		unsupported();
	}


	protected void setMode(FileSelectionFilter mode)
	{
		unsupported();
	}


	protected TransferModel openWithNames(TransferClient client, String fileName, String fileRoot) throws LogException, IOException, Exception
	{
		unsupported();
		return null;
	}


	protected TransferModel openWithLists(TransferClient client, List<String> fileNames, List<String> fileRoots) throws LogException, IOException, Exception
	{
		unsupported();
		return null;
	}


	protected int getPendingCount() throws LogException, IOException
	{
		unsupported();
		return 0;
	}


	protected int getCountT() throws LogException, IOException
	{
		unsupported();
		return 0;
	}


	protected static ClientState createState(MultiClient client)
	{
		ClientState state = new ClientState(client);
		return new ClientSession(state);
	}


	protected void onRefresh() throws LogException, IOException
	{
		unsupported();
	}


	protected void applyRequest(TransferTask task, TransferSession session) throws LogException, IOException
	{
		unsupported();
	}


	protected void onRequest(TransferSession session)
	{
		unsupported();
	}


	protected void handleRequest(TransferSession session) throws LogException, IOException
	{
		unsupported();
	}


	@Override
	public String toString()
	{
		return getClass().getSimpleName();
	}


	protected void onPause()
	{
		unsupported();
	}


	protected boolean canHandle(TransferSession session)
	{
		unsupported();
		return false;
	}


	protected void setTextM(String text)
	{
		unsupported();
	}


	protected void setFlagG(boolean flag)
	{
		unsupported();
	}


	protected void setTextN(String text)
	{
		unsupported();
	}


	protected void setCountU(int count)
	{
		unsupported();
	}


	protected void setFlagB(boolean flag)
	{
		unsupported();
	}


	protected FileListData getDetailFirst() throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected FileListData getDetailByName(String key) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected List<FileEvent> getItemsSince(long timestamp) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected void onResume()
	{
		unsupported();
	}


	protected void applyPair(TransferModel model, TransferSession session, TransferTask task)
	{
		unsupported();
	}


	protected String[] getParts(String text) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected void configure(String host, String mode, int port, long offset, long length, int width, int height, int depth, int type) throws LogException, IOException, NoSuchAlgorithmException
	{
		unsupported();
	}


	protected boolean isBusy()
	{
		unsupported();
		return false;
	}


	public ClientState self()
	{
		return this;
	}


	public boolean isRunning()
	{
		return false;
	}


	protected TimedSession getDetail()
	{
		unsupported();
		return null;
	}


	protected void writeFile(File file, String text) throws LogException, IOException
	{
		unsupported();
	}


	protected void writeRecord(String date, int count, String text) throws LogException, IOException
	{
		unsupported();
	}


	protected void acceptNode(FileEntry node) throws Exception
	{
		unsupported();
	}


	public boolean isEmpty()
	{
		return false;
	}


	protected int getDetailCount()
	{
		unsupported();
		return getDetail().getCount();
	}


	protected int getDetailSize()
	{
		unsupported();
		return getDetail().getSize();
	}


	protected String getDetailName()
	{
		unsupported();
		return getDetail().getName();
	}


	protected String getDetailKey()
	{
		unsupported();
		return getDetail().getKey();
	}


	protected ConnectionContext getDetailMeta()
	{
		unsupported();
		return getDetail().getContext();
	}


	protected int getDetailTime()
	{
		unsupported();
		return getDetail().getTime();
	}


	protected String getDetailText()
	{
		unsupported();
		return getDetail().getText();
	}


	protected boolean isDetailValid()
	{
		unsupported();
		return getDetail().isValid();
	}


	protected String getDetailLabel()
	{
		unsupported();
		return getDetail().getLabel();
	}


	protected int getDetailOffset()
	{
		unsupported();
		return getDetail().getOffset();
	}


	protected boolean isDetailReady()
	{
		unsupported();
		return getDetail().isReady();
	}


	protected FileSelectionFilter getMode()
	{
		unsupported();
		return null;
	}


	protected boolean isPending()
	{
		unsupported();
		return false;
	}


	protected void onReplace(TransferTask task)
	{
		unsupported();
	}


	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ClientState other = (ClientState) obj;

		if (!getClass().getSimpleName().equals(other.getClass().getSimpleName()))
			return false;

		return true;
	}


	protected boolean isAllowed()
	{
		return false;
	}


	protected boolean isEnabledC()
	{
		return false;
	}


	protected void onNode(FileEntry node) throws LogException
	{
		unsupported();
	}


	protected void onCommand(Transmission command)
	{
		unsupported();
	}


	protected void setCountV(int count)
	{
		unsupported();
	}


	protected void setTextO(String text)
	{
		unsupported();
	}


	protected int getCode()
	{
		return -1;
	}


	protected String getName()
	{
		return "";
	}


	protected void setTextP(String text)
	{
		unsupported();
	}


	protected void setTextQ(String text)
	{
		unsupported();
	}


	public static void copyState(MultiClient client, TransferSession destination)
	{
		TransferSession source = client.getPrimaryClient();

		try{destination.setOption(source.getOptionFlags());} catch(Exception f) {};
		try{destination.setResumable(false);} catch(Exception f) {};
		try{destination.setSessionName(source.getSessionName());} catch(Exception f) {};
		try{destination.setTimeout(source.getTimeout());} catch(Exception f) {};
		try{destination.setRetryLimit(source.getRetryLimit());} catch(Exception f) {};
		try{destination.setServer(client.getServer());} catch(Exception f) {};
		try{destination.setPort(client.getPort());} catch(Exception f) {};
		try{destination.setUser(client.getUser());} catch(Exception f) {};
		try{destination.setCredentials(client.getCredentials());} catch(Exception f) {};
		try{destination.setOption(source.getOptionLevel());} catch(Exception f) {};
		try{destination.setSecure(source.isSecure());} catch(Exception f) {};
		try{destination.setRate(source.getRate());} catch(Exception f) {};
		try{destination.setCompression(source.getCompression());} catch(Exception f) {};
		try{destination.setEncryption(source.getEncryption());} catch(Exception f) {};
		try{destination.setServer(source.getServerAddress());} catch(Exception f) {};
		try{destination.setBlockSize(source.getBlockSize());} catch(Exception f) {};
		try{destination.setUnitSize(source.getUnitSize());} catch(Exception f) {};
		try{destination.setServer(source.getServerName());} catch(Exception f) {};
		try{destination.setMode(source.getMode());} catch(Exception f) {};
		try{destination.setChecksum(source.getChecksum());} catch(Exception f) {};
		try{destination.setServer(source.getServerPath());} catch(Exception f) {};
		try{destination.setRetryLimit(source.getRetryDelay());} catch(Exception f) {};
		try{destination.setOption(source.getOptionText());} catch(Exception f) {};
		try{destination.setBufferSize(source.getBufferSize());} catch(Exception f) {};
		try{destination.setInterval(source.getInterval());} catch(Exception f) {};
		try{destination.setMode(client.getTransferMode());} catch(Exception f) {};
		try{destination.setPriority(source.getPriority());} catch(Exception f) {};
		try{destination.setResumable(source.isResumable());} catch(Exception f) {};
		try{destination.setLogLevel(source.getLogLevel());} catch(Exception f) {};
		try{destination.setOverwrite(source.getOverwrite());} catch(Exception f) {};
		try{destination.setBufferSize(source.getReadBufferSize());} catch(Exception f) {};
		try{destination.setVerify(source.getVerify());} catch(Exception f) {};
		try{destination.setTransferOption(source.getTransferOption());} catch(Exception f) {};
		try{destination.setBlockSize(source.getMaxBlockSize());} catch(Exception f) {};
		try{destination.setIncremental(source.getIncremental());} catch(Exception f) {};
		try{destination.setRate(source.getMinRate());} catch(Exception f) {};
		try{destination.setSocketCount(source.getSocketCount());} catch(Exception f) {};
		try{destination.setServer(source.getServerPort());} catch(Exception f) {};
		try{destination.setLimit(source.getLimit());} catch(Exception f) {};
		try{destination.setThreshold(source.getThreshold());} catch(Exception f) {};
		try{destination.setLimit(source.getMaxLimit());} catch(Exception f) {};
		try{destination.setThreshold(source.getMinThreshold());} catch(Exception f) {};
		try{destination.setMode(source.getSecondaryMode());} catch(Exception f) {};
		try{destination.setLogLevel(source.getLogFile());} catch(Exception f) {};
		try{destination.setDirectory(source.getDirectory());} catch(Exception f) {};
		try{destination.setKeepAlive(source.getKeepAlive());} catch(Exception f) {};
		try{destination.setTimeout(source.getConnectTimeout());} catch(Exception f) {};
		try{destination.setInterval(source.getProgressInterval());} catch(Exception f) {};
		try{destination.setTransferOption(source.getSecondaryOption());} catch(Exception f) {};
		try{destination.setPath(source.getPath());} catch(Exception f) {};
		try{destination.setUser(source.getUserAlias());} catch(Exception f) {};
		try{destination.setPath(source.getTempPath());} catch(Exception f) {};
		try{destination.setDelay(source.getDelay());} catch(Exception f) {};
		try{destination.setProxyConfig(client.getProxyConfig());} catch(Exception f) {};
		try{destination.setThreshold(source.getMaxThreshold());} catch(Exception f) {};
		try{destination.setRange(source.getRangeStart(), source.getRangeEnd());} catch(Exception f) {};
		try{destination.setPath(source.getLocalPath());} catch(Exception f) {};
		try{destination.setSecure(client.isSecureConnection());} catch(Exception f) {};
		try{destination.setCredentials(source.getCredentialStore());} catch(Exception f) {};
		try{destination.setPort(client.getDataPort());} catch(Exception f) {};
		try{destination.setTransferOption(source.getExtraOption());} catch(Exception f) {};
		try{destination.setPriority(source.getQueuePriority());} catch(Exception f) {};
		try{destination.setDirectory(source.getTempDirectory());} catch(Exception f) {};
		try{destination.setFilter(source.getFilter());} catch(Exception f) {};
		try{destination.setInterval((int)source.getSessionLimit());} catch(Exception f) {};
		try{destination.setEncoding(source.getEncoding());} catch(Exception f) {};
		try{destination.setFilter(source.getExcludeFilter());} catch(Exception f) {};
		try{destination.setClientVersion(client.getClientVersion());} catch(Exception f) {};
	}


	protected boolean isAcceptable()
	{
		return true;
	}
}
