/*
 * Serves one FTP control connection per thread. It reads command lines, answers with numeric reply
 * lines, and opens an active-mode data socket back to the client's address, on the port learned
 * from PORT, to send files or listings or to receive uploads. A PORT command blocks on an accept
 * dialog whose answer is read from static volatile fields shared by all sessions, and holding the
 * class lock keeps one dialog open at a time. Commands that take a path are checked with
 * isInsideDir against the base directory before the disk is touched. Uploads land in a per-user
 * folder under the configured receive directory.
 */
package jp.zenlemex;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

import jp.brisarex.Util;

public class TakeFtpd extends Thread{

    private Socket socConnection;
    /**
     * Static, so each new session's constructor overwrites these for every instance; run copies
     * UserDir into its own MyDir when it starts.
     */
    private static String UserDir = null;
    private static String FileSeparator = null;

    private static final String msg226 = "226 transfer complete"; 
    private static final String msg220 = "220 NormevioFtp Serve [java easy ftp Server]\r"; 
    private static final String msg150 = "150 Binary data connection"; 

	/**
	 * Read by a session once its accept dialog loop ends, to decide whether PORT is granted.
	 */
	private static volatile boolean blnFileAccept = false;
	public static void setFileAccept(boolean tmpFileAccept){
		blnFileAccept = tmpFileAccept;
	}
	public static boolean getFileAccept(){
		return blnFileAccept;
	}
	
	/**
	 * Set to the requesting session's user name just before the accept dialog is created.
	 */
	private static String FtpRequestUserName;
	public static void setFtpRequestUserName(String tmpFtpRequestUserName){
		FtpRequestUserName = tmpFtpRequestUserName;
	}
	public static String getFtpRequestUserName(){
		return FtpRequestUserName;
	}
	
	/**
	 * Set true before the accept dialog is shown; the PORT handler keeps re-showing the dialog
	 * until this becomes false.
	 */
	private static volatile boolean LoopWait = false;
	public static void setLoopWait(boolean tmpLoopWait){
		LoopWait = tmpLoopWait;
	}
	public static boolean getLoopWait(){
		return LoopWait;
	}

    /**
     * Besides keeping the socket, this resets the shared base directory and separator for all
     * sessions.
     */
    public TakeFtpd(Socket tmpSock ,String strUserDir,String strFileSeparator){
    	socConnection = tmpSock;
    	UserDir       = strUserDir;
    	FileSeparator = strFileSeparator;
	}

