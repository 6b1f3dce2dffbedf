package org.renveno.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.logging.Level;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamException;
import org.renveno.FileNotFoundException;
import org.renveno.data.Loggable;
import org.renveno.net.NetException.NetConnectionErrorException;
import org.renveno.net.NetException.NetConnectionRefusedException;
import org.renveno.net.NetException.NetInputException;
import org.renveno.net.NetException.NetOutputException;

/**
 * 
 * Simplified way to communicate with an FTP server using a single object. 
 * Throws exceptions when errors occur during the operations with the FTP server.
 * 
 * File transfers are repeated
 * when an error occurs and it is possible to restore the connection.
 * 
 *
 */
public class FTPClient extends Loggable
{
	/**
	 * Each transfer made through an instance is attempted at most this many times. After a failed
	 * attempt the connection is dropped, and the next attempt reconnects before retrying.
	 */
	private static final int RETRIES=2;
	
	/** FTP transfer types */
	static public enum FTPTransferType {ASCII,BINARY};

	/**
	 * Gets a remote file and stores it locally.
	 * NOTE: The file is read as if it were a stream, so no special buffering is used.
	 * @param host is the host where the remote file is located
	 * @param remote_file is the name of the remote file
	 * @param local_file is the name of the local file (the and path must be accessible)
	 * @throws NetException
	 * @throws FileNotFoundException 
	 */
	static public void getFile(String host, String remote_file,String local_file) throws NetInputException, FileNotFoundException
	{
		// With no user, the URL gets no credentials, and the login is left to the URL handler.
		getFile(host,null,null,remote_file,local_file);
	}
	/**
	 * Gets a remote file and stores it locally.
	 * NOTE: The file is read as if it were a stream, so no special buffering is used.
	 * @param host is the host where the remote file is located
	 * @param user is the user to use when connecting
	 * @param pwd is the password to use when connecting
	 * @param remote_file is the name of the remote file
	 * @param local_file is the name of the local file (the and path must be accessible)
	 * @throws NetException
	 * @throws FileNotFoundException 
	 */
	static public void getFile(String host, String user, String pwd, String remote_file,String local_file) throws NetInputException, FileNotFoundException
	{
		getFile(host,user,pwd,remote_file,local_file,null);
	}
	/**
	 * Gets a remote file and stores it locally.
	 * NOTE: The file is read as if it were a stream, so no special buffering is used.
	 * @param host is the host where the remote file is located
	 * @param remote_file is the name of the remote file
	 * @param local_file is the name of the local file (the and path must be accessible)
	 * @param type is the type of transfer (ASCII or BINARY)
	 * @throws NetException
	 * @throws FileNotFoundException 
	 */
	static public void getFile(String host, String remote_file,String local_file,FTPTransferType type) throws NetInputException, FileNotFoundException
	{
		getFile(host,null,null,remote_file,local_file,type);
	}
	/**
	 * Gets a remote file and stores it locally.
	 * NOTE: The file is read as if it were a stream, so no special buffering is used.
	 * @param host is the host where the remote file is located
	 * @param user is the user to use when connecting
	 * @param pwd is the password to use when connecting
	 * @param remote_file is the name of the remote file
	 * @param local_file is the name of the local file (the and path must be accessible)
	 * @param type is the type of transfer (ASCII or BINARY)
	 * @throws NetException
	 * @throws FileNotFoundException 
	 */
	static public void getFile(String host, String user, String pwd, String remote_file,String local_file,FTPTransferType type) throws NetInputException, FileNotFoundException
	{
		try {
			// The local file is opened (created or truncated) before the server is contacted, so
			// it exists even when the download then fails.
			FileOutputStream out = new FileOutputStream(local_file);
			try {
				get(host,user,pwd,remote_file,out,type);
			} finally {
				try {out.close();} catch (IOException e) {}
			}
		}
		catch (java.io.FileNotFoundException ex) {
			// Wraps the JDK exception in the project's own FileNotFoundException, which has the
			// same simple name; that is why the catch clause uses the fully qualified JDK class.
			throw new FileNotFoundException(ex);
		}
	}
	/**
	 * Gets a remote file and returns it as a stream.
	 * @param host is the host where the remote file is located
	 * @param remote_file is the name of the remote file
	 * @return the remote file as a stream
	 * @throws NetException
	 */
	static public ByteArrayOutputStream getStream(String host, String remote_file) throws NetInputException
	{
		return getStream(host,null,null,remote_file);
	}
	/**
	 * Gets a remote file and returns it as a stream.
	 * @param host is the host where the remote file is located
	 * @param user is the user to use when connecting
	 * @param pwd is the password to use when connecting
	 * @param remote_file is the name of the remote file
	 * @return the remote file as a stream
	 * @throws NetException
	 */
	static public ByteArrayOutputStream getStream(String host, String user, String pwd, String remote_file) throws NetInputException
	{
		return getStream(host,user,pwd,remote_file,null);
	}
	/**
	 * Gets a remote file and returns it as a stream.
	 * NOTE: The file is read as if it were a stream, so no special buffering is used.
	 * @param host is the host where the remote file is located
	 * @param remote_file is the name of the remote file
	 * @param type is the type of transfer (ASCII or BINARY)
	 * @return the remote file as a stream
	 * @throws NetException
	 */
	static public ByteArrayOutputStream getStream(String host, String remote_file,FTPTransferType type) throws NetInputException
	{
		return getStream(host,null,null,remote_file,type);
	}
	/**
	 * Gets a remote file and returns it as a stream.
	 * NOTE: The file is read as if it were a stream, so no special buffering is used.
	 * @param host is the host where the remote file is located
	 * @param remote_file is the name of the remote file
	 * @param type is the type of transfer (ASCII or BINARY)
	 * @return the remote file as a stream
	 * @throws NetException
	 */
	static public ByteArrayOutputStream getStream(String host, String user, String pwd, String remote_file,FTPTransferType type) throws NetInputException
	{
		// Closing a ByteArrayOutputStream has no effect, so the buffer is still readable after
		// get() closes it.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		get(host,user,pwd,remote_file,out,type);
		return out;
	}
	/**
	 * Gets a remote file and writes it to a stream.
	 * NOTE: The file is read as if it were a stream, so no special buffering is used.
	 * @param host is the host where the remote file is located
	 * @param user is the user to use when connecting
	 * @param pwd is the password to use when connecting
	 * @param remote_file is the name of the remote file
	 * @param out is the stream where the file will be written
	 * @param type is the type of transfer (ASCII or BINARY)
	 * @throws NetException
	 */
	static public void get(String host, String user, String pwd, String remote_file,OutputStream out,FTPTransferType type) throws NetInputException
	{
		try
		{
			String url_str = "ftp://";
			if (user!=null)
			{
				url_str=url_str+user;
				if (pwd!=null)
					url_str=url_str+":"+pwd;
				url_str=url_str+"@";
			}
			url_str=url_str+host;
			// A slash is added only when neither the host nor the file supplies one. If both
			// supply one, the double slash is kept.
			if (!host.endsWith("/") && !remote_file.startsWith("/"))
				url_str=url_str+"/";
			url_str=url_str+remote_file;
			// These are the FTP URL typecodes: "i" for image (binary) and "a" for ASCII.
			// A null type adds no suffix, so the URL handler picks the mode.
			if (type!=null)
			{
				if (type==FTPTransferType.BINARY)
					url_str=url_str+";type=i";
				else if (type==FTPTransferType.ASCII)
					url_str=url_str+";type=a";
			}
			URL url=new URL(url_str);
			URLConnection con=url.openConnection();
			BufferedInputStream in = new BufferedInputStream(con.getInputStream());
			try
			{
				int i=0;
				byte[] bytesIn = new byte[1024]; 
				// read() returns -1 at end of stream, so an empty remote file writes nothing. The copy
				// goes through a 1024-byte buffer.
				while ((i = in.read(bytesIn)) >= 0)
					out.write(bytesIn, 0, i);
			}
			finally
			{
				// The caller's stream is closed here, so it cannot be written to after this call.
				try {out.close();} finally {in.close();}
			}
				
		}
		catch (Exception ex)
		{
			// Every failure is reported as NetInputException, including a malformed URL and a null
			// host or remote_file.
			throw new NetInputException(ex);
		}
	
	}
	/** the URL of the server */
	final private String mHost;
	/** the port to listen to of the server */
	final private Integer mPort;
	/** the user used to connect */
	final private String mUser;
	/** the password for the user */
	final private String mPassword; 
	/** the currently used apache commons FTP client */
	final private org.apache.commons.net.ftp.FTPClient mFtp;
	/**
	 * Constructor. No login is performed when connecting.
	 * @param host is the host where the remote file is located
	 */
	public FTPClient(String host)
	{
		this(host,null,null);
	}
	/**
	 * Constructor.
	 * @param host is the host where the remote file is located
	 * @param user is the user to use when connecting
	 * @param pwd is the password to use when connecting
	 */
	public FTPClient(String host, String user, String pwd)
	{
		this(host, null, user,pwd);
	}	
	/**
	 * Constructor.
	 * @param host is the host where the remote file is located
	 * @param port 
	 * @param user is the user to use when connecting
	 * @param pwd is the password to use when connecting
	 */
	public FTPClient(String host, Integer port, String user, String pwd)
	{
		mHost=host;
		mUser=user;
		mPassword=pwd;
		mPort=port;
		// A single Commons Net client is created here and reused for every later connect and
		// reconnect.
		mFtp=new org.apache.commons.net.ftp.FTPClient();
	}
	/**
	 * establishes the connection to the FTP server
	 * @throws NetException
	 */
	public void connect() throws NetException
	{
		// Closes any previous session first, so calling connect twice leaves only one socket open.
		disconnect();
		log("Connecting to:"+mHost);
		try
		{
			if (mPort==null)
				mFtp.connect(mHost);
			else
				mFtp.connect(mHost,mPort.intValue());
			log("Connected to:"+mHost+" -  Reply string: "+mFtp.getReplyString());
		}
		catch (Exception ex)
		{
			log(ex);
			throw new NetConnectionErrorException(ex);
		}
		int reply=mFtp.getReplyCode();
		// The server's greeting must be a 2xx reply. Otherwise the socket is closed before the
		// refusal is thrown.
		if (!FTPReply.isPositiveCompletion(reply)) 
		{
			log("Connection refused by server");
			disconnect();
		    throw new NetConnectionRefusedException();
		}
		
		try
		{
			// With no user, no login is sent, and the session stays at the post-greeting state.
			if (mUser!=null)
			{
				if (!mFtp.login(mUser,mPassword))
					throw new NetConnectionRefusedException();
				log("Login successfull");
			}
		}
		catch (Exception ex)
		{
			log(ex);
			disconnect();
		    throw new NetConnectionRefusedException();
		}
	    	
	}
	/**
	 * Dropping the connection here is what makes assertConnected reconnect on the next transfer
	 * attempt.
	 */
	private void onCommunicationException(IOException ex)
	{
		log(ex);
		if (ex instanceof FTPConnectionClosedException)
			log("Server closed connection");
		disconnect();
	}
	/**
	 * Used when the server answered but refused. The connection is kept, and this method always
	 * throws, with the server's reply text as the message.
	 */
	private void onCommunicationFailure() throws NetException
	{
		mFtp.getReplyCode();
		String message=mFtp.getReplyString();
	    log(message,Level.WARNING);
	    throw new NetException(message);
	}
	/**
	 * Null until set. It is kept so that assertConnected can apply it again after a reconnect.
	 */
	private FTPTransferType mFTPTransferType=null;
	/**
	 * Sets the type of transfer to use when communicating with the server
	 * @param type is the type of transfer to use
	 */
	public void setTransferType(FTPTransferType type) throws NetException
	{
		try {
			// Stored before it is applied, so a type set while disconnected takes effect on the
			// next reconnect.
			mFTPTransferType=type;
			if (isConnected())
			{
				switch (type) {
				case ASCII: mFtp.setFileType(org.apache.commons.net.ftp.FTPClient.ASCII_FILE_TYPE); break;
				case BINARY: mFtp.setFileType(org.apache.commons.net.ftp.FTPClient.BINARY_FILE_TYPE); break;
				}
			}
		} 
		catch (IOException ex) {
			onCommunicationException(ex);
			throw new NetOutputException(ex);
		}
	}

