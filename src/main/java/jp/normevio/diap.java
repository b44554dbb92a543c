package jp.normevio;

import javax.swing.JTextArea;

/**
 * 会話の表示エリア
 */
public class diap extends JTextArea{
	public diap(){
		setEditable(false);
		setLineWrap(true);
	}

	/**
	 * 一行表示する
	 * @param strLine 表示する行
	 */
	public void Display(String strLine){
		append(new StringBuffer(strLine).append("\n").toString());
		setCaretPosition(getDocument().getLength());
	}
}
