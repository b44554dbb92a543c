/*
 * Uploads one file to an FTP server in active mode on its own thread: setTakeIn stores the target
 * and starts the thread, and run connects, logs in, sends the file with STOR, sends QUIT and
 * closes. For the data channel the client listens on a local port, announces it with PORT and,
 * after a 200 reply, waits for the server to connect back. getWaitingResponse returns the numeric
 * code that starts a reply line. openConnection must run first, since every command and reply uses
 * the reader and writer it creates.
 */
package jp.zenlemex;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class zenlemexClient extends Thread{

    protected Socket socket;
 
    private OutputStream serverOutput;
    
    private BufferedInputStream serverInput;
    
	String  serServerName;
	
	int     intPort;
	
	String  strUserName;
	
	String  UserPassword;
	
	String  serFileName;
	/**
	 * Empty means the local host address is looked up when PORT is built.
	 */
	String  strMyIp       = "";
	PrintWriter out;
    BufferedReader in;
    
    /**
     * The data port lives in the unit settings, reached through zenlemex.
     */
    public static void setFtpDataPort(int tmpFtpDataPort){
    	zenlemex.setData("FtpDataPort",tmpFtpDataPort);
    }
    public static int getFtpDataPort(){
    	return zenlemex.getData("FtpDataPort");
    }
    
    /**
     * Returns true at once while run proceeds on the thread; a second call on the same instance
     * throws, because a Thread can be started only once.
     */
    public synchronized boolean setTakeIn(
    				  String serServerName2, 
    				  int    intPort2,
    				  String strUserName2, 
    				  String UserPassword2,
    				  String serFileName2,
    				  String tmpStrMyIp){
    	
    	strMyIp      = tmpStrMyIp;
		serServerName= serServerName2;
		intPort      = intPort2;
		strUserName  = strUserName2;
		UserPassword = UserPassword2;
		serFileName  = serFileName2;

        start();
        
		return true;
    }
    
    public void run(){
    	System.out.println("Client ThredStart");
		try {
			// If the connection fails, the thread ends here and no command is sent.
			openConnection(serServerName,intPort);
			System.out.println("コネクションを確立しました");
		} catch (Exception e){
			System.out.println("コネクションを確立できませんでした");
			return;
		}
        
        setLogin(strUserName, UserPassword);
        // Reply lines are consumed in arrival order and the greeting is the first, so the reads
        // inside setLogin take the greeting and the USER reply, and this call takes the PASS
        // reply.
        getWaitingResponse();
        
		// The same name is the STOR argument and the local file path.
		setFile(serFileName);
		
        sendCommand("QUIT ");
        
        setCloseConnection();
        System.out.println("Client ThredEnd");
    }
    /**
     * Returns true only after the whole file is copied; a refused PORT or any I/O error gives
     * false.
     */
    public synchronized boolean setFile(String FileName){
    	boolean retOK = false;
    	System.out.println("setFile0");
    	Socket dataSocket = null;
    	try {
		      dataSocket = getDataConnection("STOR " + FileName);
		      if (dataSocket != null){	
		    	  // Reads the server's 150 reply before the copy starts.
		    	  getWaitingResponse();
			      FileInputStream  in = new FileInputStream (FileName);	
			      System.out.println("Go Copy");
			      streamCopy(in, dataSocket.getOutputStream());
			      // Closing the data socket ends the server's read loop, after which it sends the
			      // 226 read below.
			      dataSocket.close();
			      in.close();
			      getWaitingResponse();
		   	      System.out.println("Transfer Completed");
		          retOK = true;
		      }
		      else{
			   	  System.out.println("Transfer False");
			      retOK = false;
		      }
		}catch (java.io.IOException e) {
		     e.printStackTrace();
		     try {
		    	 if (dataSocket != null) dataSocket.close();
		     }catch (IOException e2) {
		     }
	    }
    	return retOK;
    }
    /**
     * A failure to close ends the whole process with status 1.
     */
    public void setCloseConnection(){
   		try {
  	        socket.close();
			System.out.println("接続を切断しました。おつかれさま。");
        }catch (IOException e){
            e.printStackTrace();
            System.exit(1);
        }
   }
   public synchronized boolean setLogin(String strUserName,String strPassword ){
	   sendCommand("USER " + strUserName);
       getWaitingResponse();
       sendCommand("PASS " + strPassword);
       getWaitingResponse();
       return true;

   }
   /**
    * Stops when read returns 0 or less, which for this buffer means end of stream; each chunk is
    * flushed and marked with a "*" unless the target is System.out, and any failure is printed and
    * rethrown.
    */
   public synchronized void streamCopy(InputStream in,OutputStream out) throws IOException{
    	System.out.println("streamCopy start");
    	try {
    		byte[] buff = new byte[16384];
 	   		while (true) {
 	   			int n = in.read(buff);
 	   			if (n <= 0) {
 	   				break;
 	   			}
 	   			out.write(buff,0,n);
 	   			if(!out.equals(System.out)){
 	   			  System.out.print("*");
 	   			}
 	   		  	out.flush();
 	   		}
 	   		if(!out.equals(System.out)){
 	   		  System.out.print(" transport complete! \n");
 	   		}
	   	 }catch (Exception e){
 	   		e.printStackTrace();
 	   		throw e;
 	   	}
   }
   /**
    * Builds "PORT a,b,c,d,hi,lo" from the dotted IPv4 address and the listening port split into
    * bytes, e.g. port 5001 gives "19,137". Returns the accepted data socket, or null on refusal or
    * error; the listening socket is closed on every path.
    */
   public synchronized Socket getDataConnection(String strCommand){
   		Socket retDataSocket = null;
   		ServerSocket serverDataSocket = null;
   		String cmd="PORT ";
   		try {
   			 // The detected address is kept in the field, so later calls reuse it.
   			 if("".equals(strMyIp)){
   				 strMyIp =InetAddress.getLocalHost().getHostAddress();
   			 }
   			 cmd = cmd + strMyIp;
   			 cmd = cmd.replace('.',',');
   		 
   			int intFtpDataPort = getFtpDataPort();
   			zenlemex.setLogPrint(this,"**** intDataFtpPort = " + intFtpDataPort);
   			// A setting of 0 means unset or unreadable, so the default data port 20 is used.
   			if(intFtpDataPort == 0){
   				intFtpDataPort = 20;
   			}
   			serverDataSocket = new ServerSocket(intFtpDataPort);
   		
   			 cmd = cmd +  "," + (serverDataSocket.getLocalPort()/256 & 0xff) + "," + (serverDataSocket.getLocalPort()&0xff);
   		
   			 zenlemex.setLogPrint(this,"指定IP＝" + cmd);
   			 sendCommand(cmd);
   			 int intReturnAnswer = getWaitingResponse();
   			 zenlemex.setLogPrint(this,"Return File trans Server Anser" + intReturnAnswer);
   			 // Only 200 proceeds; a refusal from TakeFtpd comes back as 300.
   			 if(intReturnAnswer == 200){
   				 sendCommand(strCommand);
   				 // Blocks until the server connects back after receiving the command.
   				 retDataSocket = serverDataSocket.accept();				 
   				 serverDataSocket.close();
   			 }else{
   				 serverDataSocket.close();
   				 retDataSocket = null;	 
   			 }
   		}catch (Exception e) {			
   			e.printStackTrace();
   			try {
   				if (serverDataSocket != null) serverDataSocket.close();
   			}catch (IOException e2) {
   			}
   		}
   		return retDataSocket;
   }
   /**
    * The writer from openConnection has no auto-flush, so each command is flushed explicitly.
    */
   public synchronized void sendCommand(String strCommand){
	   out.println(strCommand);
	   out.flush();
	   // never write the password into the log
	   String strLogCommand = strCommand;
	   if(strLogCommand != null && strLogCommand.startsWith("PASS ")){
		   strLogCommand = "PASS ****";
	   }
	   zenlemex.setLogPrint(this,"Client Command> " + strLogCommand);
   }
   /**
    * Returns the number before the first space of the next reply line, e.g. "226 transfer
    * complete" gives 226; lines with no space or no number are skipped. On end of stream or an I/O
    * error it returns the last code parsed, or 0.
    */
   public synchronized int getWaitingResponse(){
	   	
	   int m = 0;
	   
	   while(true){
		   try{
			   // wait for a line; the server closed the connection without one
			   // (mark 2: the \n left of a \r\n line end is skipped too)
			   in.mark(2);
			   if(in.read() == -1){
				   return m;
			   }
			   in.reset();
			   while(in.ready()){
				   try {
					   String message  = in.readLine();
					   zenlemex.setLogPrint(this,"Server Request> " + message);
					   String tmpMessage = message.substring(0,message.indexOf(" "));
					   m = Integer.parseInt(tmpMessage);
					   return m;
				   	}catch(Exception e) {   
				   	}
			   	}
		   }catch (IOException ioe) {
			   return m;
		   }
		   try {
			   // Waits 100 ms before checking again when no line is ready yet.
			   Thread.sleep(100);
		   }catch (InterruptedException e) {	   	
		   }
	   }
   }
   /**
    * Both reader and writer use the platform default charset.
    */
   public Socket openConnection(String host, int port) throws IOException, UnknownHostException {
		socket = new Socket(host, port);
        out = new PrintWriter(socket.getOutputStream());
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        return socket;
   }

}
