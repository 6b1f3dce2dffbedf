package org.renveno.net;

import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.renveno.InitializationException;
import org.renveno.data.IOTools;

/**
 * FTP Server. 
 * This object is implemented using an Apache FTP server
 * 
 */
public class FTPServer
{
	/**  The server object */
	private final FtpServerFactory  serverFactory = new FtpServerFactory();
	/**
	 * Created once, in the constructor, after all users have been saved into the factory's user
	 * manager.
	 */
	private final FtpServer server;
	
	/**
	 * Object containing the information to create users
	 */
	static public class UserInfo
	{
		String name;
		String pwd;
		String home_dir;
		boolean read_only;
		/**
		 * constructor of a read only user
		 * @param name is the name of the user
		 * @param pwd is the password for the user
		 * @param home_dir is the home directory of the user
		 */
		public UserInfo(String name, String pwd, String home_dir)
		{
			this(name, pwd, home_dir,true);
		}
		/**
		 * constructor
		 * @param name is the name of the user
		 * @param pwd is the password for the user
		 * @param home_dir is the home directory of the user
		 * @param read_only tells if the account is read only
		 */
		public UserInfo(String name, String pwd, String home_dir,boolean read_only)
		{
			this.name=name; 
			this.pwd=pwd;
			this.home_dir=home_dir;
			this.read_only = read_only;
		}
	}
	/**
	 * this constructor creates the default FTP server without a custom listener
	 * 
	 */
	public FTPServer()
	{
		// A port of -1 adds no listener, so the factory keeps its own default listener.
		this(-1);
	}
	/**
	 * this constructor creates the default FTP server
	 * 
	 * @param port is the port of the listener
	 */
	public FTPServer(int port)
	{
		this(port,null,null);
	}
	/**
	 * this constructor creates the default FTP server without a custom listener
	 * 
	 * @param users is the list of the users to create for the server
	 */
	public FTPServer(UserInfo[] users)
	{
		this(-1,null,users);
	}

	/**
	 * this constructor creates the FTP server with the given users
	 * 
	 * @param port is the port of the listener
	 * @param users is the list of the users to create for the server
	 */
	public FTPServer(int port,UserInfo[] users)
	{
		this(port,null,users);
	}
	/**
	 * Creates a new ftp server with a custom user manager
	 * 
	 * @param port is the port of the listener
	 * @param um is a custom user manager 
	 */
	public FTPServer(int port,UserManager um)
	{
		this(port,um,null);
	}
	private FTPServer(int port,UserManager um, UserInfo[] users)
	{
		// Only a positive port adds a listener. Its name "default" is the same key as the
		// factory's own listener, so it replaces that listener.
		if (port>0)
		{
			ListenerFactory factory = new ListenerFactory();
			factory.setPort(port);

			serverFactory.addListener("default", factory.createListener());			
		}
		// A custom user manager takes precedence: when one is given, the users array is ignored.
		if (um!=null) serverFactory.setUserManager(um);
		else if (users!=null)
		{
			for (UserInfo user : users) createBaseUser(user);
		}
		// Must come after the users are saved, because the server takes the factory's user manager
		// as it is at this point.
		server=serverFactory.createServer();
	}
	/**
	 * starts the service
	 * 
	 * @throws InitializationException
	 */
	public void start() throws InitializationException
	{
		try {
			if (server != null)		
				server.start();		
		} catch (Exception ex) {
			throw new InitializationException(this,ex);
		}
	}
	/**
	 * stops the service
	 */
	public void stop()
	{
		if (server != null)		
			server.stop();		
	}
	/**
	 * suspends the server
	 */
	public void suspend()
	{
		if (server != null)		
			server.suspend();		
	}
	/**
	 * tells if the service is stopped
	 * @return true if the server is stopped
	 */
	public boolean isStopped()
	{
		// A missing server is reported as both stopped and suspended.
		if (server == null) return true;
		return server.isStopped();
	}
	/**
	 * tells if the service is suspended
	 * @return true if it is suspended
	 */
	public boolean isSuspended()
	{
		if (server == null) return true;
		return server.isSuspended();
	}
	/**
	 * Returns false only when saving fails, and the constructor ignores the result, so a user that
	 * fails to save is skipped after its stack trace is printed.
	 */
	private boolean createBaseUser(UserInfo user_info) 
	{
		if (serverFactory!=null)
		{
			UserManager userManager = serverFactory.getUserManager();
		
			if (userManager!=null)
			{
				BaseUser u = new BaseUser();
				
				u.setName(user_info.name);
				u.setPassword(user_info.pwd);
			    u.setHomeDirectory(IOTools.getFullFileName(user_info.home_dir));
			    // A read-only user gets no authorities at all, and so has no write permission.
			    if (!user_info.read_only)
				{
			    	WritePermission permission = new WritePermission();
			    	List<Authority> authList = new ArrayList<>();
			    	authList.add(permission);
			    	u.setAuthorities(authList);
				}
			    try
				{
					userManager.save(u);
				} 
			    catch (FtpException e)
				{
					e.printStackTrace();
					return false;
				}
			}
		}
		
		return true;
	}
	@Override
	public String toString() {return "FTP Server";}
}
