/*
 * Manages JP-Link connections between units, with all state held in static fields shared by every
 * instance and thread. doAction registers interface listeners, finds this host's IP and tries a
 * client login to a server on that IP and port intJpPort; if the login fails, it starts a thread
 * running run(), which listens and registers each accepted socket as a jpServ link. Links are
 * first stored under their toString() and are moved by moveConn to a unit name, which also adds
 * that name to lstConn; the comma list built from lstConn is published as ConnList. Commands reach
 * a unit through JpLinkCommandRunning, and sendUnit requests can fall back to the local server.
 * Access uses a one-time password per unit in hashPass and hashPassLock, plus an optional
 * anonymous password.
 */
package jp.brisarex;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;

import jp.brisarex.socket.JpServerSocket;

/**
 * JP-Link接続に関するクラス
 */
public class jplink extends UnitBaseCtrl implements Runnable{
    private Socket socConnection;
    
    private static String UserDir;
    private static String FileSeparator;

    
    /**
     * While this stays true, the accept loop in run() keeps waiting for new clients.
     */
    private static boolean JpLoop =true;

    /** JPsockcetサーバーフラグ */
    private static boolean blnJpServ = false;
    /** ローカルサーバーフラグ */
    private static boolean blnLocalServlink = false;
    
    /** アノニマス接続フラグ */
    private static boolean blnAnonymous = true;

    /** JP-Linkポート */
    private static int intJpPort = 10412;

    /** リンクユニット名リスト */
    private static LinkedList lstUnit = new LinkedList();
    /** パスワードマップ */
    private static HashMap hashPass = new HashMap();
    /** パスワードLOCKマップ */
    private static HashMap hashPassLock = new HashMap();
    
    /** JpLINKマップ */
    private static HashMap hashConnLink = new HashMap();
    /** JPサーバーリスト */
    private static LinkedList lstConn = new LinkedList();
    
    /** リフレクトする接続相手のリスト */
    private static LinkedList lstReflect = new LinkedList();
    
    /** デフォルトのユニット詳細情報 */
    private static UnitDetailBean myUdb;
    
    /**
     * Anonymouse接続定義
     *
     * @param blnTmpAnonymous blnAnonymous
     */
    public static void setAnonymous(boolean blnTmpAnonymous){
        blnAnonymous = blnTmpAnonymous;
    }

    /**
     * Anonymouse接続定義
     *
     * @return boolean blnAnonymous
     */
    public static boolean getAnonymous(){
        return blnAnonymous;
    }
    
    /** 自IPアドレス */
    static String strMyIp = "";
    
    /** ローカルサーバー接続完了フラグ */
    static boolean blnLocalServ = false;
    
	
    /**
     * 実行時の動作を制御するアクションメソッド。
     */
    public void doAction(){
    	
    	//ユニット詳細情報
		myUdb = getUnitDetail();
		//インタフェースに割り込みする
		myUdb.addUnitListener("sendUnit");
		// Registers sendUnit and ConnList as listened interfaces; UnitInterfaceListener below acts
		// only on the sendUnit keyword.
		myUdb.addUnitListener("ConnList");
		
		myUdb.setString("version","1.0.2");
		myUdb.setString("UnitName","JpLink");
		
		// The local unit name is also the user name for the client login attempt below, which uses
		// the password anonymous.
		String strLocal = JpCommandRunning.getLocalUnitNM("localunit");

		//自分のIPアドレス取得
		try{
			strMyIp = InetAddress.getLocalHost().getHostAddress();
		}catch(Exception e){
		    LogPrint.setLogPrint("IPアドレスを取得できませんでした","E");
			// Falls back to localhost so the client login attempt still has a host name to use.
			strMyIp = "localhost";
		}
		
		//ローカルサーバーに接続できなければ自分がサーバーになる
		if(!setGateOpen(strMyIp,intJpPort,strLocal,"anonymous")){
			// Client login to this host failed, so a new jplink instance runs run() on its own
			// thread and becomes the listening server; doAction returns without waiting for it.
			Thread thread = null;
			thread = new Thread(new jplink());
			thread.start();
		}else{
		    LogPrint.setLogPrint("ローカルサーバに接続しました","I");
		    // Marks this unit as a client of a local server, which makes setNewAccessUnit forward
		    // grants there instead of updating its own maps.
		    blnLocalServ = true;
		}
		
		
    }

