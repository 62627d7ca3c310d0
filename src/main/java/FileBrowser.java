import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * This class implements a small file browser. It uses a
 * javax.microedition.lcdui.List object to display the contents of the
 * current directory, starting at the file system roots. You can navigate
 * through the file system by selecting a directory. A selected file is
 * handed to the MIDlet; in extract mode the current photo is written to
 * the chosen directory instead.
 */
public final class FileBrowser extends List implements CommandListener,
	Runnable
{
	// List attributes
	private static final String filters[] = {"Read", "Write", "Hidden"};
	private static final String fileTypes[] = {"Regular File", "Directory"};

	// Attributes, operations, associations
	private MyPhoto5 photoMidlet;
	private Thread thread;
	private Image dirIcon, fileIcon;
	
	private Command viewCommand = new Command("View", Command.ITEM, 1);
	private Command extractCommand = new Command("Extract", Command.OK, 1);
	private Command backCommand = new Command("Back", Command.BACK, 2);
	private Command exitCommand = new Command("Exit", Command.EXIT, 3);

	private boolean extracting = false;
	private String currentPath = null;
	/**
	 * Constructor for the FileBrowser object
	 *
	 * @param parentMidlet The MIDlet that creates this object.
	 */
	public FileBrowser( final MyPhoto5 parentMidlet )
	{
		super( "File", Choice.IMPLICIT );
		this.photoMidlet = parentMidlet;

		// Start at the file system roots.
		currentPath = "/";

		// If an icon fails to load it stays null and list entries show text only.
		try
		{ // initalize the images
			dirIcon = Image.createImage( "/icons/dir.png" );
		}
		catch( IOException ioe )
		{
			dirIcon = null;
		}

		try
		{
			fileIcon = Image.createImage( "/icons/file.png" );
		}
		catch( IOException ioe )
		{
			fileIcon = null;
		}
	}

	/**
	 * commandAction for the CommandListener interface.
	 *
	 * @param c the command that was invoked
	 * @param d the displayable the command was invoked on
	 */
	public final void commandAction( final Command c, final Displayable d )
	{
		if( c == viewCommand )
		{
			final List list = (List) d;
			final String nextDir = list.getString( list.getSelectedIndex() );

			// Entries ending in '/' are directories, and ".." is the parent entry that
			// listDirectory adds.
			if( nextDir.endsWith( "/" ) || nextDir.equals( ".." ) )
			{
				changeDirectory( nextDir );
			}
			else if (!extracting){
				viewFile( nextDir );
			}
		}
		else if( c == backCommand )
		{
			extracting = false;
			photoMidlet.display.setCurrent( photoMidlet.mainList );
		}
		else if( c == exitCommand )
		{
			extracting = false;
			photoMidlet.display.setCurrent( photoMidlet.mainList );
		}
		else if( c== extractCommand){
			// The photo is written into the current directory under the MIDlet's selectedName.
			// Clearing extracting makes the next listing use the view command again.
			extractFile(photoMidlet.selectedName,false);
			extracting = false;
			this.removeCommand(extractCommand);
			this.removeCommand(backCommand);
		}
	}
	/**
	 * start a new thread and execute the run() method!
	 *
	 */
	public final void start(){
		// Start a new thread to browse the file systems
		thread = new Thread( this );
		// Listing runs on its own thread, so the caller does not wait for file system access.
		thread.start();
	}
	/**
	 * Method from the Runnable interface. Shows the first directory listing.
	 */
	public final void run()
	{
		try
		{
			listDirectory();
		}
		catch( SecurityException sex )
		{
			// Reached when the platform refuses the FileConnection API. The form's Exit command
			// leads back to the main list.
			final Alert alert = new Alert( "Error", "You are not authorized to access the restricted API", null, AlertType.ERROR );
			alert.setTimeout( Alert.FOREVER );
			final Form info = new Form( "Cannot access FileConnection" );
			info.append( new StringItem( null, "You cannot run this MIDlet with the current permissions. Sign the MIDlet suite, or run it in a different security domain" ) );
			info.addCommand( exitCommand );
			info.setCommandListener( this );
			photoMidlet.display.setCurrent( alert, info );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Lists the content of a directory. The user can navigate through
	 * the list by choosing some element. If the element is a directory
	 * all entries in this directory are shown (as a List object) on
	 * the screen, otherwise the file chosen by the user is opened.
	 *
	 */
	public final void listDirectory()
	{
		FileConnection fc = null;

		try
		{
			List l = null;
			Enumeration entries = null;

			// On first invocation show the filesystem roots
			if( "/".equals( currentPath ) )
			{
				entries = FileSystemRegistry.listRoots();
				l = new List( currentPath, Choice.IMPLICIT );
			}
			else
			{
				// currentPath is root-relative and always ends in '/', e.g. "root1/photos/", so a
				// file name can be appended directly.
				fc = (FileConnection) Connector.open( "file://localhost/"
																									+ currentPath );
				entries = fc.list();
				l = new List( currentPath, Choice.IMPLICIT );

				l.append( "..", dirIcon );
			}

			// Create the list
			while( entries.hasMoreElements() )
			{

				final String tmp = (String) entries.nextElement();
				// distinguishing between files and dirs
				// and append both to the list
				if( tmp.charAt( tmp.length() - 1 ) == '/' )
				{

					l.append( tmp, dirIcon );
				}
				else
				{

					l.append( tmp, fileIcon );
				}
			}

			l.setSelectCommand( viewCommand );
			l.addCommand( viewCommand );
			// A pending extract request from the MIDlet is used once. From then on the extracting
			// flag keeps the extract select command across directory changes until Back, Exit or
			// an extract.
			if (photoMidlet.extractRequested || extracting){
				l.setSelectCommand(extractCommand);
				photoMidlet.extractRequested = false;
				extracting = true;
			}
			l.addCommand( backCommand );
			l.setCommandListener( this );

			// Close the connection with the current
			// directory, since we don't add more stuff to this
			// List. We got the needed information in the list
			if( fc != null )
			{
				fc.close();
			}

			photoMidlet.display.setCurrent( l );
		}
		catch( IOException ioe )
		{
			ioe.printStackTrace();
			try
			{
				fc.close();
			}
			catch( Exception ce )
			{
			}
			final Alert alert = new Alert( "Error!" + ioe );
			alert.setTimeout( Alert.FOREVER );
			photoMidlet.display.setCurrent( alert );
		}
	}

	/**
	 * Change the current directory.
	 *
	 * @param nextDir The next directory to show. Can be ".." to indicate that the
	 * parent directory should be shown or a directory name ending in '/'.
	 */
	public final void changeDirectory( final String nextDir )
	{
		if( this.currentPath.equals( "/" ) )
		{
			// At the roots there is no parent, so ".." is ignored
			if( nextDir.equals( ".." ) )
			{
				return;
			}

			this.currentPath = nextDir;
		}
		else if( nextDir.equals( ".." ) )
		{
			// The search starts before the trailing '/'. For "root1/photos/" it finds index 5,
			// giving "root1/". For "root1/" it finds nothing, giving "/".
			final int dirPos = this.currentPath.lastIndexOf( '/', this.currentPath.length() - 2 );

			// No more separators left. Set the current path to its default value.
			if( dirPos != -1 )
			{
				this.currentPath = this.currentPath.substring( 0, dirPos + 1 );
			}
			else
			{
				this.currentPath = "/";
			}
		}
		else
		{
			// nextDir ends in '/', so currentPath keeps its trailing separator.
			this.currentPath += nextDir;
		}

		// do the directory listing
		listDirectory();
	}

	/**
	 * Reads a file from the current directory and hands its contents
	 * to the MIDlet.
	 *
	 *
	 * @param fileName the designated fileName to open
	 */
	public final void viewFile( final String fileName )
	{
		FileConnection fc = null;

		try
		{
			fc = (FileConnection) Connector.open(
				"file://localhost/" + currentPath + fileName );
			if( !fc.exists() )
			{
				throw new IOException( "File does not exists" );
			}

			final DataInputStream dis = fc.openDataInputStream();
			// The whole file is read into one array sized by fileSize; readFully reads until it is full.
			final byte[] data = new byte[ (int) fc.fileSize() ];
			dis.readFully( data, 0, data.length );
			dis.close();
			fc.close();
			photoMidlet.saveImage( data, fileName );
		}
		catch( Exception e )
		{
			try
			{
				fc.close();
			}
			catch( Exception ce )
			{
			}
			final Alert alert = new Alert( "Error!" + e );
			alert.setTimeout( Alert.FOREVER );
			photoMidlet.display.setCurrent( alert );
		}
	}
	/**
	 * Writes the current photo data to a new file in the current directory.
	 */
	public final void extractFile(final String fileName, boolean saveAll){
		FileConnection fc = null;
		try {
      fc = (FileConnection) Connector.open("file:///" + 
      		currentPath+fileName);
      // create throws if the file already exists, so an existing name ends in the error alert.
      fc.create();
      OutputStream ops = fc.openOutputStream();
      ops.write(photoMidlet.currentImageData);
      ops.close();
      fc.close();
      
      final Alert alert = new Alert("Extract Photo");
      // The confirmation shows for 3 seconds, then the image canvas is displayed.
      alert.setTimeout(3000);
      alert.setString("Photo Extraction Completed");
      photoMidlet.display.setCurrent(alert, photoMidlet.imageCanvas);
		} catch (Exception ex) {
      try {
        fc.close();
      } catch (Exception ce) {
      }
      String em = "Can not create file '" + fileName + "'";
      // The exception text is added only when it carries a non-empty message.
      if (ex.getMessage() != null && ex.getMessage().length() > 0) {
        em += "\n" + ex;
      }
      final Alert alert = new Alert("Error!", em, null, AlertType.ERROR);
      alert.setTimeout(Alert.FOREVER);
      photoMidlet.display.setCurrent(alert);
      this.addCommand( extractCommand );
			this.addCommand( backCommand );
		}
	}
}
