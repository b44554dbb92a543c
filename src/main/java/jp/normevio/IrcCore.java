package jp.normevio;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jp.brisarex.JpCommandRunning;
import jp.brisarex.LogPrint;
import jp.brisarex.NaviGate;
import jp.brisarex.NavigateUnit;
import jp.brisarex.UnitBaseCtrl;
import jp.brisarex.UnitDetailBean;
import jp.brisarex.jplink;
import jp.zenlemex.zenlemex;

/**
 * IRCチャットクライアント（jp.normevioユニット）
 */
public class IrcCore extends UnitBaseCtrl{
	private static final String strPropertiesFile = "normevio.properties";
	private static Properties propValues = new Properties();

	private static JFrame BaseFrame;
	private static OutputStream outIrc;
	private static DefaultListModel NickListmodel = new DefaultListModel();
	private static JList NickList = new JList(NickListmodel);

	/** キャラクター名 */
	private static Vector vecCaracterName = new Vector();

	private static String strFtpIp;
	private static int intFtpPort;
	private static int intFtpDataPort;
	private static String strJpIp;
	private static int intJpPort;

	/** 送信先のFTPアドレス（IRCの受信スレッドが設定する） */
	private static volatile String strSendFtpIp = "";
	private static int intSendFtpPort;

	public static void main(String[] args) throws Exception{
		//設定を読む
		try(InputStreamReader reader = new InputStreamReader(new FileInputStream(strPropertiesFile),StandardCharsets.UTF_8)){
			propValues.load(reader);
		}
		strFtpIp = getValues("FtpIp");
		if(strFtpIp == null || "".equals(strFtpIp)){
			strFtpIp = InetAddress.getLocalHost().getHostAddress();
		}
		intFtpPort = Integer.parseInt(propValues.getProperty("FtpPort","21"));
		intFtpDataPort = Integer.parseInt(propValues.getProperty("FtpDataPort","20"));
		strJpIp = propValues.getProperty("JpIp","");
		intJpPort = Integer.parseInt(propValues.getProperty("JpPort","10412"));
		String strNames = propValues.getProperty("CaracterName","");
		if(!"".equals(strNames)){
			vecCaracterName.addAll(Arrays.asList(strNames.split(",")));
		}

		//ユニットを起動する
		String strLocal = getValues("localunit");
		JpCommandRunning.setLocalUnitNM("localunit",strLocal);
		IrcCore Irc = new IrcCore();
		UnitBaseCtrl.setUnitStart("jp.brisarex.navigate",new NavigateUnit());
		UnitBaseCtrl.setUnitStart("jp.brisarex.jplink",new jplink());
		UnitBaseCtrl.setUnitStart("jp.normevio",Irc);
		UnitBaseCtrl.setUnitStart("jp.normevio.zenlemex",new zenlemex());

		//JPサーバーに参加する
		if(!"".equals(strJpIp)){
			InetAddress addrJp = InetAddress.getByName(strJpIp);
			if(!addrJp.isLoopbackAddress() && !addrJp.equals(InetAddress.getLocalHost())){
				jplink.setGateOpen(strJpIp,intJpPort,strLocal,"anonymous");
			}
		}

		SwingUtilities.invokeAndWait(() -> setMainFrame());

		//IRCサーバーに接続する
		try{
			Socket socIrc = new Socket(getValues("IrcServer"),Integer.parseInt(getValues("IrcPort")));
			outIrc = socIrc.getOutputStream();
			new NetMgr(socIrc,Irc).start();
			String strNick = getValues("nickname");
			Sender(new StringBuffer("NICK ").append(strNick).toString());
			Sender(new StringBuffer("USER ").append(strNick).append(" 0 * :").append(strNick).toString());
		}catch(Exception e){
			Display(new StringBuffer("[おしらせ]IRCサーバに接続できませんでした ; ").append(e).toString());
		}
	}