    /**
     * インタフェースからの入力を受けるListener
     *
     * @param		strKeyWord		インタフェース名
     */
    public void UnitInterfaceListener(String strKeyWord){
		//ユニット詳細情報取得
		UnitDetailBean myUdb = getUnitDetail();
		
		// NaviGate splits the value around a dot into a target unit name and the rest; if the
		// split gives UnitA and X, the link stored as UnitA is asked to run jp.X, and the outcome
		// is written to sendUnit.SendResult.
		if ("sendUnit".equals(strKeyWord) ){
			//送信コマンドを実行する
			//送信コマンドを取得
			String strSndCommand = myUdb.getString("sendUnit");
			//送信シンク情報を分ける
			String strBefore = NaviGate.getBefore(strSndCommand,".");
			String strAfter = NaviGate.getAfter(strSndCommand,".");
			//コマンドが実行できるかチェック
			if (strBefore != null && strAfter != null){
				//JP-LINKで接続している所に送信する
				String strCommand = new StringBuffer("jp.").append(strAfter).toString();
				boolean blnSend = JpLinkCommandRunning(strBefore,strCommand);
				//送信結果
				UnitBaseCtrl.JpCommandRunning(new StringBuffer("jp.brisarex.jplink").append(".setboolean('sendUnit.SendResult',").append(blnSend).append(");").toString());
				// The whole original command is forwarded to the local unit's common.jplink only
				// when direct delivery failed and moveConn has linked this unit to the local
				// server.
				if (!blnSend && blnLocalServlink ){
					//送信に失敗していれば、ローカルサーバーにリクエストする
				    LogPrint.setLogPrint("sendUnitをローカルサーバに依頼","D");
    		
				    String strLocal = JpCommandRunning.getLocalUnitNM("localunit");
				    String strRunCommand = new StringBuffer("jp.brisarex.jplink").append(".sendUnit.").append(strLocal).append(".common.jplink").append(".sendUnit.").append(strSndCommand).toString();

				    UnitBaseCtrl.JpCommandRunning(strRunCommand);
				}
			}
			
		}
    	
    }
    
	/**
	 * JpLINK実行する
	 * @param strUnitName       ユニット
	 * @param strCommand			JpLinkコマンド
	 * @return boolean
	 */
	public static boolean JpLinkCommandRunning(String strUnitName ,String strCommand){
		//コネクションを取得
		boolean blnRet = false;
		// Looks the link up by its stored key, which is its toString() until moveConn renames it;
		// true means only that a link was found and the command was handed to it.
		if(getConn(strUnitName) != null){
			//接続相手にコマンドを実行してもらう
			jpLinkParent ConnLink = getConn(strUnitName);
			ConnLink.JpCommandRunning(strCommand);
			blnRet = true;
		}
		return blnRet;
	}
	
	/**
	 * JPサーバーに新規ユニットのアクセス権を設定する
	 * @param strName ユニット名
	 * @param strPass パスワード
	 */
	public static void setNewAccessUnit(String strName,String strPass){
		//もしローカルサーバーと接続していたらローカルに問い合わせる
		if(blnLocalServ){
			// While connected to a local server, the grant is made there through a remote
			// setNewAccessUnit call, and this unit's own maps stay unchanged.
			String strCommand = new StringBuffer("jp.brisarex.jplink").append(".sendUnit.").append(JpDetailBean.getlocalunit()).append(".common.jplink").append(".setNewAccessUnit('").append(strName).append("','").append(strPass).append("');").toString();
			UnitBaseCtrl.JpCommandRunning(strCommand);
		}else{

			// An existing name is left as it is, with no new password and no second lstUnit entry;
			// a new grant starts with its lock at true, so chkAccessUnit accepts it once.
			if(hashPass.get(strName)==null){
				lstUnit.add(strName);
				hashPass.put(strName,strPass);
				hashPassLock.put(strName,"true");
			}
		}
	}
	
	/**
	 * JPサーバーからユニットの存在有無を取得する
	 * @param strName ユニット名
	 */
	public static boolean getAccess(String strName){
		boolean blnret =false;
		// Checks the stored link keys, not the passwords granted in hashPass.
		if(hashConnLink.get(strName)!=null){
			blnret =true;
		}
		return blnret;
	}

		
	/**
	 * JPサーバーに新規ユニットのアクセス権を消す
	 * @param strName ユニット名
	 */
	public static void removeNewAccessUnit(String strName){
		// Removes the name and password; chkAccessUnit tests hashPass first, so any lock entry
		// left for the name is no longer consulted.
		if(hashPass.get(strName)!=null){
			lstUnit.remove(strName);
			hashPass.remove(strName);
		}
	}
		
	/**
	 * アクセスを許可されたユニットかを判断
	 * @param strName
	 * @param strPass
	 * @return boolean
	 */
	public static boolean chkAccessUnit(String strName,String strPass){
		boolean blnRet = false;
		
			// With anonymous mode on, the password anonymous is accepted for any name and consumes
			// no grant.
			if(blnAnonymous){
				if("anonymous".equals(strPass)){return true;}
			
			}


		
		// Otherwise the password must match while the lock is true, and success sets the lock to
		// false; after setNewAccessUnit('U','p'), chkAccessUnit('U','p') returns true the first
		// time and false after that.
		if(hashPass.get(strName)!=null){
			if("true".equals(hashPassLock.get(strName))){
				if(hashPass.get(strName).equals(strPass)){
					blnRet = true;
					hashPassLock.put(strName,"false");
				}
			}
			
		}
		return blnRet;
	}
		