	private String mCurrentDirectory=null;
	/**
	 * Sets the working directory on the server
	 * @param directory is the new directory to use
	 * @throws NetException
	 */
	public void setCurrentDirectory(String directory) throws NetException
	{
		// Stored first. It is sent to the server now only when a connection exists.
		mCurrentDirectory=directory;
		if (isConnected())
		{
			try
			{
				boolean ret=mFtp.changeWorkingDirectory(directory);
				if (!ret)
				{
					// Throws with the server's reply, so a refused directory change never returns
					// normally.
					onCommunicationFailure();
				}
			}catch (IOException ex)
			{
				onCommunicationException(ex);
				throw new NetInputException(ex);
			}
		}
	}
	
	public void setPassiveMode(boolean value)
	{
		if (value)
			mFtp.enterLocalPassiveMode();
		else
			mFtp.enterLocalActiveMode();
		
	}
	/**
	 * disconnects from the FTP server
	 */
	public void disconnect()
	{
		try
		{
			if (isConnected())
				log("Disconnecting");
			// Called even when not connected. Errors are swallowed so that connect() and dispose()
			// can always call this.
			mFtp.disconnect();
		}catch (Exception ex) {}
	}
	/**
	 * tells if the server is connected
	 * @return true if connected
	 */
	public boolean isConnected() {return mFtp.isConnected();}
	
