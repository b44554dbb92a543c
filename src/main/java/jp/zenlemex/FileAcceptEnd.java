/*
 * Shows a 300 by 100 dialog, centred on the screen, that reports a finished file transfer; its
 * single OK button hides and disposes it.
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
 * ファイル受信完了ダイアログクラス
 */
class FileAcceptEnd extends JDialog implements ActionListener{
    JTextField ServerText;
	JTextField PortText;
	JTextField NickText;
	JButton yes;
	JButton no;
	JButton cancel;
	static String CharacterWord = "";
	
	
	static JComboBox NameList;

	public FileAcceptEnd(Frame frame){
		super(frame);
		setTitle("ファイル受信完了");
		
        //レイアウトの設定
        getContentPane().setLayout(new FlowLayout());
        // The size is set first and the dialog is centred afterwards; setBounds would otherwise
        // move it back to 0,0.
        setBounds(0, 0, 300, 100);
        
        //ダイアログの位置設定
        setLocationRelativeTo(null);
        
        JPanel DialogJPanel = new JPanel();
        DialogJPanel .setLayout(new BorderLayout());
        
        //ボタンパネル
        JPanel ButtonJPanel = new JPanel();
     	
        JLabel mesg1 = new JLabel("ファイル受信が完了しました。", JLabel.CENTER);
        
        
        yes = new JButton("OK");
        yes.addActionListener(this);



		
		ButtonJPanel .add(yes);
        

        DialogJPanel .add(mesg1 ,BorderLayout.CENTER);
        DialogJPanel .add(ButtonJPanel ,BorderLayout.SOUTH);
        getContentPane().add(DialogJPanel);
	}
	
	public void actionPerformed(ActionEvent evt){
		// Hiding comes before dispose, which releases the dialog's window resources.
		if(yes == evt.getSource()){
			
			setVisible(false);
			this.dispose();
		}
    	
	}
	
	
}