	/**
	 * ゲートの接続を開始する
	 * @param strServerName サーバー名
	 * @param intPort ポート番号
	 * @param strTmpUsr ユーザー名
	 * @param strTmpPass パスワード
	 */
	public static boolean setGateOpen(String strServerName,int intPort,String strTmpUsr,String strTmpPass){
		boolean blnRet = false;
		
		//クライアント接続を開始する
		jpClient Client = new jpClient();
		// A link is stored only after a successful client login, under its toString() until
		// moveConn gives it a unit name; a failed attempt leaves the link map unchanged.
		if(Client.setGateOpen(strServerName,intPort,strTmpUsr,strTmpPass)){
			//登録
			jpLinkParent ConnLink = Client;
			setConn(ConnLink.toString(),ConnLink);
			blnRet = true;
		}
		return blnRet;
	}

				
	/**
	 * JPサーバーリスト数を取得する
	 * @return int
	 */
	public static int size(){
		// Counts only the names in lstConn, which moveConn fills, not every entry in hashConnLink.
		return lstConn.size();
	}
	
	/**
	 * JPサーバーリストを取得する
	 * @param iConn
	 * @return String
	 */
	public static String get(int iConn){
		// iConn must be below size(); LinkedList.get throws for an index out of range rather than
		// returning null.
		if (lstConn.get(iConn) != null){
			return (String)lstConn.get(iConn);
		}else{
			return null;
		}
	}
	
	/**
	 * コネクションを設定する
	 * @param strUnitName       ユニット名
	 * @param ConnLink			JpLinkオブジェクト
	 */
	private static void setConn(String strUnitName , jpLinkParent ConnLink){
		// Replaces any link already stored under the same key.
		hashConnLink.put(strUnitName,ConnLink);
	}
	
	/**
	 * コネクションを取得する
	 * @param strUnitName       ユニット
	 * @return jpLinkParent
	 */
	private static jpLinkParent getConn(String strUnitName){
		if(hashConnLink.get(strUnitName)!= null){
			return (jpLinkParent)hashConnLink.get(strUnitName);
		}else{
			return null;
		}
	}
	
	/**
	 * Reflect設定
	 * @param strReflect       リフレクト先ユニット
	 */
	public static void setReflect(String strReflect){
		LogPrint.setLogPrint(new StringBuffer("Reflec:").append(strReflect).toString(),"D");
		// Removing before adding keeps each target in the list once and moves a repeated target to
		// the end.
		lstReflect.remove(strReflect);
		lstReflect.add(strReflect);
		
	}
		
	/**
	 * 繋がっている全てのJPに対しコマンドを実行する
	 * @param strJpCommand       コマンド
	 * @return boolean
	 */
	public static boolean JpCommandReflectRunning(String strJpCommand){
		boolean blnRet = false;
		//リフレクト先すべてに送信する
		for(int i=0;i<lstReflect.size();i++){
			String strReflect = (String)lstReflect.get(i);
			LogPrint.setLogPrint(new StringBuffer("ReflecRun:").append(strReflect).toString(),"D");
			// Each reflect target gets the part of the command after the dot, wrapped as
			// sendUnit.target.rest; the result is false only when the list is empty.
			String strTmpAfter = NaviGate.getAfter(strJpCommand,".");
			String strSendCommand = new StringBuffer("jp.brisarex.jplink").append(".sendUnit.").append(strReflect).append(".").append(strTmpAfter).toString();
			UnitBaseCtrl.JpCommandRunning(strSendCommand);
				
			blnRet = true;
		}
		
		return blnRet;
		
		
	}
	