    /**
     * Per-session state: dataPort stays 1 until a PORT is accepted, strUserName comes from USER
     * and names the upload folder, and MyDir is the working directory, starting at the base.
     */
    public void run(){
        Socket socData;
        int dataPort              = 1;
        String strUserName        ="";
        InputStream in2;
        String MyDir = UserDir;

		try{
			Image takeftplogo = getImageing("zenlemex.png");
			// Never shown itself; it only owns the accept and upload-complete dialogs.
			Frame frame       = new Frame("FtpFrame");
			frame.setIconImage(takeftplogo);	
	        
	        
	        InetAddress inet = socConnection.getInetAddress();
            String UserHostName = inet.toString();
            int intTmpH1 = UserHostName.indexOf("/");
            UserHostName = UserHostName.substring(intTmpH1+1);
	        
	        
	        BufferedReader in  = new BufferedReader(new InputStreamReader(socConnection.getInputStream()));
	        PrintWriter    out = new PrintWriter(socConnection.getOutputStream(),true);
	        
	        out.println(msg220);
	        
	        boolean done=false;
	        // Commands are matched by case-sensitive prefix in this order. At end of stream
	        // readLine gives null, the startsWith call throws, and the outer catch closes the
	        // socket.
	        while (!done){
	            String strPortHigh = "";
	            String strPortLow = "";
                String strLine=in.readLine();

                if(strLine.startsWith("RETR")){
                    out.println(msg150);
                    strLine = strLine.substring(4);
                    strLine = strLine.trim();
                    // The name is resolved against MyDir; the 150 reply has already gone out, so a
                    // refused path gets 150 followed by 550.
                    File retrFile = new File(MyDir + FileSeparator + strLine);
                    if(!isInsideDir(UserDir, retrFile)){
                        out.println("550 Permission denied");
                        continue;
                    }
                    // A missing file throws here, outside the inner try, so the outer catch ends
                    // the whole session.
                    RandomAccessFile outFile = new RandomAccessFile(retrFile,"r");
                    socData = new Socket(UserHostName,dataPort);
                    OutputStream out2 = socData.getOutputStream();
                    byte[] bb = new byte[1024];
                    int amount;
                    try {
                        // Copies in 1 KB chunks until end of file; closing the data stream
                        // afterwards tells the client the file is complete.
                        while((amount = outFile.read(bb)) != -1){
                            out2.write(bb,0,amount);
                        }
                        out2.close();
                        out.println(msg226);
                        outFile.close();
                        socData.close();
                    }catch(IOException e){
                        outFile.close();
                        socData.close();
                        out.println("426 transfer aborted");
                    }
                }
                else if(strLine.startsWith("STOR")){
                	// Receive directory from the unit settings, "./" by default.
                	String strRcvDir = zenlemex.getString("FtpRcvDir");
                	// Refuses a user name that would put the per-user folder outside the receive
                	// directory, such as one containing "..".
                	if(!isInsideDir(MyDir + FileSeparator + strRcvDir, new File(MyDir + FileSeparator + strRcvDir + FileSeparator + strUserName))){
                        out.println("550 Permission denied");
                        continue;
                	}
                	Util.mkdir("." + FileSeparator + strRcvDir);
                	Util.mkdir("." + FileSeparator + strRcvDir + FileSeparator + strUserName);
                    
                    out.println(msg150);
                    strLine = strLine.substring( 4 );
                    strLine = strLine.trim();
                	// Keeps only the text after the last separator, so with "/" as separator "STOR
                	// dir/a.txt" stores "a.txt".
                	int CutString = strLine.lastIndexOf(FileSeparator);
                	if (CutString != -1) {
                		strLine = strLine.substring(CutString+1,strLine.length() );
                	}
 
                    // The upload goes to MyDir/receive-dir/user-name/file-name.
                    RandomAccessFile inFile = new RandomAccessFile(MyDir + FileSeparator + strRcvDir + FileSeparator + strUserName + FileSeparator + strLine,"rw");
                    socData = new Socket(UserHostName,dataPort);
                    in2 = socData.getInputStream();
                    byte[] bb = new byte[1024];
                    int amount;
                    try{
                        // Reads until the client closes the data connection, which marks the end
                        // of the file.
                        while((amount = in2.read(bb)) != -1){
                            inFile.write(bb,0,amount);
                        }
                        in2.close();
                        out.println(msg226);
                        inFile.close();
                        socData.close();
                    	// The completion dialog appears only after a transfer with no I/O error.
                    	FileAcceptEnd ObjFileAcceptEnd = new FileAcceptEnd(frame);
                   		ObjFileAcceptEnd.setVisible(true); 
                    	
                    }catch(IOException e){
                        inFile.close();
                        socData.close();
                        out.println("426 transfer aborted");
                    }
                	
                }
                else if(strLine.startsWith("TYPE")){
                    // The type is not recorded; every transfer is a plain byte copy.
                    out.println("200 type set");
                }
                else if(strLine.startsWith("DELE")){
                    strLine = strLine.substring(4);
                    strLine = strLine.trim();
                    // File.delete returns false for a missing file or a non-empty directory, which
                    // answers 550.
                    File f = new File(MyDir,strLine);
                    if(!isInsideDir(UserDir, f)){
                        out.println("550 Permission denied");
                        continue;
                    }
                    if(f.delete()){
                        out.println("250 delete command successful");
                    }else{
                        out.println("550 delete failed");
                    }
                }
                else if(strLine.startsWith("CDUP")){
                    // Cuts MyDir at its last separator, e.g. "/srv/ftp/docs" becomes "/srv/ftp"; a
                    // result outside the base is refused and MyDir stays.
                    int n = MyDir.lastIndexOf(FileSeparator);
                    String upDir = MyDir.substring(0,n);
                    if(!isInsideDir(UserDir, new File(upDir))){
                        out.println("550 Permission denied");
                        continue;
                    }
                    MyDir= upDir;
                    out.println("250 CWD command succesful");
                }
                else if(strLine.startsWith("CWD")){
                    String str1=strLine.substring(3);
                    // The argument is appended to MyDir, e.g. "CWD docs" from "/srv/ftp" gives
                    // "/srv/ftp/docs"; it must stay inside the base and exist as a directory
                    // before MyDir changes.
                    String newDir = MyDir+FileSeparator+str1.trim();
                    if(!isInsideDir(UserDir, new File(newDir))){
                        out.println("550 Permission denied");
                        continue;
                    }
                    if(!new File(newDir).isDirectory()){
                        out.println("550 No such directory");
                        continue;
                    }
                    MyDir=newDir;
                    out.println("250 CWD command succesful");
                }
                else if(strLine.startsWith("QUIT")){
                    out.println("GOOD BYE");
                    done=true;
                }
                else if(strLine.startsWith("USER")){
                    // The name is kept per session; it appears in the PASS reply, names the upload
                    // folder and is handed to the accept dialog.
                    strUserName = strLine.substring(4);
                    strUserName = strUserName.trim();
                    out.println("331 Password");
                }
                else if(strLine.startsWith("PASS")){
		   out.println("230 User " +  strUserName + " logged in.");

                }
                else if(strLine.startsWith("PWD")|strLine.startsWith("XPWD")){
                    // Reports the local file-system path as the current directory.
                    out.println("257 "+"\""+MyDir+"\"" +" is current MyDirectory");
                }
                else if(strLine.startsWith("SYS")){
                    // SYST also matches this prefix and gets 500.
                    out.println("500 SYS not understood");
                }
                else if(strLine.startsWith("PORT")){
                	boolean blnAccept;
                	// one accept dialog at a time: the answer is shared by all sessions
                	synchronized(TakeFtpd.class){
	                setFtpRequestUserName(strUserName);
                	setLoopWait(true);
                	FileAccept ObjFileAccept = new FileAccept(frame);
                	// keep showing the accept dialog until the user has answered
                	while (getLoopWait()){
	               		ObjFileAccept.setVisible(true); 
	            	}
                	blnAccept = getFileAccept();
                	}

                    if(blnAccept){
		                // data port = high byte * 256 + low byte, taken from the last two PORT fields
		                int intLast = strLine.length()-1;
		                // intComma2 and intComma1 are the last two commas, so only the final two
		                // fields are read.
		                int intComma2= strLine.lastIndexOf(",");
		                int intComma1= strLine.lastIndexOf(",",intComma2-1);
	                    for(int i = intComma1+1;i<intComma2;i++)
	                    { strPortHigh=strPortHigh+strLine.charAt(i); }
	                    for(int i = intComma2+1;i<=intLast;i++)
	                    { strPortLow=strPortLow+strLine.charAt(i); }
	                    // For "PORT 192,168,0,5,19,137" the fields are "19" and "137", giving
	                    // 19*256+137 = 5001.
	                    int intPortHigh = Integer.parseInt(strPortHigh);
	                    int intPortLow = Integer.parseInt(strPortLow);
	                    dataPort=intPortHigh*16*16+intPortLow;
	                    out.println("200 PORT command successful");
                    }
                    else{
                   		// A refusal leaves dataPort as it was, so a later transfer uses the
                   		// previous port, or 1 if none was set.
                   		out.println("300 PORT command no successful Server accept refusal");                   		
                    }
                }
                else if(strLine.startsWith("LIST")){
                    try{
	                    out.println("150 ASCII data");
	                    socData = new Socket(UserHostName,dataPort);
	                    PrintWriter out2 = new PrintWriter(socData.getOutputStream(),true);
	                    File f = new File(MyDir);
	                    // Each entry is sent as "d name" for directories and "- name" otherwise,
	                    // one per line.
	                    String[] strFiles = f.list();
	                    for(int  i = 0; i < strFiles.length; i++){
	                        String isDir = "";
	                        if(new File(f,strFiles[i]).isDirectory()){
	                        	isDir = "d "; 
	                        }
	                        else{
	                        	isDir = "- "; 
	                        }
	                        out2.println(isDir + strFiles[i]);
	                    }
	                    // Closing the data socket marks the end of the listing for the client.
	                    socData.close();
	                    out.println(msg226);
                    }catch(IOException e){
                    }
               } 
               else{
                    // Any command not matched above gets this reply.
                    out.println("500 SYS not understood");
               }
            }
            
            socConnection.close();
		}catch(Exception e) {
			// Any exception ends the session; the socket is closed and a failure to close is
			// ignored.
			try{
				socConnection.close();
			}catch(IOException e2){
			}
			return;
        }

    }	
    
