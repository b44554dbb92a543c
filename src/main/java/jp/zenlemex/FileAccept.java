/*
 * Shows a dialog that tells the user that the user named by TakeFtpd.getFtpRequestUserName() wants
 * to send a file, and asks whether to accept it. Each of the two buttons stores the answer with
 * TakeFtpd.setFileAccept, then calls setLoopWait(false), and finally hides and disposes the
 * dialog.
 */
package jp.zenlemex;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * ファイル受理確認ダイアログクラス
 */
class FileAccept extends JDialog implements ActionListener{
    JTextField ServerText;
	JTextField PortText;
	JTextField NickText;
	JButton yes;
	JButton no;
	JButton cancel;
	static String CharacterWord = "";
	
	
	static JComboBox NameList;

	public FileAccept(Frame frame){
		super(frame);
		setTitle("受信許諾確認");
		
        //レイアウトの設定
        getContentPane().setLayout(new FlowLayout());
        // setLocationRelativeTo(null) centres the dialog on the screen; it must follow setBounds,
        // which would otherwise put the dialog back at 0,0.
        setBounds(0, 0, 400, 100);
        
        //ダイアログの位置設定
        setLocationRelativeTo(null);
        
        JPanel DialogJPanel = new JPanel();
        DialogJPanel .setLayout(new BorderLayout());
        
        //ボタンパネル
        JPanel ButtonJPanel = new JPanel();
     	
        JLabel mesg1 = new JLabel(new StringBuffer(String.valueOf(TakeFtpd.getFtpRequestUserName())).append("からファイルの送信要求がありました。").toString(), JLabel.CENTER);
        JLabel mesg2 = new JLabel("受け取りますか？", JLabel.CENTER);
        
        
        yes = new JButton("はい");
        yes.addActionListener(this);
        no = new JButton("いいえ");
        no.addActionListener(this);


		
		ButtonJPanel .add(mesg2);
		ButtonJPanel .add(yes);
        ButtonJPanel .add(no);
		

        DialogJPanel .add(mesg1 ,BorderLayout.CENTER);
        DialogJPanel .add(ButtonJPanel ,BorderLayout.SOUTH);
        getContentPane().add(DialogJPanel);
	}
	
	public void actionPerformed(ActionEvent evt){
		// The answer is stored before the wait flag is cleared, so it is already set when the flag
		// changes.
		if(yes == evt.getSource()){
			
			TakeFtpd.setFileAccept(true);
			TakeFtpd.setLoopWait(false);
			
			
			setVisible(false);
			this.dispose();
		}else if(no == evt.getSource()){
		
			TakeFtpd.setFileAccept(false);
			TakeFtpd.setLoopWait(false);
			setVisible(false);
			this.dispose();
		}
    	
	}
	
	
}