	/** reconnects if needed and restores the transfer type and the current directory */
	private void assertConnected() throws NetException
	{
		// Reconnects only when the socket is gone, for example after onCommunicationException.
		if(!mFtp.isConnected())
		{
			connect();
			if (mFTPTransferType!=null)
				setTransferType(mFTPTransferType);
			if (mCurrentDirectory!=null)
				setCurrentDirectory(mCurrentDirectory);
		}
	}
	/**
	 * Gets the list of the files (NOT the directories) in a given directory on the remote host
	 * @param directory is the name of the directory
	 * @return the array with the file name -- empty if the directory do not exists
	 * @throws NetException
	 */
	public String[] getFileList(String directory) throws NetException
	{
		// This method does not call assertConnected, so connect() must have succeeded first.
		ArrayList<String> ret = new ArrayList<>();
		try 
		{
			FTPFile[] files = mFtp.listFiles(directory);
			for (int i=0;i<files.length;i++)
				if (!files[i].isDirectory())
					ret.add(files[i].getName());
		}
		catch (IOException ex) {
			onCommunicationException(ex);
			throw new NetInputException(ex);
		}
		return ret.toArray(new String[0]);
	}
	/**
	 * Gets the list of the directories (NOT the files) in a given directory on the remote host
	 * @param directory is the name of the directory
	 * @return the array with the directory name -- empty if the directory do not exists
	 * @throws NetException
	 */
	public String[] getDirectoryList(String directory) throws NetException
	{
		ArrayList<String> ret = new ArrayList<>();
		try 
		{
			FTPFile[] files = mFtp.listFiles(directory);
			for (int i=0;i<files.length;i++)
				if (files[i].isDirectory()) 
					ret.add(files[i].getName());
		}
		catch (IOException ex) {
			onCommunicationException(ex);
			throw new NetInputException(ex);
		}
		return ret.toArray(new String[0]);
	}
	/**
	 * Gets a remote file and writes it to a stream.
	 * The file is read from the current directory.
	 * If not set, it is read from the FTP default directory.
	 * 
	 * NOTE: The file is read as if it were a stream, so no special buffering is used.
	 * @param remote_filename is the name of the remote file
	 * @param out is the stream where the file will be written
	 * @throws NetException
	 */
	public void get(String remote_filename, OutputStream out) throws NetException
	{
		// An IOException on the first attempt, before any bytes reached the stream, leads to a
		// reconnect and one more attempt. Any other IOException is rethrown.
		for (int retry=0;retry<RETRIES;retry++)
		{
			assertConnected();
			try
			{
				boolean ret=mFtp.retrieveFile(remote_filename, out);
				// The stream is closed before the result is checked, so it ends up closed both on
				// success and when the server refuses.
				out.close();
				if (!ret) onCommunicationFailure();
				return;
			}
			catch (IOException ex)
			{
				onCommunicationException(ex);
				// This is true on the last attempt, or when bytes were already written to the
				// stream.
				if (retry>=RETRIES-1 || (ex instanceof CopyStreamException && ((CopyStreamException)ex).getTotalBytesTransferred()>0))
					throw new NetInputException(ex);
				// Keeps the for-loop going
			}
		}
	}
	/**
	 * Gets a remote file and stores it locally.
	 * The file is read from the current directory.
	 * If not set, it is read from the FTP default directory.
	 * 
	 * NOTE: The file is read as if it were a stream, so no special buffering is used.
	 * @param remote_filename is the name of the remote file
	 * @param local_filename is the name of the local file
	 * @throws NetException
	 * @throws FileNotFoundException 
	 */
	public void get(String remote_filename, String local_filename) throws FileNotFoundException, NetException
	{
		try {
			// As in the static variant, the local file is created before any transfer takes place.
			FileOutputStream out = new FileOutputStream(local_filename);
			try {
				get(remote_filename,out);
			} finally {
				try {out.close();} catch (IOException e) {}
			}
		} catch (java.io.FileNotFoundException ex) {
			throw new FileNotFoundException(ex);
		}
	}
	/**
	 * Gets a remote file and returns it as a byte array.
	 * The file is read from the current directory.
	 * If not set, it is read from the FTP default directory.
	 * 
	 * NOTE: The file is read as if it were a stream, so no special buffering is used.
	 * @param remote_filename is the name of the remote file
	 * @return the byte array with the content of the remote file
	 * @throws NetException
	 */
	public byte[] get(String remote_filename) throws NetException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		get(remote_filename,out);
		// Returns a copy of the buffered bytes. An empty remote file gives a zero-length array.
		return out.toByteArray();
	}
	/**
	 * Sends a remote file.
	 * The file is stored in the current directory.
	 * If not set, it is stored in the FTP default directory.
	 * 
	 * NOTE: The file is sent as if it were a stream, so no special buffering is used.
	 * @param remote_filename is the name of the remote file
	 * @param in is the stream with the content to send
	 * @throws NetException
	 */
	public void put(String remote_filename, InputStream in) throws NetException
	{
		for (int retry=0;retry<RETRIES;retry++)
		{
			assertConnected();
			try
			{
				// The input stream is closed whatever the server answers.
				boolean ret=mFtp.storeFile(remote_filename, in);
				in.close();
				if (!ret) onCommunicationFailure();
				return;
			}
			catch (IOException ex) {
				onCommunicationException(ex);
				if (retry>=RETRIES-1 || ex instanceof CopyStreamException)
					throw new NetOutputException(ex);
				// Keeps the for-loop going
			}
		}
	}
	/**
	 * Sends a local file to the server.
	 * The file is stored in the current directory.
	 * If not set, it is stored in the FTP default directory.
	 * 
	 * NOTE: The file is read as if it were a stream, so no special buffering is used.
	 * @param remote_filename is the name of the remote file
	 * @param local_filename is the name of the local file
	 * @throws NetException
	 * @throws FileNotFoundException 
	 */
	public void put(String remote_filename, String local_filename) throws NetException, FileNotFoundException
	{
		try 
		{
			// An unreadable local path fails here, before any connection is made.
			FileInputStream in = new FileInputStream(local_filename);
			try {
				put(remote_filename,in);
			} finally {
				try {in.close();} catch (IOException e) {}
			}
		}
		catch (java.io.FileNotFoundException ex) {
			throw new FileNotFoundException(ex);
		}
	}
	/**
	 * Sends a byte array to the server as a remote file.
	 * The file is stored in the current directory.
	 * If not set, it is stored in the FTP default directory.
	 * 
	 * NOTE: The file is read as if it were a stream, so no special buffering is used.
	 * @param remote_filename is the name of the remote file
	 * @param buf is the content of the remote file
	 * @throws NetException
	 */
	public void put(String remote_filename, byte[] buf) throws NetException
	{
		ByteArrayInputStream in = new ByteArrayInputStream(buf);
		put(remote_filename,in);
	}
	@Override
	public void dispose()
	{
		// Disconnect already swallows errors; this catch keeps dispose from throwing in any case.
		try {disconnect();} catch (Exception ex) {}
	}
	
	/**
	 * used for testing
	 * @param argv
	 */
	public static void main(String[] argv)
	{
		try
		{
			long start=System.currentTimeMillis();
			// Manual load test: it logs in anonymously with an empty password and times repeated
			// downloads over one reused connection. Arguments: [host [port [directory [file]]]]
			FTPClient ftp=new FTPClient(argv.length>0 ? argv[0] : "ftp.sample.example",argv.length>1 ? Integer.valueOf(argv[1]) : null,"anonymous","");
			ftp.setLogLevel(Level.INFO);
			ftp.connect();
			ftp.setTransferType(FTPTransferType.BINARY);
			ftp.setCurrentDirectory(argv.length>2 ? argv[2] : "incoming/test/user/Humidifier/2012");
			for (int i=0;i<60000;i++)
			{
				long s=System.currentTimeMillis();
				ftp.get(argv.length>3 ? argv[3] : "HC_ClientLib.zip");
				System.out.println("#"+i+" = "+(System.currentTimeMillis()-s));
			}
			ftp.disconnect();
			System.out.println("Total time: "+(System.currentTimeMillis()-start));
		}
		catch (Exception ex) {System.err.println(ex);}
	}

}