	/**
	 * Reflect結果をすべてに返す
	 * @param strConn       コネクション
	 * @param blnResult     結果
	 */
	public static void setConnResult(String strConn,boolean blnResult){
			//ローカルのとこも変える
			UnitBaseCtrl.JpCommandRunning(new StringBuffer("jp.brisarex.jplink").append(".setString('JpLinkResult','").append(strConn).append(":").append(blnResult).append("');").toString());
			// After publishing conn:result locally as JpLinkResult, the same value is set on each
			// reflect target's common.jplink.
			for(int i=0;i<lstReflect.size();i++){
				String strReflect = (String)lstReflect.get(i);
				LogPrint.setLogPrint(new StringBuffer("ReflecResult:").append(strReflect).toString(),"D");
				UnitBaseCtrl.JpCommandRunning(new StringBuffer("jp.brisarex.jplink").append(".sendUnit.").append(strReflect).append(".common.jplink").append(".setString('JpLinkResult','").append(strConn).append(":").append(blnResult).append("');").toString());
			}				
	}
		

		
	/**
	 * コネクションを移動する
	 * @param strOldUnitName       旧ユニット名
	 * @param strNewUnitName       新ユニット名
	 */
	public static void moveConn(String strOldUnitName,String strNewUnitName){
		//マッチングがあるかチェック
		if(getConn(strOldUnitName) != null){
	
			//コネクションを新しいユニット名に付け替える
			jpLinkParent ConnLink = getConn(strOldUnitName);
			// Stores the link under the new name; adding that name to lstConn makes it appear in
			// size(), get() and the published ConnList.
			hashConnLink.put(strNewUnitName,ConnLink);
			hashConnLink.remove(strOldUnitName);
			
			lstConn.remove(strOldUnitName);
			lstConn.add(strNewUnitName);
					
			// Publishes ConnList again so it shows the new name.
			getConnList();
					
			//自分自身への接続なら、ローカルサーバーにリフレクトを依頼する
			String strLocal = JpCommandRunning.getLocalUnitNM("localunit");
			// A new name equal to the local unit means this client reached its own local server,
			// so it asks that server to add the local unit to its reflect list and turns on the
			// sendUnit fallback.
			if(strLocal.equals(strNewUnitName)){
				String strCommand = new StringBuffer("jp.brisarex.jplink").append(".sendUnit.").append(strLocal).append(".common.jplink").append(".setReflect('").append(strLocal).append("');").toString();
				UnitBaseCtrl.JpCommandRunning(strCommand);
				LogPrint.setLogPrint("ローカルサーバへの接続完了","D");
		    		
				blnLocalServlink = true;

			}

		}
	}
	
	
	/**
	 * コネクションを開放する
	 * @param strUnitName       コネクションに設定されているユニット
	 */
	public static void removeConn(String strUnitName){
		//マッチングがあるかチェック
		if(hashConnLink.get(strUnitName) != null){
			//接続相手にクローズを実行してもらう
			jpLinkParent ConnLink = (jpLinkParent)hashConnLink.get(strUnitName);
			// The link is closed, then dropped from the link map, the connection list and the
			// reflect targets, so reflected commands stop going to it.
			ConnLink.Close();
			
			
			hashConnLink.remove(strUnitName);
			lstConn.remove(strUnitName);
			lstReflect.remove(strUnitName);
			
			getConnList();
			
			LogPrint.setLogPrint(new StringBuffer("Link").append(strUnitName).append("を開放しました").toString(),"I");

			getConnList();
		}
		
	}
		
	/**
	 * コネクションリストを作る
	 * 	Unit1,Unit2,Unit3,Unit4,Unit5
	 */
	public static void getConnList(){

		// Joins lstConn in order with commas, so names A and B give A,B; an empty list publishes
		// an empty string.
		String strConnList = "";
		for(int i=0;i < size() ;i++){
			//,を付ける
			if(i > 0){
				strConnList = new StringBuffer(String.valueOf(strConnList)).append(",").toString();
			}
			strConnList = new StringBuffer(String.valueOf(strConnList)).append(get(i)).toString();
		}
		//JP-LINKインターフェースに設定する
		UnitBaseCtrl.JpCommandRunning(new StringBuffer("jp.brisarex.jplink").append(".setString('ConnList','").append(strConnList).append("');").toString());
		
	}
		

    
    /**
     * JP-Linkサーバーとして接続を待ち受ける
     */
    public void run(){
        
        LogPrint.setLogPrint("コネクションキープ","D");
        UserDir = System.getProperty("user.dir");
        FileSeparator = System.getProperty("file.separator");
    
        try{

			// A port of 0 is replaced with the default 10412 before the socket is opened.
			if(blnJpServ){return;}
			if(intJpPort == 0){
				intJpPort = 10412;
			}
            ServerSocket s = new JpServerSocket(intJpPort);
            
            	// Set only after the socket opens, so a failed bind leaves the flag false.
            	blnJpServ = true;
            	//イベント待ち状態
            	while(JpLoop){
            		// accept() blocks until a client connects; each socket becomes a jpServ link
            		// stored under its toString() until moveConn renames it.
            		Socket socConnection = s.accept();
            	    //クライントが接続した場合のみサーバースレッドを立てる
            	    if(socConnection != null){
            	    
		            	jpServ Serv = new jpServ(socConnection);
		            	//登録
		            	jpLinkParent ConnLink = Serv;
			            setConn(ConnLink.toString(),ConnLink);
            	    }
            	}
        }catch(Exception e){
        	// The catch is outside the loop, so any failure to bind or accept ends the server
        	// thread after logging the error.
        	LogPrint.setLogPrint(new StringBuffer("JP-Linkサーバーを開始できませんでした ").append(e).toString(),"E");
        }
        
    }
    
}