	/**
	 * メイン画面を作る
	 */
	private static void setMainFrame(){
		BaseFrame = new JFrame(new StringBuffer("normevio ").append(getValues("nickname")).append(" ").append(getValues("channel")).toString());
		BaseFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		NetMgr.ViewDiap = new diap();
		BaseFrame.getContentPane().add(new JScrollPane(NetMgr.ViewDiap),BorderLayout.CENTER);
		JScrollPane scrollNick = new JScrollPane(NickList);
		scrollNick.setPreferredSize(new java.awt.Dimension(120,0));
		BaseFrame.getContentPane().add(scrollNick,BorderLayout.EAST);

		JTextField InputText = new JTextField();
		InputText.addActionListener(e -> {
			String strText = InputText.getText();
			if(!"".equals(strText)){
				Sender(new StringBuffer("privmsg ").append(getValues("channel")).append(" :").append(strText).toString());
				Display(new StringBuffer("<").append(getValues("nickname")).append("> ").append(strText).toString());
				InputText.setText("");
			}
		});
		BaseFrame.getContentPane().add(InputText,BorderLayout.SOUTH);

		JMenuBar MenuBar = new JMenuBar();
		JMenu Menu = new JMenu("設定");
		setMenuItem(Menu,"人物名登録",() -> new CharacterAdd(BaseFrame,new Vector(vecCaracterName)).setVisible(true));
		setMenuItem(Menu,"人物名並べ替え",() -> new CharacterMove(BaseFrame,new Vector(vecCaracterName)).setVisible(true));
		setMenuItem(Menu,"ファイル送信",() -> new FileTransfer(NickListmodel,NickList).setVisible(true));
		setMenuItem(Menu,"Jpサーバ設定",() -> new JpSetting(BaseFrame).setVisible(true));
		setMenuItem(Menu,"FTP転送設定",() -> JpCommandRunning("jp.normevio.zenlemex.FtpServerSetting.open"));
		MenuBar.add(Menu);
		BaseFrame.setJMenuBar(MenuBar);

		BaseFrame.setSize(640,400);
		BaseFrame.setVisible(true);
	}

	private static void setMenuItem(JMenu Menu,String strName,Runnable action){
		JMenuItem Item = new JMenuItem(strName);
		Item.addActionListener(e -> action.run());
		Menu.add(Item);
	}

	/**
	 * 実行時の動作を制御するアクションメソッド。
	 */
	public void doAction(){
		UnitDetailBean myUdb = getUnitDetail();
		myUdb.addUnitListener("CaracterName");
		myUdb.setString("FtpPort",String.valueOf(intFtpPort));
		myUdb.setString("FtpDataPort",String.valueOf(intFtpDataPort));
		myUdb.setString("FtpRcvDir",getValues("FtpRcvDir"));
		myUdb.setString("CaracterName",String.join(",",vecCaracterName));
	}

	/**
	 * インタフェースからの入力を受けるListener
	 * @param strKeyWord インタフェース名
	 */
	public void UnitInterfaceListener(String strKeyWord){
		if("CaracterName".equals(strKeyWord)){
			String strNames = getUnitDetail().getString("CaracterName");
			vecCaracterName.clear();
			if(!"".equals(strNames)){
				vecCaracterName.addAll(Arrays.asList(strNames.split(",")));
			}
			setCaracterNameSave();
		}
	}

	public static void setCaracterNameAdd(String strName){
		if(!vecCaracterName.contains(strName)){
			vecCaracterName.add(strName);
		}
		setCaracterNameSave();
	}

	public static void setCaracterNameRemove(String strName){
		vecCaracterName.remove(strName);
		setCaracterNameSave();
	}

	private static void setCaracterNameSave(){
		setValues("CaracterName",String.join(",",vecCaracterName));
		setPropertiesSave();
	}