    /**
     * Canonical paths resolve ".", ".." and symbolic links; the target counts as inside when it
     * equals the base or starts with the base plus a separator. With base "/srv/ftp", "/srv/ftp/a"
     * is inside but "/srv/ftp2/a" is not, because the prefix checked is "/srv/ftp/".
     */
    private static boolean isInsideDir(String baseDir, File target) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String path = target.getCanonicalPath();
        if(path.equals(base)){
            return true;
        }
        // A base that already ends with the separator, such as the root "/", is not given a second
        // one.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Looks the resource up relative to this class's package; any exception leaves null.
     */
    public Image getImage(String tmpImagePath){
    	Image retImage = null;
    	URL resourceURL = null;
    	
    	try{
	    	resourceURL = getClass().getResource(tmpImagePath);
			retImage = Toolkit.getDefaultToolkit().getImage(resourceURL);
    	}catch (Exception tmpEx){
    	}
        
		return retImage;
    }
    
    /**
     * The no-argument constructor leaves the shared static fields untouched, so a throwaway
     * instance can load the image.
     */
    public static Image getImageing(String tmpImagePath){
    	TakeFtpd take = new TakeFtpd();
    	Image retImage = take.getImage(tmpImagePath);
    	return retImage;
    }
    public TakeFtpd(){	
	}
    /**
     * Gives a fresh owner frame with the same icon, used by the settings dialog.
     */
    public static Frame getFrame(){
		Image takeftplogo = getImageing("zenlemex.png");
		Frame frame       = new Frame("FtpFrame");
		frame.setIconImage(takeftplogo);
    	return frame;
	}
}
