/*
 * Dialog for keeping a list of character names: the text field adds a name, and the combo box
 * lists the names and supplies the one to delete. Each add or delete first changes the combo box,
 * then passes a matching command string to UnitBaseCtrl.JpCommandRunning, with the name escaped by
 * UnitBaseCtrl.getEscape.
 */
package jp.normevio;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.brisarex.UnitBaseCtrl;

class CharacterAdd extends JDialog implements ActionListener{
	JTextField CharacterText;
	JButton ok,exit,del,cancel;
	/**
	 * Static, so the last entered name outlives the dialog and becomes the initial text of the
	 * next CharacterAdd built.
	 */
	static String CharacterWord="";
	/**
	 * Static and replaced by each constructor, so actionPerformed edits the combo box of the
	 * newest dialog.
	 */
	static JComboBox MyNameList;

	public CharacterAdd(Frame myFrame,Vector vecNameListData){
		super(myFrame);
		getContentPane().setLayout(new FlowLayout());
		setBounds(0,0, 400, 200);
		CharacterText=new JTextField(CharacterWord);
		CharacterText.addActionListener(this);

		JPanel DialogJPanel=new JPanel();
		DialogJPanel.setLayout(new GridLayout(4, 1));
		JLabel mesg1=new JLabel("　　　　　　　人物名を入力してください　　　　　　　",JLabel.CENTER);
		DialogJPanel.add(mesg1);

		DialogJPanel.add(CharacterText);
		MyNameList=new JComboBox(vecNameListData);
		DialogJPanel.add(MyNameList);

		JPanel ButtonJPanel=new JPanel();
		ok=new JButton("登録");
		ok.addActionListener(this);
		del=new JButton("削除");
		del.addActionListener(this);
		exit=new JButton("閉じる");
		exit.addActionListener(this);

		ButtonJPanel.add(ok);
		ButtonJPanel.add(del);
		ButtonJPanel.add(exit);
		DialogJPanel.add(ButtonJPanel);

		getContentPane().add(DialogJPanel);
	}
	public void actionPerformed(ActionEvent evt){
		// Pressing Enter in the text field takes the same path as the add button.
		if(ok==evt.getSource()|CharacterText==evt.getSource()){
			CharacterWord=CharacterText.getText();
			if(!"".equals(CharacterWord)){
				// Removing before adding keeps a single copy of the name and moves a name already
				// listed to the end.
				MyNameList.removeItem(CharacterWord);
				MyNameList.addItem(CharacterWord);
				CharacterText.setText("");

				UnitBaseCtrl.JpCommandRunning(new StringBuffer("jp.normevio.setCaracterNameAdd('").append(UnitBaseCtrl.getEscape(CharacterWord)).append("');").toString());
			}
		}else if(del==evt.getSource()){
			String strMyNameList;
			strMyNameList=(String)MyNameList.getSelectedItem();
			MyNameList.removeItem(strMyNameList);
			UnitBaseCtrl.JpCommandRunning(new StringBuffer("jp.normevio.setCaracterNameRemove('").append(UnitBaseCtrl.getEscape(strMyNameList)).append("');").toString());
		}else if(exit==evt.getSource()){
			setVisible(false);
			dispose();
		}
	}
}