	/**
	 * IRCサーバーから受けた一行を処理する
	 * @param strLine 受信行
	 * @return boolean 接続を終えるときtrue
	 */
	public boolean parseLine(String strLine){
		String strNick = "";
		String strRest = strLine;
		if(strLine.startsWith(":")){
			String strPrefix = NaviGate.getBefore(strLine.substring(1)," ");
			strRest = NaviGate.getAfter(strLine.substring(1)," ");
			strNick = strPrefix.indexOf('!') == -1 ? strPrefix : strPrefix.substring(0,strPrefix.indexOf('!'));
		}
		String strTrailing = NaviGate.getAfter(strRest," :");
		String[] strParams = (strTrailing == null ? strRest : NaviGate.getBefore(strRest," :")).split(" ");
		if(strTrailing == null){
			strTrailing = strParams[strParams.length - 1];
		}
		String strCommand = strParams[0].toUpperCase();

		if("PING".equals(strCommand)){
			Sender(new StringBuffer("PONG :").append(strTrailing).toString());
		}else if("001".equals(strCommand)){
			Sender(new StringBuffer("JOIN ").append(getValues("channel")).toString());
		}else if("PRIVMSG".equals(strCommand)){
			if(strTrailing.startsWith("JpCommand:jp.take.getServerData(")){
				Sender(new StringBuffer("privmsg ").append(strNick).append(" :JpServerData:FTP ").append(getFtpIp()).append(" ").append(getFtpPort()).toString());
			}else if(strTrailing.startsWith("JpServerData:FTP ")){
				String[] strData = strTrailing.split(" ");
				intSendFtpPort = Integer.parseInt(strData[2]);
				setSendFtpIp(strData[1]);
			}else{
				Display(new StringBuffer("<").append(strNick).append("> ").append(strTrailing).toString());
			}
		}else if("353".equals(strCommand)){
			for(String strName : strTrailing.trim().split(" ")){
				setNick(strName,strName);
			}
		}else if("JOIN".equals(strCommand)){
			setNick(strNick,strNick);
		}else if("PART".equals(strCommand) || "QUIT".equals(strCommand)){
			setNick(strNick,null);
		}else if("NICK".equals(strCommand)){
			setNick(strNick,strTrailing);
		}else if("ERROR".equals(strCommand)){
			Display(new StringBuffer("[おしらせ]").append(strTrailing).toString());
			return true;
		}
		return false;
	}

	/**
	 * ニックネームリストを更新する（@,+の付いた名前も同じ人とみる）
	 * @param strOld 今の名前
	 * @param strNew 新しい名前（nullなら消す）
	 */
	private static void setNick(String strOld,String strNew){
		SwingUtilities.invokeLater(() -> {
			String strBare = strOld.replaceFirst("^[@+]","");
			for(int i = 0;i < NickListmodel.size();i++){
				if(strBare.equals(((String)NickListmodel.get(i)).replaceFirst("^[@+]",""))){
					if(strNew == null){
						NickListmodel.remove(i);
					}else{
						NickListmodel.set(i,strNew);
					}
					return;
				}
			}
			if(strNew != null){
				NickListmodel.addElement(strNew);
			}
		});
	}

	/**
	 * IRCサーバーに一行送る（ISO-2022-JP）
	 * @param strLine 送信行
	 */
	public static synchronized void Sender(String strLine){
		try{
			outIrc.write(new StringBuffer(strLine).append("\r\n").toString().getBytes("ISO-2022-JP"));
			outIrc.flush();
		}catch(Exception e){
			LogPrint.setLogPrint(new StringBuffer("IRCに送信できませんでした ").append(e).toString(),"E");
		}
	}

	public static void Display(String strLine){
		NetMgr.ViewDiap.Display(strLine);
	}

	public static Frame getJDialogBaseFrame(){
		return BaseFrame;
	}

	public static String getValues(String strKey){
		return propValues.getProperty(strKey);
	}

	public static void setValues(String strKey,String strValue){
		propValues.setProperty(strKey,strValue);
	}

	/**
	 * 設定をnormevio.propertiesに保存する
	 */
	public static synchronized void setPropertiesSave(){
		try(OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(strPropertiesFile),StandardCharsets.UTF_8)){
			propValues.store(writer,"normevio");
		}catch(Exception e){
			LogPrint.setLogPrint(new StringBuffer("設定を保存できませんでした ").append(e).toString(),"E");
		}
	}

	public static String getFtpIp(){
		return strFtpIp;
	}

	public static void setFtpIp(String strTmpFtpIp){
		strFtpIp = strTmpFtpIp;
	}

	public static int getFtpPort(){
		return intFtpPort;
	}

	public static void setFtpPort(int intTmpFtpPort){
		intFtpPort = intTmpFtpPort;
	}

	public static int getFtpDataPort(){
		return intFtpDataPort;
	}

	public static void setFtpDataPort(int intTmpFtpDataPort){
		intFtpDataPort = intTmpFtpDataPort;
	}

	public static String getJpIp(){
		return strJpIp;
	}

	public static void setJpIp(String strTmpJpIp){
		strJpIp = strTmpJpIp;
	}

	public static int getJpPort(){
		return intJpPort;
	}

	public static void setJpPort(int intTmpJpPort){
		intJpPort = intTmpJpPort;
	}

	public static String getSendFtpIp(){
		return strSendFtpIp;
	}

	public static void setSendFtpIp(String strTmpSendFtpIp){
		strSendFtpIp = strTmpSendFtpIp;
	}

	public static int getSendFtpPort(){
		return intSendFtpPort;
	}
}
