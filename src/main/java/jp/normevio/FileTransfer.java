/*
 * Dialog for sending a file to another chat user. The constructor builds a recipient combo box
 * whose first entry is the placeholder strNotSend, followed by the nicknames from the given list
 * model, and preselects the nickname selected in the JList. On send it asks the recipient over the
 * chat connection for its FTP address and polls IrcCore until an answer arrives or ten seconds
 * pass. It then passes that address, the port, its own nickname, the file path and its own FTP
 * address to UnitBaseCtrl.JpCommandRunning.
 */
package jp.normevio;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.brisarex.UnitBaseCtrl;

class FileTransfer extends JDialog implements ActionListener{
	JTextField CharacterText;
	JButton ok,exit,del,select,cancel;
	static String CharacterWord="";
	static JComboBox NameList;
	static JComboBox MyNameList;

	static String strNotSend="未送信";

	static String sendCharacterWord="";
	/**
	 * Static, so a path chosen with the select button prefills the path field of the next dialog.
	 */
	static String strSetFile ="";

	public FileTransfer(DefaultListModel NickListmodel,JList NickList){
		super(IrcCore.getJDialogBaseFrame());
		setTitle("ファイル送信");
		getContentPane().setLayout(new FlowLayout());
		setBounds(0,0, 400, 200);
		CharacterText=new JTextField(strSetFile);
		CharacterText.addActionListener(this);

		JPanel DialogJPanel=new JPanel();
		DialogJPanel.setLayout(new GridLayout(4, 1));
		JLabel mesg1=new JLabel("ファイル名を入力、もしくは選択してください",JLabel.CENTER);
		DialogJPanel.add(mesg1);

		int intSelectedNick=NickList.getSelectedIndex();
		int intCount=0;
		int intSelectingCount=0;

		JPanel FileSelectPanel=new JPanel();
		FileSelectPanel.setLayout(new BorderLayout());
		select=new JButton("選択");
		select.addActionListener(this);
		FileSelectPanel.add(select,BorderLayout.WEST);
		FileSelectPanel.add(CharacterText,BorderLayout.CENTER);
		DialogJPanel.add(FileSelectPanel);

		Vector vecNameListData=new Vector();
		vecNameListData.add(strNotSend);
		intCount++;
		// The placeholder shifts each combo index to list index plus one: with the nickname at
		// index 2 selected, intSelectingCount becomes 3. With no selection (-1) no index matches,
		// so 0, the placeholder, stays selected.
		for(int intCountName=0;intCountName<NickListmodel.size();intCountName++){
			vecNameListData.add(NickListmodel.get(intCountName));
			if(intCountName==intSelectedNick){
				intSelectingCount=intCount;
			}
			intCount++;
		}


		MyNameList=new JComboBox(vecNameListData);

		MyNameList.setSelectedIndex(intSelectingCount);
		DialogJPanel.add(MyNameList);

		JPanel ButtonJPanel=new JPanel();
		ok=new JButton("送信");
		ok.addActionListener(this);
		exit=new JButton("閉じる");
		exit.addActionListener(this);

		ButtonJPanel.add(ok);
		ButtonJPanel.add(exit);
		DialogJPanel.add(ButtonJPanel);

		getContentPane().add(DialogJPanel);
	}
	public void actionPerformed(ActionEvent evt){
		if(ok==evt.getSource()|CharacterText==evt.getSource()){
			CharacterWord=(String)MyNameList.getSelectedItem();
			// With the placeholder chosen, the choice is only printed and the dialog stays open.
			if(CharacterWord.equals(strNotSend)){
				System.out.println(new StringBuffer(String.valueOf(CharacterWord)).append("です").toString());
			}else{
				// A leading "@" is dropped, so "@nick" becomes "nick" before it is used as the
				// privmsg target.
				if(CharacterWord.indexOf("@")==0){
					CharacterWord=CharacterWord.substring(1,CharacterWord.length());
				}
				String serCommandLine=new StringBuffer("privmsg ").append(CharacterWord).append(" JpCommand:jp.take.getServerData(\"FTP\");").toString();
				// Clearing the stored address before sending makes the loop below wait for a fresh
				// reply, not a value left from an earlier transfer.
				IrcCore.setSendFtpIp("");
				IrcCore.Sender(serCommandLine);
				// wait until the peer's FTP address has been received, for 10 seconds at most
				long lngEnd=System.currentTimeMillis()+10000;
				// Polling every 100 ms inside the listener means actionPerformed returns only
				// after the reply or the timeout. On timeout a warning is shown and the dialog
				// stays open.
				while("".equals(IrcCore.getSendFtpIp())){
					if(System.currentTimeMillis()>lngEnd){
						UnitBaseCtrl.JpCommandRunning("jp.brisarex.navigate.setMassage('相手から応答がありません','W');");
						return;
					}
					try{
						Thread.sleep(100);
					}catch(InterruptedException e){}
				}

				String strGettingIp=IrcCore.getSendFtpIp();

				String strSendFileName=CharacterText.getText();

				String strMyNick=IrcCore.getValues("nickname");

				System.out.println(new StringBuffer("送信先ユーザ").append(CharacterWord).toString());
				System.out.println(new StringBuffer("送信先IP").append(strGettingIp).toString());
				System.out.println(new StringBuffer("送信ファイル").append(strSendFileName).toString());
				System.out.println(new StringBuffer("自分のニックネーム").append(strMyNick).toString());
				System.out.println(new StringBuffer("getSendFtpPort").append(IrcCore.getFtpPort()).toString());

				// With an empty path nothing is sent and the dialog stays open, although the
				// address request has already gone out.
				if(!"".equals(strSendFileName)){

					setVisible(false);
					// Arguments in order: peer address, IrcCore.getSendFtpPort(), own nickname,
					// the fixed 'anonumous', file path, own FTP address. Every string except the
					// fixed one is escaped.
					UnitBaseCtrl.JpCommandRunning(new StringBuffer("jp.normevio.zenlemex.setTakeIn( '").append(UnitBaseCtrl.getEscape(strGettingIp)).append("'").append(",").append(IrcCore.getSendFtpPort()).append(",").append("'").append(UnitBaseCtrl.getEscape(strMyNick)).append("'").append(",").append("'anonumous'").append(",").append("'").append(UnitBaseCtrl.getEscape(strSendFileName)).append("'").append(",").append("'").append(UnitBaseCtrl.getEscape(IrcCore.getFtpIp())).append("'").append(");").toString());

					dispose();
				}else{
					System.out.println("SendingNotStart");
				}
			}
		}else if(select==evt.getSource()){
			// showSaveDialog also accepts a file name that doesn't exist yet; the chooser starts
			// in the working directory.
			JFileChooser chooser=new JFileChooser(System.getProperty("user.dir"));
			chooser.setDialogTitle("転送ファイル選択");
			int openAcept=chooser.showSaveDialog(this);
			if(openAcept==JFileChooser.APPROVE_OPTION){
				File fileSendFile =chooser.getSelectedFile();
				strSetFile=fileSendFile.toString();
				System.out.println(strSetFile);
				CharacterText.setText(strSetFile);
			}
		}else if(del==evt.getSource()){
		}else if(exit==evt.getSource()){
			setVisible(false);
			dispose();
		}
	}
}
