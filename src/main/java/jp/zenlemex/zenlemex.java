/*
 * Connects the FTP server to the host unit framework: doAction registers listeners and default
 * settings, and a "FtpPort" event starts run on a new thread, which binds the listening socket and
 * hands each accepted connection to a new TakeFtpd thread. The static getters and setters wrap the
 * unit's string settings, so TakeFtpd and zenlemexClient reach configuration through this class
 * once doAction has stored myUdb. A "FtpServerSetting" event opens the settings dialog, and
 * setTakeIn starts a client upload.
 */
package jp.zenlemex;

import java.awt.Frame;
import java.net.ServerSocket;
import java.net.Socket;

import jp.brisarex.LogPrint;
import jp.brisarex.UnitBaseCtrl;
import jp.brisarex.UnitDetailBean;


public class zenlemex extends UnitBaseCtrl implements Runnable{

    private Socket socConnection;
    private static String UserDir = null;
    private static String FileSeparator = null;
    private static boolean FtpLoop = true;
    /**
     * Null until doAction runs; before then getData returns 0 and getString null, while setData
     * throws.
     */
    private static UnitDetailBean myUdb  = null;
    /**
     * Becomes true only once the listening socket is bound, after which "FtpPort" events start no
     * further server thread; a failed bind leaves it false so a later event tries again.
     */
    private static boolean blnFtpServ = false;
    
    public void  doAction(){
		myUdb = this.getUnitDetail();

		myUdb.setDaemon(true);

		myUdb.addUnitListener("FtpServerSetting");
		myUdb.addUnitListener("FtpPort");

		// Written on every doAction call: control port 21, client data port 20, receive directory
		// "./".
		myUdb.setString("FtpPort","21");
		myUdb.setString("FtpDataPort","20");
		myUdb.setString("FtpRcvDir","./");
		myUdb.setString("version",  "1.3.1");
		
		myUdb.setString("UnitName", "たけFtp");
		
		JpCommandRunning("jp.normevio.setReply('FtpPort','jp.normevio.zenlemex','FtpPort');");
		JpCommandRunning("jp.normevio.setReply('FtpDataPort','jp.normevio.zenlemex','FtpDataPort');");
		JpCommandRunning("jp.normevio.setReply('FtpRcvDir','jp.normevio.zenlemex','FtpRcvDir');");
		
		JpCommandRunning("jp.normevio.getString('FtpPort');");
		JpCommandRunning("jp.normevio.getString('FtpDataPort');");
		JpCommandRunning("jp.normevio.getString('FtpRcvDir');");


		
    }
    
    /**
     * objTarget is not used; only objOut is passed on to LogPrint.
     */
    public static void setLogPrint(Object objTarget , Object objOut ){
        LogPrint.setLogPrint(objOut , "D");
    }


    /**
     * Each call builds a new client thread, which its own setTakeIn starts.
     */
    public void setTakeIn(String serServerName2,
    					  int    intPort2,
    					  String strUserName2,
    					  String UserPassword2,
    					  String serFileName2,
    					  String tmpStrMyIp){

    	zenlemexClient ftp = new zenlemexClient();
    	ftp.setTakeIn(serServerName2,intPort2,strUserName2,UserPassword2,serFileName2,tmpStrMyIp);

    }
	/**
	 * Returns 0 when the key is missing or not a number, or when myUdb is not set; callers treat 0
	 * as "use the default port".
	 */
	public static int getData(String strKey){
		int intRet = 0;
		try{
			String strRet = myUdb.getString(strKey);
			intRet = Integer.parseInt(strRet);
		}catch (Exception e){
			
		}
		return intRet;
	}

	public static String getString(String strKey){
		String strRet = null;
		try{
			strRet = myUdb.getString(strKey);
		}catch (Exception e){
			
		}
		return strRet;
	}

	/**
	 * Stored as a decimal string so getData can parse it back.
	 */
	public static void setData(String strKey,int intCode){
		myUdb.setString(strKey,String.valueOf(intCode));
	}

	public void UnitInterfaceListener(String strKeyWord){
		
		if(strKeyWord.equals("FtpServerSetting")){
			Frame frame = TakeFtpd.getFrame();
			FtpSetting ObjFtpSetting = new FtpSetting(frame);
			// A null reference centres the dialog on the screen.
			ObjFtpSetting.setLocationRelativeTo( null ); 
			ObjFtpSetting.setVisible(true);
		
		}else if(strKeyWord.equals("FtpPort")){
			if(!blnFtpServ){
				Thread thread=null;
				thread = new Thread(this);
				thread.start();
			}
		}
		
		
		
	}
    public void run(){
    	
			LogPrint.setLogPrint("Ftp Server is Start","D");
        	// The process working directory becomes the base directory for every session.
        	UserDir = System.getProperty("user.dir");
			FileSeparator = System.getProperty("file.separator");
			LogPrint.setLogPrint(this,"user.dir is " + UserDir,"D");
			LogPrint.setLogPrint(this,"FileSeparator" + FileSeparator,"D");

	        try{
		
		        // A missing or unparsable setting gives 0, which falls back to 21.
		        int intFtpPort =   getData("FtpPort");
		        if(intFtpPort == 0){
		            intFtpPort = 21;
	        	}
	            ServerSocket s  = new ServerSocket(intFtpPort);
	            blnFtpServ = true;
	            // Each accepted connection runs in its own TakeFtpd thread; any exception,
	            // including a failed bind, is logged and stops the server loop.
	            while(FtpLoop){
	                LogPrint.setLogPrint(this,"Ftp Server Waiting... FtpPort[" + intFtpPort + "]","D");
	                Socket socConnection = s.accept();
	                
	                LogPrint.setLogPrint(this,"Ftp Server Socket Accept","D");
	                TakeFtpd ts = new TakeFtpd(socConnection,UserDir,FileSeparator);
                    ts.start();
                    LogPrint.setLogPrint(this,"Ftp Server Socket Accept  end ...\n","D");
	            }
	            LogPrint.setLogPrint(this,"Ftp Server is End","D");
	        }catch(Exception e){
	            LogPrint.setLogPrint(this,"FTP Server Error\n " + e,"D");
	        }
				    

    }
    
}
