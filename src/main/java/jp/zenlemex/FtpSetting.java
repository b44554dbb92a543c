/*
 * Dialog for editing the FTP router IP, the control port and the data port held by IrcCore, with
 * fields filled from IrcCore's getters. The change button parses both ports, passes all three
 * values to IrcCore's setters, copies them into IrcCore's values, saves the properties and shows a
 * restart message. The defaults button only refills the fields with this host's address and ports
 * 21 and 20, without saving. The exit button closes the dialog without saving.
 */
package jp.zenlemex;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.brisarex.UnitBaseCtrl;
import jp.normevio.IrcCore;

/**
 * FTP転送設定ダイアログクラス
 */
class FtpSetting extends JDialog implements ActionListener{
    JTextField ServerText;
	JTextField PortText;
	JTextField FTPDataText;
	JButton ok;
	JButton exit;
	JButton cancel;
	static String CharacterWord = "";
	
	
	static JComboBox NameList;
	static JLabel mesg1 ;

	public FtpSetting(Frame frame){
		super(frame);
		setTitle("FTP転送設定変更");
		
        //レイアウトの設定
        getContentPane().setLayout(new FlowLayout());
        setBounds(0, 0, 400, 150);
        
        
        JPanel DialogJPanel = new JPanel();
        //入力パネル
        JPanel InputJPanel = new JPanel();
        InputJPanel .setLayout(new GridLayout(3,1));
        DialogJPanel .setLayout(new BorderLayout());
        
             	
        mesg1 = new JLabel("変更内容を入力してください", JLabel.CENTER);
      
        JPanel ServerJPanel = new JPanel();
        
        JLabel ServerJLabel = new JLabel("ルータＩＰ設定", JLabel.CENTER);
    	ServerText = new JTextField(IrcCore.getFtpIp());
    	
    	//伸ばす
    	ServerJPanel.setLayout(new BorderLayout());
    	
    	ServerJPanel.add(ServerJLabel,BorderLayout.WEST);
    	ServerJPanel.add(ServerText,BorderLayout.CENTER);
    	InputJPanel .add(ServerJPanel);
    	
    	
    	JPanel PortJPanel = new JPanel();
        JLabel PortJLabel = new JLabel("制御ポート番号", JLabel.CENTER);

        PortText = new JTextField(String.valueOf(IrcCore.getFtpPort()));
        
        //伸ばす
        PortJPanel.setLayout(new BorderLayout());
        PortJPanel.add(PortJLabel,BorderLayout.WEST);
        PortJPanel.add(PortText,BorderLayout.CENTER);
     
     	
     	InputJPanel .add(PortJPanel);

    	
    	JPanel FTPDataJPanel = new JPanel();
        JLabel FTPDataJLabel = new JLabel("転送ポート番号", JLabel.CENTER);

        
        FTPDataText = new JTextField(String.valueOf(IrcCore.getFtpDataPort()));
        
        //エンターキー実行
        FTPDataText.addActionListener(this);
        
        //伸ばす
        FTPDataJPanel.setLayout(new BorderLayout());
        FTPDataJPanel.add(FTPDataJLabel,BorderLayout.WEST);
        FTPDataJPanel.add(FTPDataText,BorderLayout.CENTER);
     
     	InputJPanel .add(FTPDataJPanel);
     	DialogJPanel .add(InputJPanel ,BorderLayout.SOUTH);
     	
     	

        //へんこう
     	JPanel ButtonJPanel = new JPanel();
        ok = new JButton("変更");
        ok.addActionListener(this);

		cancel = new JButton("初期値");
        cancel.addActionListener(this);

		//しゅうりょう
        exit = new JButton("終了");
        exit.addActionListener(this);
        
        
        ButtonJPanel .add(mesg1);
        ButtonJPanel .add(ok);
        ButtonJPanel .add(cancel);
        ButtonJPanel .add(exit);
        DialogJPanel .add(ButtonJPanel ,BorderLayout.NORTH);

        getContentPane().add(DialogJPanel);

	}


	public void actionPerformed(ActionEvent evt){
		if(ok == evt.getSource()){
		
			try{
				String strServer = ServerText.getText();
				
				String strPort = PortText.getText();
				// Both ports are parsed before anything is stored, so an empty or non-numeric port
				// such as 21a throws to the catch below and IrcCore is left unchanged.
				int intPort = Integer.valueOf(strPort).intValue();
				
				String strFTPData = FTPDataText.getText();
				int intDataPort = Integer.valueOf(strFTPData).intValue();
				
				// An empty IP field keeps the current IrcCore IP instead of storing an empty
				// address.
				if("".equals(strServer)){
					strServer = IrcCore.getFtpIp();
				}
				
				IrcCore.setFtpIp(strServer);
				//FTPを設定する
				IrcCore.setFtpPort(intPort);
				//FTPデータポートを設定する
				IrcCore.setFtpDataPort(intDataPort);
		        			 
				// Values are read back through the getters after the setters, so the saved entries
				// match what IrcCore holds.
				IrcCore.setValues("FtpPort" , String.valueOf(IrcCore.getFtpPort()));
				IrcCore.setValues("FtpDataPort" , String.valueOf(IrcCore.getFtpDataPort()));
				IrcCore.setValues("FtpIp" , IrcCore.getFtpIp());
				
				//IrcCoreに保存を命令
    	       	IrcCore.setPropertiesSave();

			
				setVisible(false);
				UnitBaseCtrl.JpCommandRunning("jp.brisarex.navigate.setMassage('すべての設定を有効にするには再起動が必要です','W');");

				this.dispose();
			}catch(Exception e){
				
				// Only the two port fields are reset from IrcCore; the IP field keeps the text the
				// user typed.
				PortText.setText(String.valueOf(IrcCore.getFtpPort()));
				FTPDataText.setText(String.valueOf(IrcCore.getFtpDataPort()));
				UnitBaseCtrl.JpCommandRunning("jp.brisarex.navigate.setMassage('番号には数字を入れてください','W');");
			}
		}else if(cancel == evt.getSource()){

			try{
					InetAddress url;

		    		    url = InetAddress.getLocalHost(); // アドレスの取得
		    		    String myMachine1 = url.toString();
						int h = myMachine1.indexOf("/");
						// InetAddress.toString() has the form hostname/address, so the text after
						// the slash is the address; with no slash, indexOf gives -1, h+1 is 0, and
						// the whole string is kept.
						String myMachineIp = myMachine1.substring(h+1);
		    		    
	
		    		ServerText.setText(myMachineIp);
		    	}catch(Exception e){
		    	}
				// Ports are reset even if the address lookup failed; these defaults only appear in
				// the fields and reach IrcCore only when the change button is pressed.
				PortText.setText("21");
				FTPDataText.setText("20");
    	
    	}else if(exit == evt.getSource()){

				// Closing discards any edits, and IrcCore keeps its current values.
				setVisible(false);
				this.dispose();
    	}
	}
}
