/*
 * Dialog for changing the Jp server address and port, with both fields prefilled from IrcCore. The
 * change button stores the values in IrcCore and in its saved properties and warns that a restart
 * is needed. The cancel button only refills the fields with the local host address and a fixed
 * port; it saves nothing.
 */
package jp.normevio;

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

class JpSetting extends JDialog implements ActionListener{
	JTextField ServerText,PortText;
	JButton ok,exit,cancel;
	static String CharacterWord="";
	static JComboBox NameList;
	static JLabel mesg1;

	public JpSetting(Frame frame){
		super(frame);
		setTitle("Jpサーバ設定変更");
		getContentPane().setLayout(new FlowLayout());
		setBounds(0,0, 400, 120);


		JPanel DialogJPanel=new JPanel();

		JPanel InputJPanel=new JPanel();
		InputJPanel.setLayout(new GridLayout(3,1));
		DialogJPanel.setLayout(new BorderLayout());
		 mesg1=new JLabel("変更内容を入力してください",JLabel.CENTER);

		JPanel ServerJPanel=new JPanel();
		JLabel ServerJLabel=new JLabel("サーバＩＰ設定",JLabel.CENTER);
		ServerText=new JTextField(IrcCore.getJpIp());
		ServerJPanel.setLayout(new BorderLayout());
		ServerJPanel.add(ServerJLabel,BorderLayout.WEST);
		ServerJPanel.add(ServerText,BorderLayout.CENTER);
		InputJPanel.add(ServerJPanel);

		JPanel PortJPanel=new JPanel();
		JLabel PortJLabel=new JLabel("ポート番号　　",JLabel.CENTER);
		PortText=new JTextField(String.valueOf(IrcCore.getJpPort()));
		PortJPanel.setLayout(new BorderLayout());
		PortJPanel.add(PortJLabel,BorderLayout.WEST);
		PortJPanel.add(PortText,BorderLayout.CENTER);
		InputJPanel.add(PortJPanel);

		DialogJPanel.add(InputJPanel,BorderLayout.SOUTH);

		JPanel ButtonJPanel=new JPanel();
		ok=new JButton("変更");
		ok.addActionListener(this);
		cancel=new JButton("初期値");
		cancel.addActionListener(this);
		exit=new JButton("終了");
		exit.addActionListener(this);

		ButtonJPanel.add(mesg1);
		ButtonJPanel.add(ok);
		ButtonJPanel.add(cancel);
		ButtonJPanel.add(exit);
		DialogJPanel.add(ButtonJPanel,BorderLayout.NORTH);

		getContentPane().add(DialogJPanel);
	}
	public void actionPerformed(ActionEvent evt){
		if(ok==evt.getSource()){
			try{
				String strServer=ServerText.getText();
				String strPort=PortText.getText();
				// Integer.valueOf throws on non-numeric text, which jumps to the catch below
				// before any setting is changed.
				int intPort=Integer.valueOf(strPort).intValue();

					// A blank server field falls back to IrcCore.getFtpIp().
					if("".equals(strServer)){
					strServer=IrcCore.getFtpIp();
				}
				IrcCore.setJpIp(strServer);
				IrcCore.setJpPort(intPort);
				// Writing the values back through the getters keeps the saved properties equal to
				// what IrcCore now holds.
				IrcCore.setValues("JpIp",String.valueOf(IrcCore.getJpIp()));
				IrcCore.setValues("JpPort",String.valueOf(IrcCore.getJpPort()));
				IrcCore.setPropertiesSave();

				setVisible(false);
				UnitBaseCtrl.JpCommandRunning("jp.brisarex.navigate.setMassage('設定を有効にするには再起動が必要です','W');");
				dispose();
			}catch(Exception e){
				PortText.setText(String.valueOf(IrcCore.getJpPort()));
				UnitBaseCtrl.JpCommandRunning("jp.brisarex.navigate.setMassage('ポート番号には数字を入れてください','W');");
			}
		}else if(cancel==evt.getSource()){
			try{
				InetAddress url = InetAddress.getLocalHost();

				String myMachine1 = url.toString();
				int h1 = myMachine1.indexOf("/");
				String myMachineIp = myMachine1.substring(h1+1);

				ServerText.setText(myMachineIp);
			}catch(Exception e){}

			PortText.setText("10412");

		}else if(exit==evt.getSource()){
			setVisible(false);
			dispose();
		}
	}
}
